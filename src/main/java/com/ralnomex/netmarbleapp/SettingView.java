/*
 * A settings panel built as a LinearLayout that shows login state, chosen start screen, alarm
 * state and app version, and opens a separate activity for each row. initialize must run once the
 * child views exist, since it binds the click listeners and text views that everything else uses.
 * setting then fills the values from LoginToWeb and PreferenceSaver and can be called again to
 * refresh them, and enableOrDisableView switches the same five rows that initialize wires.
 */
package com.ralnomex.netmarbleapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnomex.login.LoginToWeb;
import com.ralnomex.preference.PreferenceSaver;
import com.ralnomex.push.PushRegistrationConnector;

public class SettingView extends LinearLayout implements View.OnClickListener {

	private Context mContext;
	/**
	 * Gates the login, start view and help rows; the alarm and version rows open regardless.
	 */
	private boolean touchFlag = true;
	private TextView mLogin_value;
	private TextView mStartView_value;
	private TextView mAlram_value;
	private TextView mAlram_tip_value;
	private TextView mVersion_value;
	private CheckBox mAlramCheckbox;

	public SettingView(Context context) {
		super(context);
		mContext = context;
	}

	public SettingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}
	
	/**
	 * Shows the alarm on or off label and the tip text, with the tip's first 86 characters
	 * coloured 204,102,0 and bold.
	 */
	private void alramTextSetting(int id) {
		String alram = mContext.getString(id);
		String mAlram_tip = mContext.getString(R.string.setting_alram_tip);
		// The span end is fixed, so the tip string must hold at least 86 characters or setSpan
		// throws an IndexOutOfBoundsException.
		int end = 86;
		
    	SpannableStringBuilder sb_tip = new SpannableStringBuilder(mAlram_tip);  

    	ForegroundColorSpan fcs1 = new ForegroundColorSpan(Color.rgb(204, 102, 0));
        StyleSpan bss1 = new StyleSpan(Typeface.BOLD);
        sb_tip.setSpan(fcs1, 0, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        sb_tip.setSpan(bss1, 0, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        // The alarm label gets no spans; it is wrapped only to be passed as a CharSequence.
        SpannableStringBuilder sb = new SpannableStringBuilder(alram);  

        mAlram_value.setText(sb);
        mAlram_tip_value.setText(sb_tip);
	}
	
	/**
	 * Requires initialize to have run first, because the text view fields are bound there.
	 */
	public void setting() {
		
		if (LoginToWeb.get().isLogined() == false)
		{
			mLogin_value.setText( R.string.setting_nologin );
		}
		else
		{
			mLogin_value.setText( PreferenceSaver.get().readLoginId() );
		}
		
		// An empty or unrecognised key shows the home label, matching the home default
		// SelectMainActivity applies to an empty value.
		String key = PreferenceSaver.get().readStartMainView();
		
		if(key.equals(PreferenceSaver.kMainPretestPage)) {
			mStartView_value.setText( R.string.navi_pretest_game );
		}else if(key.equals(PreferenceSaver.kMainOnlineGame)) {
			mStartView_value.setText( R.string.navi_online_game );
		}else if(key.equals(PreferenceSaver.kMainSmartGame)) {
			mStartView_value.setText( R.string.navi_smart_game );
		}else {
			mStartView_value.setText( R.string.netmarble_home );
		}
		
		String alramMsg = PreferenceSaver.get().readAlram();
		// Only the exact string "true" counts as on; "false", empty or any other value shows off.
		alramTextSetting(alramMsg.equals("true") ? R.string.setting_alram_on : R.string.setting_alram_off);
		
	}

	public void initialize() {
		
		findViewById(R.id.setting_btn_login).setOnClickListener(this);
		findViewById(R.id.setting_btn_view).setOnClickListener(this);
		findViewById(R.id.setting_btn_help).setOnClickListener(this);
		findViewById(R.id.setting_btn_version).setOnClickListener(this);
		findViewById(R.id.setting_alram_button).setOnClickListener(this);
		
		mLogin_value = (TextView) findViewById(R.id.setting_login_val);
		mStartView_value = (TextView) findViewById(R.id.setting_view_val);
		mAlram_value = (TextView) findViewById(R.id.setting_alram_val);
		mAlram_tip_value = (TextView) findViewById(R.id.setting_alram_tip_val);
		mVersion_value = (TextView) findViewById(R.id.setting_version_val);
		
		String ver = PreferenceSaver.get().getCurVersion(); 
		// The version text is the Korean label for current version followed by the stored version
		// string.
		mVersion_value.setText("현재버전 " + ver);
		 
	}
	
	/**
	 * Stores the alarm flag as the strings "true" or "false", the form setting compares against,
	 * then sends the updated push info.
	 */
	private void saveSettings() {
		if (mAlramCheckbox.isChecked()) {
			PreferenceSaver.get().writeAlram("true");
		} else {
			PreferenceSaver.get().writeAlram("false");
		}
		PushRegistrationConnector.SendUpdatePushInfo();
	}
	
	public void enableOrDisableView(boolean enableFlag)
	{
		findViewById(R.id.setting_btn_login).setEnabled(enableFlag);
		findViewById(R.id.setting_btn_view).setEnabled(enableFlag);
		findViewById(R.id.setting_btn_help).setEnabled(enableFlag);
		findViewById(R.id.setting_btn_version).setEnabled(enableFlag);
		findViewById(R.id.setting_alram_button).setEnabled(enableFlag);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.setting_btn_login:
			if (touchFlag) {		
				PreferenceSaver.get().sendRDCode(PreferenceSaver.kLoginInfoRDCode);//설정 로그인 업데이트 확인
				// The same row opens logout when a session exists and login otherwise, so its
				// target follows the current login state.
				if (LoginToWeb.get().isLogined()) {
					Intent activity = new Intent(mContext, LogoutActivity.class);
					mContext.startActivity(activity);
				} else {
					Intent activity = new Intent(mContext, LoginActivity.class);
					mContext.startActivity(activity);
				}
			}
			break;
		case R.id.setting_btn_view:

			if (touchFlag) {
				PreferenceSaver.get().sendRDCode(PreferenceSaver.kSetStartPageRDCode);//설정 시작화면설정 업데이트 확인
				Intent activity = new Intent(mContext, SelectMainActivity.class);
				mContext.startActivity(activity);
			}
			break;
			
		case R.id.setting_alram_button:
			// Each row first reports its own RD code to PreferenceSaver before opening its
			// activity.
			PreferenceSaver.get().sendRDCode(PreferenceSaver.kAlramSettingRDCode);//설정 알림설정 업데이트 확인
			Intent alramActivity = new Intent(mContext, AlramSettingActivity.class);
			mContext.startActivity(alramActivity);
			break;
			
		case R.id.setting_btn_help:
			if (touchFlag) {
				PreferenceSaver.get().sendRDCode(PreferenceSaver.kHelpRDCode);//설정 고객센터 업데이트 확인
				Intent i = new Intent(mContext, WebActivity.class);
				// WebActivity receives the help page address under the "url" extra.
				i.putExtra("url", mContext.getString(R.string.url_help));
				mContext.startActivity(i);
			}
			break;
		case R.id.setting_btn_version:
			PreferenceSaver.get().sendRDCode(PreferenceSaver.kAppInfoRDCode);//버전확인항목 업데이트 확인
			Intent versionActivity = new Intent(mContext, ProgramVersionActivity.class);
			mContext.startActivity(versionActivity);
			break;
		}
	}
}
