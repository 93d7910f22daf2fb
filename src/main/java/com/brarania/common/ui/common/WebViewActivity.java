/*
 * Shows a web page inside the app, with the title bar text and the page address taken from the
 * launching intent's "title" and "url" extras, and a progress bar that follows loading and hides
 * once the page reports it is complete.
 */
package com.brarania.common.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welsanex.askdr.R;

/**
 * ClassName: WebViewActivity <br>
 * Function: 显示网页（banner文章）. Extras: "url" the page, "title" the title bar text. <br>
 */
public class WebViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		Intent intent = getIntent();

		TextView title = (TextView) findViewById(R.id.tv_title);
		title.setText(intent.getStringExtra("title"));

		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressbar);
		WebView webView = (WebView) findViewById(R.id.webview);
		// links open in this view, not in a browser
		webView.setWebViewClient(new WebViewClient());
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				progressBar.setProgress(newProgress);
				// Below 100 the bar shows; at 100 it is removed from the layout, and it shows
				// again if a later page load reports progress below 100.
				progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
			}
		});
		webView.loadUrl(intent.getStringExtra("url"));
	}
}
