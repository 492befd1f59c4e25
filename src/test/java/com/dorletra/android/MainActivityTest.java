/*
 * Drives the main activity under Robolectric and checks its web view, link routing, back key and
 * sharing through shadows. Each test gets a freshly set-up activity whose web view was asked to
 * load the home URL. Link handling is exercised by calling the web view client directly. Shares
 * are read back from the chooser intents the activity starts.
 */
package com.dorletra.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private MainActivity activity;
	private WebView webView;
	private ShadowWebView shadowWebView;

	@Before
	public void start() {
		// setup() runs create, start and resume, so the home load is already requested before any
		// test body runs.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		webView = activity.findViewById(R.id.webView1);
		shadowWebView = shadowOf(webView);
	}

	@Test
	public void startLoadsHomeWithJavaScript() {
		assertEquals(activity.getString(R.string.url_home), shadowWebView.getLastLoadedUrl());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
	}

	@Test
	public void browseKeepsSiteLinksInsideAndOpensOthersOutside() {
		WebViewClient client = shadowWebView.getWebViewClient();
		String inside = "http://localhost:8000/item/7";
		// A link on the local site is claimed yet loaded in the same web view, and no other
		// activity starts.
		assertTrue(client.shouldOverrideUrlLoading(webView, inside));
		assertEquals(inside, shadowWebView.getLastLoadedUrl());
		assertNull(shadowOf(activity).getNextStartedActivity());

		String outside = "http://example.org/page";
		// Another host is claimed too, but opens through an ACTION_VIEW intent while the web view
		// stays on the last inside page.
		assertTrue(client.shouldOverrideUrlLoading(webView, outside));
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse(outside), view.getData());
		assertEquals(inside, shadowWebView.getLastLoadedUrl());

		// With activity checking on, starting an activity nobody handles throws; the client still
		// returns true and lets nothing escape.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(webView, "nosuchapp://page"));

		// Finishing a page here sets the activity title to its URL and hides the title bar layout.
		client.onPageFinished(webView, inside);
		assertEquals(inside, String.valueOf(activity.getTitle()));
		assertEquals(View.GONE, activity.findViewById(R.id.titleBarLayout).getVisibility());
	}

	@Test
	public void backGoesBackInWebViewElseDefault() {
		shadowWebView.pushEntryToHistory("http://localhost:8000/");
		shadowWebView.pushEntryToHistory("http://localhost:8000/item/7");
		// With two history entries, back steps the web view back once and the activity keeps
		// running; the second press finds no earlier entry, so the goBack count stays 1 and
		// default handling finishes the activity.
		pressBack();
		assertEquals(1, shadowWebView.getGoBackInvocations());
		assertFalse(activity.isFinishing());

		pressBack();
		assertEquals(1, shadowWebView.getGoBackInvocations());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void shareButtonSharesHomeAndOtherPages() {
		String slogan = activity.getString(R.string.share_slogan);
		String signature = activity.getString(R.string.share_signature);
		View button = activity.findViewById(R.id.shareButton);

		button.performClick();
		// On the home page the text carries the host, not the full URL: slogan, localhost and
		// signature joined by spaces.
		assertEquals(slogan + " localhost " + signature, sharedText());
		ReflectionHelpers.setField(shadowWebView, "originalUrl", null); // as before the home page has loaded
		// With no original URL the text keeps the home form.
		button.performClick();
		assertEquals(slogan + " localhost " + signature, sharedText());

		String page = "http://localhost:8000/item/7";
		shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, page);
		button.performClick();
		// Elsewhere it is title, slogan, full URL and signature, so the item/7 address sits third.
		assertEquals(webView.getTitle() + " " + slogan + " " + page + " " + signature, sharedText());
	}

	@Test
	public void menuShareSharesAsTheButtonDoes() {
		shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, "http://localhost:8000/cart");
		activity.findViewById(R.id.shareButton).performClick();
		String byButton = sharedText();
		// Picking the share item from the options menu must give exactly the button's text.
		assertTrue(activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.action_share, 0));
		assertEquals(byButton, sharedText());
	}

	private void pressBack() {
		// Sends a whole press, down then up, as a hardware key does.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** The text of the share sheet that the activity started last. */
	private String sharedText() {
		// getNextStartedActivity pops the intent, so each share must be read once and in order.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}
}
