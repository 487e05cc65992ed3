/*
 * Hosts the app's web front end in one WebView that loads the fixed home url, keeping it hidden
 * behind the mypic frame until the first page finishes. Pages reach native code through the
 * "e5eapi" JavaScript object, whose methods act only while the loading page's host matches the
 * home url's host. onConnect stores uid and user in ConnectState and starts Wjservice, onClose
 * stops it, and onQRCode remembers a cid and opens the scanner. onActivityResult then routes the
 * scanned text by that cid, either into the page or into NotifiUrlActivity.
 */
package com.e5e.xiaoyuan123;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.e5e.service.Wjservice;
import com.e5e.socket.ConnectState;
import com.e5e.weijiaxyfq123.R;

@SuppressLint({ "SetJavaScriptEnabled", "HandlerLeak" })
public class MainActivity extends Activity {
	private static final int SCANNING_REQUEST_CODE = 1; 
	private ImageButton btnGoback = null;
	private ImageButton btnHome = null;
	private ImageButton btnShare = null;
	private LinearLayout linearLay = null;
	private WebView wView = null;
	private FrameLayout frameLayout;
	private WebSettings wSettings;		
	// Stays 1 only until the first onPageFinished, so the loading frame covers only the first page
	// load.
	private int loadstate = 1; 
	private boolean islive = true;
	// 1 means the next back press that cannot go back only shows a warning. 0 means the warning
	// was already shown, so the press falls through and the app leaves.
	private int goState = 1;
	private String qrcid = "0";
	private String url = "http://app.webapp.example/";
	private boolean dwFlag = true;
	// Written by onPageStarted on the UI thread and read by the JavaScript interface methods,
	// which WebView calls on its own thread, hence volatile.
	private volatile String pageHost = null;
	
	// Compares the home url's host with the host of the page now loading, ignoring case. Before
	// any page has started, pageHost is null and the check fails.
	private boolean isAppPage(){
		String host = Uri.parse(url).getHost();
		return host != null && host.equalsIgnoreCase(pageHost);
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);	
		btnGoback = findViewById(R.id.main_footbar_back);
		btnHome = findViewById(R.id.main_footbar_home);
		btnShare = findViewById(R.id.main_footbar_fode);	
		linearLay = findViewById(R.id.bottom_panel);
		btnGoback.setOnClickListener(new BtnGobackOnclick());  
		btnHome.setOnClickListener(new BtnHomeOnclick());  
		btnShare.setOnClickListener(new BtnShareOnclick());
				
		wView = findViewById(R.id.wView);
		frameLayout = findViewById(R.id.mypic);
		//运行Js
		wSettings = wView.getSettings();
		wSettings.setJavaScriptEnabled(true);
		//设置文件访问权限
		wSettings.setAllowFileAccess(true);
		//支持进度
		wView.setWebChromeClient(new WebChromeClient());
		//下载
		if(dwFlag){
			wView.setDownloadListener(new WvDownloadListener());
		}
		wView.addJavascriptInterface(new Object(){
			/******启动消息服务************/			
			@JavascriptInterface
			public void onConnect(String uid,String user){
				// Calls from pages on any other host return without effect.
				if(!isAppPage()){
					return;
				}
				// uid and user are stored before startService because Wjservice reads them to
				// build the key in its order notification url. Nothing happens while a socket is
				// already up.
				if(!ConnectState.socketState){
					ConnectState.uid = uid;
					ConnectState.user = user;
					try
					{
						Intent intent = new Intent(MainActivity.this,Wjservice.class);
						startService(intent);				
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}			
				}
			}
			
			@JavascriptInterface
			public void onClose(){  
				if(!isAppPage()){
					return;
				}
				try
				{
					Intent intent = new Intent(MainActivity.this,Wjservice.class);
					stopService(intent);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}	
			} 
			
			@JavascriptInterface
			public void onBddw(){ 
			}
			
			@JavascriptInterface
			public void onQRCode(String cid){ 
				if(!isAppPage()){
					return;
				}
				// The cid decides what onActivityResult does with the scan: "1" sends it to the
				// page, "0" opens it as an address, and any other value drops it.
				qrcid = cid;				
				Intent intent=new Intent();
				intent.setClass(MainActivity.this,MipcaActivityCapture.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, SCANNING_REQUEST_CODE);
			} 
		},"e5eapi");
		wView.setOnKeyListener(new View.OnKeyListener() {
			@Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean result=false; 
				if (event.getAction() == KeyEvent.ACTION_DOWN) {  
					if ((keyCode == KeyEvent.KEYCODE_BACK)) {  //表示按返回键  
						if (keyCode == KeyEvent.KEYCODE_BACK) { 
							// getUrl may be null before a page loads, so it becomes an empty
							// string for the indexOf checks.
							String curUrl = wView.getUrl() == null ? "" : wView.getUrl();
							// Each indexOf test uses > 0, so a match at the very start of the url
							// is not counted. On business, member admin or login pages, a url
							// without "act", or one containing "login", goes straight home. For
							// example, "...?app=app-business" has no "act" and loads the home url.
							if((curUrl.indexOf("app=app-business")>0) || (curUrl.indexOf("app-memberadmin")>0) || (curUrl.indexOf("app-login")>0)){
								if((curUrl.indexOf("act")<0) || (curUrl.indexOf("login")>0)){
									wView.loadUrl(url);
									return true;	
								}								
							}
							else{
								// A webid=620 page without partid clears islive, after which this
								// listener no longer calls goBack.
								if((curUrl.indexOf("partid")<0) && (curUrl.indexOf("webid=620")>0)){
									islive = false;								
								}
								if((curUrl.indexOf("webid")>0) && (curUrl.indexOf("webid=620")<0)){
									wView.goBackOrForward(-1);									
								}
							}
							// Going back resets goState, so the exit warning can show again later.
							// With no history, the first press warns and consumes the key. The
							// second press returns false and lets the activity's default back
							// handling run.
							if(wView.canGoBack() && islive){ 
								goState = 1;
								wView.goBack();
								result = true;
							}  
							else if (goState == 1){
								goState = 0;
								Toast.makeText(getApplicationContext(),"再按一次，退出校园123", Toast.LENGTH_SHORT).show();
								result = true;
							}							
										
						} 
					}  
				}  
				return result;
			}  }); 
		wView.setWebViewClient(new WebViewClient(){
			
			// tel: and mailto: links go to the system through ACTION_VIEW, while every other link
			// is loaded in this same WebView. Returning true marks the url as handled here in both
			// cases.
			@Override 
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if(!url.startsWith("tel:") && !url.startsWith("mailto:")){
					view.loadUrl(url);
				}else{
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}
				return true;
			}          
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Records the host of the page that is starting, for isAppPage. The url parameter
				// here shadows the home url field.
				pageHost = url == null ? null : Uri.parse(url).getHost();
				if(loadstate == 1){
					wView.setVisibility(View.GONE);
					frameLayout.setVisibility(View.VISIBLE);
				}																			
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if(loadstate == 1){
					frameLayout.setVisibility(View.GONE);
					wView.setVisibility(View.VISIBLE);
				}			
				// Cleared after the first finish, so later navigations leave the WebView visible.
				loadstate = 0;
			} 								
		});
		wView.loadUrl(url);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        //如果按下的menu键   
        if (keyCode==KeyEvent.KEYCODE_MENU) {  
          // Consuming the menu key stops the hardware button from reaching the default handling
          // that opens the options menu.
          return true;  
        }else{  
          return super.onKeyDown(keyCode, event);  
        }  
	  }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	public class BtnGobackOnclick implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// When there is history, a url containing webid goes home unless it has webid=413,
			// which steps back instead. A url without webid steps back. With no history, the home
			// url loads.
			if(wView.canGoBack()){
				String curUrl = wView.getUrl();
				if(curUrl.indexOf("webid")>0){  
				   if(curUrl.indexOf("webid=413")<0){
					   wView.loadUrl(url);
				   }
				   else{
					 wView.goBack();
			       }
			    } 
			    else{
				   wView.goBack(); 
			    }
			}
			else{
				wView.loadUrl(url);
			}
		}
	}
	
	public class BtnHomeOnclick implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			
			wView.loadUrl(url);	
			
		}
	}
	
	public class BtnShareOnclick implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// The buttons have null listeners and the EditText is never read, so either button
			// only dismisses the dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);   
			builder.setTitle("请输入")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setView(new EditText(MainActivity.this))
				.setPositiveButton("分享", null)
				.setNegativeButton("取消",null)
				.show();
		}
	}   	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
        	case SCANNING_REQUEST_CODE:   
        		if(resultCode == RESULT_OK){
        			Bundle bundle = data.getExtras();
        			// This local url shadows the home url field.
        			String url = bundle.getString("result");
        			
        			if(qrcid.equals("1")){
        				// 转义扫码内容，防止其作为脚本执行
        				String jsArg = url == null ? "null" : url.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r").replace("%", "%25");
        				// For example, scanning a'b%c calls onUrl('a\'b%25c') in the page.
        				wView.loadUrl("javascript:onUrl('" + jsArg + "')");
        			}
        			else if(qrcid.equals("0")){
        				// 通知栏URL提醒
    					Intent intent=new Intent(this,NotifiUrlActivity.class);
    					// With cid "0", the raw scanned text is opened as the page address in
    					// NotifiUrlActivity.
    					intent.putExtra("url", url);
    					startActivity(intent);
        			}
        			
        		}
        	break;
		}
	}
	
	/******** 下载文件的自定义监听类********/
	private class WvDownloadListener implements DownloadListener {
		@Override
		public void onDownloadStart(String durl, String userAgent, String contentDisposition, String mimetype, long contentLength){
			// Downloads are not fetched here. The link is handed to whichever app handles
			// ACTION_VIEW for it.
			Uri uri = Uri.parse(durl);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	} 
}
