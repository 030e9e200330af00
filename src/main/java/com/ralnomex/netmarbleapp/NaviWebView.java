/*
 * Wraps a WebView and a progress bar inside a FrameLayout and decides where every link the page
 * follows should go. After initialize() binds the child views and installs the clients,
 * shouldOverrideUrlLoading intercepts each navigation. An exact tab URL becomes a handler message
 * carrying the tab index. Any other URL goes to checkingUrl, which launches games, opens stores,
 * the login screen or an external viewer, reloads after logout, or hands the URL to m_mainHandler.
 * The page is never allowed to load a link on its own, and m_mainHandler and m_context must be set
 * before any link is followed.
 */
package com.ralnomex.netmarbleapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.ralnomex.login.LoginToWeb;
import com.ralnomex.preference.PreferenceSaver;

public class NaviWebView extends FrameLayout {
	
	private WebView m_webView = null;
	private ProgressBar m_progress = null;
	/**
	 * Root URL passed to naviWebViewLoading; when a load finishes on exactly this URL, the back
	 * history is cleared.
	 */
	private String m_strUrl = null;
	/**
	 * Only the (Context, AttributeSet) constructor stores this, and that is the constructor used
	 * when the view is inflated from XML. Alerts, intents and resource lookups in checkingUrl all
	 * depend on it.
	 */
	private Context m_context = null;
	
	public boolean m_isMoved = true;
	/**
	 * Last tab index, 0 to 3, set by setState or when a tab URL is intercepted.
	 */
	private int m_state = 0;
	
	/**
	 * Receives the navigation messages: each has a Bundle with int "tab" (0 to 3 for a tab, -1
	 * otherwise) and, for -1, the "url" to open.
	 */
	public Handler m_mainHandler = null;
	
	
	public NaviWebView(Context context) {
		super(context);
	}
	
	public NaviWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_context = context;
	}

	public NaviWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public WebView getWebView() {
	    return m_webView;
	}
	
    
    /**
     * Returning true from onTouch consumes the event, so passing false blocks every touch on the
     * page and passing true lets touches reach the WebView; requires initialize() to have run.
     */
    public void setNaviWebViewTouchEvent(final boolean touchFlag) {
        
        m_webView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return !touchFlag;
            }
        });
    }
    
    public void setState(int state) {
		m_state = state;
	}
	
	/**
	 * The cookie is stored for the fixed mobile site host, and the CookieSyncManager sync flushes
	 * it to persistent storage.
	 */
	public void setCookie(String cookie) {
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.setCookie("http://m.gameportal.example", cookie);
		CookieSyncManager.getInstance().sync();
	}
	
	private void showAlert(String msg) {//스토어가 설치되지 않은 경우
		AlertDialog.Builder alert = new AlertDialog.Builder(m_context);	
		alert.setMessage(msg);		
		alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {	
			}
		});		
		alert.show();
	}
	
	/**
	 * Stops the current load first so the WebView does not also render the link, then hands the
	 * URL to whatever app handles ACTION_VIEW; if none exists the exception is only logged.
	 */
	private void openUri(String url) {
		m_webView.stopLoading();
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		try {
			m_context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Branches are tested in order and the first substring match wins, so a URL matching several
	 * patterns always takes the earliest branch.
	 */
	private void checkingUrl(String url) {
		
		if(url.contains("://start")) {//서버시작버튼
			m_webView.stopLoading();
			
			String game = url.replace("://start", "");
			game = game.substring(3);//ma9, ma9-2012, ma9-2012-free
			
			if(game.equals("ma9-2012-free") || game.equals("ma9-2012")) {//이름 변경
				game = game.replace("-", "_");
			}
			
			String startGameRDCode = "apprun_" + game + ".cr";
			
			// The game is launched and the RD code sent only when it is installed and a non-empty
			// package name is known; otherwise the click only stops the load.
			if(PreferenceSaver.get().isInstalledPackageGameInDevice(game)) {
				String packageName = PreferenceSaver.get().getPackageName(game);
				
				if(!packageName.equals("")) {
					Intent LaunchIntent = m_context.getPackageManager().getLaunchIntentForPackage(packageName);
					m_context.startActivity(LaunchIntent);
					//RDCode 전송
					PreferenceSaver.get().sendRDCode(startGameRDCode);
				}
			}
		}
		else if(url.contains("market://")) {//다운로드버튼, RD-code appdown_ : 게임 다운로드 RD
            String[] splitUrl = url.split("\\.");
            String gameCode = splitUrl[(splitUrl.length - 1)];
            String installRDCode = "appdown_" + gameCode + ".cr";
			
			//RDCode 전송
			PreferenceSaver.get().sendRDCode(installRDCode);
			openUri(url);
		}
		else if(url.contains("ozstore://")) {
			// Each store scheme opens only if that store app was flagged installed; otherwise an
			// alert asks the user to install it.
			if(PreferenceSaver.get().isInstalledOZStore) {//설치
				openUri(url);
			}
			else {//미설치
				showAlert(m_context.getResources().getString(R.string.install_ozstore));
			}
		}
		else if(url.contains("tstore://")) {
			if(PreferenceSaver.get().isInstalledTStore) {//설치
				openUri(url);
			}
			else {//미설치
				showAlert(m_context.getResources().getString(R.string.install_tstore));
			}
		}
		else if(url.contains("cstore://")) {
			if(PreferenceSaver.get().isInstalledOllehStore) {//설치
				openUri(url);
			}
			else {//미설치
				showAlert(m_context.getResources().getString(R.string.install_cstore));
			}
		}
		else if(url.contains("market.olleh.com") || url.contains("uplus.co.kr")) {
			openUri(url);
		}
		else if(url.contains("youtube") || url.contains("youtu.be")) {
			openUri(url);
		}
		else if(url.contains("hybrid#login") || url.contains("signum.gameportal.example/mobile/signum?")) {
			Intent loginActivity = new Intent(m_context, LoginActivity.class);
			m_context.startActivity(loginActivity);
			m_webView.stopLoading();
		}
		else if(url.contains("hybrid#logout")) {
			CookieManager cookieManager = CookieManager.getInstance();
			// Either marker cookie is removed and the page reloaded; when mainEventPage is absent,
			// the login cache is cleared before reloading instead.
			String cookie = cookieManager.getCookie(".gameportal.example");
            
            if((cookie != null) && cookie.contains("emaBanner")) {
                LoginToWeb.get().removeAndSetCookie("emaBanner");
                m_webView.reload();
            }
			
			if((cookie != null) && cookie.contains("mainEventPage")) {
				LoginToWeb.get().removeAndSetCookie("mainEventPage");
		        m_webView.reload();
			}
			else {
				LoginToWeb.get().removeCache();
				m_webView.reload();
			}
		}
        else if(url.contains("hybrid#pcview")){   
            // The page currently shown, not the clicked link, is appended to the configured prefix
            // and opened outside the app.
            String curUrl = m_webView.getUrl();
            curUrl = m_context.getResources().getString(R.string.url_pcview) + curUrl;
            openUri(curUrl);
        }
        else if(url.contains("gameportal.example/push") || url.contains("nbill.gameportal.example")) {
			   
			// Without a login the user is sent to LoginActivity; otherwise the URL opens in
			// WebActivity, whose result returns to the hosting Activity, so m_context must be an
			// Activity here.
			if(!LoginToWeb.get().isLogined()) {
				Intent loginActivity = new Intent(m_context, LoginActivity.class);
				m_context.startActivity(loginActivity);
			}
			else {
				Intent intent = new Intent(m_context, WebActivity.class);
				intent.putExtra("url", url);
				((Activity) m_context).startActivityForResult(intent, 0);
			}
			m_webView.stopLoading();
		    }
		    else if(url.contains(".mp4")) {
			      openUri(url);
		    }
        else if(url.toLowerCase().contains("helpstipulation")) { // 소문자 처리
            openUri(url);
        }
        else if(url.toLowerCase().contains("helpprivacy")) { // 소문자 처리
            openUri(url);
        }
        else if(url.toLowerCase().contains("helpmobilegameprivacy")) { // 소문자 처리
            openUri(url);
        }
        else if(url.contains("hybrid#help")) { // 문의하기
            openUri(m_context.getResources().getString(R.string.url_help));
        }
        else if(url.contains("bit.ly") || url.contains("tinyurl.com") || url.contains("mox.kr") || url.contains("olleh.kr") || url.contains("market.olleh.com")) {
		    	   
			m_webView.loadUrl(url);
		    }
		    else {
		    	   
			// Any other URL is not loaded here; it goes to m_mainHandler with tab -1 so the host
			// decides where to show it.
			m_webView.stopLoading();
			
			Message msg = new Message();
            Bundle data = new Bundle();
            data.putInt("tab", -1);
            data.putString("url", url);
            msg.setData(data);
            m_mainHandler.sendMessage(msg);
		    }
	}
	
	/**
	 * Exact match against four configured URLs, with or without one trailing slash: the home URL
	 * plus "/" gives 0, while a query string or an extra path gives -1.
	 */
	private int checkingIsTabUrl(String url) {		
		String home = getResources().getString(R.string.url_home);
		String online = getResources().getString(R.string.url_online_game);
		String smart = getResources().getString(R.string.url_smart_game);
		String pretest = getResources().getString(R.string.url_pretestpage);
		
		if(url.equals(home) || url.equals(home + "/")) {
			return 0;
		}
		else if(url.equals(online) || url.equals(online + "/")) {
			return 1;
		}
        else if(url.equals(smart) || url.equals(smart + "/")) {
            return 2;
        }
        else if(url.equals(pretest) || url.equals(pretest + "/")) {
            return 3;
        }
		
		return -1;
	}
	
	/**
	 * Loads the error page only when the first occurrence of str ends the URL: "a/b.rd" yields
	 * ".rd" and matches, while "a/b.rd?x=1" yields ".rd?x=1" and is left alone. Callers check
	 * contains first, so the index is never -1.
	 */
	private void checkingRdError(String url, String str) {
		int tempIndex = url.indexOf(str);
		String tempStr = url.substring(tempIndex);
		   
		if(tempStr.equals(str)) {
			m_webView.loadUrl("http://www.gameportal.example/commons/errorPage/404.html");
		}
	}
	
	/**
	 * Must run after the layout holding R.id.webview and R.id.progress is inflated and before any
	 * load, since every other method uses m_webView and the clients installed here.
	 */
	protected void initialize() {
		m_webView = (WebView) findViewById(R.id.webview);
		m_progress = (ProgressBar) findViewById(R.id.progress);
		
		m_webView.setVerticalScrollbarOverlay(true);
		m_webView.setHorizontalScrollBarEnabled(false);
		
		WebSettings settings = m_webView.getSettings();
		settings.setPluginState(WebSettings.PluginState.ON);
		settings.setJavaScriptEnabled(true);
		settings.setAppCacheEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);		
		settings.setSaveFormData(false);
		settings.setSavePassword(false);
		settings.setNeedInitialFocus(false);		
		settings.setLoadWithOverviewMode(true);
		StringBuffer userAgent = new StringBuffer(settings.getUserAgentString());
		// The suffix lets served pages tell this app's WebView apart from a plain browser.
		userAgent.append(" NMHybridApp/1.0");
		settings.setUserAgentString(userAgent.toString());		
		
		// Script can reach the bridge as HTMLOUT only on API 17 and later, where only
		// @JavascriptInterface methods are callable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			m_webView.addJavascriptInterface(new MyJavaScriptInterface(),"HTMLOUT");
		}
		
		m_webView.setWebChromeClient(new WebChromeClient() {
			
			@Override
			public void onProgressChanged (WebView view, int progress) {
				// At 100 the progress bar hides; arriving at the root URL clears back history so
				// Back cannot return to pages before it.
				if (progress == 100) {
					m_progress.setVisibility(View.GONE);
					m_webView.setVisibility(View.VISIBLE);
					
					m_webView.getSettings().setNeedInitialFocus(false);
					
					if(m_webView.getUrl() != null) {
					    if(m_webView.getUrl().equals(m_strUrl)) {
					        m_webView.clearHistory();
		    			}
					}		 
				}
				else {
					m_progress.setVisibility(View.VISIBLE);
					m_progress.setProgress(progress);
				}
			}
			
			@Override
	        public boolean onConsoleMessage(ConsoleMessage cm) {
	            // 콘솔 메시지는 처리된 것으로 보고 무시
	            return true;
	        }
		});
		
		m_webView.setWebViewClient(new WebViewClient() {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				//url에 따라서 분기 되는 부분
				
				int result = checkingIsTabUrl(url);
				
				if(result > -1) {
					m_state = result;
					
					Message msg = new Message();
					Bundle data = new Bundle();
					data.putInt("tab", result);
					msg.setData(data);
					m_mainHandler.sendMessage(msg);
				}
				else {
					checkingUrl(url);
				}
				
				// Always true, so the WebView never follows a link by itself; loads happen only
				// through explicit loadUrl calls.
				return true;
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				//WebView렌더링이 실패했을떄 보여줄 화면
				if(failingUrl.contains(".rd"))
					checkingRdError(failingUrl, ".rd");
				else if(failingUrl.contains(".tr"))
					checkingRdError(failingUrl, ".tr");
				   
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				// Each finished page is reported as a page view, and the whole cache, disk files
				// included, is cleared, so every page is fetched afresh.
				PreferenceSaver.get().sendPVCode(url);
				view.clearCache(true);
				super.onPageFinished(view, url);
	        }
			
		});
	}

	class MyJavaScriptInterface {
	    @JavascriptInterface
	    public void showHTML(String html) {    	
	    }
	}


	/**
	 * Remembers url as the root whose arrival clears history, then loads it.
	 */
	protected void naviWebViewLoading(String url) {
		m_strUrl = url;
		loadWebView(url);
	}

	public void reload() {
		m_webView.reload();
	}
	
	protected void loadWebView(String url) {
		m_isMoved = true;
		m_webView.loadUrl(url);
	}
}
