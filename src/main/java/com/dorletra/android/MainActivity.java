/*
 * Shows the site in a full-screen WebView with JavaScript on, and offers sharing and update checks
 * around it. onCreate builds Config, Share and Update in that order, starts an automatic update
 * check, then sets up the WebView and the share button. Links whose URL contains the configured
 * domain name stay in the WebView, and any other link goes to an external app. Sharing builds a
 * text from the current page and Config strings and passes it to Share. The Back key steps through
 * WebView history before the default handling applies.
 */
package com.dorletra.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import java.net.MalformedURLException;
import java.net.URL;

public class MainActivity extends Activity {

	private WebView webView;
	private Config _config = null;
	private Share _share = null;

	private Update _update = null;

	/**
	 * findViewById returns null when the layout has no such view, and the exception from that is
	 * swallowed, so the title bar is optional.
	 */
	private void hideTitleBar() {
		try {
			View title = findViewById(R.id.titleBarLayout);
			title.setVisibility(View.GONE);
		} catch (Exception e) {

		}
	}

	/**
	 * Copies the WebView's current page title into the title text before showing the bar;
	 * exceptions are ignored as in hideTitleBar.
	 */
	private void showTitleBar() {
		try {
			TextView titleView = (TextView) findViewById(R.id.titleView);
			titleView.setText(webView.getTitle());
			View title = findViewById(R.id.titleBarLayout);
			title.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// Config has to exist before Update, because the update check URL comes from it; the
		// automatic check runs on its own thread while the page loads.
		_config = new Config(this);
		_share = new Share(this);
		_update = new Update(this, _config.getUpdateUrl());
		_update.check(Update.CheckType.Automatic);

		// Has to run before any share or Back key handling, since both use webView.
		loadWebView();

		ImageButton shareButton = (ImageButton) findViewById(R.id.shareButton);
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareCurrentPage();
			}
		});

	}

	/**
	 * Uses the URL the current page was first requested with; before the first page loads it is
	 * null, so the home URL is used instead.
	 */
	private void shareCurrentPage() {
		String sharedText = webView.getOriginalUrl();
		if (sharedText == null) // 首页尚未载入
			sharedText = _config.getHomeUrl();
		// A URL ending with the home URL counts as the home page, and the text becomes slogan,
		// host and signature, e.g. "slogan example.com signature"; any other page shares title,
		// slogan, full URL and signature.
		if (sharedText.endsWith(_config.getHomeUrl())) {
			try {
				sharedText = String.format("%s %s %s",
						_config.getShareSlogan(), 
						(new URL(sharedText)).getHost(),
						_config.getShareSignature());
				_share.share(sharedText);
			} catch (MalformedURLException e) {
				// A URL that cannot be parsed cancels the share, and the stack trace is the only
				// trace of it.
				e.printStackTrace();
			}
		} else {
			sharedText = String.format("%s %s %s %s",
					webView.getTitle(),
					_config.getShareSlogan(),
					sharedText, 
					_config.getShareSignature());
			_share.share(sharedText);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		// Returning true makes the inflated menu visible.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_check_for_update:
			_update.check(Update.CheckType.Manual);
			return true;
		case R.id.action_share:
			shareCurrentPage();
			return true;
		}
		// Ids not matched above fall through to the default handling.
		return super.onOptionsItemSelected(item);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private boolean loadWebView() {
		webView = (WebView) findViewById(R.id.webView1);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.requestFocus();
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.getSettings().setLoadsImagesAutomatically(true);

		webView.loadUrl(getResources().getString(R.string.url_home)); // 加载远程URL
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// After each finished load, the activity title takes the page title.
				setTitle(view.getTitle());

				// The title bar ends up hidden after every page load, whatever the URL contains.
				if ( url.contains("/list")
						|| url.contains("/item/hd/")
						|| url.contains("/category")
						|| url.contains("/cart")
						|| url.contains("/user")) {
					hideTitleBar();
				} else {
					hideTitleBar();
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// This is a plain substring test on the whole URL. Returning true in both branches
				// means the WebView never loads the URL by itself: it reloads matches in this view
				// and passes the rest to an ACTION_VIEW intent.
				if (url.contains(getResources().getString(R.string.domain_name))) {
					view.loadUrl(url);
				} else {
					Intent in = new Intent( Intent.ACTION_VIEW, Uri.parse(url));
					try {
						startActivity(in);
					} catch (ActivityNotFoundException e) {
						// When no installed app can open the link, the tap does nothing beyond a
						// stack trace.
						e.printStackTrace();
					}
				}
				return true;
			}

		});

		// onCreate ignores this result.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes back in page history while there is history; on the first page it falls
		// through to the activity's default key handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
