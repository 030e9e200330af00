/*
 * Drives the launcher's settings panel through Robolectric. Each test starts from a fresh launch
 * with the profile settings button already clicked, opens a sub-screen, changes a setting, and
 * then checks two things: the value PreferenceSaver.get() holds, and the label the panel shows
 * afterwards. The ActivityController is kept so that backToMain can pause and resume the launcher.
 * The panel labels are asserted to change only after that pause and resume.
 */
package com.ralnomex.netmarbleapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ToggleButton;

import com.ralnomex.preference.PreferenceSaver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class SettingsTest {
	/**
	 * Kept alongside main so lifecycle calls can still be driven after setup; main is the activity
	 * this controller created.
	 */
	private ActivityController<NetmarbleAppActivity> launcher;
	private NetmarbleAppActivity main;

	@Before
	public void setUp() throws Exception {
		// Order matters here: the state is reset, App.launchedBefore is applied, and only then is
		// the activity launched, so the launch sees both.
		App.fresh();
		App.launchedBefore();
		launcher = App.launch(new Intent());
		main = launcher.get();
		// Every test relies on the panel already being open, which the first test confirms through
		// its visibility.
		main.findViewById(R.id.myprofile_setting_button).performClick();
	}

	/**
	 * Pauses and resumes the launcher the way returning from another screen would; labels read
	 * after this are expected to show values written while away.
	 */
	private void backToMain() {
		launcher.pause().resume();
	}

	@Test
	public void settingsPanelOpensFromTheDrawerWithLoginStartScreenAlarmAndVersion() {
		// These four labels are the values the panel shows right after App.fresh, one for each row
		// named in the test.
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_setting).getVisibility());
		assertEquals("로그인하지 않았습니다", App.text(main, R.id.setting_login_val));
		assertEquals("홈", App.text(main, R.id.setting_view_val));
		assertEquals("알림 켜짐", App.text(main, R.id.setting_alram_val));
		assertEquals("현재버전 1.0.0", App.text(main, R.id.setting_version_val));
	}

	@Test
	public void startScreenChoiceIsSavedOnBackAndShownByThePanel() {
		main.findViewById(R.id.setting_btn_view).performClick();
		SelectMainActivity choose = App.next(main, SelectMainActivity.class);
		// Home is checked on entry, which matches the default label the panel showed.
		assertTrue(((CheckBox) choose.findViewById(R.id.select_main_home_check)).isChecked());

		// The row layout is tapped, not the checkbox, and the check moves between the boxes as a
		// single choice.
		choose.findViewById(R.id.select_main_pretest_layout).performClick();
		assertTrue(((CheckBox) choose.findViewById(R.id.select_main_pretest_check)).isChecked());
		assertFalse(((CheckBox) choose.findViewById(R.id.select_main_home_check)).isChecked());
		// Choosing alone does not save: the stored value is still kMainNetmarbleHome until back is
		// pressed.
		assertEquals(PreferenceSaver.kMainNetmarbleHome, PreferenceSaver.get().readStartMainView());

		choose.onBackPressed();
		assertEquals(PreferenceSaver.kMainPretestPage, PreferenceSaver.get().readStartMainView());
		backToMain();
		assertEquals("테스트게임", App.text(main, R.id.setting_view_val));
	}

	@Test
	public void alarmSettingsStoreMuteQuietTimeAndPushOffShownByThePanel() {
		main.findViewById(R.id.setting_alram_button).performClick();
		AlramSettingActivity alarm = App.next(main, AlramSettingActivity.class);

		// Each toggle writes its preference as soon as it is clicked, stored as the string "true"
		// or "false" rather than a boolean.
		alarm.findViewById(R.id.alram_setting_method_nosound_toggle).performClick();
		assertEquals("true", PreferenceSaver.get().getAlramMute());

		// While quiet time is off, the time button opens no picker; getLatestDialog may also
		// return null here, and null is not an instance either, so that passes too.
		alarm.findViewById(R.id.alram_method_eti_left_timepicker).performClick();
		assertFalse(ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
		alarm.findViewById(R.id.alram_method_eti_toggle).performClick();
		assertEquals("true", PreferenceSaver.get().getAlramEtiquette());
		// With quiet time enabled, picked times are stored zero-padded as HH:mm: 22 and 30 give
		// "22:30", and 7 and 5 give "07:05".
		pickTime(alarm, R.id.alram_method_eti_left_timepicker, 22, 30);
		pickTime(alarm, R.id.alram_method_eti_right_timepicker, 7, 5);
		assertEquals("22:30", PreferenceSaver.get().getAlramMuteStartTime());
		assertEquals("07:05", PreferenceSaver.get().getAlramMuteStopTime());

		alarm.findViewById(R.id.alram_setting_toggle).performClick();
		ToggleButton push = alarm.findViewById(R.id.alram_setting_toggle);
		// Right after the click the toggle is still checked and the stored value is still "true".
		// The confirm dialog's negative button is what unchecks it, stores "false" and hides the
		// method layout.
		assertTrue(push.isChecked());
		assertEquals("true", PreferenceSaver.get().readAlram());
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.push_off_alert_message), App.text(confirm, R.id.dialog_message));
		confirm.findViewById(R.id.dialog_negativebutton).performClick();
		assertFalse(push.isChecked());
		assertEquals("false", PreferenceSaver.get().readAlram());
		assertEquals(View.INVISIBLE, alarm.findViewById(R.id.alram_method_layout).getVisibility());

		backToMain();
		// The panel's alarm label changes only after returning to the launcher.
		assertEquals("알림 꺼짐", App.text(main, R.id.setting_alram_val));
	}

	/**
	 * Opens the picker behind a time button, sets the time, confirms with the positive button, and
	 * checks that the button's own text now shows the same zero-padded time.
	 */
	private static void pickTime(AlramSettingActivity alarm, int button, int hour, int minute) {
		alarm.findViewById(button).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(String.format("%02d:%02d", hour, minute), App.text(alarm, button));
	}

	@Test
	public void versionScreenShowsCurrentAndNewestVersion() {
		// The version row opens ProgramVersionActivity, whose title and two labels are compared
		// verbatim, including the newest version on the update button.
		main.findViewById(R.id.setting_btn_version).performClick();
		ProgramVersionActivity version = App.next(main, ProgramVersionActivity.class);
		assertEquals("프로그램 정보", version.getTitle().toString());
		assertEquals("현재버전 1.0.0", App.text(version, R.id.textView1));
		assertEquals("최신버전 1.1.0 업데이트", App.text(version, R.id.version_btn_update));
	}
}
