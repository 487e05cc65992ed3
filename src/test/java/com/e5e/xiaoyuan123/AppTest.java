/*
 * Robolectric tests for the main activity's web view, its back key and footer buttons, link and
 * download routing, the JavaScript bridge, the push service with its notifications, and the QR
 * scanner. JUnit builds a new instance for each test, so the field initialisers give every test a
 * freshly launched MainActivity. Tests that need push call connect, which runs a PushServer on a
 * free port and starts the service that the page's onConnect call records. stopService tears both
 * down afterwards. AppStart reuses the static helpers launch, web, pageLoad and bridge.
 */
package com.e5e.xiaoyuan123;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Method;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.Camera;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import com.e5e.pushstub.PushServer;
import com.e5e.service.Wjservice;
import com.e5e.weijiaxyfq123.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	static final String HOME = "http://app.webapp.example/";
	private final ShadowApplication app = shadowOf(getApplication());
	private final MainActivity activity = launch();
	private final WebView view = web(activity);
	private final ShadowWebView shadow = shadowOf(view);
	/**
	 * Both stay null unless a test calls connect, which is how stopService knows whether to tear
	 * down.
	 */
	private PushServer server;
	private ServiceController<Wjservice> service;

	static MainActivity launch() {
		Intent launcher = getApplication().getPackageManager().getLaunchIntentForPackage("com.e5e.weijiaxyfq123");
		// Checks that the manifest's launcher entry points at MainActivity before building it.
		assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
		// setup drives the activity from creation to visible, so its first load has already been
		// requested.
		return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
	}

	static WebView web(Activity activity) {
		return activity.findViewById(R.id.wView);
	}

	/** The WebView engine's part in loading url: the page callbacks. */
	static void pageLoad(WebView view, String url) {
		// The shadow WebView only records URLs, so the client callbacks are fired by hand, in the
		// order a real load fires them.
		shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
		shadowOf(view).getWebViewClient().onPageFinished(view, url);
	}

	/** Calls the e5eapi bridge as the page's script does. */
	static void bridge(WebView view, String name, String... args) throws Exception {
		// Every public method with that name is invoked, so the String arguments must match its
		// parameters in count and type; an unknown name does nothing.
		Object api = shadowOf(view).getJavascriptInterface("e5eapi");
		for (Method m : api.getClass().getMethods()) {
			if (m.getName().equals(name)) {
				m.setAccessible(true);
				m.invoke(api, (Object[]) args);
			}
		}
	}

	private void visit(String url) {
		view.loadUrl(url);
		// loadUrl alone adds no history entry in the shadow, so each visit pushes one for back
		// navigation to find.
		shadow.pushEntryToHistory(url);
	}

	/** The back key as the WebView hands it to its key listener. */
	private void back() {
		// Fetches the key listener the activity set on the WebView through its hidden listener
		// info, then hands it a back key-down directly.
		View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(view, "getListenerInfo"), "mOnKeyListener");
		keys.onKey(view, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// Polls up to 200 times, 50 ms apart (about 10 seconds), idling the main looper so that
		// work posted from background threads runs; afterwards the assert fails if the condition
		// still doesn't hold.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** The page's e5eapi.onConnect after a login; the service start that it records is run. */
	private void connect() throws Exception {
		// Port 0 lets the system pick a free port; push.port makes ConnectState use that port
		// instead of 8888.
		server = new PushServer(0);
		System.setProperty("push.port", "" + server.getPort());
		// The page must be on the app's host before onConnect, since the bridge test shows calls
		// from other hosts are ignored.
		pageLoad(view, HOME);
		bridge(view, "onConnect", "7", "alice");
		// onConnect only records a service start; building the service from that recorded intent
		// and calling startCommand actually runs it.
		service = Robolectric.buildService(Wjservice.class, app.getNextStartedService()).create().startCommand(0, 1);
		// The login comes from the service's own threads, so the test waits until uid 7 appears on
		// the server.
		await(() -> server.hasLogin("7"));
	}

	private Intent opens(String ticker) throws InterruptedException {
		ShadowNotificationManager posted = shadowOf((NotificationManager) getApplication().getSystemService("notification"));
		// Waits until the first notification in the manager's list carries the expected ticker,
		// then returns the intent its content PendingIntent would open.
		await(() -> posted.size() > 0 && ticker.equals(posted.getAllNotifications().get(0).tickerText));
		return shadowOf(posted.getAllNotifications().get(0).contentIntent).getSavedIntent();
	}

	@After
	public void stopService() throws Exception {
		if (service != null) {
			service.destroy();
			server.close();
		}
	}

	@Test
	public void startShowsTheCoverUntilTheHomePageHasLoaded() {
		View cover = activity.findViewById(R.id.mypic);
		// Before the page callbacks fire, the cover image shows and the WebView is hidden;
		// onPageFinished swaps them.
		assertEquals(HOME, shadow.getLastLoadedUrl());
		assertEquals(View.VISIBLE, cover.getVisibility());
		assertEquals(View.GONE, view.getVisibility());
		pageLoad(view, HOME);
		assertEquals(View.GONE, cover.getVisibility());
		assertEquals(View.VISIBLE, view.getVisibility());
	}

	@Test
	public void footerButtonsGoBackHomeAndShare() {
		visit(HOME);
		visit(HOME + "news");
		// With history behind it, the back button calls goBack.
		activity.findViewById(R.id.main_footbar_back).performClick();
		assertEquals(1, shadow.getGoBackInvocations());
		visit(HOME + "?webid=5");
		// On a page with a webid query, the back button loads home instead, leaving the goBack
		// count at 1.
		activity.findViewById(R.id.main_footbar_back).performClick();
		assertEquals(HOME, shadow.getLastLoadedUrl());
		assertEquals(1, shadow.getGoBackInvocations());

		visit(HOME + "news");
		activity.findViewById(R.id.main_footbar_home).performClick();
		assertEquals(HOME, shadow.getLastLoadedUrl());
		// The fode footer button opens an alert dialog, identified here by its title.
		activity.findViewById(R.id.main_footbar_fode).performClick();
		assertEquals("请输入", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void backKeyWarnsBeforeExitGoesBackOrGoesHome() {
		// With no history, the first back press shows the exit warning toast instead of leaving.
		back();
		assertEquals("再按一次，退出校园123", ShadowToast.getTextOfLatestToast());
		visit(HOME);
		visit(HOME + "news");
		back();
		assertEquals(1, shadow.getGoBackInvocations());
		// From the app-login page, back loads home rather than going through history, so the
		// goBack count stays 1.
		visit(HOME + "?app=app-login");
		back();
		assertEquals(HOME, shadow.getLastLoadedUrl());
		assertEquals(1, shadow.getGoBackInvocations());
		// onKeyDown consumes the menu key and returns true, even with a null event.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, null));
	}

	@Test
	public void telLinksAndDownloadsGoToOtherAppsOtherLinksLoadHere() {
		// tel: links are handed to an ACTION_VIEW activity, while site links load in the same
		// WebView and start nothing.
		shadow.getWebViewClient().shouldOverrideUrlLoading(view, "tel:10086");
		Intent dial = app.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " tel:10086", dial.getAction() + " " + dial.getData());
		shadow.getWebViewClient().shouldOverrideUrlLoading(view, HOME + "news");
		assertEquals(HOME + "news", shadow.getLastLoadedUrl());
		assertNull(app.getNextStartedActivity());
		// Downloads open the file URL with ACTION_VIEW; arbitrary values fill the other listener
		// arguments.
		shadow.getDownloadListener().onDownloadStart(HOME + "a.apk", "", "", "", 10);
		Intent download = app.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " " + HOME + "a.apk", download.getAction() + " " + download.getData());
	}

	@Test
	public void bridgeStartsThePushServiceOnlyFromTheAppsHostAndStopsIt() throws Exception {
		pageLoad(view, "http://other.example/");
		bridge(view, "onConnect", "7", "alice");
		assertNull(app.getNextStartedService());
		connect();
		bridge(view, "onClose");
		assertEquals(Wjservice.class.getName(), app.getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void pushedOrdersAndMessagesBecomeNotifications() throws Exception {
		connect();
		assertTrue(server.send("7|1|" + HOME + "order?id=5"));
		Intent order = opens("您有新的订单");
		assertEquals(NotifiUrlActivity.class.getName(), order.getComponent().getClassName());
		// The opened URL gets a key parameter appended: the uid, a dash, then a 32-character
		// lowercase hex value.
		assertEquals(HOME + "order?id=5&key=7-6384e2b2184bcbf58eccf10ca7a6563c", order.getStringExtra("url"));
		// what 3 becomes a message notification whose intent carries the text to ShowProfit.
		assertTrue(server.send("7|3|hello"));
		Intent message = opens("你有新的消息");
		assertEquals(ShowProfit.class.getName(), message.getComponent().getClassName());
		assertEquals("hello", message.getStringExtra("mes"));
	}

	@Test
	public void aLoginElsewhereLogsOutAndStopsThePushService() throws Exception {
		connect();
		// A second login for uid 7 from another socket makes the server send 2| to the earlier
		// connection, which is the service's.
		try (Socket other = new Socket("127.0.0.1", server.getPort())) {
			other.getOutputStream().write("login|7|alice\n".getBytes());
			// The service reacts by stopping itself, and the test waits for that while the second
			// socket is still open.
			await(() -> shadowOf(service.get()).isStoppedBySelf());
		}
		assertEquals("您的帐号在另一地点登录，您已被迫下线", ShadowToast.getTextOfLatestToast());
		// Besides the toast, the logout is announced by a broadcast carrying a logout extra of 1.
		Intent logout = app.getBroadcastIntents().get(0);
		assertEquals("com.e5e.weijia.RECEIVER 1", logout.getAction() + " " + logout.getIntExtra("logout", 0));
	}

	@Test
	public void aDroppedPushLinkIsConnectedAgain() throws Exception {
		connect();
		// drop also removes the login, so hasLogin turns true again only after the reconnect
		// thread logs in anew.
		server.drop("7");
		await(() -> server.hasLogin("7"));
	}

	@Test
	public void notifiUrlActivityShowsItsUrlAndShowProfitItsMessage() {
		NotifiUrlActivity page = Robolectric.buildActivity(NotifiUrlActivity.class, new Intent().putExtra("url", HOME)).setup().get();
		WebView pageView = page.findViewById(R.id.nuWebview);
		assertEquals(HOME, shadowOf(pageView).getLastLoadedUrl());
		// A link followed inside NotifiUrlActivity loads in its own view, and once that page
		// finishes, its cover image is gone.
		shadowOf(pageView).getWebViewClient().shouldOverrideUrlLoading(pageView, HOME + "pay");
		pageLoad(pageView, HOME + "pay");
		assertEquals(HOME + "pay", shadowOf(pageView).getLastLoadedUrl());
		assertEquals(View.GONE, page.findViewById(R.id.mypic).getVisibility());

		ShowProfit profit = Robolectric.buildActivity(ShowProfit.class, new Intent().putExtra("mes", "hello")).setup().get();
		assertEquals("hello", profit.<TextView>findViewById(R.id.tvProfit).getText().toString());
	}

	@Test
	public void scannerPassesOverABlankFrameReturnsACodeAndReleasesTheCamera() throws Exception {
		ActivityController<MipcaActivityCapture> scanner = Robolectric.buildActivity(MipcaActivityCapture.class).setup();
		Camera camera = ReflectionHelpers.getField(scanner.get(), "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// An NV21 frame is width*height luminance bytes plus half as many chroma bytes, e.g.
		// 460800 for 640x480; a blank frame decodes nothing, so the activity keeps running.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		shadowOf(camera).invokePreviewCallback(frame);
		assertFalse(scanner.get().isFinishing());

		// Paints the home URL as a QR code over the full preview size, row by row: index i is
		// column i % width, row i / width, with black modules 0 and white 255.
		BitMatrix code = new QRCodeWriter().encode(HOME, BarcodeFormat.QR_CODE, size.width, size.height);
		for (int i = 0; i < size.width * size.height; i++) {
			frame[i] = code.get(i % size.width, i / size.width) ? 0 : (byte) 255; // NV21: luminance comes first
		}
		shadowOf(camera).invokePreviewCallback(frame);
		assertEquals(Activity.RESULT_OK, shadowOf(scanner.get()).getResultCode());
		assertEquals(HOME, shadowOf(scanner.get()).getResultIntent().getStringExtra("result"));
		// pause runs onPause, which must release the camera.
		scanner.pause();
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void scannedCodeGoesToThePageOrToNotifiUrlActivity() throws Exception {
		pageLoad(view, HOME);
		// The test expects onQRCode with 1 to send the result back into the page, and with 0 to
		// open the scanned URL in NotifiUrlActivity.
		bridge(view, "onQRCode", "1");
		Intent scan = app.getNextStartedActivity();
		assertEquals(MipcaActivityCapture.class.getName(), scan.getComponent().getClassName());
		shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "it's%27"));
		// The result is escaped before it reaches the page's onUrl: the quote gets a backslash and
		// each % becomes %25, so it's%27 arrives as it\'s%2527.
		assertEquals("javascript:onUrl('it\\'s%2527')", shadow.getLastLoadedUrl());
		bridge(view, "onQRCode", "0");
		shadowOf(activity).receiveResult(app.getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("result", HOME + "shop"));
		assertEquals(HOME + "shop", app.getNextStartedActivity().getStringExtra("url"));
	}
}
