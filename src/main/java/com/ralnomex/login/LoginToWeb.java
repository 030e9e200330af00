/*
 * Signs a user in against the sign server and turns the result into cookies for a shared WebView.
 * One instance is kept for the whole process and cached per thread. login or loginPersistentToken
 * posts credentials, and excuteLogin stores the returned authentication token. On success,
 * callWebView calls getCookies, which trades that token for a cookie string, writes it into the
 * WebView cookie store and reports the outcome to the caller's Handler. setLoginWeb must be called
 * before any path that reaches setAuthCookies or callWebView. removeCache and removeAndSetCookie
 * undo the login state and clear all cookies.
 */
package com.ralnomex.login;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.ralnomex.preference.PreferenceSaver;
import com.ralnomex.push.PushRegistrationConnector;

import org.apache.http.Header;
import org.apache.http.client.ResponseHandler;
import org.apache.http.impl.client.BasicResponseHandler;

public class LoginToWeb {
	static LoginToWeb theInstance;
	/**
	 * Each thread keeps its own reference to the single instance, so only a thread's first call to
	 * get() takes the lock.
	 */
	static final ThreadLocal<LoginToWeb> perThreadInstance = new ThreadLocal<LoginToWeb>();
	static final Object lock = new Object();
	
	private WebView loginWeb;
	/**
	 * Time in epoch seconds when reqCookie was last fetched; getCookies compares it against a
	 * 7200-second limit.
	 */
	private long getcookieTime;
	/**
	 * Cached cookie string from the sign-in request; null means it must be fetched again, and both
	 * login paths reset it so each login fetches fresh.
	 */
	private String reqCookie;
	/**
	 * Authentication token from the last successful authenticate call; the sign-in request sends
	 * it to obtain cookies.
	 */
	private String result;
	private boolean isPersisted = false;
	private String persistentToken = "";
	private String errorMsg = "";
	private boolean isLogined = false;
	
	public boolean isMoved = true;
	
	ResponseHandler reshandler = new BasicResponseHandler();
	/**
	 * The lock is re-checked on theInstance, so two threads racing on their first call still end
	 * up sharing one instance.
	 */
	public static LoginToWeb get() {
		LoginToWeb instance = perThreadInstance.get();
		if (instance == null) {
			synchronized (lock) {
				instance = theInstance;
				if (instance == null) {
					instance = new LoginToWeb();
					theInstance = instance;
				}
			}
			perThreadInstance.set(instance);
		}
		return instance;
	}
	private LoginToWeb() {
		
	}
	
	private static final String SIGN_AUTHENTICATE = "https://sign.portal.example/application/authenticate";
	private static final String SIGN_IN = "https://sign.portal.example/application/signin";
	
	public void setLoginWeb(WebView loginWeb) {
		this.loginWeb = loginWeb;
	}
	
	public void setLogined(boolean data) {
		isLogined = data;
	}
	
	public boolean isLogined() {
		return isLogined;
	}
	
	public String getAuthenticateToken() {
		return result;
	}

	//pst토큰으로 로그인
	public void loginPersistentToken(String token, final Handler loginHandler) {
		// A token login never asks for persistence, so the success branch will not rewrite the
		// stored auth token.
		isPersisted = false;
		
		reqCookie = null;
		HttpConnector con = new HttpConnector(SIGN_AUTHENTICATE);
		con.addEntity("persistentSignToken", token);
		
		excuteLogin(con, loginHandler);
	}
	
	/**
	 * Runs the request, then in the callback either continues to the cookie fetch on success or
	 * sends loginHandler one message whose Bundle "result" holds the error code. On success the
	 * message comes later, from getCookies.
	 */
	private void excuteLogin(HttpConnector con, final Handler handler){
		
		HttpResponseHandler httphandler = new HttpResponseHandler() {
			@Override
			public void handleMessage(Message msg) {
				
				try {
					// Code 0 is success; the persisted token and auto-login code are written only
					// when the caller asked for persistence.
					if (errorCode == 0) {
						result = responseString;
						if (isPersisted){
							PreferenceSaver.get().writeAuthToken(token);
							PreferenceSaver.get().sendRDCode(PreferenceSaver.kAutoLoginRDCode);
						}
						isLogined = true;
						callWebView(handler);
					} else if (errorCode == -1) {
						isLogined = false;
						errorMsg = "서버에 접속할 수 없습니다. 잠시후 다시 시도해주시기 바랍니다.";
						Message message = new Message();
						Bundle data = new Bundle();
						data.putInt("result", errorCode);
						message.setData(data);
						handler.sendMessage(message);
					}
					else {
						isLogined = false;
						errorMsg = errorMessage;
						Message message = new Message();
						Bundle data = new Bundle();
						data.putInt("result", errorCode);
						message.setData(data);
						handler.sendMessage(message);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		con.setHandler(httphandler);
		con.execute(1);
	}

	
	/**
	 * Sends id, password and fixed service fields as a form; isPersisted is kept in the field so
	 * the callback knows whether to save the returned token.
	 */
	public void login(String userId, String userPW, boolean isPersisted, final Handler loginHandler) {

		reqCookie = null;
		this.isPersisted = isPersisted;
		
		HttpConnector con = new HttpConnector(SIGN_AUTHENTICATE);
		con.addEntity("id", userId);
		con.addEntity("password", userPW);
		con.addEntity("domain", "m.portal.example");
		con.addEntity("serverName", "");
		con.addEntity("serviceCode", "201");
		con.addEntity("url", "m.portal.example");
		con.addEntity("isPersisted", isPersisted ? "true" : "false");
		// This request's form is encoded as EUC-KR rather than the connector's default.
		con.setEncoding("EUC-KR");
		
		excuteLogin(con, loginHandler);
	}


	public String getErrorMsg() {
		return errorMsg;
	}
	
	public String getPersistentToken() {
		return persistentToken;
	}
	
	/**
	 * Turns on JavaScript and writes each header value as a cookie for the sign host, then syncs
	 * the store so the WebView sees the cookies.
	 */
	public void setAuthCookies(Header[] headers){
		loginWeb.getSettings().setJavaScriptEnabled(true);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		
		for (Header header : headers) {
			String headerValue = header.getValue();
			
			cookieManager.setCookie("https://sign.portal.example", headerValue);
		}
		
		CookieSyncManager.getInstance().sync();
	}
	
	/**
	 * Same flow as getCookies, except the cookies are written to the WebView only while isLogined
	 * is true.
	 */
	public String getCookiesNotSet(final Handler loginHandler){
		if (reqCookie == null) {
			HttpConnector con = new HttpConnector(SIGN_IN);
			con.addEntity("authenticationToken", result);

			HttpResponseHandler handler = new HttpResponseHandler() {
				@Override
				public void handleMessage(Message msg) {
					Message message = new Message();
					Bundle data = new Bundle();
					if (errorCode == 0) {
						reqCookie = responseString;
						getcookieTime = System.currentTimeMillis() / 1000L;
						
						if(isLogined) {
							setAuthCookies(headers);
						}
					} else {
						errorMsg = responseString;
					}
					data.putInt("result", errorCode);
					message.setData(data);
					loginHandler.sendMessage(message);
				}
			};
			con.setHandler(handler);
			con.execute(2);
		} else {
			long time = System.currentTimeMillis() / 1000L;
			// Example: a cookie fetched at second 1000 and read at second 8300 is 7300 seconds
			// old, so it is dropped and fetched again.
			if (time - getcookieTime > 7200) {
				reqCookie = null;
				getCookiesNotSet(loginHandler);
			}
		}
		// If a request was only just started, reqCookie may still be null here; the value then
		// arrives through the Handler message and a later call.
		reqCookie = checkRMIDAPPCookie(reqCookie);
		return reqCookie;
	}
	
	/**
	 * Returns the cached cookie with the device key added, or starts a sign-in request using the
	 * token in result and reports the outcome to loginHandler with the Bundle key "result".
	 */
	public String getCookies(Handler loginHandler){
		if (reqCookie == null) {
			HttpConnector con = new HttpConnector(SIGN_IN);
			con.addEntity("authenticationToken", result);

			HttpResponseHandler handler = new HttpResponseHandler() {
				@Override
				public void handleMessage(Message msg) {
					Message message = new Message();
					Bundle data = new Bundle();
					if (errorCode == 0) {
						reqCookie = responseString;
						getcookieTime = System.currentTimeMillis() / 1000L;
						
						setAuthCookies(headers);
					} else {
						errorMsg = responseString;
					}
					data.putInt("result", errorCode);
					message.setData(data);
					loginHandler.sendMessage(message);
				}
			};
			con.setHandler(handler);
			con.execute(2);
		} else {
			long time = System.currentTimeMillis() / 1000L;
			if (time - getcookieTime > 7200) {
				reqCookie = null;
				getCookies(loginHandler);
			}
		}
		reqCookie = checkRMIDAPPCookie(reqCookie);
		return reqCookie;
	}
	
	
	//RMIDAPP (디바이스 키) 쿠키를 넣어 리턴
	private String checkRMIDAPPCookie(String reqCookie) {
		// Adds the device key only when the cookie lacks it and a key is stored. The domain/path
		// attribute is removed and re-appended after the key, so the key sits before it.
		if(reqCookie == null){
			return null;
		}else if(reqCookie.contains("RMIDAPP") == false){
			String airKey = PreferenceSaver.get().readDeviceKey();
			if(airKey != null){
				// Example: "A=1; domain=…; path=/" with key k becomes "A=1; " then "A=1; ;
				// RMIDAPP=k; domain=…; path=/".
				reqCookie = reqCookie.replace("domain=" + "portal.example" + "; path=/",  ""); // 기존 쿠기문자열에서 domain=portal.example; path=/ 뒤에 나오는 RMIDAPP을 붙이기 위해 기존꺼를 제거
				StringBuffer strBuf = new StringBuffer();
				strBuf.append(reqCookie);
				strBuf.append("; RMIDAPP=");
				strBuf.append(airKey);
				strBuf.append("; domain=" + "portal.example" + "; path=/");
				String cookie = strBuf.toString();
				return cookie;
			}else{
				//디바이스 키가 없으면 그대로 리턴
				return reqCookie;
			}
		}else{
			System.out.println("Already contains"); //요청받은 쿠키에 디바이스키가 있으면 그대로 리턴
			return reqCookie;
		}
	}
	
	
	
	/**
	 * Entry point after a successful authenticate; because login reset reqCookie, getCookies
	 * always issues a sign-in request from here.
	 */
	public void callWebView(final Handler loginHandler){
		loginWeb.getSettings().setJavaScriptEnabled(true);
		
		getCookies(loginHandler);
	}
	
	/**
	 * Sends the push update before the cookies are removed, then clears every WebView cookie.
	 */
	public void removeCache() {
		isLogined = false;
		reqCookie = null;
		PreferenceSaver.get().writeAutoLogin("false");
		//로그아웃 이후에 업데이트 정보 보내기(어차피 아래에서 쿠기 삭제)
		PushRegistrationConnector.SendUpdatePushInfo();
	    CookieManager cookieManager = CookieManager.getInstance();
	    cookieManager.setAcceptCookie(true);
	    cookieManager.removeAllCookie();
	    
	    try {
			// Blocks the calling thread for 500 ms before syncing the cookie store.
			Thread.sleep(500);
		} catch (Exception e) {
			e.printStackTrace();
		}
	    CookieSyncManager.getInstance().sync();
	}
	

	//쿠키를 모두 지운 뒤 인수로 받은 이름의 쿠키 하나만 다시 설정한다.
	public void removeAndSetCookie(String cookieName){
		// cookieName must be non-null; only "emaBanner" and "mainEventPage" are restored, set to
		// "off" for the domain, and any other name just leaves every cookie cleared.
		isLogined = false;
		reqCookie = null;
		PreferenceSaver.get().writeAutoLogin("false");
		PushRegistrationConnector.SendUpdatePushInfo();
	    CookieManager cookieManager = CookieManager.getInstance();
	    cookieManager.setAcceptCookie(true);
	    cookieManager.removeAllCookie();    
	    
	    if(cookieName.equals("emaBanner")){
	    	cookieManager.setCookie(".portal.example", "emaBanner=" + "off");
	    }
	    if(cookieName.equals("mainEventPage")){
	    	cookieManager.setCookie(".portal.example", "mainEventPage=" + "off");
	    }
	    try {
			Thread.sleep(500);
		} catch (Exception e) {
			e.printStackTrace();
		}
	    CookieSyncManager.getInstance().sync();
	}
}
