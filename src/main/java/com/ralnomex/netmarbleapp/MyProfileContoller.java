/*
 * Drives a profile panel inside a drawer. open binds the panel's views, makes this object their
 * click handler and builds three dialog listeners, so it must run before any other method here.
 * refreshState fetches the user's profile as JSON on a new background thread and stores the values
 * in fields. It then posts to the UI thread either to fill and show the profile views, or to fall
 * back to the logged-out layout with a network error dialog. onClick routes each control to a
 * settings overlay, a login screen, a web page or a push-setting change, and most routes first
 * send an RD code through PreferenceSaver.
 */
package com.ralnomex.netmarbleapp;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ralnomex.login.LoginToWeb;
import com.ralnomex.login.NewHttpConnector;
import com.ralnomex.preference.PreferenceSaver;
import com.ralnomex.push.PushRegistrationConnector;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MyProfileContoller implements View.OnClickListener {
	
	/**
	 * Profile endpoint queried by refreshState; it is sent with an empty parameter map, so the URL
	 * is used as it stands.
	 */
	private static String GET_MY_INFO = "https://m.gameportal.example/api/user/me?=";
	
	/**
	 * Request codes for startActivityForResult, one per action that needs a login first. Each
	 * value is distinct, so a result can be matched to the action that asked for it; LOGIN is used
	 * by the login button itself.
	 */
	public static final int CASH_PRESENT_REQ = 10;
	public static final int CASH_REFILL_REQ = 11;
	public static final int MEMO_SEND_REQ = 12;
	public static final int MEMO_VIEW_REQ = 13;
	public static final int PUSH_VIEW_REQ = 14;
	public static final int LOGIN = 15;
	
	private Button loginButton;
	private ImageButton settingButton;
	private SettingView settingView;
	private Button cashPresentButton;
	private Button cashRefillButton;
	private Button writeMessageButton;
	private ImageButton pretestButton;
	private ImageButton noticeButton;
	private ImageButton moviesButton;
	private TextView nickNameTextView;
	private TextView nickNamePostTextView;
	private TextView myCashTextView;
	private TextView myMessageTextView;
	private TextView myAlramTextView;
	private ToggleButton pushToggle;
	private NaviWebView naviWebView;
	
	/**
	 * Written by the background thread in refreshState and read by the UI-thread runnable it posts
	 * afterwards; they hold the values from the last successful profile response.
	 */
	String nickName;
	String cash;
	int memoCnt = 0;
	int pushCnt = 0;
	
	private Activity activity;
	private DrawerLayout slideHolder;
	/**
	 * Built in open and handed to DialogUtility by the two show-dialog methods, so those methods
	 * rely on open having run.
	 */
	private DialogInterface.OnClickListener oneButtonListener;
	private DialogInterface.OnClickListener positiveListener;
	private DialogInterface.OnClickListener negativeListener;
	
	/**
	 * Only stores references; no view is looked up until open is called.
	 */
	public MyProfileContoller(Activity activity, DrawerLayout slideHolder, NaviWebView naviWebView) {
		this.activity = activity;
		this.slideHolder = slideHolder;
		this.naviWebView = naviWebView;
	}

	/**
	 * Call only after the activity's layout holding these ids is set: findViewById returns null
	 * for an id it cannot find, and the setOnClickListener calls below would then throw.
	 */
	public void open(){
		loginButton = 	(Button) activity.findViewById(R.id.myprofile_login_button);
		settingButton = (ImageButton) activity.findViewById(R.id.myprofile_setting_button);
		cashPresentButton = (Button) activity.findViewById(R.id.myprofile_cash_present_button);
		cashRefillButton = (Button) activity.findViewById(R.id.myprofile_cash_refill_button);
		writeMessageButton = (Button) activity.findViewById(R.id.myprofile_write_message_button);
		pretestButton = (ImageButton) activity.findViewById(R.id.myprofile_pretest_button);
		noticeButton = (ImageButton) activity.findViewById(R.id.myprofile_notice_button);
		moviesButton = (ImageButton) activity.findViewById(R.id.myprofile_movie_button);
		nickNameTextView = (TextView) activity.findViewById(R.id.myprofile_nickname);
		nickNamePostTextView = (TextView)activity.findViewById(R.id.myprofile_nickname_postfix);
		myCashTextView = (TextView) activity.findViewById(R.id.myprofile_cash_value);
		myMessageTextView = (TextView) activity.findViewById(R.id.myprofile_message_value);
		myAlramTextView = (TextView) activity.findViewById(R.id.myprofile_alram_value);
		pushToggle = (ToggleButton) activity.findViewById(R.id.myprofile_push_switch);
		
		loginButton.setOnClickListener(this);
		settingButton.setOnClickListener(this);
		cashPresentButton.setOnClickListener(this);
		cashRefillButton.setOnClickListener(this);
		// The message and alarm count TextViews are clickable too; onClick sends them to the memo
		// and alarm pages.
		myMessageTextView.setOnClickListener(this);
		writeMessageButton.setOnClickListener(this);
		myAlramTextView.setOnClickListener(this);
		pretestButton.setOnClickListener(this);
		noticeButton.setOnClickListener(this);
		moviesButton.setOnClickListener(this);
		pushToggle.setOnClickListener(this);
		
		// The preference is stored as the string "true" or "false"; any other value leaves the
		// toggle unchecked.
		if(PreferenceSaver.get().readAlram().equals("true")) {
			pushToggle.setChecked(true);
		}
		else {
			pushToggle.setChecked(false);
		}
		
		settingView = (SettingView)activity.findViewById(R.id.main_setting);
		// Prepares the overlay once, before onClick can make it visible.
		settingView.initialize();
		// Empty body, so pressing the error dialog's button triggers no further action here.
		oneButtonListener	 = new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
			}
		};
		// Keeps push on: stores "true", re-checks the toggle and sends the updated push info.
		positiveListener = new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				PreferenceSaver.get().writeAlram("true");
				pushToggle.setChecked(true);
				PushRegistrationConnector.SendUpdatePushInfo();
			}
		};
		// Turns push off: sends the push-off RD code, unchecks the toggle, stores "false" and then
		// sends the updated push info.
		negativeListener = new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				PreferenceSaver.get().sendRDCode(PreferenceSaver.kPushOffRDCode);
				
				pushToggle.setChecked(false);
				PreferenceSaver.get().writeAlram("false");
				PushRegistrationConnector.SendUpdatePushInfo();
			}
		};		
	}
	
	/**
	 * Logged-out layout: shows the fixed prompt and the login button, and hides the profile values
	 * with INVISIBLE, so they keep their space. The toggle is resynced from the stored preference,
	 * as in open.
	 */
	public void setNotLoginState() {
		nickNameTextView.setText("로그인후 이용해 주세요");
		nickNameTextView.setVisibility(View.VISIBLE);
		loginButton.setVisibility(View.VISIBLE);
		
		nickNamePostTextView.setVisibility(View.INVISIBLE);
		myCashTextView.setVisibility(View.INVISIBLE);
		myMessageTextView.setVisibility(View.INVISIBLE);
		myAlramTextView.setVisibility(View.INVISIBLE);
		
		if(PreferenceSaver.get().readAlram().equals("true")) {
			pushToggle.setChecked(true);
		}else {
			pushToggle.setChecked(false);
		}
	}
	
	/**
	 * Returns at once. The result reaches the views later through runOnUiThread, and each call
	 * starts its own thread.
	 */
	public void refreshState() {
		
		Thread httpThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				HashMap<String, String> requestParamMap = new HashMap<String, String>();
				NewHttpConnector connector = new NewHttpConnector(GET_MY_INFO, "GET");
				connector.addHeader("Accept", "application/json");
				// Attaches the session cookies from LoginToWeb so the server can identify the
				// user.
				connector.addHeader("Cookie",LoginToWeb.get().getCookies(null));
				
				HttpResponse response = null;
				String responseData = null;
				// On either exception responseData stays null, so the final else branch shows the
				// logged-out layout and the error dialog.
				try {
					response = connector.execute(requestParamMap);
					responseData = EntityUtils.toString(response.getEntity(), "utf8");
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				if(null != responseData) {
					try {
						JSONObject jObj = new JSONObject(responseData);
						if(jObj.isNull("status") == false) {
							int s = jObj.getInt("status");
							// Success needs status 1 and all four keys present. For example,
							// status 0, or status 1 without pushCnt, takes the same error path as
							// a network failure.
							if((1 == s) && (jObj.isNull("nickname") == false) && 
										   (jObj.isNull("cash") == false) &&
										   (jObj.isNull("memoCnt") == false) &&
										   (jObj.isNull("pushCnt") == false)) {
								
								nickName = jObj.getString("nickname");
								cash = jObj.getString("cash");
								memoCnt= jObj.getInt("memoCnt");
								pushCnt= jObj.getInt("pushCnt");

								// Views may only be touched on the UI thread, so the update is
								// posted there.
								activity.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										// Names of 12 or more characters are cut to their first 9
										// plus "...". A 14-character name therefore shows as 12
										// characters, while an 11-character name is shown in full.
										if(12 <= nickName.length())
										{
											String temp;
											temp = nickName.substring(0, 9) + "...";
										
											nickNameTextView.setText(temp);
											nickNameTextView.setVisibility(View.VISIBLE);
										}
										else
										{
											nickNameTextView.setText(nickName);
											nickNameTextView.setVisibility(View.VISIBLE);
										}
										
										
										// Each resource string is a format pattern. memoCnt and
										// pushCnt are passed as ints, so their patterns must use a
										// matching specifier, or String.format throws.
										String strTemp = activity.getResources().getString(R.string.myprofile_cash_value);
										String temp = String.format(strTemp, cash);
										myCashTextView.setText(temp);
										
										strTemp = activity.getResources().getString(R.string.myprofile_message_value);
										temp = String.format(strTemp, memoCnt);
										myMessageTextView.setText(temp);
										
										strTemp = activity.getResources().getString(R.string.myprofile_alram_value);
										temp = String.format(strTemp, pushCnt);
										myAlramTextView.setText(temp);
										
										nickNamePostTextView.setVisibility(View.VISIBLE);
										myCashTextView.setVisibility(View.VISIBLE);
										myMessageTextView.setVisibility(View.VISIBLE);
										myAlramTextView.setVisibility(View.VISIBLE);
										
										// GONE removes the login button from the layout entirely,
										// unlike the INVISIBLE fields in the logged-out layout.
										loginButton.setVisibility(View.GONE);
									}
								});

							}
							else
							{
								// A wrong status or a missing field is treated exactly like a
								// network failure.
								activity.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										
										setNotLoginState();
										showNetworkErrorDialog();
										
									}
								});
							}
							
						}
						else
						{
							// A response without a status key is handled as an error as well.
							activity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									setNotLoginState();
									showNetworkErrorDialog();
								}
							});
						}
							
						
					} catch (JSONException e) {
						// Malformed JSON, or a value that getInt cannot read as a number, also
						// ends in the logged-out layout.
						e.printStackTrace();
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								setNotLoginState();
								showNetworkErrorDialog();
							}
						});
					}
				}
				else
				{
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							setNotLoginState();
							showNetworkErrorDialog();
						}
					});
				}
			}
		});
		httpThread.start();
		
	}
	
	private void showNetworkErrorDialog(){
		DialogUtility.showOneButtonAlertDialog(activity
				, activity.getResources().getString(R.string.dialog_default_title)
				, activity.getResources().getString(R.string.network_error_message)
				, oneButtonListener);
	}
	/**
	 * Two-button dialog confirming that push should be turned off. positiveListener keeps it on
	 * and negativeListener turns it off.
	 */
	private void showDiablePushDialog(){
		DialogUtility.showAlertDialog(activity
										, activity.getResources().getString(R.string.dialog_default_title)
										, activity.getResources().getString(R.string.push_off_alert_message)
										, activity.getResources().getString(R.string.dialog_cancel)
										, activity.getResources().getString(R.string.dialog_ok)
										, positiveListener
										, negativeListener);
	}


	public void onClick(View v) {
		switch(v.getId()){
		
		case R.id.myprofile_setting_button: {
			PreferenceSaver.get().sendRDCode(PreferenceSaver.kSettingPageRDCode);
			// Closes the drawer before showing the settings overlay, and calls
			// setNaviWebViewTouchEvent with false while it is up.
			slideHolder.closeDrawers();
			naviWebView.setNaviWebViewTouchEvent(false);
			settingView.setVisibility(View.VISIBLE);
			settingView.setting();
			// A new listener replaces the previous one each time the overlay is opened.
			settingView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// 세팅바가 눌린게 뒤에 적용되지 않도록
					return ;
				}
			});
		}
			break;
		case R.id.myprofile_login_button : {
			Intent intent = new Intent(activity, LoginActivity.class);
			// Uses the LOGIN request code, which no other button uses.
			activity.startActivityForResult(intent, LOGIN);			
		}
			break;
			
		case R.id.myprofile_cash_refill_button : {
			PreferenceSaver.get().sendRDCode(PreferenceSaver.kCashRefillRDCode);
			// Refill, present, memo view, memo write and alarm share this pattern. When logged in,
			// they open WebActivity with the page's URL in the "url" extra. Otherwise they open
			// LoginActivity with their own request code.
			if(LoginToWeb.get().isLogined() == true) {
				Intent intent = new Intent(activity, WebActivity.class);
				intent.putExtra("url", activity.getResources().getString(R.string.url_cash_refill));
				activity.startActivity(intent);
			}else {
				Intent intent = new Intent(activity, LoginActivity.class);
				activity.startActivityForResult(intent, CASH_REFILL_REQ);
			}
		}
			break;
			
		case R.id.myprofile_cash_present_button : {
			PreferenceSaver.get().sendRDCode(PreferenceSaver.kCashPresentRDCode);
			if(LoginToWeb.get().isLogined() == true) {
				Intent intent = new Intent(activity, WebActivity.class);
				intent.putExtra("url", activity.getResources().getString(R.string.url_cash_present));
				activity.startActivity(intent);
			}else {
				Intent intent = new Intent(activity, LoginActivity.class);
				activity.startActivityForResult(intent, CASH_PRESENT_REQ);
			}
		}
			break;
			
		case R.id.myprofile_message_value : {
			PreferenceSaver.get().sendRDCode(PreferenceSaver.kMemoRDCode);
			if(LoginToWeb.get().isLogined() == true) {
				Intent intent = new Intent(activity, WebActivity.class);
				intent.putExtra("url", activity.getResources().getString(R.string.url_memo_view));
				activity.startActivity(intent);
			}else {
				Intent intent = new Intent(activity, LoginActivity.class);
				activity.startActivityForResult(intent, MEMO_VIEW_REQ);
			}
		}
			break;
			
		case R.id.myprofile_write_message_button : {
			PreferenceSaver.get().sendRDCode(PreferenceSaver.kMemoSendRDCode);
			if(LoginToWeb.get().isLogined() == true) {
				Intent intent = new Intent(activity, WebActivity.class);
				intent.putExtra("url", activity.getResources().getString(R.string.url_memo));
				activity.startActivity(intent);
			}else {
				Intent intent = new Intent(activity, LoginActivity.class);
				activity.startActivityForResult(intent, MEMO_SEND_REQ);
			}
		}
			break;
			
		case R.id.myprofile_alram_value : {
			PreferenceSaver.get().sendRDCode(PreferenceSaver.kAlramRDCode);
			if(LoginToWeb.get().isLogined() == true) {
				Intent intent = new Intent(activity, WebActivity.class);
				intent.putExtra("url", activity.getResources().getString(R.string.url_alram_view));
				activity.startActivity(intent);
			}else {
				Intent intent = new Intent(activity, LoginActivity.class);
				activity.startActivityForResult(intent, PUSH_VIEW_REQ);
			}
		}
			break;
			
		case R.id.myprofile_push_switch : {

			// By the time onClick runs, the toggle already shows its new state. Unchecked means
			// the user tried to turn push off: the toggle is forced back on, and only the dialog's
			// negative listener really turns it off. Checked means the user turned push on: this
			// is stored and sent at once, without a dialog.
			boolean pushSetting = pushToggle.isChecked();
			
			if(pushSetting == false) {
				pushToggle.setChecked(true);
				showDiablePushDialog();
			}else {
				PreferenceSaver.get().sendRDCode(PreferenceSaver.kPushOnRDCode);
				PreferenceSaver.get().writeAlram("true");
				PushRegistrationConnector.SendUpdatePushInfo();
			}
		}
			break;
			
		case R.id.myprofile_pretest_button: {
			PreferenceSaver.get().sendRDCode(PreferenceSaver.kPretestLinkRDCode);
			// The pretest page loads into naviWebView in this activity, while the notice and movie
			// pages below open in a separate WebActivity.
			slideHolder.closeDrawers();
			naviWebView.loadWebView(activity.getResources().getString(R.string.url_pretestpage));
		}
			break;
		case R.id.myprofile_notice_button: {
			PreferenceSaver.get().sendRDCode(PreferenceSaver.kNoticeLinkRDCode);
			slideHolder.closeDrawers();
			// Opens without a login check, unlike the cash and memo actions.
			Intent intent = new Intent(activity, WebActivity.class);
			intent.putExtra("url", activity.getResources().getString(R.string.url_noticepage));
			activity.startActivity(intent);
		}
			break;
		case R.id.myprofile_movie_button: {	
			PreferenceSaver.get().sendRDCode(PreferenceSaver.kMovieLinkRDCode);
			slideHolder.closeDrawers();
			Intent intent = new Intent(activity, WebActivity.class);
			intent.putExtra("url", activity.getResources().getString(R.string.url_moviepage));
			activity.startActivity(intent);
		}
			break;
	
		}
	}
	
}
