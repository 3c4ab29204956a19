package com.evrevex.devpocket.php;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class WebViewEngine extends Activity
{
	WebView webview;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, or Android throws.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.webview);
		
		webview = findViewById(R.id.web_engine);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setBuiltInZoomControls(true);
		webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		final Activity engine = this;

		webview.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public void onProgressChanged(WebView view, int progress) 
			{
				// window progress runs from 0 to 10000, page progress from 0 to 100
				engine.setProgress(100 * progress);
			}
		});

		webview.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onReceivedError(WebView view, int errorCode,String description, String failingUrl)
			{				
				Toast.makeText(engine, "Sorry..! " + description, Toast.LENGTH_LONG).show();
			}
		});

		SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		String url = appSharedPrefs.getString("url", "");
		webview.loadUrl("file:///android_asset/html/" + url + ".html");
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back goes to the previous page while history exists; only then does the activity handle
		// Back itself.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack())
		{
			webview.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
