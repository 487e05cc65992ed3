/*
 * Shows a single page in a WebView, with JavaScript, file access and plugins enabled. The address
 * comes from the "url" extra, which is set either by Wjservice's order notification or by a QR
 * scan in MainActivity. Without that extra, url stays an empty string, and that is what gets
 * loaded.
 */
package com.e5e.xiaoyuan123;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.e5e.weijiaxyfq123.R;

@SuppressLint("SetJavaScriptEnabled")
public class NotifiUrlActivity extends Activity {
	private WebView wView = null;
	private FrameLayout frameLayout;
	private WebSettings wSettings;		
	private String url = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notifi_url);
		
		Intent recIntent= this.getIntent();
		if(recIntent!=null){
			String par = recIntent.getStringExtra("url");
			if(par!=null){
				url = par;
			}
			wView = findViewById(R.id.nuWebview);
			frameLayout = findViewById(R.id.mypic);	
			wSettings = wView.getSettings();
			wSettings.setJavaScriptEnabled(true);
			//设置文件访问权限
			wSettings.setAllowFileAccess(true);
			//支持插件
			wSettings.setPluginState(WebSettings.PluginState.ON);//可以加载插件
			//支持进度
			wView.setWebChromeClient(new WebChromeClient());
		
			wView.setWebViewClient(new WebViewClient(){
				@Override 
				public boolean shouldOverrideUrlLoading(WebView view, String url){ 
					// Every link, whatever its scheme, is loaded inside this WebView instead of
					// being handed to another app.
					view.loadUrl(url);
					return true;
				}          
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					// The mypic frame is hidden as soon as any page starts, not when it finishes.
					frameLayout.setVisibility(View.GONE);
				}
				
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
				} 				
		    	});
			//加载url
			wView.loadUrl(url);			
		}
		
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.notifi_url, menu);
		return true;
	}
}
