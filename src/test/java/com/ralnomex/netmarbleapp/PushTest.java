/*
 * Covers push messages from C2DM registration through to what the user sees. Pushes enter as the
 * broadcasts the device would send; the app resolves the link through the stub, then posts a
 * notification and starts PopupActivity. Alarm settings and quiet times decide whether anything
 * shows, and localTime pins the clock so the quiet-time checks work at any hour. The PushService
 * tests drive the service directly and read its overlay from the shadow window manager.
 */
package com.ralnomex.netmarbleapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralnomex.preference.PreferenceSaver;

import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Push registration and receipt through C2DMReceiver, the popup, and PushService's overlay. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushTest {
	/**
	 * The page the stub redirects the first link to; the popup's link extra must equal it.
	 */
	private static final String PAGE = "https://m.gameportal.example/event/1";
	private static final int TYPE_GAME = 379015;

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Saved because localTime changes the JVM default time zone, which tearDown restores.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private ActivityController<NetmarbleAppActivity> launcher;

	@Before
	public void setUp() throws Exception {
		App.fresh();
	}

	@After
	public void tearDown() {
		App.settle();
		TimeZone.setDefault(zone);
	}

	private void launchBefore() {
		App.launchedBefore();
		launcher = App.launch(new Intent());
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** Sends C2DM's RECEIVE broadcast as the device would and waits for the link's redirect. */
	private void receive(String title, String alert, String link, String login) {
		// The same extras a C2DM RECEIVE carries. settle follows because the redirect is resolved
		// in the background.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("title", title).putExtra("alert", alert).putExtra("url", link).putExtra("login", login));
		App.settle();
	}

	/** Makes the local time about the given "HH:mm", so quiet times around it do not depend on the hour of the run. */
	private static void localTime(String time) {
		String[] hourMinute = time.split(":");
		// now is milliseconds since UTC midnight, and offset is the zone shift that makes local
		// time equal the target.
		long now = System.currentTimeMillis() % 86400000L;
		long offset = ((Integer.parseInt(hourMinute[0]) * 60 + Integer.parseInt(hourMinute[1])) * 60000L - now) % 86400000L;
		// The remainder keeps its sign in Java, so it is folded into ±12 h. Target 02:00 at 20:00
		// UTC gives 7,200,000 - 72,000,000 = -64,800,000, then +86,400,000 = 21,600,000, a +6 h
		// zone that reads 02:00.
		if (offset > 43200000L) {
			offset -= 86400000L;
		} else if (offset < -43200000L) {
			offset += 86400000L;
		}
		// SimpleTimeZone has no daylight saving, so the offset holds for the whole test. The local
		// time drifts only as real time passes.
		TimeZone.setDefault(new SimpleTimeZone((int) offset, time));
	}

	/**
	 * Turns quiet time on, sets its window, then moves the clock to now.
	 */
	private static void quietTime(String start, String stop, String now) {
		PreferenceSaver.get().writeAlramEtiquette(true);
		PreferenceSaver.get().writeAlramStartTime(start);
		PreferenceSaver.get().writeAlarmStopTime(stop);
		localTime(now);
	}

	/** Receives a game push and checks that it showed neither a notification nor the popup. */
	private void receiveShowsNothing(String alert) {
		// Link 2 with login "N" is a push that would otherwise show both a notification and the
		// popup.
		receive("게임 이벤트", alert, "http://push.api.example/link/2", "N");
		assertTrue(notifications().isEmpty());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	private String prefs(String key) {
		// Returns "" for a missing key, so a flag that was never written never equals "true" or
		// "false".
		return App.prefs().getString(key, "");
	}

	@Test
	public void registrationStoresTheIdAndRegistersTheDevice() throws Exception {
		// No launchedBefore here: a first launch must start the REGISTER service.
		launcher = App.launch(new Intent());
		assertEquals("com.google.android.c2dm.intent.REGISTER", shadowOf(app).getNextStartedService().getAction());

		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-1"));
		// Stored only after the device is registered at the stub, so waiting on the flag also
		// waits for that request.
		App.await(() -> "true".equals(prefs(PreferenceSaver.kPushRegistration)));

		assertEquals("reg-1", prefs(PreferenceSaver.kPushRegistrationId));
		JSONObject device = App.stubState().getJSONObject("devices").getJSONObject(PreferenceSaver.get().readDeviceKey());
		assertEquals("reg-1", device.getJSONObject("push").getString("pushRegistrationID"));
		// A new registration reports flag 0 to the gateway.
		assertEquals(0, device.getJSONObject("push").getInt("pushAllowFlag"));
	}

	@Test
	public void pushSwitchUpdatesTheGatewayAndAnUnknownDeviceTurnsRegistrationOff() throws Exception {
		launcher = App.launch(new Intent());
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-2"));
		App.await(() -> "true".equals(prefs(PreferenceSaver.kPushRegistration)));
		NetmarbleAppActivity main = launcher.get();
		String key = PreferenceSaver.get().readDeviceKey();

		main.findViewById(R.id.myprofile_push_switch).performClick();
		// The switch asks first; the negative button must end with flag 1 at the stub.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_negativebutton).performClick();
		App.await(() -> {
			try {
				return App.stubState().getJSONObject("devices").getJSONObject(key)
						.getJSONObject("push").getInt("pushAllowFlag") == 1;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});

		// The reset drops the device. The next switch hits an unknown device, which turns
		// registration off and leaves the alarm setting on.
		App.stub("reset", "");
		main.findViewById(R.id.myprofile_push_switch).performClick();
		App.await(() -> "false".equals(prefs(PreferenceSaver.kPushRegistration)));
		assertEquals("true", PreferenceSaver.get().readAlram());
	}

	@Test
	public void receiptWithAlarmOnNotifiesAndOpensThePopupWithPageAndImage() {
		launchBefore();
		receive("게임 이벤트", "새 이벤트가 열렸습니다", "http://push.api.example/link/1", "N");

		App.await(() -> notifications().size() == 1);
		Notification shown = notifications().get(0);
		assertEquals("새 이벤트가 열렸습니다", shown.tickerText.toString());
		assertEquals(R.layout.custom_notification_layout, shown.contentView.getLayoutId());
		Intent popup = shadowOf(app).getNextStartedActivity();
		assertEquals(PopupActivity.class.getName(), popup.getComponent().getClassName());
		assertEquals(PAGE, popup.getStringExtra("link"));
		// The image link comes from the stub's redirect answer, not from the push extras.
		assertEquals("http://fileup.example/upload/files/seed-2.png", popup.getStringExtra("imageLink"));
		assertEquals("게임 이벤트", popup.getStringExtra("title"));

		Robolectric.buildActivity(PopupActivity.class, popup).setup();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("새 이벤트가 열렸습니다", App.text(dialog, R.id.dialog_message));
		// NATIVE graphics mode decodes the real PNG, so the view ends up holding a BitmapDrawable.
		App.await(() -> ((ImageView) dialog.findViewById(R.id.dialog_image)).getDrawable() instanceof BitmapDrawable);

		// The link host cannot be reached, so the popup keeps the original link.
		receive("게임 이벤트", "링크 서버에 닿지 않습니다", "http://nolink.example/link/1", "N");
		assertEquals("http://nolink.example/link/1", shadowOf(app).getNextStartedActivity().getStringExtra("link"));
	}

	/** Alarm off, or inside a quiet time (one over midnight and one from :00 too), shows nothing; outside it shows. */
	@Test
	public void alarmOffOrQuietTimeShowsNothing() {
		launchBefore();
		PreferenceSaver.get().writeAlram("false");
		receiveShowsNothing("알림이 꺼져 있습니다");

		PreferenceSaver.get().writeAlram("true");
		// 12:00 lies inside 11:05 to 12:55.
		quietTime("11:05", "12:55", "12:00");
		receiveShowsNothing("방해금지 시간입니다");
		// The window crosses midnight, and 02:00 falls in its after-midnight part.
		quietTime("23:15", "06:45", "02:00");
		receiveShowsNothing("자정을 넘는 방해금지 시간입니다");
		// A window that starts on the hour, with 11:10 inside it.
		quietTime("11:00", "11:50", "11:10");
		receiveShowsNothing("정각에 시작한 방해금지 시간입니다");

		// 12:00 is outside 23:15 to 06:45. The earlier pushes posted nothing, so this one is the
		// only notification.
		quietTime("23:15", "06:45", "12:00");
		receive("게임 이벤트", "방해금지 시간이 아닙니다", "http://push.api.example/link/2", "N");
		App.await(() -> notifications().size() == 1);
		assertEquals(PopupActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	/** Quiet time is set but not now: the popup's OK opens the page and clears the notification. */
	@Test
	public void popupOkOpensTheLinkInTheAppAndCancelsTheNotification() {
		launchBefore();
		// 12:00 is outside 15:05 to 16:55, so the push shows despite quiet time being on.
		quietTime("15:05", "16:55", "12:00");
		receive("게임 이벤트", "공지를 확인하세요", "http://push.api.example/link/2", "N");
		App.await(() -> notifications().size() == 1);
		PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();

		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positivebutton).performClick();
		// Delivered in the same order the app sends them: first the host marker, then the popup's
		// intent.
		launcher.newIntent(new Intent().putExtra("host", "push"));
		launcher.newIntent(shadowOf(popup).getNextStartedActivity());
		// Exactly one screen-off receiver is registered, so it is not registered twice.
		assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).size());

		Intent web = shadowOf(launcher.get()).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		// Link 2 resolves to the notice page, which opens in the in-app browser.
		assertEquals("https://m.gameportal.example/notice/2", web.getStringExtra("url"));
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void pushThatAsksForLoginOpensLoginFirst() {
		launchBefore();
		// Login "Y" makes the page open through the login screen.
		receive("쪽지 도착", "새 쪽지가 있습니다", "http://push.api.example/link/2", "Y");
		App.await(() -> notifications().size() == 1);
		PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positivebutton).performClick();
		launcher.newIntent(shadowOf(popup).getNextStartedActivity());
		App.settle();

		WebActivity web = App.next(launcher.get(), WebActivity.class);
		App.next(web, LoginActivity.class);
	}

	/** A newer push replaces the overlay; a sticky restart brings none; OK opens login and stops the service. */
	@Test
	public void pushServiceOverlayShowsTitleAndContentAndItsOkOpensLogin() {
		Intent first = new Intent(app, PushService.class).putExtra("title", "첫 제목").putExtra("content", "첫 내용");
		ServiceController<PushService> service = Robolectric.buildService(PushService.class, first).create().startCommand(0, 1);
		Intent start = new Intent(app, PushService.class).putExtra("title", "오버레이 제목").putExtra("content", "오버레이 내용");
		service.withIntent(start).startCommand(0, 2);
		// A null intent is what a sticky restart delivers; it must add no overlay.
		service.get().onStartCommand(null, 0, 3);
		WindowManager windows = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
		List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews();
		// The second start replaced the first overlay instead of adding a second one.
		assertEquals(1, views.size());
		LinearLayout overlay = (LinearLayout) views.get(0);
		assertEquals("오버레이 제목", App.text(overlay, R.id.dialog_title));
		assertEquals("오버레이 내용", App.text(overlay, R.id.dialog_message));

		overlay.findViewById(R.id.dialog_positivebutton).performClick();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(service.get()).getNextStartedActivity().getComponent().getClassName());
		// OK hides the overlay, starts login and stops the service.
		assertEquals(View.GONE, overlay.getVisibility());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}
}
