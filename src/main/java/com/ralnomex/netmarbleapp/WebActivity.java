/*
 * Hosts a WebView with its own bottom navigation bar and decides, URL by URL, whether a link loads
 * in place, opens in another app, starts login or board-writing screens, or closes this screen.
 * Every link the page follows goes through shouldOverrideUrlLoading, which always returns true, so
 * checkingUrl alone calls loadUrl and records the URL in the PreferenceSaver singleton. Back and
 * forward buttons walk the history that PreferenceSaver keeps, not the WebView's own history.
 * Results from LoginActivity and WriteActivity come back through onActivityResult, which loads a
 * returned URL, shows an error or reloads. The screen ends through exit (RESULT_CANCELED) or with
 * a tab index (RESULT_OK).
 */
package com.ralnomex.netmarbleapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.ralnomex.login.LoginToWeb;
import com.ralnomex.preference.PreferenceSaver;

import java.util.ArrayList;
import java.util.List;

public class WebActivity extends Activity implements View.OnClickListener {
	/**
	 * Substrings that mark a URL for an outside app; isOpenUri tests them in insertion order,
	 * filled once by setOpenUriList in onCreate before any URL is checked.
	 */
	private List<String> m_openUri;
	
	/**
	 * Stored as PreferenceSaver's curPath in onCreate and again in every onResume.
	 */
	private static final String PATH = "com.ralnomex.netmarbleapp.WebActivity";
	/**
	 * Request codes; onActivityResult ignores them, so a login result and a write result are
	 * handled alike.
	 */
	private static final int LOGIN_ACTIVITY = 1;
	
	private static final int WRITE_ACTIVITY = 0;
	
	/**
	 * Sent to WriteActivity as the "type" extra by callWriteActivity.
	 */
	private static final int BOARD_WRITE = 0;
	private static final int BOARD_MODIFY = 1;
	private static final int BOARD_REPLY = 2;
	
	/**
	 * URL this screen was opened with; onProgressChanged clears WebView history whenever this
	 * exact URL finishes loading.
	 */
	private String m_strStartUrl;
	/**
	 * Starts empty, so callWriteActivity shows its alert until a board id has been found for a
	 * community URL or handed in with the "write" intent.
	 */
	private String m_boardId = "";
	
	private WebView m_webView;
	private ProgressBar m_progress;
	private ProgressDialog m_dialog;
	
	private ImageButton m_btnHome;
	private ImageButton m_btnBack;
	private ImageButton m_btnForward;
	private ImageButton m_btnStop;
	private ImageButton m_btnRefresh;
	private ImageButton m_btnTop;
	private ImageButton m_btnMore;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);
        
        setOpenUriList();
                
        PreferenceSaver.get().curPath = PATH;
        
        m_dialog = new ProgressDialog(this);
        m_dialog.setMessage("Loading...");
        m_dialog.setCancelable(false);
        
        m_progress = (ProgressBar) findViewById(R.id.progress);
        m_progress.setVisibility(View.GONE);
        m_progress.setMax(100);
        
        m_webView = (WebView) findViewById(R.id.webview);
        // Must follow the WebView lookup, because setUserAgent reads and changes m_webView's
        // settings and also sets up cookies.
        setUserAgent();
        
        m_btnHome = (ImageButton) findViewById(R.id.web_navi_home);
        m_btnBack = (ImageButton) findViewById(R.id.web_navi_back);
        m_btnForward = (ImageButton) findViewById(R.id.web_navi_forward);
        m_btnStop = (ImageButton) findViewById(R.id.web_navi_stop);
        m_btnRefresh = (ImageButton) findViewById(R.id.web_navi_refresh);
        m_btnTop = (ImageButton) findViewById(R.id.web_navi_top);
        m_btnMore = (ImageButton) findViewById(R.id.web_navi_more);
        
        m_btnHome.setOnClickListener(this);
        m_btnBack.setOnClickListener(this);
        m_btnForward.setOnClickListener(this);
        m_btnStop.setOnClickListener(this);
        m_btnRefresh.setOnClickListener(this);
        m_btnTop.setOnClickListener(this);
        m_btnMore.setOnClickListener(this);
        
        // Back is enabled on the first finished load in onProgressChanged; forward follows
        // PreferenceSaver.isForward() at that point.
        m_btnBack.setEnabled(false);
        m_btnForward.setEnabled(false);
        
        m_btnStop.setVisibility(View.GONE);
        m_btnRefresh.setVisibility(View.GONE);
        
        WebSettings settings = m_webView.getSettings();
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setJavaScriptEnabled(true);
        // Together with clearCache(true) in onPageFinished, pages are always refetched rather than
        // served from cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE) ;
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSaveFormData(false);
        settings.setSavePassword(false);
        settings.setNeedInitialFocus(false);
        settings.setLoadWithOverviewMode(true);
        
        m_webView.setVerticalScrollbarOverlay(true);
        m_webView.setHorizontalScrollBarEnabled(false);

        m_webView.setWebChromeClient(new WebChromeClient() {
        	
        	// At 100 the stop button swaps for refresh and the bar hides; any lower value shows
        	// the bar with that percentage, so a load showing 40 and then 100 ends with refresh
        	// visible.
        	public void onProgressChanged(WebView view, int progress) {
        		if (progress == 100) {
        			m_btnStop.setVisibility(View.GONE);
        			m_btnRefresh.setVisibility(View.VISIBLE);
        			m_btnBack.setEnabled(true);
        			
        			boolean canForward = PreferenceSaver.get().isForward();
        			m_btnForward.setEnabled(canForward);
        			
        			m_progress.setVisibility(View.GONE);
        			m_webView.getSettings().setNeedInitialFocus(false);
        			
        			// Both null checks are needed because getUrl can be null before a page exists
        			// and m_strStartUrl is set only for some intents; the WebView's own back stack
        			// then begins at the start page.
        			if (m_webView.getUrl() != null && m_strStartUrl != null && m_webView.getUrl().equals(m_strStartUrl)) {
        				m_webView.clearHistory();
        			}
        		} else {
        			m_btnStop.setVisibility(View.VISIBLE);
        			m_btnRefresh.setVisibility(View.GONE);
        			m_progress.setVisibility(View.VISIBLE);
        			m_progress.setProgress(progress);
        		}
        	}
        	
        	public boolean onConsoleMessage(ConsoleMessage cm) {

        		// Returning true marks every console message as handled, so none reach the default
        		// log.
        		return true;
        	}
        });
        
        m_webView.setWebViewClient(new WebViewClient() {

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				// A URL that is exactly one of the four tab pages (with or without a trailing
				// slash) closes this screen and hands the tab index to the caller instead of
				// loading here.
				int result = checkingIsTabUrl(url);
				if (result > -1) {
					Intent intent = getIntent();
					intent.putExtra("tab", result);
					setResult(RESULT_OK, intent);
					
					PreferenceSaver.get().removeHistory();
					PreferenceSaver.get().removeAllUrl();
					finish();
				} else {
					checkingUrl(url);
				}
				// Always true, so the WebView never follows a link by itself; checkingUrl calls
				// loadUrl where a page should stay in the WebView.
				return true;
			}
			
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				
				// ".rd" is tested first, so a URL with both substrings is checked only for ".rd".
				if (failingUrl.contains(".rd")) {
					checkingRdError(failingUrl, ".rd");
				} else if (failingUrl.contains(".tr")) {
					checkingRdError(failingUrl, ".tr");
				}
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public void onPageFinished(WebView view, String url) {  
				PreferenceSaver.get().sendPVCode(url);
				
				// A finished page whose URL contains ".mp4" goes to an outside viewer through an
				// ACTION_VIEW intent.
				if (url.contains(".mp4")) {
					openUri(url);
				}
				
				view.clearCache(true);
				super.onPageFinished(view, url);
			}
		});
        
        checkingIntentData();
	}
	
	@Override
	public void onResume() {
		PreferenceSaver.get().isShowActivity(PreferenceSaver.kWebView);
		PreferenceSaver.get().curPath = PATH;
		
		super.onResume();
		CookieSyncManager.getInstance().startSync();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (data != null) {
			// "url" wins over "error"; with neither extra, or with no intent data at all (for
			// example the user backed out of login), the current page reloads.
			if (data.hasExtra("url")) {
				String url = data.getStringExtra("url");
				m_webView.loadUrl(url);
			} else if (data.hasExtra("error")) {
				String error = data.getStringExtra("error");
				showAlert(error);
			} else {
				m_webView.reload();
			}
		} else {
			m_webView.reload();
		}
	}
	
	@Override
	public void onBackPressed() {
		
		// Same path as the on-screen back button, minus its sendRDCode; with no earlier URL
		// recorded, the screen closes through exit.
		String backurl = PreferenceSaver.get().backwardUrl();
		
		if (backurl != null) {
			m_webView.loadUrl(backurl);
		} else {
			exit();
		}
	}
	
	@Override
	public void onPause() {
		
		super.onPause();
		
	}
	
	@Override
	protected void onStop() {
		
		PreferenceSaver.get().isStop();
		super.onStop();
	}
	
	protected void exit() {
		
		// RESULT_CANCELED tells the caller no tab was picked, unlike the RESULT_OK plus "tab"
		// extra set in shouldOverrideUrlLoading; both paths clear PreferenceSaver's history and
		// URLs first.
		setResult(RESULT_CANCELED, getIntent());
		
		PreferenceSaver.get().removeHistory();
		PreferenceSaver.get().removeAllUrl();
		finish();
	}
	
	private void setOpenUriList() {
		m_openUri = new ArrayList<String>();
		m_openUri.add("market://");
		m_openUri.add("market.olleh.com");
		m_openUri.add("kakaolink://");
		m_openUri.add("youtube");				// 유투브
		m_openUri.add("youtu.be");				// 유투브
		// Resource URLs join the literal patterns; all are matched as plain substrings anywhere in
		// the URL.
		m_openUri.add(getResources().getString(R.string.url_nbill1));
		m_openUri.add(getResources().getString(R.string.url_nbill2));
		m_openUri.add(getResources().getString(R.string.url_nbill3));
		m_openUri.add(getResources().getString(R.string.url_nbill4));
	}
	
	/**
	 * Returns true on the first pattern found anywhere in uri; with no match, or an empty list,
	 * the result is false.
	 */
	private boolean isOpenUri(String uri) {
		boolean isOpen = false;
		
		for (String key : m_openUri) {
			if (uri.contains(key)) {
				isOpen = true;
				break;
			}
		}
		
		return isOpen;
	}
	
	@SuppressWarnings("deprecation")
	private void checkingIntentData() {
		
		Intent bIntent = getIntent();
		if (bIntent.hasExtra("host")) {
			String host = bIntent.getStringExtra("host");
			
			if (host.equals("write")) {
				Bundle extras = bIntent.getExtras();
            	
            	String url = extras.getString("url");
            	m_webView.loadUrl(url);
            	PreferenceSaver.get().setUrl(url);
            	
            	String boardid = extras.getString("boardId");
            	m_boardId = boardid;
            	
            	callWriteActivityWithContent(extras);
			} else if (host.equals("push")) {
				
				if (bIntent.getStringExtra("login").equals("true") && !LoginToWeb.get().isLogined()) {
					
					Intent loginActivity = new Intent(this, LoginActivity.class);
					startActivityForResult(loginActivity, LOGIN_ACTIVITY);
					
				} else {
					
					m_strStartUrl = bIntent.getStringExtra("url");
					if (m_strStartUrl != null) {
						checkingUrl(m_strStartUrl);
					}
				}
			}
		} else {
			
			m_strStartUrl = bIntent.getStringExtra("url");
			if (m_strStartUrl != null) {
				if (m_strStartUrl.equals(getString(R.string.url_help))) {
					setTitle(getResources().getString(R.string.setting_help));
				}
				
				checkingUrl(m_strStartUrl);
				
				// After routing the start URL, LoginActivity is started on top when
				// PreferenceSaver.checkingDepth reports the login view.
				if (PreferenceSaver.get().checkingDepth(PreferenceSaver.kLoginView)) {
					Intent loginActivity = new Intent(this, LoginActivity.class);
					startActivityForResult(loginActivity, LOGIN_ACTIVITY);
				}
			}
		}
	}
	
	private void setUserAgent() {
		WebSettings webSettings = m_webView.getSettings();
		StringBuffer userAgent = new StringBuffer(webSettings.getUserAgentString());
		
		// Appends a fixed token to the WebView's default user agent string, leaving the rest
		// unchanged.
		userAgent.append(" NMHybridApp/1.0");
		
		webSettings.setUserAgentString(userAgent.toString());
		
		// Cookie
		
		CookieManager cookieManager;

		cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
			
		try {
			// Blocks the calling thread, here the UI thread in onCreate, for 500 ms before the
			// stored cookies are written.
			Thread.sleep(500);               
		} catch (Exception e) {
			e.printStackTrace();
		}
	 
		String games = PreferenceSaver.get().getGameCookies(this);
			
		if (games != null) {
			// Cookies are written only when PreferenceSaver returns a non-null string, and only
			// for this one fixed host.
			cookieManager.setCookie("http://m.netmarble.net", games);
		}

		CookieSyncManager.getInstance().startSync();
	}
	
	/**
	 * Shows the login prompt and returns false right away without waiting; LoginActivity starts
	 * only if the user taps the positive button, so callers must do nothing further on false.
	 */
	private boolean checkingIsLogined() {
		boolean check = LoginToWeb.get().isLogined();
		
		if (check == false) {
			
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
    		
    		alert.setMessage(getResources().getString(R.string.write_login_please));
    		alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent loginActivity = new Intent(WebActivity.this, LoginActivity.class);
	    			startActivityForResult(loginActivity, LOGIN_ACTIVITY);
				}
			});
    		alert.setNegativeButton("취소",null);
    		alert.show();
		}
		return check;
	}
	
	/**
	 * Matches by equality only, so a tab URL with a query string or fragment returns -1 and is
	 * routed through checkingUrl like any other link.
	 */
	private int checkingIsTabUrl(String url) {
		
		// 0: home      1: Online       2: smart      3: pretest
		String home = getResources().getString(R.string.url_home);
		String online = getResources().getString(R.string.url_online_game);
		String smart = getResources().getString(R.string.url_smart_game);
		String pretest = getResources().getString(R.string.url_pretestpage);
		
		if (url.equals(home) || url.equals(home + "/")) {
			return 0;
		} else if (url.equals(online) || url.equals(online + "/")) {
			return 1;
		} else if (url.equals(smart) || url.equals(smart + "/")) {
			return 2;
		} else if (url.equals(pretest) || url.equals(pretest + "/")) {
			return 3;
		}
		
		return -1;
	}

	/**
	 * Stops the current load first so the WebView does not keep loading the page being handed off;
	 * a failure to start the intent, such as no app for the scheme, is only printed.
	 */
	private void openUri(String url) {
		m_webView.stopLoading();
		try {
			Uri uri = Uri.parse(url);
			Intent i = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void checkingUrl(String url) {
		
		if (url.contains("market://")) {
			String[] splitArray = url.split("\\.");
			
			String gameCode = splitArray[splitArray.length - 1];
			String appdownRDCode = "appdown_" + gameCode + ".cr";
			
			PreferenceSaver.get().sendRDCode(appdownRDCode);
			openUri(url);
		} else if (isOpenUri(url)) {
			m_webView.stopLoading();
			openUri(url);
		} else if (url.contains("ozstore://")) {
			// Store schemes open only when PreferenceSaver reports that store installed; otherwise
			// the load stops and an install message is shown.
			if (PreferenceSaver.get().isInstalledOZStore) {
				openUri(url);
			} else {
				
				m_webView.stopLoading();
				
				showAlert(getResources().getString(R.string.install_ozstore));
			}
		} else if (url.contains("tstore://")) {
			if (PreferenceSaver.get().isInstalledTStore) {
				openUri(url);
			} else {
				
				m_webView.stopLoading();
				
				showAlert(getString(R.string.install_tstore));
			}
		} else if (url.contains("cstore://")) {
			if (PreferenceSaver.get().isInstalledOllehStore) {
				openUri(url);
			} else {
				m_webView.stopLoading();
				
				showAlert(getResources().getString(R.string.install_cstore));
			}
		} else if (url.contains("hybrid#login") || url.contains("signum.netmarble.net/mobile/signum")) {
			
			Intent loginActivity = new Intent(this, LoginActivity.class);
			startActivityForResult(loginActivity, LOGIN_ACTIVITY);
			m_webView.stopLoading();
		} else if (url.contains("hybrid#logout")) {
			
			// Reads cookies for the parent domain; with null cookies neither cookie branch runs
			// and the else branch calls removeCache and reloads.
			String cookie = CookieManager.getInstance().getCookie(".netmarble.net");
			
			if (cookie != null && cookie.contains("emaBanner")) {
				LoginToWeb.get().removeAndSetCookie("emaBanner");
				m_webView.reload();
			}
			
			if (cookie != null && cookie.contains("mainEventPage")) {
				LoginToWeb.get().removeAndSetCookie("mainEventPage");
				m_webView.reload();
			} else {
				LoginToWeb.get().removeCache();
				m_webView.reload();
			}
		} else if (url.contains("hybrid#pcview")) {
			
			String curUrl = m_webView.getUrl();
			// The resource prefix goes in front of the full current URL, so the page opens outside
			// the app through that prefix.
			curUrl = getResources().getString(R.string.url_pcview) + curUrl;
			
			openUri(curUrl);
		} else if (url.contains("hybrid#memoBack")) {
			
			m_webView.stopLoading();
			
			onBackPressed();
		} else if (url.contains("netmarble.net/push") || url.contains("nbill.netmarble.net")) {
			
			if (!LoginToWeb.get().isLogined()) {
				m_webView.stopLoading();
				
				Intent loginActivity = new Intent(this, LoginActivity.class);
				startActivityForResult(loginActivity, LOGIN_ACTIVITY);
			} else {
				PreferenceSaver.get().setUrl(url);
				m_webView.loadUrl(url);
			}
		} else {
			if (url.contains("/write?")) {
				if (checkingIsLogined()) {
					callWriteActivity(BOARD_WRITE, m_boardId, "");
					m_webView.stopLoading();
				}
			} else if (url.contains("/modify?")) {
				if (checkingIsLogined()) {
					// Takes the value after "seq=" up to the next '&'; for
					// ".../modify?seq=123&page=2" that is "123", and with no "seq=" the value is
					// empty.
					int index = url.indexOf("seq=");
					String seq = (index < 0) ? "" : url.substring(index + 4);
					
					// seq may be the last parameter
					index = seq.indexOf("&");
					if (index >= 0) {
						seq = seq.substring(0, index);
					}
					callWriteActivity(BOARD_MODIFY, m_boardId, seq);
					m_webView.stopLoading();
				}
			} else if (url.contains("/reply?")) {
				if (checkingIsLogined()) {
					int index = url.indexOf("parentSeq=");
					// Same cut as for modify but after the 10-character "parentSeq="; for
					// ".../reply?parentSeq=77" with nothing after it, seq is "77".
					String seq = (index < 0) ? "" : url.substring(index + 10);
					
					// parentSeq may be the last parameter
					index = seq.indexOf("&");
					if (index >= 0) {
						seq = seq.substring(0, index);
					}
					
					callWriteActivity(BOARD_REPLY, m_boardId, seq);
					m_webView.stopLoading();
				}
			} else if (url.contains("/community/") || url.contains("/clan/clanpromotion")) {
				
				// 현재 URL 저장, 게임 번호 가져와서 저장
				if (!url.contains("mar.by")) {
					PreferenceSaver.get().setUrl(url);
				}
				PreferenceSaver.get().checkingBoardIdList(this);
				
				String urlStr = url;
				
				// Cuts a view URL back to its board address and ensures a trailing slash, so
				// ".../community/b/view?id=5" becomes ".../community/b/", the form looked up by
				// getBoardId.
				if (urlStr.contains("/view?")) {
					int index = urlStr.indexOf("/view?");
					urlStr = urlStr.substring(0, index);
				}
				
				if (!urlStr.substring(urlStr.length() - 1).equals("/")) {
					urlStr += "/";
				}
				
				String boardId = PreferenceSaver.get().getBoardId(this, urlStr);
				
				// A failed lookup keeps the previous board id rather than clearing it.
				if (boardId != null) {
					m_boardId = boardId;
				}
				
				m_webView.loadUrl(url);
			} else if (url.contains(".mp4")) {
				openUri(url);
			} else if (url.toLowerCase().contains("helpstipulation")) {
				
				openUri(url);
			} else if (url.toLowerCase().contains("helpprivacy")) {
				
				openUri(url);
			} else if (url.toLowerCase().contains("helpmobilegameprivacy")) {
				
				openUri(url);
			} else if (url.contains("hybrid#help")) {
				
				openUri(getResources().getString(R.string.url_help));
			} else {
				if (!url.contains("mar.by")) {
					PreferenceSaver.get().setUrl(url);
				}
				m_webView.loadUrl(url);
			}
		}
	}
	
	private void checkingRdError(String failingUrl, String sub) {
		
		int start = failingUrl.indexOf(sub);
		String code = failingUrl.substring(start);
		
		if (code.equals(sub)) {
			
			m_webView.loadUrl(getResources().getString(R.string.url_error_page));
		}
	}
	
	// WriteActivity로 이동
	private void callWriteActivityWithContent(Bundle extras) {
		// All intent extras, url and boardId included, are passed on unchanged; logged-out users
		// get only the login prompt.
		if (checkingIsLogined()) {
    		Intent writeActivity = new Intent(this, WriteActivity.class);
    		writeActivity.putExtras(extras);
    		startActivityForResult(writeActivity, WRITE_ACTIVITY);
    	}
	}
	
	private void callWriteActivity(int type, String boardId, String seq) {
		// Tests the m_boardId field; every caller passes that same field as boardId. With no board
		// id known yet, it asks PreferenceSaver to refresh the board list and shows a retry alert
		// instead of opening WriteActivity.
		if (m_boardId == null || m_boardId.equals("")) {
			PreferenceSaver.get().checkingBoardIdList(this);
			showAlert("글쓰기 페이지를 연결 할 수 없습니다. 잠시후 다시 시도해 주시기 바랍니다.");
		} else {
			Intent writeActivity = new Intent(this, WriteActivity.class);
			writeActivity.putExtra("type", type);
			writeActivity.putExtra("boardId", boardId);
			writeActivity.putExtra("seq", seq);
			startActivityForResult(writeActivity, WRITE_ACTIVITY);
		}
	}
	
	private void showAlert(String msg) {
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(msg);
		alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alert.show();
	}

	@Override
	public void onClick(View v) {
		if (v.equals(m_btnHome)) {
			
			PreferenceSaver.get().sendRDCode(PreferenceSaver.kSubWebHomeRDCode);
			
			exit();
		} else if (v.equals(m_btnBack)) {
			
			PreferenceSaver.get().sendRDCode(PreferenceSaver.kSubWebLeftRDCode);
			
			// Same as onBackPressed, after sending this button's RD code.
			String backurl = PreferenceSaver.get().backwardUrl();
			
			if (backurl != null) {
				m_webView.loadUrl(backurl);
			} else {
				exit();
			}
		} else if (v.equals(m_btnForward)) {
			
			PreferenceSaver.get().sendRDCode(PreferenceSaver.kSubWebRightRDCode);
			
			String forwardurl = PreferenceSaver.get().forwardUrl();
			
			if (forwardurl != null) {
				m_webView.loadUrl(forwardurl);
			} else {
				// With no forward URL recorded, the button disables itself; onProgressChanged
				// re-enables it only when isForward() is true after the next full load.
				m_btnForward.setEnabled(false);
			}
		} else if (v.equals(m_btnStop)) {
			
			m_webView.stopLoading();
		} else if (v.equals(m_btnRefresh)) {
			
			PreferenceSaver.get().sendRDCode(PreferenceSaver.kSubWebRefreshRDCode);
			
			m_webView.reload();
		} else if (v.equals(m_btnTop)) {
			
			PreferenceSaver.get().sendRDCode(PreferenceSaver.kSubWebTopRDCode);
			
			m_webView.scrollTo(0, 0);
		} else if (v.equals(m_btnMore)) {
			
			PreferenceSaver.get().sendRDCode(PreferenceSaver.kSubWebMoreRDCode);
			
			moreButtonClick();
		}
	}

	private void moreButtonClick() {
		
		// Index 0 copies the current URL, index 1 opens it in an outside browser; index 2 has no
		// case and only lets the list selection dismiss the dialog.
		final CharSequence[] items = {"URL 복사", "브라우저로 열기", "닫기"};
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		
		alert.setTitle("Select File");
		
		alert.setItems(items, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				String url = m_webView.getUrl();
				
				switch (which) {
				case 0:
					
					ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
					// Uses the older android.text ClipboardManager, which takes plain text through
					// setText.
					clipboard.setText(url);
					
					break;
					
				case 1:
					
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(browserIntent);
					
					break;
				}
			}
		});
		
		alert.show();
	}
	
	@Override
	public void onDestroy() {
		
		// Destroys the WebView before super.onDestroy and drops the reference; the null check
		// covers a destroy call on an already cleared field.
		if (m_webView != null) {
			m_webView.destroy();
			m_webView = null;
		}
		
		super.onDestroy();
	}
}
