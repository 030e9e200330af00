/*
 * Drives login, logout, auto-login, the profile drawer, the version check and usage reporting
 * through real activities. Each test checks the result on two sides: what the app shows or stores,
 * and what the stub recorded in its state, such as sessions, sign-ins and page views. start()
 * launches the launcher, and logIn adds the drawer login on top of it. The @After settle lets
 * background requests end before the next test resets the stub.
 */
package com.ralnomex.netmarbleapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.ralnomex.login.HttpConnector;
import com.ralnomex.login.HttpResponseHandler;
import com.ralnomex.login.LoginToWeb;
import com.ralnomex.preference.PreferenceSaver;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Log in, auto-login, log out, the profile drawer, the version check and usage codes. */
@RunWith(AppTestRunner.class)
public class LoginTest {
	/**
	 * Kept so a test can take the launcher through pause, stop and destroy, as a real exit would.
	 */
	private ActivityController<NetmarbleAppActivity> launcher;
	private NetmarbleAppActivity main;

	@Before
	public void setUp() throws Exception {
		App.fresh();
		App.launchedBefore();
		// A device lists the app's own task with the launcher on top.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName("com.ralnomex.netmarbleapp", NetmarbleAppActivity.class.getName());
		ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		// Robolectric's ActivityManager otherwise reports no tasks at all.
		shadowOf(manager).setTasks(Collections.singletonList(task));
	}

	private void start() {
		launcher = App.launch(new Intent());
		main = launcher.get();
	}

	/**
	 * Opens the login screen without submitting, for tests that check the input checks.
	 */
	private LoginActivity openLogin() {
		main.findViewById(R.id.myprofile_login_button).performClick();
		return App.next(main, LoginActivity.class);
	}

	private LoginActivity logIn(String id, String password) {
		start();
		return App.logIn(main, id, password);
	}

	/**
	 * Reads the latest platform AlertDialog, which the login screen's alerts use;
	 * App.dialogMessages covers only the app's own dialog layout.
	 */
	private static String alertMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * The stub records one entry per session it opened, in order.
	 */
	private static JSONArray sessions() throws Exception {
		return App.stubState().getJSONArray("sessions");
	}

	@After
	public void finishBackgroundWork() {
		// Without this, requests still running could hit the stub after the next test's reset.
		App.settle();
	}

	@Test
	public void rightPasswordLogsInStoresTheIdAndReturns100() throws Exception {
		LoginActivity login = logIn("tester", "pass1234");

		assertTrue(login.isFinishing());
		// 100 is the success result; the wrong-password test expects 101 with the screen still
		// open.
		assertEquals(100, shadowOf(login).getResultCode());
		assertTrue(LoginToWeb.get().isLogined());
		assertEquals("tester", PreferenceSaver.get().readLoginId());
		assertEquals("tester", sessions().getString(0));
		// The session cookie must be set on the sign host for later page loads to be logged in.
		assertTrue(CookieManager.getInstance().getCookie("https://sign.portal.example").contains("SSID="));
		assertEquals("테스터", App.text(main, R.id.myprofile_nickname));
		// The cash value is shown with a thousands separator and a unit suffix, as the stub
		// returns it.
		assertEquals("1,500 캐시", App.text(main, R.id.myprofile_cash_value));
		assertEquals("쪽지 3", App.text(main, R.id.myprofile_message_value));
		assertEquals("알림 2", App.text(main, R.id.myprofile_alram_value));
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() throws Exception {
		LoginActivity login = logIn("tester", "wrong");

		assertFalse(login.isFinishing());
		assertEquals(101, shadowOf(login).getResultCode());
		assertEquals("아이디 또는 비밀번호가 일치하지 않습니다.", alertMessage());
		assertFalse(LoginToWeb.get().isLogined());
		assertTrue(login.findViewById(R.id.login_button).isEnabled());
	}

	/** A sign-in answer is judged by its own code and sent once; no answer, or a cut one, is an error. */
	@Test
	public void postTasksReportTheAnswerTheyGot() throws Exception {
		// An empty handleMessage is enough, because the test reads errorCode and responseString
		// from the handler's fields after the task ends.
		HttpResponseHandler handler = new HttpResponseHandler() {
			@Override
			public void handleMessage(Message msg) {
			}
		};
		HttpConnector login = new HttpConnector("https://sign.portal.example/application/authenticate");
		login.addEntity("id", "tester");
		login.addEntity("password", "wrong");
		login.setHandler(handler);
		// get() blocks until the AsyncTask ends and returns its result code; the wrong password
		// yields FAIL.
		assertEquals(HttpConnector.FAIL, (int) login.execute(1).get());
		// Exactly one sign-in reached the stub, so the task did not retry.
		assertEquals(1, App.stubState().getInt("sign_ins"));

		// Nothing listens on port 1, so the connection is refused and the task reports FAIL with
		// errorCode -1.
		HttpConnector cookies = new HttpConnector("http://127.0.0.1:1/application/signin");
		cookies.setHandler(handler);
		assertEquals(HttpConnector.FAIL, (int) cookies.execute(2).get());
		assertEquals(-1, handler.errorCode);

		// Port 0 picks a free port. The thread answers once with Content-Length 100 but sends only
		// 7 body bytes, then closes, which cuts the body.
		try (ServerSocket server = new ServerSocket(0)) {
			new Thread(() -> {
				try (Socket client = server.accept(); OutputStream out = client.getOutputStream()) {
					client.getInputStream().read(new byte[4096]);
					out.write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n[{\"url\"".getBytes());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}).start();
			HttpConnector cut = new HttpConnector("http://127.0.0.1:" + server.getLocalPort() + "/");
			cut.setHandler(handler);
			cut.execute(0).get();
			assertEquals(-1, handler.errorCode);
			// A cut body gives an empty response string, not the partial bytes.
			assertEquals("", handler.responseString);
		}
	}

	@Test
	public void emptyIdOrPasswordAlertsAndSendsNothing() throws Exception {
		start();
		LoginActivity login = openLogin();
		// Both fields are empty, so the id check fires first; the password check fires only once
		// the id is filled.
		login.findViewById(R.id.login_button).performClick();
		assertEquals("아이디를 입력해 주세요.", alertMessage());
		((EditText) login.findViewById(R.id.login_id_edit)).setText("tester");
		login.findViewById(R.id.login_button).performClick();
		assertEquals("비밀번호를 입력해 주세요.", alertMessage());
		App.settle();
		// Checked after settle, so a late request would have been counted.
		assertEquals(0, App.stubState().getInt("sign_ins"));
	}

	@Test
	public void launcherLogsInAgainWithTheSavedPersistentToken() throws Exception {
		logIn("tester", "pass1234");
		// A successful login turns auto-login on, which is what the relaunch depends on.
		assertEquals("true", PreferenceSaver.get().readAutoLogin());
		launcher.pause().stop().destroy();

		// Clears the singletons but keeps the saved token, as a killed process would.
		App.newProcess();
		main = App.launch(new Intent()).get();

		App.await(() -> LoginToWeb.get().isLogined());
		App.await(() -> "테스터".equals(App.text(main, R.id.myprofile_nickname)));
		// One session from the typed login and one from the token login on relaunch.
		assertEquals(2, sessions().length());
	}

	@Test
	public void logoutDropsTheSessionAndAutoLogin() throws Exception {
		logIn("tester", "pass1234");
		// The login button in settings leads to logout while logged in.
		main.findViewById(R.id.myprofile_setting_button).performClick();
		main.findViewById(R.id.setting_btn_login).performClick();
		LogoutActivity logout = App.next(main, LogoutActivity.class);
		assertEquals("tester", App.text(logout, R.id.logout_id_val));
		assertEquals("자동 로그인 사용 중", App.text(logout, R.id.logout_auto));

		logout.findViewById(R.id.logout_btn).performClick();

		assertTrue(logout.isFinishing());
		assertFalse(LoginToWeb.get().isLogined());
		assertEquals("false", PreferenceSaver.get().readAutoLogin());
		// Logout removes the sign host's cookies, not just the in-memory login state.
		assertNull(CookieManager.getInstance().getCookie("https://sign.portal.example"));
	}

	@Test
	public void profileShortensALongNicknameAndFallsBackWhenTheSessionIsGone() throws Exception {
		logIn("longname", "pass5678");
		// A long nickname is cut to a prefix followed by "...".
		assertEquals("아주긴닉네임을가진...", App.text(main, R.id.myprofile_nickname));
		assertEquals("알림 7", App.text(main, R.id.myprofile_alram_value));

		// The reset drops the session, so the profile refresh that opening the drawer triggers
		// fails.
		App.stub("reset", "");
		App.openDrawer(main);
		App.await(() -> main.findViewById(R.id.myprofile_login_button).getVisibility() == View.VISIBLE);
		assertEquals("로그인후 이용해 주세요", App.text(main, R.id.myprofile_nickname));
		assertEquals(View.INVISIBLE, main.findViewById(R.id.myprofile_cash_value).getVisibility());
		// The failed refresh also raises the network error dialog.
		assertTrue(App.dialogMessages().contains(main.getString(R.string.network_error_message)));
	}

	@Test
	public void drawerPageButtonsOpenPagesAndLoginFirstButtonsOpenTheirPageAfterLogin() {
		start();
		// Notice opens in the in-app browser, while pretest loads in the main web view.
		main.findViewById(R.id.myprofile_notice_button).performClick();
		assertEquals("http://m.gameportal.example/notice", shadowOf(main).getNextStartedActivity().getStringExtra("url"));
		main.findViewById(R.id.myprofile_pretest_button).performClick();
		assertEquals("http://m.gameportal.example/pretest", App.loadedUrl(main));

		// Cash refill needs a login first. The login result comes back with CASH_REFILL_REQ, and
		// only then does the refill page open.
		main.findViewById(R.id.myprofile_cash_refill_button).performClick();
		LoginActivity login = App.next(main, LoginActivity.class);
		App.submitLogin(login, "tester", "pass1234");
		main.onActivityResult(MyProfileContoller.CASH_REFILL_REQ, shadowOf(login).getResultCode(), null);
		assertEquals("http://m.gameportal.example/cash/refill", shadowOf(main).getNextStartedActivity().getStringExtra("url"));
	}

	@Test
	public void newerVersionOffersTheUpdateAndEnablesTheStoreButton() {
		start();
		// The stub's default version is newer, so the update offer shows at launch.
		assertTrue(App.dialogMessages().contains("새 버전 1.1.0 이(가) 나왔습니다. 업데이트하시겠습니까?"));
		main.findViewById(R.id.myprofile_setting_button).performClick();
		main.findViewById(R.id.setting_btn_version).performClick();
		ProgramVersionActivity version = App.next(main, ProgramVersionActivity.class);
		assertTrue(version.findViewById(R.id.version_btn_update).isEnabled());
		version.findViewById(R.id.version_btn_update).performClick();
		assertEquals("market://details?id=com.ralnomex.netmarbleapp",
				shadowOf(version).getNextStartedActivity().getDataString());
	}

	@Test
	public void sameVersionOffersNoUpdate() throws Exception {
		// Set before start, so the launch's version check already sees 1.0.0, the version this
		// test treats as the app's own.
		App.stub("version", "version=1.0.0");
		start();

		assertFalse(App.dialogMessages().toString().contains("새 버전"));
		main.findViewById(R.id.myprofile_setting_button).performClick();
		main.findViewById(R.id.setting_btn_version).performClick();
		ProgramVersionActivity version = App.next(main, ProgramVersionActivity.class);
		assertFalse(version.findViewById(R.id.version_btn_update).isEnabled());
	}

	@Test
	public void usageCodesReachTheStatisticsServer() throws Exception {
		start();
		WebView web = main.findViewById(R.id.webview);
		// Calls the client as a finished page load would, which sends the page view and the usage
		// code.
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://m.gameportal.example/");
		// Polls the stub over HTTP each round, because the report is sent on a background thread.
		App.await(() -> {
			try {
				return App.stubState().getJSONArray("pv_urls").length() == 1;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertEquals("http://m.gameportal.example/", App.stubState().getJSONArray("pv_urls").getString(0));
		assertTrue(App.stubState().getJSONArray("rd_codes").toString().contains("201405080141.cr"));
	}
}
