/*
 * Tests WebActivity, the in-app browser. setUp launches the main activity, hands the ARTICLE link
 * to its WebViewClient, and builds a WebActivity from the intent main started in response, so each
 * test begins with the article loaded. Later links go to the browser's own client through follow.
 * The tests check how each URL is routed: kept in the browser's history, returned to the launcher
 * as a tab, or sent to another screen.
 */
package com.ralnomex.netmarbleapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppTestRunner.class)
public class WebActivityTest {
	/**
	 * Loaded URLs are compared by exact string, so these must match what the browser records,
	 * character for character.
	 */
	private static final String ARTICLE = "http://m.gameportal.example/community/free/view?seq=1";
	private static final String EVENT = "http://m.gameportal.example/event/3";

	private NetmarbleAppActivity main;
	/**
	 * The intent main started, kept so a browser result can be handed back against the same
	 * request.
	 */
	private Intent opened;
	private WebActivity browser;
	private WebView web;

	@Before
	public void setUp() throws Exception {
		App.fresh();
		App.launchedBefore();
		main = App.launch(new Intent()).get();
		WebView mainWeb = main.findViewById(R.id.webview);
		// Calling the client directly makes main route the link. Robolectric only records started
		// activities, so the browser is built by hand from that intent.
		shadowOf(mainWeb).getWebViewClient().shouldOverrideUrlLoading(mainWeb, ARTICLE);
		App.settle();
		opened = shadowOf(main).getNextStartedActivity();
		browser = Robolectric.buildActivity(WebActivity.class, opened).setup().get();
		web = browser.findViewById(R.id.webview);
	}

	private void follow(String url) {
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
		App.settle();
	}

	@Test
	public void backAndForwardWalkTheKeptHistory() {
		assertEquals(ARTICLE, App.loadedUrl(browser));
		follow(EVENT);
		assertEquals(EVENT, App.loadedUrl(browser));

		browser.findViewById(R.id.web_navi_back).performClick();
		assertEquals(ARTICLE, App.loadedUrl(browser));
		// Progress 100 is reported before the forward button's enabled state is read; the state is
		// only asserted after that call.
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		assertTrue(browser.findViewById(R.id.web_navi_forward).isEnabled());
		browser.findViewById(R.id.web_navi_forward).performClick();
		assertEquals(EVENT, App.loadedUrl(browser));

		// History trace: ARTICLE, EVENT; back, forward, back end on ARTICLE. Following event/4
		// from there drops EVENT from forward history, so forward is disabled. Back returns to
		// ARTICLE, and one more back with nothing behind it finishes with RESULT_CANCELED.
		browser.onBackPressed();
		assertEquals(ARTICLE, App.loadedUrl(browser));
		follow("http://m.gameportal.example/event/4");
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		assertFalse(browser.findViewById(R.id.web_navi_forward).isEnabled());
		browser.onBackPressed();
		assertEquals(ARTICLE, App.loadedUrl(browser));
		browser.onBackPressed();
		assertTrue(browser.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(browser).getResultCode());
	}

	@Test
	public void tabLinkReturnsToTheLauncherWhichSwitchesTab() {
		// The smart page link finishes the browser with tab 2 in its result instead of loading it
		// there.
		follow("http://m.gameportal.example/smart");
		assertTrue(browser.isFinishing());
		Intent result = shadowOf(browser).getResultIntent();
		assertEquals(2, result.getIntExtra("tab", -1));

		// The original request intent is passed so main can match the result to its request; main
		// then loads the page itself.
		shadowOf(main).receiveResult(opened, shadowOf(browser).getResultCode(), result);
		assertEquals("http://m.gameportal.example/smart", App.loadedUrl(main));
	}

	@Test
	public void loginStoreAndBoardLinksAreRouted() {
		// A login fragment opens LoginActivity for a result, a market link goes out as
		// ACTION_VIEW, and a write link without login asks to log in while the browser stays open.
		follow("http://m.gameportal.example/hybrid#login");
		assertEquals(LoginActivity.class.getName(),
				shadowOf(browser).getNextStartedActivityForResult().intent.getComponent().getClassName());

		follow("market://details?id=com.ralnomex.ma9");
		assertEquals(Intent.ACTION_VIEW, shadowOf(browser).getNextStartedActivity().getAction());

		follow("http://m.gameportal.example/community/free/write?boardId=101");
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(browser.getString(R.string.write_login_please), shadowOf(ask).getMessage().toString());
		assertFalse(browser.isFinishing());
	}

	@Test
	public void moreMenuCopiesThePageUrl() {
		browser.findViewById(R.id.web_navi_more).performClick();
		ShadowAlertDialog more = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("URL 복사", more.getItems()[0].toString());
		// Item 0 of the more menu copies the URL currently loaded, here ARTICLE, to the clipboard.
		more.clickOnItem(0);
		ClipboardManager clipboard = (ClipboardManager) browser.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(ARTICLE, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}
}
