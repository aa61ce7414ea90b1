/*
 * Shows a small in-app browser: onCreate sets a custom title bar, init wires the WebView, its
 * clients and the toolbar buttons, and then a start page is loaded. Every load goes through
 * loadUrl, which sends message 0 to mHandler to show the progress bar and loading text, then posts
 * the actual load to the WebView. The chrome client pushes page progress into the bar and, at 100,
 * sends message 1 to hide it and puts the received page title in place of the loading text.
 */
package com.alleto;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

public class WebKitActivity extends Activity {
	private WebView mWebView;
	private ProgressBar mProgress;
	private TextView mTitle;
	/**
	 * Created on the main thread, so messages run on the UI thread and may touch views: what 0
	 * shows the loading state, what 1 hides the bar.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			if ( !Thread.currentThread().isInterrupted())
			{
				switch ( msg.what )
				{
				case 0:
					mProgress.setVisibility(View.VISIBLE);
					mTitle.setText("页面加载中,请稍后");
				
					break;
				case 1:
					mProgress.setVisibility(View.INVISIBLE);
					break;
				}
			}
			super.handleMessage(msg);
		};
	};
		
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title must be requested before setContentView and filled with its layout
		// after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.webkit);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.browser_title);
		// init has to run first because the load below uses mWebView and mHandler.
		init();
		loadUrl(mWebView, "http://www.baidu.com");
	}
	
	public void init(){
		mTitle = (TextView)this.findViewById(R.id.loading_text);
		mWebView = (WebView)findViewById(R.id.wv);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		
		mWebView.setWebViewClient(new WebViewClient(){
			// The link is loaded here and true is returned, so every link stays in this WebView
			// and goes through loadUrl, which shows the loading indicator again.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				loadUrl(view, url);
				return true;
			}
			
		});
		
		mWebView.setWebChromeClient(new WebChromeClient(){
			// Keeps the latest title from onReceivedTitle; it is shown only once progress reaches
			// 100, and if no title ever arrives the loading text stays.
			private String titleText;
			public void onProgressChanged(WebView view, int progress) {
				mProgress.setProgress(progress);
				if ( progress == 100 )
				{
					
					mHandler.sendEmptyMessage(1);
					if ( titleText != null )
						mTitle.setText(titleText);
				}
				super.onProgressChanged(view, progress);
			}
			public void onReceivedTitle(WebView view, String title) {
				titleText = title;
				super.onReceivedTitle(view, title);
			}
		});
		
		mProgress = (ProgressBar)findViewById(R.id.progressbar);
		mProgress.setMax(100);
		ImageButton back = (ImageButton)findViewById(R.id.back);
		back.setFocusable(false);
		back.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				mWebView.goBack();
			}
			
		});
		ImageButton forward = (ImageButton)findViewById(R.id.forward);
		forward.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				mWebView.goForward();
			}
			
		});
		
		
		ImageButton menu = (ImageButton)findViewById(R.id.menu);
		menu.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				mWebView.stopLoading();
			}
			
		});
		
		ImageButton load = (ImageButton)findViewById(R.id.load);
		load.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				mWebView.reload();
			}
			
		});
		
		ImageButton home = (ImageButton)findViewById(R.id.home);
		home.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				finish();
			}
			
		});
	}
	
	/**
	 * The back key steps back in the page history while there is one and otherwise closes the
	 * activity; in both cases true is returned so the key is consumed. Other keys take the default
	 * handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean condition = true;
		if ( keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack() )
		{
			mWebView.goBack();
		}else if ( keyCode == KeyEvent.KEYCODE_BACK )
		{
			finish();
		}else
			condition = super.onKeyDown(keyCode, event); 
		return condition;
	}
	
	public void loadUrl(final WebView view, final String url){
		new Thread() {
			public void run(){
				// The handler message is queued on the main thread before the load runnable, so
				// the loading state appears before the page starts loading.
				mHandler.sendEmptyMessage(0);
				// A WebView takes calls on the main thread only.
				view.post(new Runnable() {
					public void run() {
						view.loadUrl(url);
					}
				});
			}
		}.start();
	}
}
