/*
 * Covers how the launcher starts on the first and on later launches, where web view links lead,
 * and what the options menu does, all against the stub from App.fresh. Each test reads the outcome
 * from Robolectric's records: started intents, sent broadcasts, shown dialogs and the last loaded
 * URL.
 */
package com.ralnomex.netmarbleapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.ralnomex.preference.PreferenceSaver;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/**
 * The custom runner is needed for https requests made during launch.
 */
@RunWith(AppTestRunner.class)
public class LauncherTest {

	@Before
	public void setUp() throws Exception {
		App.fresh();
	}

	/**
	 * Lists the actions of every broadcast sent since the test began, in sending order.
	 */
	private static List<String> broadcasts() {
		List<String> actions = new ArrayList<>();
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			actions.add(intent.getAction());
		}
		return actions;
	}

	@Test
	public void firstLaunchLoadsHomeFetchesListsChecksVersionAndOffersShortcut() throws Exception {
		// Installs a package so the launch can find it on the device; the test then expects a
		// cookie that names it.
		PackageInfo game = new PackageInfo();
		game.packageName = "com.ralnomex.ma9";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(game);

		// An empty intent stands for a tap on the home icon.
		NetmarbleAppActivity activity = App.launch(new Intent()).get();

		assertEquals("http://m.gameportal.example", App.loadedUrl(activity));
		assertTrue(CookieManager.getInstance().getCookie("http://m.gameportal.example").contains("NetmarbleApps=ma9"));
		// The board id comes from the board list fetched during launch, so it also shows that the
		// fetch finished.
		assertEquals("101", PreferenceSaver.get().getBoardId(activity, "http://m.gameportal.example/community/free/"));
		List<String> messages = App.dialogMessages();
		assertTrue(messages.contains("새 버전 1.1.0 이(가) 나왔습니다. 업데이트하시겠습니까?"));
		assertTrue(messages.contains(activity.getString(R.string.make_short_cut)));

		// Clicks OK only on the shortcut dialog; the update dialog is left open.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			TextView message = dialog.findViewById(R.id.dialog_message);
			if (message.getText().toString().equals(activity.getString(R.string.make_short_cut))) {
				dialog.findViewById(R.id.dialog_positivebutton).performClick();
			}
		}
		assertTrue(broadcasts().contains("com.android.launcher.action.INSTALL_SHORTCUT"));
	}

	@Test
	public void laterLaunchOpensTheChosenStartTabWithoutShortcutOffer() {
		// Marks the first launch done, so the shortcut offer must not show.
		App.launchedBefore();
		App.prefs().edit().putString(PreferenceSaver.kStartView, PreferenceSaver.kMainSmartGame).commit();

		NetmarbleAppActivity activity = App.launch(new Intent()).get();

		assertEquals("http://m.gameportal.example/smart", App.loadedUrl(activity));
		assertEquals(activity.getString(R.string.navi_smart_game), activity.getTitle().toString());
		assertTrue(!App.dialogMessages().contains(activity.getString(R.string.make_short_cut)));
	}

	@Test
	public void mainPageLinksSwitchTabsOpenLoginOrTheInAppBrowser() {
		App.launchedBefore();
		NetmarbleAppActivity activity = App.launch(new Intent()).get();
		WebView web = activity.findViewById(R.id.webview);

		// Calls the client directly, as the WebView would on a link tap. The expected URL has no
		// trailing slash, which shows the tab URL is loaded instead of the tapped one.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://m.gameportal.example/online/");
		App.settle();
		assertEquals("http://m.gameportal.example/online", App.loadedUrl(activity));

		// This link must start the login screen instead of loading.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://m.gameportal.example/hybrid#login");
		assertEquals(LoginActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		String article = "http://m.gameportal.example/community/free/view?seq=1";
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, article);
		App.settle();
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), browser.getComponent().getClassName());
		assertEquals(article, browser.getStringExtra("url"));

		// A market link is handed to the system as an ACTION_VIEW intent.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=com.ralnomex.ma9");
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

		// From here Robolectric throws ActivityNotFoundException for intents that nothing
		// resolves. The same link must then start nothing, and no exception may reach the test.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=com.ralnomex.ma9");
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void optionsMenuOffersShortcutLoginAndQuit() throws Exception {
		App.launchedBefore();
		NetmarbleAppActivity activity = App.launch(new Intent()).get();
		RoboMenu menu = new RoboMenu(activity);
		// The app fills the menu in onPrepareOptionsMenu; the asserts expect shortcut, login and
		// quit in that order.
		activity.onPrepareOptionsMenu(menu);
		assertEquals("바로가기 만들기", menu.getItem(0).getTitle().toString());
		assertEquals("로그인", menu.getItem(1).getTitle().toString());
		assertEquals("종료", menu.getItem(2).getTitle().toString());

		// findItem looks up by item id. Ids 0, 1 and 2 match the three positions above.
		activity.onOptionsItemSelected(menu.findItem(0));
		assertTrue(broadcasts().contains("com.android.launcher.action.INSTALL_SHORTCUT"));

		activity.onOptionsItemSelected(menu.findItem(1));
		// Login is started for a result, so it is found in the for-result queue rather than the
		// plain one.
		assertEquals(LoginActivity.class.getName(),
				shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());

		activity.onOptionsItemSelected(menu.findItem(2));
		assertTrue(activity.isFinishing());
	}
}
