/*
 * Runs the app under Robolectric for a set time and prints what a user would see instead of
 * asserting. It launches the main activity and plays the home page load. It then calls the page's
 * onConnect bridge with uid and user taken from system properties, and starts the push service
 * that call recorded. After that it idles the main looper every 200 ms and prints each new
 * notification and toast until the seconds property (default 60) runs out.
 */
package com.e5e.xiaoyuan123;

import static android.os.Looper.getMainLooper;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.e5e.service.Wjservice;

/** The app's start under Robolectric (see the README); surefire's default run leaves it out. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		WebView view = AppTest.web(AppTest.launch());
		// isShown tells whether the web view or the cover image is visible, before and after the
		// simulated load.
		System.out.println("started: " + view.getUrl() + (view.isShown() ? ", wView shows" : ", mypic shows"));
		AppTest.pageLoad(view, view.getUrl());
		System.out.println("page loaded: " + (view.isShown() ? "wView shows" : "mypic shows"));

		AppTest.bridge(view, "onConnect", System.getProperty("uid", "1001"), System.getProperty("user", "demo"));
		Robolectric.buildService(Wjservice.class, shadowOf(getApplication()).getNextStartedService()).create().startCommand(0, 1);
		List<Notification> seen = new ArrayList<>();
		int toasts = 0;
		for (long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 60); System.currentTimeMillis() < end; Thread.sleep(200)) {
			shadowOf(getMainLooper()).idle();
			for (Notification n : shadowOf((NotificationManager) getApplication().getSystemService("notification")).getAllNotifications()) {
				if (!seen.contains(n)) {
					seen.add(n);
					Intent opens = shadowOf(n.contentIntent).getSavedIntent();
					System.out.println("notification: " + n.tickerText + " | " + n.extras.get(Notification.EXTRA_TITLE) + " | "
							+ n.extras.get(Notification.EXTRA_TEXT) + " | opens " + opens.getComponent().getClassName() + " " + opens.getExtras());
				}
			}
			// toasts trails the shown count, and the loop prints the latest text once before
			// catching up, so several new toasts in one pass print only the last.
			for (; toasts < ShadowToast.shownToastCount(); toasts = ShadowToast.shownToastCount()) {
				System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			}
		}
	}
}
