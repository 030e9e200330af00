/*
 * Drives the app's main screen. It shows a splash layout for DELAY ms, then onViewCreate inflates
 * the main layout with a NaviWebView, a SettingView and a left drawer whose profile view is run by
 * MyProfileContoller. The field m_state picks what webViewLoad shows: one of four web tabs, or the
 * settings view. It is set from the saved start preference, the web view's handler, a "tab" result
 * extra and the settings button. Launch and new intents go through checkingIntentData, which may
 * first try a saved-token login through LoginToWeb before opening WebActivity. All view fields
 * stay null until onViewCreate runs.
 */
package com.ralnomex.netmarbleapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageButton;
import android.widget.Toast;

import com.ralnomex.login.LoginToWeb;
import com.ralnomex.preference.PreferenceSaver;
import com.ralnomex.push.PushRegistrationConnector;
import com.ralnomex.version.GetVersionHandler;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class NetmarbleAppActivity extends Activity {
	/**
	 * Stored in PreferenceSaver.curPath by onViewCreate.
	 */
	final private static String PATH = "com.ralnomex.netmarbleapp.NetmarbleAppActivity";
	/**
	 * Tab indices. The web view handler and the "tab" result extra assign ints straight into
	 * m_state, so senders must use this same numbering.
	 */
	final private static int STATE_HOME = 0;
	final private static int STATE_ONLINE = 1;
	final private static int STATE_SMART = 2;
	final private static int STATE_PRETEST = 3;
	final private static int STATE_SETTING = 4;

	/**
	 * Seconds the back toast stays armed; a second back press inside this window exits.
	 */
	final private static int TOAST_TIME = 3;

	/**
	 * Splash time in milliseconds before onViewCreate replaces the splash layout.
	 */
	private static final long DELAY = 1000;

	private int m_state = STATE_HOME;
	private int m_be_state = STATE_HOME;
	
	private NaviWebView m_naviWebView = null;
	private SettingView m_settingView = null;
	
	private ImageButton myInfoButton = null;
	
	private ProgressDialog m_dialog;
	
	private DrawerLayout slideHolder = null;		// The drawer view.
	private ActionBarDrawerToggle slideHolderToggle = null;		// Listener for opening/closing slide holder.
	
	private MyProfileContoller profileController = null;		// Controller for My Profile View.
	
    /**
     * Together with m_toast_handler and m_bIsShownToast, this gives the double-back exit: the
     * first press shows the toast and sets the flag, and the handler clears the flag 3 × 1000 =
     * 3000 ms later.
     */
    private Toast m_toastMain = null;
    private Handler m_toast_handler;
    private boolean m_bIsShownToast = false;
    /**
     * True from onCreate until the first onResume; onActivityResult also clears it. While true,
     * onNewIntent and onActivityResult skip their work.
     */
    private boolean m_isCreate = false;		// If create state.
    
    private View m_titlebar = null;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Debug.startMethodTracing("lsd");
		m_isCreate = true;

		// Hide the title bar.
		View decorView = getWindow().findViewById(android.R.id.title);
		// The title view's parent is treated as the title bar and hidden. Nothing happens if the
		// window has no android.R.id.title.
		if(decorView != null){
			ViewParent parent = decorView.getParent();
			if(parent != null && parent instanceof View){
				m_titlebar = (View)parent;
				m_titlebar.setVisibility(View.GONE);
			}
		}

		super.onCreate(savedInstanceState);

		setContentView(R.layout.splash);
		
		// The delayed message keeps the splash layout on screen for about one second; only then
		// are the main layout and every view field built.
		new Handler() {  	  
			 @Override
			 public void handleMessage(Message msg) {
				 onViewCreate();
			 }	  
		}.sendEmptyMessageDelayed(0, DELAY);		

		Debug.stopMethodTracing();
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		// On a fresh create the launch intent is read later through getIntent() inside
		// onViewCreate, so only intents arriving after the first resume are routed here.
		if (!m_isCreate) {
			PreferenceSaver.get().setContext(this);
			checkingIntentData(intent);
		}

		super.onNewIntent(intent);
	}

	@Override
	protected void onResume() {
		// If settings is showing, its state is refreshed; otherwise the current m_state tab is
		// reloaded.
		if (PreferenceSaver.get().getIsActive()) {
			PreferenceSaver.get().isShowActivity(PreferenceSaver.kMainView);

			if (m_settingView.getVisibility() == View.VISIBLE) {
				m_settingView.setting();
			} else {
				webViewLoad();
			}
		}
		
		// From here on, new intents and activity results are processed.
		m_isCreate = false;
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The first result after creation is dropped, and only the flag is cleared.
		if (!m_isCreate) {
			if (PreferenceSaver.get().getIsActive()) {
				PreferenceSaver.get().isShowActivity(PreferenceSaver.kMainView);

				// A returning activity can switch tabs by putting a "tab" int in its result.
				if (data != null && data.hasExtra("tab")) {
					m_state = data.getExtras().getInt("tab");
				}

				if (m_state == STATE_SETTING) {
					m_settingView.setting();
				} else {
					// A profile request that returns result 100 opens its page in WebActivity. For
					// example, CASH_REFILL_REQ with 100 opens url_cash_refill. Any other pairing
					// falls through to a plain reload of the current tab.
					if (requestCode == MyProfileContoller.CASH_PRESENT_REQ
							&& resultCode == 100) {
						Intent intent = new Intent(NetmarbleAppActivity.this,
								WebActivity.class);
						intent.putExtra("url", getResources().getString(
								R.string.url_cash_present));
						startActivity(intent);
					} else if (requestCode == MyProfileContoller.CASH_REFILL_REQ
							&& resultCode == 100) {
						Intent intent = new Intent(NetmarbleAppActivity.this,
								WebActivity.class);
						intent.putExtra("url", getResources().getString(
								R.string.url_cash_refill));
						startActivity(intent);
					} else if (requestCode == MyProfileContoller.MEMO_SEND_REQ
							&& resultCode == 100) {
						Intent intent = new Intent(NetmarbleAppActivity.this,
								WebActivity.class);
						intent.putExtra("url", getResources().getString(
								R.string.url_memo));
						startActivity(intent);
					} else if (requestCode == MyProfileContoller.MEMO_VIEW_REQ
							&& resultCode == 100) {
						Intent intent = new Intent(NetmarbleAppActivity.this,
								WebActivity.class);
						intent.putExtra("url", getResources().getString(
								R.string.url_memo_view));
						startActivity(intent);
					} else if (requestCode == MyProfileContoller.PUSH_VIEW_REQ
							&& resultCode == 100) {
						Intent intent = new Intent(NetmarbleAppActivity.this,
								WebActivity.class);
						intent.putExtra("url", getResources().getString(
								R.string.url_alram_view));
						startActivity(intent);
					} else if (requestCode == MyProfileContoller.LOGIN
							&& resultCode == 100) {
						profileController.refreshState();
					} else {
						webViewLoad();
					}
				}
			}
		} else {
			m_isCreate = false;
		}
	}

	@Override
	public void onPause() {
		// Save the flag if it has emaBanner cookie.
		CookieManager cookieManager = CookieManager.getInstance();
		// If a cookie name is found in the domain's cookie string, the current epoch second is
		// saved. webViewLoad later compares that time against DELAY_ONE_DAY.
		cookieManager.setAcceptCookie(true);
		String cookie = cookieManager.getCookie(".portal.example");
		if(cookie != null && cookie.contains("emaBanner")){
			PreferenceSaver.get().writeEmaBannerFlag(System.currentTimeMillis() / 1000);
		}
		if(cookie != null && cookie.contains("mainEventPage")){
			PreferenceSaver.get().writeEventPageFlag(System.currentTimeMillis() / 1000);
		}
		
		// Wait briefly, then sync cookies.
		try{
			// Blocks the calling thread for 500 ms before CookieSyncManager.sync() flushes the
			// cookie store.
			Thread.sleep(500);
		}
		catch (Exception e){
			e.printStackTrace();
		}
		CookieSyncManager.getInstance().sync();

		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// This is the second press inside the toast window: it cancels the toast, marks the app
		// stopped, and finishes through the default back handling.
		if(m_bIsShownToast){
			m_bIsShownToast = false;
			m_toastMain.cancel();
			PreferenceSaver.get().isStop();
			super.onBackPressed();
		}
		else{
			// A non-null m_settingView means onViewCreate has run, so myInfoButton is set as well.
			if(m_settingView != null){
				// Mainview --> Set to the NaviWebView.
				if(m_settingView.getVisibility() == View.VISIBLE && View.INVISIBLE == myInfoButton.getVisibility()){
					m_settingView.setVisibility(View.INVISIBLE);
					onViewCreate();
				}
				else if(m_settingView.getVisibility() == View.VISIBLE && !m_isCreate){
					// An open drawer is closed first; a second press then hides settings and gives
					// touch back to the web view.
					if (!(slideHolder != null && slideHolder.isDrawerVisible(Gravity.LEFT))){
						// Set to the NaviWebView.
						m_settingView.setVisibility(View.INVISIBLE);
						m_naviWebView.setNaviWebViewTouchEvent(true);
					}
					else{
						slideHolder.closeDrawers();
					}
				}
				else{
					// Any other state arms the double-back exit. If no toast exists yet, the app
					// exits at once.
					m_bIsShownToast = true;
					if(m_toastMain != null){
						m_toastMain.show();
						m_toast_handler.sendEmptyMessageDelayed(0, TOAST_TIME*1000);
					}else{
						PreferenceSaver.get().isStop();
						super.onBackPressed();
					}
				}
			}
		}
	}

	@Override
	protected void onStop() {
		PreferenceSaver.get().isStop();

		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Save the flag if it has emaBanner cookie.
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		String cookie = cookieManager.getCookie(".portal.example");
		if(cookie != null && cookie.contains("emaBanner")){
			PreferenceSaver.get().writeEmaBannerFlag(System.currentTimeMillis() / 1000);
		}
		if(cookie != null && cookie.contains("mainEventPage")){
			PreferenceSaver.get().writeEventPageFlag(System.currentTimeMillis() / 1000);
		}
		
		PreferenceSaver.get().isStop();

		PreferenceSaver.get().onDestroy();

		super.onDestroy();
	}

	private void onViewCreate() {
		// The main layout must be set before the findViewById calls below, which all look up ids
		// in it.
		setContentView(R.layout.main);
		setTitle(getString(R.string.netmarble_home));
		// checkingLogin shows this dialog while a token login runs. It can't be cancelled, so it
		// stays until the login callback dismisses it.
		m_dialog = new ProgressDialog(NetmarbleAppActivity.this);
		m_dialog.setMessage(getResources().getString(R.string.login_progress));
		m_dialog.setCancelable(false);

		PreferenceSaver.get().setContext(this);
		
		// The game list loads asynchronously, and when it arrives this handler reloads the current
		// tab with the new cookies.
		Handler handler = new Handler() {
			
			@Override
			public void handleMessage(Message msg) {
				webViewLoad();
			}
		};
		
		PreferenceSaver.get().getGameList(this, handler);
		

		// state check
		PreferenceSaver.get().isShowActivity(PreferenceSaver.kMainView);
		PreferenceSaver.get().curPath = PATH;

		// request regist push
        if(PreferenceSaver.get().readAutoLogin().equals("false")){
			C2DMReceiver.requestRegistC2DM(this);			
		}
        
        // Clears the armed flag when the delayed message from onBackPressed fires.
        m_toast_handler = new Handler(){
        	@Override
        	public void handleMessage(Message msg){
        		m_bIsShownToast = false;
        	}
        };
        
        m_toastMain = Toast.makeText(this, R.string.back_btn_message, Toast.LENGTH_LONG);
        
        
		m_naviWebView = (NaviWebView) findViewById(R.id.main_web);
		m_naviWebView.initialize();
		// The web view reports a tab index of 0 or more to switch m_state and reload. A negative
		// index opens the bundle's "url" in WebActivity with request code 0. For example, tab 2
		// selects STATE_SMART and loads url_smart_game. A bundle without "tab" reads 0 and so goes
		// home.
		m_naviWebView.m_mainHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				int nIndex = msg.getData().getInt("tab");

				if (nIndex > -1) {
					m_state = nIndex;

					webViewLoad();
				} else {
					PreferenceSaver.get().checkingBoardIdList(NetmarbleAppActivity.this);

					String url = msg.getData().getString("url");
					PreferenceSaver.get().removeAllUrl();

					Intent intent = new Intent(NetmarbleAppActivity.this,
							WebActivity.class);
					intent.putExtra("url", url);

					startActivityForResult(intent, 0);
				}
			}
		};

		// Slide holder 
		slideHolder = (DrawerLayout) findViewById(R.id.drawer_layout);
		// Opening the drawer makes the web view and settings untouchable and refreshes the profile
		// for the current login state; closing it makes them touchable again. m_settingView is
		// only assigned further down, which works because these callbacks run after this method
		// finishes.
		slideHolderToggle = new ActionBarDrawerToggle(this, slideHolder, 
						R.drawable.ic_launcher, R.drawable.ic_launcher, R.drawable.ic_launcher){
			            @Override
			            public void onDrawerClosed(View view) {
			            	// Make NaviWebView touchable.
			            	m_naviWebView.setNaviWebViewTouchEvent(true);
			            	// Make SettingView touchable.
		    				m_settingView.enableOrDisableView(true);	
		    				
		    				PreferenceSaver.get().sendRDCode(PreferenceSaver.kSlideCloseRDCode);
			            }

			            @Override
			            public void onDrawerOpened(View drawerView) {
			            	PreferenceSaver.get().sendRDCode(PreferenceSaver.kSlideButtonRDCode);
			            	
			            	// Make NaviWebView un-touchable.
			            	m_naviWebView.setNaviWebViewTouchEvent(false);
		    				// Make SettingView un-touchable.
		    				m_settingView.enableOrDisableView(false);	
		    				
		    				if(LoginToWeb.get().isLogined()){
			    				// Refresh My Profile View state.
			    				profileController.refreshState();
		    				}
		    				else{
		    					// Show the not-logged-in My Profile View state.
		    					profileController.setNotLoginState();
		    				}
			            }
			        };
		slideHolder.setDrawerListener(slideHolderToggle);
		// Controller for My Profile View.
		profileController = new MyProfileContoller(this,slideHolder,m_naviWebView);
		// Open My Profile View.
		profileController.open();
		
		// Pass the WebView used for web login.
		LoginToWeb.get().setLoginWeb(m_naviWebView.getWebView());
	
		
		//My Info Button
		myInfoButton = (ImageButton) findViewById(R.id.myInfoButton);
		myInfoButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				slideHolder.openDrawer(Gravity.LEFT);				
			}
		});
		
		// The first-launch branch offers a shortcut and loads home directly. Later launches
		// restore the saved start tab and route the launch intent instead.
		if (checkIsFirstLaunching()) {
			C2DMReceiver.requestRegistC2DM(this);
			PreferenceSaver.get().sendRDCode(PreferenceSaver.kAppLunchRDCode);
			
			String szTitle = getResources().getString(
					R.string.dialog_default_title);
			String szMessage = getResources().getString(
					R.string.make_short_cut);
			String szPositive = getResources().getString(
					R.string.dialog_ok);
			String szNegative = getResources().getString(
					R.string.dialog_cancel);
			DialogInterface.OnClickListener positiveButtonPressed = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					makeShortcut();
				}
			};
			DialogInterface.OnClickListener negativeButtonPressed = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			};
	
			DialogUtility.showAlertDialog(this, szTitle, szMessage,
					szPositive, szNegative, positiveButtonPressed,
					negativeButtonPressed);
			
			// Fixes home as the tab whatever start page is saved.
			m_state = STATE_HOME;
			
			m_naviWebView.setState(m_state);
			m_naviWebView.naviWebViewLoading(getString(R.string.url_home));
			m_naviWebView.setNaviWebViewTouchEvent(false);
		} else {
			PreferenceSaver.get().sendRDCode(PreferenceSaver.kAppFirstLunchRDCode);
			
			m_naviWebView.setEnabled(false);
			myInfoButton.setVisibility(View.VISIBLE);
			readDataForMain();

			checkingIntentData(getIntent());
			PushRegistrationConnector.SendAllReadPushData();
		}

		// Requests the board id list. checkingBoardIdList in the web handler uses it later.
		PreferenceSaver.get().getBoardIdList(this);

		PackageInfo info;
		// Fallback passed to getVersion if the package lookup throws.
		String szVersion = "1.0.0";
		try {
			info = getPackageManager().getPackageInfo(getPackageName(), 0);
			szVersion = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		// When the handler's m_show is set, the update dialog opens m_url.
		PreferenceSaver.get().getVersion(szVersion, new GetVersionHandler() {
			@Override
			public void handleMessage(Message msg) {
				if (m_show) {
					showUpdateAlert(m_url);
				}
			}
		});

		// This view is assigned only here, after the listeners above that reference it.
		m_settingView = (SettingView) findViewById(R.id.main_setting);
		m_settingView.initialize();

		myInfoButton.setVisibility(View.VISIBLE);
		
		m_naviWebView.setNaviWebViewTouchEvent(true);
		// Loads settings or the m_state tab. In the first-launch branch this loads home a second
		// time.
		resumeAction();
	}

	private void showUpdateAlert(final String url) {
		String szTitle = getResources()
				.getString(R.string.dialog_default_title);

		// The update message is formatted with the new version string held by PreferenceSaver.
		String szMessage = String
				.format(getResources().getString(
						R.string.update_alert_message), PreferenceSaver.get()
						.getNewVersion());
		DialogInterface.OnClickListener positiveButtonPressed = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The confirm button hands the update URL to any app that can view it.
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		};
		DialogUtility.showUpdateAlertDialog(this, szTitle, szMessage,
				positiveButtonPressed);
	}

	private void resumeAction() {
		if (m_state == STATE_SETTING) {
			m_settingView.setting();
		} else {
			webViewLoad();
		}
	}

	/**
	 * Resumes the last recorded screen when no activity is marked active. Request codes 0, 1 and 2
	 * are used for web, login and logout, the same codes used everywhere else. When an activity is
	 * already active, history is reset and the saved-token login runs instead.
	 */
	private void loadLastView() {
		PreferenceSaver saver = PreferenceSaver.get();

		// 현재 액티비티가 실행중인지 상태 확인
		boolean isOn = saver.getIsActive();
		if (isOn == false) {
			// 마지막 액티비티 로드
			final int lastActivity = saver.getLastActivity();
			PreferenceSaver.get().isShowActivity(PreferenceSaver.kMainView);

			// Web depth is checked before the last activity id, so a stored web page wins over any
			// recorded screen.
			if (saver.checkingDepth(PreferenceSaver.kWebView)) {
				Intent intent = new Intent(NetmarbleAppActivity.this,
						WebActivity.class);
				intent.putExtra("url", saver.getLastUrl());

				startActivityForResult(intent, 0);
			} else if (lastActivity == PreferenceSaver.kLogoutView) {
				Intent intent = new Intent(NetmarbleAppActivity.this,
						LogoutActivity.class);
				startActivityForResult(intent, 2);
			} else if (lastActivity == PreferenceSaver.kLoginView) {
				Intent intent = new Intent(NetmarbleAppActivity.this,
						LoginActivity.class);
				startActivityForResult(intent, 1);
			} else if (lastActivity == PreferenceSaver.kSelectMainView) {
				Intent intent = new Intent(NetmarbleAppActivity.this,
						SelectMainActivity.class);
				startActivity(intent);
			} else if (lastActivity == PreferenceSaver.kVersionView) {
				Intent intent = new Intent(NetmarbleAppActivity.this,
						ProgramVersionActivity.class);
				startActivity(intent);
			} else {
				// 이전 히스토리 제거
				PreferenceSaver.get().resetHistory(PreferenceSaver.kMainView);
			}
		} else {
			// 이전 액티비티가 실행중인 상황에서 다시 들어온경우
			// 이전 히스토리 제거
			PreferenceSaver.get().resetHistory(PreferenceSaver.kMainView);

			checkingLogin();
		}
	}

	private void checkingIntentData(final Intent intent) {
		// A URI with host "write" posts to a board after the login attempt. Otherwise a "host"
		// extra of "push" goes to processingPush. With neither, loadLastView runs. A URI with
		// another host that carries a non-push "host" extra does nothing.
		final Uri uri = intent.getData();
		if (uri != null) {
			String host = uri.getHost();
			if (host != null && host.equals("write")) {
				// Runs after checkingLoginToWrite reports back. It ignores msg.what, so writing
				// proceeds whether the login ran or not.
				Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						String boardId = uri.getQueryParameter("boardId");
						// A boardId that is missing, the literal "null" or empty shows an alert
						// instead of opening the editor.
						if (boardId != null && (boardId.equals("null") == false) && (boardId.equals("") == false)) {
							
							PreferenceSaver.get().removeAllUrl();

							Intent intent = new Intent(
									NetmarbleAppActivity.this, WebActivity.class);
			
							String url = uri.getQueryParameter("url");
							String type = uri.getQueryParameter("type");
							String seq = uri.getQueryParameter("seq");
							String title = uri.getQueryParameter("title");
							String contents = uri.getQueryParameter("contents");
							intent.putExtra("host", "write");
							intent.putExtra("url", url);
							// "type" is parsed as an int only when present; when it is absent, no
							// "type" extra is put.
							if (type != null)
								intent.putExtra("type", Integer.parseInt(type));
							intent.putExtra("boardId", boardId);
							intent.putExtra("seq", seq);
							intent.putExtra("title", title);
							intent.putExtra("contents", contents);
			
							startActivityForResult(intent, 0);
						} else {
							showAlert("Error", "게시글쓰기 정보가 부족합니다.");
						}
					}
				};

				checkingLoginToWrite(handler);
			} else if(intent.hasExtra("host")) {
				if(intent.getStringExtra("host").equals("push")) {
					processingPush(intent);
				}
			}  else {
				loadLastView();
			}
		} 
		else if(intent.hasExtra("host")) {
			if(intent.getStringExtra("host").equals("push")) {
				processingPush(intent);
			}
		}
		else {
			loadLastView();
		}
	}

	private void processingPush(final Intent intent) {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The intent's data string is parsed as JSON with "login", "url" and "type". "type"
		// doubles as the notification id to cancel. A missing key lands in the catch with nothing
		// launched, but the window is still woken. Null data returns before that.
		String data = intent.getDataString();
		if (data == null) {
			return;
		}
		try {
			JSONObject obj = new JSONObject(data);
			final String login = obj.getString("login");
			final String url = obj.getString("url");
			final int type = obj.getInt("type");
			nm.cancel(type);

			// A push that needs login first runs the token login, then opens the page with host
			// "push".
			if (login.equals("true")) {
				Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						PreferenceSaver.get().removeAllUrl();

						Intent intent = new Intent(NetmarbleAppActivity.this,
								WebActivity.class);
						intent.putExtra("host", "push");
						intent.putExtra("url", url);
						intent.putExtra("login", login);

						startActivityForResult(intent, 0);
					}
				};

				checkingLoginToWrite(handler);
			} else {
				PreferenceSaver.get().removeAllUrl();

				Intent webActivity = new Intent(NetmarbleAppActivity.this,
						WebActivity.class);
				webActivity.putExtra("url", url);
				webActivity.putExtra("login", login);
				startActivityForResult(webActivity, 0);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		awakeWindow();
	}

	/**
	 * Maps the saved start-page string to a tab and title; an unknown or default value means home.
	 */
	private void readDataForMain() {
		final String szStartMainView = PreferenceSaver.get()
				.readStartMainView();
		if (szStartMainView.equals(PreferenceSaver.kMainOnlineGame)) {
			m_state = STATE_ONLINE;
			setTitle(getString(R.string.navi_online_game));
		} else if (szStartMainView.equals(PreferenceSaver.kMainSmartGame)) {
			m_state = STATE_SMART;
			setTitle(getString(R.string.navi_smart_game));
		} else if (szStartMainView.equals(PreferenceSaver.kMainPretestPage)) {
			m_state = STATE_PRETEST;
			setTitle(getString(R.string.navi_pretest_game));
		} else {
			m_state = STATE_HOME;
			setTitle(getString(R.string.netmarble_home));
		}

		m_naviWebView.setState(m_state);
	}

	private void awakeWindow() {
		// 현재 윈도우 강제 돌리기 기능 실행시켜준다
		Window window = getWindow();
		// Lets the activity show over the keyguard and dismiss it.
		window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		// Reads the activity's launch intent, not the push intent passed to processingPush.
		boolean bIsStartByPush = getIntent().getBooleanExtra(
				"screen_off", false);
		if (false == bIsStartByPush) {
			window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		}
	}

	private boolean checkIsFirstLaunching() {
		boolean isfirst = PreferenceSaver.get().readFirstLaunching();
		return isfirst;
	}

	/**
	 * Deletes the cache tree depth first, and a null dir means the app cache dir. Any exception,
	 * including from a null listing, is swallowed, so a partial delete fails silently.
	 */
	private void clearApplicationCache(File dir) {
		if (dir == null)
			dir = getCacheDir();
		if (dir == null)
			return;

		File[] children = dir.listFiles();
		try {
			for (int i = 0; i < children.length; i++)
				if (children[i].isDirectory())
					clearApplicationCache(children[i]);
				else
					children[i].delete();
		} catch (Exception e) {
		}
	}

	private void webViewLoad() {
		// Game cookies come first. Each "off" cookie is added while the current epoch second is
		// within DELAY_ONE_DAY of the time saved in onPause or onDestroy.
		m_naviWebView.setCookie(PreferenceSaver.get().getGameCookies(this));
		
		// If one day isn't passed, add emaBanner cookie.
		if((PreferenceSaver.get().readEmaBannerFlag() + PreferenceSaver.DELAY_ONE_DAY) >= System.currentTimeMillis() / 1000){
			String emaBannerCookie = "emaBanner=off; path=/; domain=.portal.example;";
			m_naviWebView.setCookie(emaBannerCookie);
		}
		// If one day isn't passed, add MainEventPage cookie.
		if((PreferenceSaver.get().readEventPageFlag() + PreferenceSaver.DELAY_ONE_DAY) >= System.currentTimeMillis() / 1000){
			String evnetPageCookie = "mainEventPage=off; path=/; domain=.portal.example;";
			m_naviWebView.setCookie(evnetPageCookie);
		}

		// An m_state outside 0–4 matches no case, so nothing loads.
		switch (m_state) {
		case STATE_HOME:
			setTitle(getString(R.string.netmarble_home));
			m_naviWebView.loadWebView(getString(R.string.url_home));
			break;
		case STATE_ONLINE:
			setTitle(getString(R.string.navi_online_game));
			m_naviWebView.loadWebView(getString(R.string.url_online_game));
			break;
		case STATE_SMART:
			setTitle(getString(R.string.navi_smart_game));
			m_naviWebView.loadWebView(getString(R.string.url_smart_game));
			break;
		case STATE_PRETEST:
			setTitle(getString(R.string.navi_pretest_game));
			m_naviWebView.loadWebView(getString(R.string.url_pretestpage));
			break;
		// Settings keeps the web view hidden and untouchable, and only setting STATE_SMART or
		// another tab plus onNaviButtonClick shows it again.
		case STATE_SETTING:
			m_settingView.setting();
			setTitle(getString(R.string.navi_setting));

			m_naviWebView.setVisibility(View.INVISIBLE);

			// Make NaviWebView untouchable.
			m_naviWebView.setNaviWebViewTouchEvent(false);

			// Make SettingView touchable.
			m_settingView.setVisibility(View.VISIBLE);
			break;
		}
	}

	private void makeShortcut() {

		// 만약 기존의 단축 아이콘이 이미 있다면 해당 아이콘을 삭제하고 재생성한다.

		// 단축 아이콘 실행시 실행할 Intent이다,
		Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
		shortcutIntent.setClassName(NetmarbleAppActivity.this,
				NetmarbleAppActivity.this.getClass().getName());
		// A shortcut launch clears any activities above an existing instance of this activity.
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// 삭제 단축아이콘에 대한 처리를 해준다 중복으로 생성되는 것을 막음~
		Intent deleteIntent = new Intent(
				"com.android.launcher.action.UNINSTALL_SHORTCUT");
		deleteIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		deleteIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
				getString(R.string.app_name_kr));// 이름
		deleteIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_launcher));// 아이콘
		deleteIntent.putExtra("duplicate", false); // 중복 허용하지 않는다.
		// The uninstall broadcast uses the same target intent, name and icon as the install below,
		// so the launcher can match and drop an earlier copy.
		sendBroadcast(deleteIntent);

		// 바로가기 아이콘을 생성해 준다.
		Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		// 단축 아이콘을 띄울 인텐트!! 위에서 설정해준 view 페이지를 띄우기 위한 인텐트이다.
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
				getString(R.string.app_name_kr));// 이름
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_launcher));// 아이콘
		intent.putExtra("duplicate", false); // 중복 허용하지 않는다.
		sendBroadcast(intent);
	}

	private void showAlert(String title, String content) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(title);
		alert.setMessage(content);

		// The button has no listener, so it only dismisses the dialog.
		alert.setPositiveButton("확인", null);
		alert.show();
	}

	/**
	 * Turns off the saved auto-login, updates the push registration, and clears the web login
	 * cache, in that order.
	 */
	private void disableAutoLogin() {
		// 자동로그인 설정 끄기
		PreferenceSaver.get().writeAutoLogin("false");

		// 푸시 정보 갱신
		PushRegistrationConnector.SendUpdatePushInfo();

		// 웹 로그인 캐시 제거
		LoginToWeb.get().removeCache();
	}

	// 현재 웹에서 로그인상태를 검사하여
	// 로그인되어 있지않은 경우 로그인 화면으로 이동
	private boolean checkIsLogined() {
		if (LoginToWeb.get().isLogined() == false) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivityForResult(intent, 1);

			// 로그인이 안되었다는 알림
			return false;
		}

		return true;
	}

	// 자동로그인 결과 처리
	private void processAutoLoginResult(int result) {
		// 자동로그인 실패시
		if (result != 0) {
			// 모든 자동로그인 정보와 푸시 기능 끄기
			disableAutoLogin();
		}

		C2DMReceiver.requestRegistC2DM(this);

		profileController.refreshState();
	}

	// 자동로그인 실행
	private void checkingLogin() {
		// Needs the "true" preference and a non-empty token; otherwise auto-login is turned off.
		// The dialog and the result handling both depend on isServiceRunning, so a result that
		// arrives while it is false is ignored and no reload happens.
		if (PreferenceSaver.get().readAutoLogin().equals("true")) {
			String savedToken = PreferenceSaver.get().readAuthToken();
			if (savedToken != null && savedToken.length() > 0) {

				if(PreferenceSaver.get().isServiceRunning(NetmarbleAppActivity.this)){
					m_dialog.show();
				}

				Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						if(PreferenceSaver.get().isServiceRunning(NetmarbleAppActivity.this)){
							m_dialog.dismiss();

							int result = msg.getData().getInt("result");
							processAutoLoginResult(result);

							webViewLoad();
						}
					}
				};

				LoginToWeb.get().loginPersistentToken(savedToken, handler);
			} else {
				disableAutoLogin();
			}
		} else {
			disableAutoLogin();
		}
	}

	// 자동로그인 실행 후 resHandler에 결과 전달
	// (성공 시 0, 저장된 자동로그인 정보가 없으면 1)
	private void checkingLoginToWrite(final Handler resHandler) {
		// resHandler always receives a message. It gets 0 after a login attempt even when the
		// login result was nonzero, because processAutoLoginResult has already handled the
		// failure, and 1 at once when there is no saved auto-login.
		if (PreferenceSaver.get().readAutoLogin().equals("true")) {
			String savedToken = PreferenceSaver.get().readAuthToken();
			if (savedToken != null && savedToken.length() > 0) {
				Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						int result = msg.getData().getInt("result");
						processAutoLoginResult(result);

						webViewLoad();

						resHandler.sendEmptyMessage(0);
					}
				};

				LoginToWeb.get().loginPersistentToken(savedToken, handler);
			} else {
				resHandler.sendEmptyMessage(1);
			}
		} else {
			resHandler.sendEmptyMessage(1);
		}
	}

	// //////////////////////////////////////////////////////////
	public void onFirstViewExitClick(View view) {
		// 타이틀바 버튼 활성화
		myInfoButton.setVisibility(View.VISIBLE);

		m_naviWebView.setNaviWebViewTouchEvent(true);
	}

	public void onAlramSettingClick(View v) {
		m_naviWebView.setNaviWebViewTouchEvent(true);

		// Switching to settings goes through webViewLoad, which hides the web view and shows
		// SettingView.
		m_state = STATE_SETTING;
		m_naviWebView.setState(m_state);
		webViewLoad();
	}

	/**
	 * Shows the web view again and reloads whatever m_state already holds; it never changes
	 * m_state itself.
	 */
	public void onNaviButtonClick(View v) {
		m_naviWebView.setVisibility(View.VISIBLE);
		m_settingView.setVisibility(View.INVISIBLE);

		m_naviWebView.setNaviWebViewTouchEvent(true);
		
		// trick: disable current selected button
		v.setEnabled(false);
		
		m_naviWebView.setState(m_state);
		webViewLoad();
	}
	
	// //////////////////////////////////////////////////////////
	// Options menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is left empty here because onPrepareOptionsMenu rebuilds it every time it
		// opens.
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Ids 0, 1 and 2 are the items added in onPrepareOptionsMenu.
		switch (item.getItemId()) {
		case 0:
			PreferenceSaver.get().sendRDCode(PreferenceSaver.kShortcutRDCode);
			
			makeShortcut();
			break;
		case 1:
			// RD.
			PreferenceSaver.get().sendRDCode(PreferenceSaver.kLoginRDCode);
			
			// The login item toggles: logout opens with request code 2, login with code 1.
			if(LoginToWeb.get().isLogined()){
				// Logout
				Intent intent = new Intent(this, LogoutActivity.class);
				startActivityForResult(intent, 2);
			}
			else {
				Intent intent = new Intent(this, LoginActivity.class);
				startActivityForResult(intent, 1);
			}
			break;
		case 2:
			PreferenceSaver.get().sendRDCode(PreferenceSaver.kExitAppRDCode);	// For RD.
			
			// Calling the superclass skips the double-back toast, so quitting from the menu exits
			// at once.
			super.onBackPressed();
			break;
		}
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {		
		// Group 0 is removed first so that re-adding the items on each prepare doesn't duplicate
		// them. The login label follows the current web login state.
		menu.removeGroup(0);
		
		menu.add(0, 0, 0, getString(R.string.option_creat_shortcut));
		
		if(LoginToWeb.get().isLogined()){
			menu.add(0, 1, 0, getString(R.string.logout));
		}
		else{
			menu.add(0, 1, 0, getString(R.string.option_login));
		}
		
		menu.add(0, 2, 0, getString(R.string.option_quit));

		return true;
	}

	// handler for GetGameList. 
	public static class GetGameListHandler extends Handler
	{
		 @Override
		 public void handleMessage(Message msg) {	  
			
		 }
	}
}
