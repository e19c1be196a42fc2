/*
 * Loads the URL from the "web_uri" extra into a WebView with JavaScript and zoom enabled. The
 * chrome client fills the progress bar, and the view client hides it when a page finishes. Without
 * the extra the activity finishes at once. Back steps through the WebView history first, and
 * onDestroy releases the WebView.
 */
package com.galtedex.coshipdialer.settings;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.utils.BaseActivity;

/**
 * Shows the page of the "web_uri" extra; links open in the same view and Back goes back through
 * the pages before leaving.
 */
public class LifeWebActivity extends BaseActivity {

	private WebView mWebView;
	private ProgressBar mProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.life_web_activity);

		mProgress = (ProgressBar) findViewById(R.id.web_progress);
		mWebView = (WebView) findViewById(R.id.web_view);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				// Returning true after loading the URL here keeps navigation inside this view
				// instead of handing it to another app.
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Nothing shows the bar again, so later pages load without it.
				mProgress.setVisibility(View.GONE);
			}
		});
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				mProgress.setProgress(newProgress);
			}
		});

		String uri = getIntent().getStringExtra("web_uri");
		if (uri != null) {
			mWebView.loadUrl(uri);
		} else {
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		mWebView.destroy();
		super.onDestroy();
	}
}
