/*
 * Full-screen activity that shows the URL from the URL extra in a JavaScript-enabled web view,
 * with a progress bar that is shown while a page loads and hidden at 100. Links followed in the
 * page load in the same view, and load errors show a short toast with the error description. A new
 * intent loads its own URL, and the back key steps back through web history before default
 * handling applies.
 */
package com.cyrotor.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.comm.util.LogUtil;
import com.cyrotor.R;

public class WebViewActivity extends BaseFragmentActivity {
	public static final String EXTRA_URL = "URL";
	private WrapWebView mWebView;

    ProgressBar Pbar = null;

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		LogUtil.d("on new intent");
		String url = intent.getStringExtra(EXTRA_URL);
		loadURLInWebView(mWebView, url);
	}

	private void loadURLInWebView(WebView webview, String url) {
		webview.loadUrl(url);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because requesting a window feature after content is
		// set throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.webview);
		mWebView = (WrapWebView) findViewById(R.id.id_webview);

		Pbar = (ProgressBar)findViewById(R.id.id_progressbar);
        Drawable draw = getResources().getDrawable(R.drawable.webview_progress_bar);
        Pbar.setProgressDrawable(draw);

		String url = getIntent().getStringExtra(EXTRA_URL);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				LogUtil.d("current url:" + view.getOriginalUrl());
				// Returning true tells the WebView the navigation is handled, and loading it here
				// keeps it inside this view.
				loadURLInWebView(view, url);
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Toast.makeText(WebViewActivity.this, description,
						Toast.LENGTH_SHORT).show();
			}
		});

		mWebView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int progress) {
                // Shows the bar again when a new load starts after an earlier one hid it, e.g.
                // progress 10 arriving after 100.
                if (progress < 100 && Pbar.getVisibility() == ProgressBar.GONE) {
                    Pbar.setVisibility(ProgressBar.VISIBLE);
                }
                Pbar.setProgress(progress);
                if (progress == 100) {
                    Pbar.setVisibility(ProgressBar.GONE);
                }
			}
		});

		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		loadURLInWebView(mWebView, url);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed only when there is page history; otherwise default handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
