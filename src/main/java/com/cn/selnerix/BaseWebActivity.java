/*
 * Loads the page named by the "url" extra in a JavaScript-enabled WebView and keeps link
 * navigation inside it. The header text follows whatever title the loaded page reports, and the
 * back arrow finishes the screen.
 */
package com.cn.selnerix;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 网页：在 WebView 中打开 extra "url"，标题取网页标题。
 */
public class BaseWebActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base_web);

		// final so the anonymous WebChromeClient below can write the page title into it.
		final TextView head_title = (TextView) findViewById(R.id.pub_header_title);
		findViewById(R.id.title_back).setVisibility(View.VISIBLE);
		ImageView back_bt = (ImageView) findViewById(R.id.title_back);
		back_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		WebView webview = (WebView) findViewById(R.id.webview);
		webview.getSettings().setJavaScriptEnabled(true);
		// 页面内的链接仍在本页打开
		webview.setWebViewClient(new WebViewClient());
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				// Runs again for each page the view loads, so after following a link the header
				// shows the new page's title.
				head_title.setText(title);
			}
		});
		webview.loadUrl(getIntent().getStringExtra("url"));
	}
}
