/*
 * Shows the stored login id and whether auto login is on, both read from PreferenceSaver, and
 * offers a logout button. Logout clears LoginToWeb's cache and leaves through the superclass back
 * handling. Like the login screen, it reports visibility to PreferenceSaver in onResume and
 * onStop.
 */
package com.ralnomex.netmarbleapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralnomex.login.LoginToWeb;
import com.ralnomex.preference.PreferenceSaver;

public class LogoutActivity extends Activity {
	private TextView mId;
	private TextView mAuto;
	private Button mLogout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logout);
		

		setTitle("로그인 정보");
		
        mId = (TextView)findViewById(R.id.logout_id_val);
        mAuto = (TextView)findViewById(R.id.logout_auto);
        // Matches the "true"/"false" strings written by LoginActivity, so any other value shows
        // the off label.
        if(PreferenceSaver.get().readAutoLogin().equals("true")) {
			mAuto.setText(getResources().getString(R.string.logout_auto_on));
		} else {
			mAuto.setText(getResources().getString(R.string.logout_auto_off));
		}
        mId.setText(PreferenceSaver.get().readLoginId());

        mLogout = (Button)findViewById(R.id.logout_btn);
        mLogout.setOnClickListener(new Button.OnClickListener () {
			public void onClick(View arg0) {
				logoutClick();
			}
        });
	}

	private void logoutClick() {
		LoginToWeb.get().removeCache();
		// Calls super.onBackPressed directly, so this class's onBackPressed override and its
		// removeHistory call are skipped on logout.
		super.onBackPressed();
	}
	
    
    @Override
    public void onResume() {
    	PreferenceSaver.get().isShowActivity(PreferenceSaver.kLogoutView);
    	
    	super.onResume();
    }
    
    @Override
    public void onBackPressed() {
    	PreferenceSaver.get().removeHistory();
        super.onBackPressed();
    }
    
    @Override 
    protected void onStop() {
		PreferenceSaver.get().isStop();
		
		super.onStop();
    }
}
