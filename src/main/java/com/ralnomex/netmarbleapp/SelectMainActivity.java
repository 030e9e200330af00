/*
 * Lets the user choose the start screen from four options, each a row with a check box, kept as a
 * single radio group. The stored choice is read from PreferenceSaver on create, changed only in
 * memory by clicks, and written back when the back key leaves the screen. onResume and onStop
 * report this screen's visibility to PreferenceSaver.
 */
package com.ralnomex.netmarbleapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import com.ralnomex.preference.PreferenceSaver;

public class SelectMainActivity extends Activity implements View.OnClickListener {

	private FrameLayout homeLayout;
	private FrameLayout onlineLayout;
	private FrameLayout smartLayout;
	private FrameLayout pretestLayout;
	private CheckBox mCheckbox_home;
	private CheckBox mCheckbox_online;
	private CheckBox mCheckbox_smart;
	private CheckBox mCheckbox_pretest;
	/**
	 * One of the PreferenceSaver main-view keys; it is the value persisted on back.
	 */
	private String mSelected;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_select_main);

		homeLayout = (FrameLayout) findViewById(R.id.select_main_home_layout);
		onlineLayout = (FrameLayout) findViewById(R.id.select_main_online_layout);
		smartLayout = (FrameLayout) findViewById(R.id.select_main_smart_layout);
		pretestLayout = (FrameLayout) findViewById(R.id.select_main_pretest_layout);
		
		homeLayout.setOnClickListener(this);
		onlineLayout.setOnClickListener(this);
		smartLayout.setOnClickListener(this);
		pretestLayout.setOnClickListener(this);
		
		mCheckbox_home = (CheckBox) findViewById(R.id.select_main_home_check);
		mCheckbox_online = (CheckBox) findViewById(R.id.select_main_online_check);
		mCheckbox_smart = (CheckBox) findViewById(R.id.select_main_smart_check);
		mCheckbox_pretest = (CheckBox) findViewById(R.id.select_main_pretest_check);

		mCheckbox_home.setOnClickListener(this);
		mCheckbox_online.setOnClickListener(this);
		mCheckbox_smart.setOnClickListener(this);
		mCheckbox_pretest.setOnClickListener(this);

		setTitle(getString(R.string.setting_view));

		// readStartMainView must not return null, since its length is read; an empty value means
		// no choice yet, so home is checked by default.
		mSelected = PreferenceSaver.get().readStartMainView();
		if (0 == mSelected.length()) {
			mSelected = PreferenceSaver.kMainNetmarbleHome;
			mCheckbox_home.setChecked(true);
			mCheckbox_home.setButtonDrawable(R.drawable.radio_btn_on);
		} else {
			setting(mSelected);
		}
	}

	/**
	 * Any key other than home, online or smart falls through to pretest, so an unrecognised stored
	 * value shows the pretest box as checked.
	 */
	private void setting(String selected) {
		if (selected.equals(PreferenceSaver.kMainNetmarbleHome)) {
			mCheckbox_home.setChecked(true);
			mCheckbox_home.setButtonDrawable(R.drawable.radio_btn_on);
		} else if (selected.equals(PreferenceSaver.kMainOnlineGame)) {
			mCheckbox_online.setChecked(true);
			mCheckbox_online.setButtonDrawable(R.drawable.radio_btn_on);
		} else if (selected.equals(PreferenceSaver.kMainSmartGame)) {
			mCheckbox_smart.setChecked(true);
			mCheckbox_smart.setButtonDrawable(R.drawable.radio_btn_on);
		} else {
			mCheckbox_pretest.setChecked(true);
			mCheckbox_pretest.setButtonDrawable(R.drawable.radio_btn_on);
		}
	}

	@Override
	public void onClick(View v) {
		// All four boxes are cleared first and only the clicked one is set again, so exactly one
		// stays on; tapping an already checked box, which the CheckBox toggles off itself, ends
		// with it checked again.
		mCheckbox_home.setChecked(false);
		mCheckbox_home.setButtonDrawable(R.drawable.radio_btn_off);
		mCheckbox_online.setChecked(false);
		mCheckbox_online.setButtonDrawable(R.drawable.radio_btn_off);
		mCheckbox_smart.setChecked(false);
		mCheckbox_smart.setButtonDrawable(R.drawable.radio_btn_off);
		mCheckbox_pretest.setChecked(false);
		mCheckbox_pretest.setButtonDrawable(R.drawable.radio_btn_off);

		// A row and its own check box share a case, so tapping either has the same effect.
		switch (v.getId()) {
		case R.id.select_main_home_layout:
		case R.id.select_main_home_check:
			mSelected = PreferenceSaver.kMainNetmarbleHome;
			mCheckbox_home.setChecked(true);
			mCheckbox_home.setButtonDrawable(R.drawable.radio_btn_on);
			break;
		case R.id.select_main_smart_layout:
		case R.id.select_main_smart_check:
			mSelected = PreferenceSaver.kMainSmartGame;
			mCheckbox_smart.setChecked(true);
			mCheckbox_smart.setButtonDrawable(R.drawable.radio_btn_on);
			break;
		case R.id.select_main_online_layout:
		case R.id.select_main_online_check:
			mSelected = PreferenceSaver.kMainOnlineGame;
			mCheckbox_online.setChecked(true);
			mCheckbox_online.setButtonDrawable(R.drawable.radio_btn_on);
			break;

		case R.id.select_main_pretest_layout:
		case R.id.select_main_pretest_check:
			mSelected = PreferenceSaver.kMainPretestPage;
			mCheckbox_pretest.setChecked(true);
			mCheckbox_pretest.setButtonDrawable(R.drawable.radio_btn_on);
			break;
		// Every view registered in onCreate matches a case above; an unknown id would leave all
		// four cleared while mSelected keeps its old value.
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Only this path persists the choice; the history is removed after the new value is
		// written and before the activity finishes.
		PreferenceSaver.get().writeStartMainView(mSelected);
		PreferenceSaver.get().removeHistory();
		super.onBackPressed();
	}
	
	@Override
	public void onResume() {		
		PreferenceSaver.get().isShowActivity(PreferenceSaver.kSelectMainView);//시작화면설정
		super.onResume();
	}

	@Override
	protected void onStop() {		
		// Pairs with the isShowActivity call in onResume, bracketing the time this screen is
		// visible.
		PreferenceSaver.get().isStop();
		super.onStop();
	}

}
