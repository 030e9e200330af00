/*
 * Sets up each test's world before the activities run. The stub must be running before any control
 * POST such as reset. Static singletons and the board cache are cleared by reflection, while
 * SharedPreferences are kept, so newProcess acts like a process restart. await and settle
 * alternate fake looper time with real sleeps, so both app threads and main-thread callbacks make
 * progress.
 */
package com.ralnomex.netmarbleapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.webkit.CookieSyncManager;

import com.ralnomex.login.LoginToWeb;
import com.ralnomex.preference.PreferenceSaver;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test harness: starts the stub servers (stubs/stub_server.py) once per JVM, reads and resets
 * their state, clears the app's process-wide singletons between tests, and runs the main looper
 * until the app's background work has answered.
 */
final class App {
	/**
	 * Stays null when a server was already listening on port 80, so an externally started stub is
	 * reused and never destroyed here.
	 */
	private static Process stub;

	private App() {
	}

	/** Called before each test: a running stub with fresh data and an app with no saved state. */
	static void fresh() throws Exception {
		startStub();
		// Needs startStub first, because the reset POST goes to the stub's port.
		stub("reset", "");
		newProcess();
	}

	/** Clears what a new process of the app would start without; saved settings stay. */
	static void newProcess() throws Exception {
		clearSingleton(PreferenceSaver.class);
		clearSingleton(LoginToWeb.class);
		// mBoardIds is static, so it outlives the singletons and must be nulled by hand to make
		// board ids load again.
		Field boards = PreferenceSaver.class.getDeclaredField("mBoardIds");
		boards.setAccessible(true);
		boards.set(null, null);
		// Runs after the clears so the cookie manager exists before the next launch.
		host();
	}

	/**
	 * On a device, creating the first WebView lets CookieSyncManager.getInstance() answer;
	 * Robolectric's WebView does not, so the host creates it as the device would.
	 */
	static void host() {
		CookieSyncManager.createInstance(RuntimeEnvironment.getApplication());
	}

	/**
	 * Both static fields must exist on the type, or getDeclaredField throws. ThreadLocal.remove
	 * clears only the calling thread's value, which here is the test thread.
	 */
	private static void clearSingleton(Class<?> type) throws Exception {
		Field instance = type.getDeclaredField("theInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		Field perThread = type.getDeclaredField("perThreadInstance");
		perThread.setAccessible(true);
		((ThreadLocal<?>) perThread.get(null)).remove();
	}

	static synchronized void startStub() throws Exception {
		// synchronized plus this check mean at most one stub process per JVM, even when many test
		// classes call fresh.
		if (stub != null || listening()) {
			return;
		}
		File dir = new File(System.getProperty("stubs.dir", "stubs"));
		// The runtime dir is the parent of the keystore path; with the default
		// "target/stub-keystore.p12" it is "target".
		String runtime = new File(System.getProperty("stub.keystore", "target/stub-keystore.p12")).getParent();
		stub = new ProcessBuilder("python3", new File(dir, "stub_server.py").getPath(), "--dir", runtime)
				.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream()));
		// Blocks until the stub prints its first line. Stderr is merged into stdout, so a startup
		// traceback becomes the failure message.
		String line = out.readLine();
		if (line == null || !line.startsWith("stub ready")) {
			fail("stub did not start: " + line);
		}
		Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
	}

	private static boolean listening() {
		// Any connect failure, not just a refusal, counts as nothing listening.
		try (Socket socket = new Socket("127.0.0.1", 80)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** POSTs a form to the stub's control path /_stub/NAME and returns its state. */
	static JSONObject stub(String name, String form) throws Exception {
		// No port in the URL, so HTTP's default port 80 is used, the same port listening probes.
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1/_stub/" + name).openConnection();
		// Writing a body makes HttpURLConnection send a POST.
		con.setDoOutput(true);
		try (OutputStream body = con.getOutputStream()) {
			body.write(form.getBytes(StandardCharsets.UTF_8));
		}
		// getInputStream throws IOException on a 4xx or 5xx answer, so a rejected control call
		// fails the test.
		try (InputStream in = con.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	static JSONObject stubState() throws Exception {
		return stub("state", "");
	}

	/** The app's saved settings, as PreferenceSaver keeps them. */
	static SharedPreferences prefs() {
		Context app = RuntimeEnvironment.getApplication();
		return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
	}

	/** Marks the first launch as done, as the first run of the launcher would have. */
	static void launchedBefore() {
		// commit writes synchronously, so the launch that follows already reads the flag.
		prefs().edit().putString(PreferenceSaver.kAppLauncingFirst, "true").commit();
	}

	/** Starts the launcher as Android does and runs its looper past the splash. */
	static ActivityController<NetmarbleAppActivity> launch(Intent intent) {
		ActivityController<NetmarbleAppActivity> launcher = Robolectric.buildActivity(NetmarbleAppActivity.class, intent).setup();
		// setup runs create, start and resume; the main web view appears only after the splash,
		// hence the wait.
		await(() -> launcher.get().findViewById(R.id.main_web) != null);
		settle();
		return launcher;
	}

	/** Starts the activity that the given one started last, as Android would. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		// Robolectric takes this intent off the started-activity queue, so a second call sees the
		// next one or null.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Logs in from the drawer's login button and hands the result back to the launcher. */
	static LoginActivity logIn(NetmarbleAppActivity main, String id, String password) {
		main.findViewById(R.id.myprofile_login_button).performClick();
		LoginActivity login = next(main, LoginActivity.class);
		submitLogin(login, id, password);
		// A finishing login means success. Only then is its result code passed to the launcher's
		// onActivityResult, as Android would do on return.
		if (login.isFinishing()) {
			main.onActivityResult(MyProfileContoller.LOGIN, shadowOf(login).getResultCode(), null);
			await(() -> main.findViewById(R.id.myprofile_login_button).getVisibility() == View.GONE);
		}
		return login;
	}

	/** Types the id and password into the login screen, taps login and waits for the answer. */
	static void submitLogin(LoginActivity login, String id, String password) {
		((EditText) login.findViewById(R.id.login_id_edit)).setText(id);
		((EditText) login.findViewById(R.id.login_password_edit)).setText(password);
		login.findViewById(R.id.login_button).performClick();
		// The condition covers both outcomes: finishing on success, or the login button usable
		// again after a failed answer.
		await(() -> login.isFinishing() || login.findViewById(R.id.login_button).isEnabled());
	}

	/**
	 * Opens the profile drawer from myInfoButton. Robolectric draws no frames, so the drawer's
	 * slide never ends by itself; its end is told to the DrawerLayout's listener as the last
	 * frame would.
	 */
	static void openDrawer(Activity activity) throws Exception {
		activity.findViewById(R.id.myInfoButton).performClick();
		DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
		// Reads the private listener field by name, so it must match the support library's
		// DrawerLayout field.
		Field listener = DrawerLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((DrawerLayout.DrawerListener) listener.get(drawer)).onDrawerOpened(drawer.getChildAt(1));
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The messages of the app's own dialogs that are showing. */
	static List<String> dialogMessages() {
		List<String> messages = new ArrayList<>();
		// getShownDialogs also keeps dialogs that were later dismissed, hence the isShowing check.
		// Dialogs without a dialog_message view, such as platform AlertDialogs, are skipped.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			TextView message = dialog.findViewById(R.id.dialog_message);
			if (message != null && dialog.isShowing()) {
				messages.add(message.getText().toString());
			}
		}
		return messages;
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	static String loadedUrl(Activity activity) {
		return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
	}

	/** Runs the main looper (and its delayed messages) until the condition holds, 20 s at most. */
	static void await(BooleanSupplier condition) {
		// The limit is 20 s of wall clock. Each round also moves the fake looper clock 100 ms, so
		// delayed posts fire well before that.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			try {
				// The real sleep gives background threads time to post their answers before the
				// next idle.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Lets queued background work and its answers finish (the app gives no signal for them). */
	static void settle() {
		// 15 rounds give 1.5 s of looper time and at least 0.6 s of real sleep; work that needs
		// longer is not waited for.
		for (int i = 0; i < 15; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(40);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
