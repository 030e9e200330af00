/*
 * Login screen that checks an id and a password were typed, hands them to LoginToWeb, and waits
 * for the answer on a Handler while a progress dialog blocks the UI. On success it stores the id
 * and the auto-login choice in PreferenceSaver, updates push registration and closes itself
 * through onBackPressed. On failure it shows LoginToWeb's error text and re-enables the button.
 * Two guide buttons toggle mutually exclusive tip panels, and the auto-login checkbox flips
 * isAutoLogin, which login and successToLogin read.
 */
package com.ralnomex.netmarbleapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnomex.login.LoginToWeb;
import com.ralnomex.preference.PreferenceSaver;
import com.ralnomex.push.PushRegistrationConnector;

public class LoginActivity extends Activity  {

	EditText idEdit, pwEdit;
	Button loginButton,
	findIdButton, findPwButton, signupButton, showEntoKo, showSpecial;
	TextView showEntoKoText, showSpecialText;
	CheckBox autoLoginCheckBox;
	LinearLayout tipView;
	ImageView entoko, specialword;
	WebView loginView;
	private ProgressDialog m_dialog;
	/**
	 * After any guide click, isEnToKoShow and isSpecialShow are never both true.
	 */
	boolean isEnToKoShow;
	boolean isSpecialShow;
	/**
	 * Starts true and is the value sent with the login; the checkbox's checked state is never
	 * read.
	 */
	boolean isAutoLogin;
	
	/**
	 * Passed to setResult so the starting activity can tell whether login succeeded.
	 */
	private final int RESULT_SUCCESS = 100;
	private final int RESULT_FAIL = 101;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		
		setTitle("로그인");
		
		tipView = (LinearLayout) findViewById(R.id.login_show_tip);
		entoko = (ImageView) findViewById(R.id.img_eneoko);
		specialword = (ImageView) findViewById(R.id.img_specialword);
		
		showEntoKoText = (TextView) findViewById(R.id.login_trans_en);
		showSpecialText = (TextView) findViewById(R.id.login_trans_special);
		
		idEdit = (EditText) findViewById(R.id.login_id_edit);
		InputFilter[] filters1 = new InputFilter[1];
        // Ids are capped at 12 characters and passwords at 15; the filter cuts off longer typing.
        filters1[0] = new InputFilter.LengthFilter(12);
        idEdit.setFilters(filters1);
		pwEdit = (EditText) findViewById(R.id.login_password_edit);
		InputFilter[] filters2 = new InputFilter[1];
        filters2[0] = new InputFilter.LengthFilter(15);
        pwEdit.setFilters(filters2);
		isEnToKoShow = false;
		isSpecialShow = false;
		isAutoLogin = true;
		
		m_dialog = new ProgressDialog(this);
		m_dialog.setMessage("Loading...");
		// Not cancelable, so the user cannot dismiss the spinner; only handleMessage does.
		m_dialog.setCancelable(false);
		loginButton = (Button) findViewById(R.id.login_button);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
		
		findIdButton = (Button) findViewById(R.id.login_find_id);
		findIdButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
						Uri.parse(getResources().getString(R.string.url_find_id)));
				startActivity(browserIntent);
			}
		});
		
		findPwButton = (Button) findViewById(R.id.login_find_pw);
		findPwButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
						Uri.parse(getResources().getString(R.string.url_find_pw)));
				startActivity(browserIntent);
			}
		});
		
		signupButton = (Button) findViewById(R.id.login_signup);
		signupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
						Uri.parse(getResources().getString(R.string.url_signup)));
				startActivity(browserIntent);
			}
		});
		
		showEntoKo = (Button)findViewById(R.id.login_trans_en_btn);
		showEntoKo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				entokoBtnClick();
			}
		});
		
		showSpecial = (Button)findViewById(R.id.login_special_btn);
		showSpecial.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				specialwordBtnClick();
			}
		});
		
		autoLoginCheckBox = (CheckBox) findViewById(R.id.login_auto);
		autoLoginCheckBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				autoLoginCheckClick();
			}
		});
	}
	
	@Override
    public void onBackPressed() {
		// Both the back key and successToLogin come through here, so removeHistory runs before the
		// activity finishes.
		PreferenceSaver.get().removeHistory();
        super.onBackPressed();
    }
	
	private void showAlert(String msg) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(msg);
		// The empty listener only closes the alert and changes no state.
		alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    }
		});
		alert.show();
	}
	
	private void login() {
		if (idEdit.getText().length() < 1) { //id 입력 없으면 알림팝업 표시
			showAlert(getResources().getString(R.string.login_no_id));
		} else if (pwEdit.getText().length() < 1) { // password 입력 없으면 알림팝업 표시
			showAlert(getResources().getString(R.string.login_no_password));
		} else {
			try {
				// Created on the UI thread inside the click handler, so handleMessage runs on that
				// thread and may touch views directly.
				Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) { //result 0 : 성공, 0 아닐시 실패 팝업창 알림
						m_dialog.dismiss();
						// For example, result 0 sets RESULT_SUCCESS and goes on to successToLogin,
						// while any other value, say 1, sets RESULT_FAIL and shows the error.
						int result = msg.getData().getInt("result");
						if(result == 0) {
							// Set before successToLogin because that method ends with
							// onBackPressed, which finishes the activity and delivers this result.
							setResult(RESULT_SUCCESS);
							successToLogin();
						} else {
							setResult(RESULT_FAIL);
							loginButton.setEnabled(true);
							showAlert(LoginToWeb.get().getErrorMsg());
						}
					}
				};
				String idStr = idEdit.getText().toString();
				String pwStr = pwEdit.getText().toString();
				
				// Which code is sent depends on the checkbox state at the moment login is tapped.
				if(isAutoLogin) {
					PreferenceSaver.get().sendRDCode(PreferenceSaver.kAutoLogin);
				} else {
					PreferenceSaver.get().sendRDCode(PreferenceSaver.kLoginRDCode);
				}
				
				// The button is disabled and the spinner shown only after this call returns. If it
				// throws, the catch just prints the trace and the screen stays usable.
				LoginToWeb.get().login(idStr, pwStr, isAutoLogin, handler);
				// Blocks a second request while one is pending. It is re-enabled only on failure,
				// since success closes the screen.
				loginButton.setEnabled(false);
				m_dialog.show();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void successToLogin() {
		PreferenceSaver.get().writeLoginId(idEdit.getText().toString());	
		// Stored as the string "true" or "false"; LogoutActivity compares against "true" to pick
		// its label.
		PreferenceSaver.get().writeAutoLogin(isAutoLogin ? "true" : "false");
		// With auto login, the device info is checked and push info is always resent. Without it,
		// push info is sent only when readPushRegistraion reports false.
		if(isAutoLogin) {
			PreferenceSaver.get().checkingDeviceInfo();
			
			PushRegistrationConnector.SendUpdatePushInfo();
		} else {
			if(PreferenceSaver.get().readPushRegistraion() == false)
				PushRegistrationConnector.SendUpdatePushInfo();
		}
		
		// Closes the login screen through the override above, so the history removal also runs on
		// success.
		onBackPressed();
	}
	
	//가이드 버튼 클릭 (영어->한글 보기)
	private void entokoBtnClick() {
		isEnToKoShow = !isEnToKoShow;
		// Opening one panel resets the other's flag, colour and arrow, so at most one is marked
		// open. Closing resets only its own, since the other was already closed.
		isSpecialShow = false;
		if(isEnToKoShow) {
			tipView.setVisibility(View.VISIBLE);
			entoko.setVisibility(View.VISIBLE);
			specialword.setVisibility(View.GONE);
			showSpecialText.setTextColor(0xFF333333);
			showEntoKoText.setTextColor(0xFF993300);
			showSpecial.setBackgroundResource(R.drawable.down_arrow);
			showEntoKo.setBackgroundResource(R.drawable.up_arrow);
		} else {
			tipView.setVisibility(View.GONE);
			showEntoKoText.setTextColor(0xFF333333);
			showEntoKo.setBackgroundResource(R.drawable.down_arrow);
		}
	}
	
	@Override 
    protected void onResume() {
		// Reported before super.onResume. The logout screen passes kLogoutView instead.
		PreferenceSaver.get().isShowActivity(PreferenceSaver.kLoginView);
		
		super.onResume();
    }
 
	@Override 
    protected void onStop() {
		// Reported on every stop, as the counterpart of the isShowActivity call in onResume.
		PreferenceSaver.get().isStop();
		
		super.onStop();
    }
	
	//가이드 버튼 클릭 (특수문자 보기)
	private void specialwordBtnClick() {
		isSpecialShow = !isSpecialShow;
		// Mirrors entokoBtnClick with the roles of the two panels swapped.
		isEnToKoShow = false;
		if(isSpecialShow) {
			tipView.setVisibility(View.VISIBLE);
			entoko.setVisibility(View.GONE);
			specialword.setVisibility(View.VISIBLE);
			showEntoKoText.setTextColor(0xFF333333);
			showSpecialText.setTextColor(0xFF993300);
			showEntoKo.setBackgroundResource(R.drawable.down_arrow);
			showSpecial.setBackgroundResource(R.drawable.up_arrow);
		} else {
			tipView.setVisibility(View.GONE);
			showSpecialText.setTextColor(0xFF333333);
			showSpecial.setBackgroundResource(R.drawable.down_arrow);
		}
	}
	
	//자동로그인 체크
	private void autoLoginCheckClick() {

		// The checkbox drawable is swapped by hand to show the new value. Because login reads
		// isAutoLogin, the drawable and the flag must stay in step.
		isAutoLogin = !isAutoLogin;
		
		if(isAutoLogin) {
			autoLoginCheckBox.setButtonDrawable(R.drawable.checkbox_on);
		} else {
			autoLoginCheckBox.setButtonDrawable(R.drawable.checkbox_off);
		}
	}
}
