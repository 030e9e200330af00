/*
 * Keeps app preferences and session state in one private SharedPreferences file named after the
 * package. It also provides browser-style URL history, view-flag bookkeeping, update checks,
 * installed-game detection and device identity. Callers get the shared instance through get() and
 * must call setContext before any storage call, because read, write and the network helpers all
 * use mContext and mPackageName. Typed read/write pairs cache values in fields and store
 * everything as strings. Network methods start asynchronous requests whose handlers parse JSON
 * back into fields, so version, game-package and board-id data only exist after those callbacks
 * run.
 */
package com.ralnomex.preference;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.ralnomex.login.HttpConnector;
import com.ralnomex.login.HttpConnectorForGet;
import com.ralnomex.login.HttpResponseHandler;
import com.ralnomex.login.LoginToWeb;
import com.ralnomex.netmarbleapp.R;
import com.ralnomex.push.MobileDeviceInfo;
import com.ralnomex.push.PushRegistrationConnector;
import com.ralnomex.version.GetVersionHandler;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton: the constructor is private and every caller shares the one object
 * returned by get(), so all fields below are shared across threads and screens.
 */
public class PreferenceSaver {
    
	/**
	 * Caches the singleton per thread, so get() takes the lock only on a thread's first call.
	 */
	static final ThreadLocal<PreferenceSaver> perThreadInstance = new ThreadLocal<PreferenceSaver>();
	/**
	 * Guards the creation and publication of theInstance.
	 */
	static final Object lock = new Object();
	/**
	 * The single shared instance; read and assigned only while holding lock.
	 */
	static PreferenceSaver theInstance;
	
	/**
	 * Alarm setting keys: the getters store flags as the strings "true"/"false" and times as
	 * strings that default to "00:00".
	 */
	public final static String kAlramMute = "keyAlramMute";
	public final static String kAlramMuteStartTime = "keyAlramStartTime";
	public final static String kAlramMuteStopTime = "keyAlramStopTime";
	public final static String kAlramEtiquette = "keyAlramEtiquette";
	public final static String kAlramReply = "keyAlramReply";	
	public final static String kAlramMessage = "keyAlramMessage";
	
    //Alram
    public final static String kNetmarbleAlram = "keyNetmarbleAlram";
    /**
     * Keys for login id, auth token, unread push count and auto-login flag, all stored as strings.
     */
    public final static String kNetmarbleId = "keyNetmarbleID";
    public final static String kAuthToken = "keyAuthToken";
    public final static String kAlramCount = "keyAlramCount";
    public final static String kAutoLogin = "kAutoLogin";

    /**
     * Keys for push registration state and for the six device fields that writeMobileInfo and
     * checkMobileInfo persist one by one.
     */
    public final static String kPushRegistrationId = "keyPushRegistrationId";    
	public final static String kPushRegistration = "keyPushRegistration";	
	public final static String kFirmware = "keyFirmware";
	public final static String kDeviceKey = "keyDeviceKey";
	public final static String kModelName = "keyModelName";
	public final static String kOSVersion = "keyOSVersion";
	public final static String kMacAddress = "keyMacAddress";
	public final static String kSimOperator = "keySimOperatorName";
	
	/**
	 * Holds a long timestamp stored as a decimal string by writeEmaBannerFlag.
	 */
	public final static String kEmaBanner = "keyEmaBanner";
	
	//first launching
    public final static String kAppLauncingFirst = "kLanchingFirst";
	
	//Main Page Change
    public final static String kStartView = "keyStartView";
	/**
	 * Start-page choices; readStartMainView stores and returns these constant strings themselves
	 * as values. kMainEventPage is reused to hold a long timestamp in writeEventPageFlag.
	 */
	public final static String kMainNetmarbleHome = "keyNetmarbleHome";  
	public final static String kMainOnlineGame = "keyOnlineGame";
	public final static String kMainSmartGame = "keySmartGame";
	public final static String kMainPretestPage = "keyPreTest";
	public final static String kMainEventPage = "keyMainEventPage";
	
	// Cookie
	private String mGameCookies;
	public final static String kMainMypage = "keyMypage";
	
	public final static String kQaBadge = "keyQaBadge";
	
	/**
	 * Event codes that sendRDCode appends to NRD_URL, one code per reported event.
	 */
	public final static String kSettingPageRDCode = "201405080109.cr";
	public final static String kSlideCloseRDCode = "201405080108.cr";
	
	public final static String kCashRefillRDCode = "201405080110.cr";
	public final static String kCashPresentRDCode = "201405080111.cr";
	
	public final static String kMemoRDCode = "201405080112.cr";
	public final static String kMemoSendRDCode = "201405080113.cr";	
	
	public final static String kPushOnRDCode = "201405080115.cr";	
	public final static String kPushOffRDCode = "201405080116.cr";	
	
	public final static String kPretestLinkRDCode = "201405080117.cr";
	
	public final static String kNoticeLinkRDCode = "201405080118.cr";
	public final static String kMovieLinkRDCode = "201405080119.cr";
	
	public final static String kSubWebMoreRDCode = "201405080120.cr";
	public final static String kSubWebRefreshRDCode = "201405080121.cr";
	public final static String kSubWebTopRDCode = "201405080122.cr";
	public final static String kSubWebRightRDCode = "201405080123.cr";
	public final static String kSubWebLeftRDCode = "201405080124.cr";
	
	public final static String kSubWebHomeRDCode = "201405080125.cr";
	public final static String kExitAppRDCode = "201405080126.cr";
	
	public final static String kLoginRDCode = "201405080127.cr";
	public final static String kShortcutRDCode = "201405080128.cr";
	
	public final static String kDefaultLoginRDCode = "201405080129.cr";
	public final static String kAutoLoginRDCode = "201405080130.cr";
	
	public final static String kPushPopupViewRDCode = "201405080131.cr";
	public final static String kPushPopupCloseRDCode = "201405080132.cr";
	
	public final static String kLoginInfoRDCode = "201405080133.cr";
	public final static String kSetStartPageRDCode = "201405080134.cr";
	
	public final static String kAlramSettingRDCode = "201405080135.cr";
	public final static String kHelpRDCode = "201405080136.cr";
	
	public final static String kAppInfoRDCode = "201405080137.cr";
	public final static String kAppUpdateRDCode = "201405080138.cr";
	
	public final static String kVisitMobileRDCode = "201405080139.cr";
	public final static String kAppLunchRDCode = "201405080140.cr";	
	public final static String kAppFirstLunchRDCode = "201405080141.cr";	
    
	public final static String kAlramRDCode = "201405080114.cr";	
	public final static String kSlideButtonRDCode = "201405080093.cr";
	
	/**
	 * kUpdateVersion holds the last version an update alert was recorded for; kUpdateShowDate
	 * holds seconds since the epoch.
	 */
	public final static String kUpdateVersion = "keyUpdateVersion";
	public final static String kUpdateShowDate = "keyUpdateShowDate";
	
	/**
	 * View flags that are OR-ed into mHistoryView; each uses its own hex digit, so combining never
	 * collides, e.g. kMainView | kWebView == 0x0011.
	 */
	public static final int kMainView = 0x0001;
	public static final int kWebView = 0x0010;
	public static final int kVersionView = 0x00100000;
	public static final int kWriteView = 0x0100;
	public static final int kLoginView = 0X001000;
	public static final int kLogoutView = 0X010000;
	
	public static final int kSelectMainView = 0x01000000;
	
	/**
	 * Ends with the query parameter name, so sendPVCode appends the page URL directly as its
	 * value, without encoding.
	 */
	private static final String PV_URL = "http://nls.portal.example/pv.asp?nls_site=app&nls_cate=netmarbleapp&nls_url=";
    private static final String NRD_URL = "http://nrd.portal.example/";
    
	
    /**
     * Values filled by parseVersion and getVersion; mCurVersion is only ever the default passed to
     * getVersion.
     */
    private String mAlram;
    private String mNewVersion;
    private String mCurVersion;
    private String mStoreUrl;
    
    private String gameListUrl;
    /**
     * Set to true by getGameCookies when it sees the matching store app installed; nothing here
     * resets them to false.
     */
    public boolean isInstalledOllehStore;
    public boolean isInstalledTStore;
    public boolean isInstalledOZStore;
    
    /**
     * Static so the static nested GetBoardListHandler can replace it; stays null until the first
     * board list response is parsed.
     */
    private static Map<String, String> mBoardIds = null;
    private String mPushId;
    private String mToken;
    private String mLoginId;
    private String mPushRegistration;
    private String mAutoLogin;
    private String mStartView;
    
    /**
     * Set by readFirstLaunching and consumed once by writePushRegistrationId to choose between a
     * full registration and an update.
     */
    private boolean mIsFirstLaunching;
    private boolean mIsPushIdChanged;
    private long mUpdateShowTime;
    
    private MobileDeviceInfo mDeviceInfo;
    private String mPackageName;
    private Context mContext;
    
    /**
     * State for isShowActivity and isStop: mView is the current view flag and mHistoryView is a
     * bitmask of the views visited.
     */
    private boolean mIsNext;
    private boolean mIsActivate;
    private int mView;
    private int mHistoryView;
    
    /**
     * -1 means the badge count has not been loaded from preferences yet.
     */
    private int qaBadge;
    /**
     * Index of the current entry in mUrls, or -1 when the history is empty.
     */
    private int mUrlIndex = -1;
    private List<String> mUrls;
    /**
     * Updated by the screen broadcast receiver; true means the screen is on. awakeActivity reads
     * it.
     */
    public boolean isScreenOnOff;
    
    /**
     * mPackageGames maps a game code to its candidate package names; mPackageGameSelect maps a
     * game code to the candidate actually found installed.
     */
    private Map<String, String> mPackageGameSelect;
    private Map<String, List<String>> mPackageGames;    
    private BroadcastReceiver mScreenReceiver;
    
    public String curPath;
    
    
    /**
     * Measured in seconds (86400), matching the seconds-based timestamps used by
     * saveUpdateShowTime and checkingUpdateShowTime.
     */
    public static final long DELAY_ONE_DAY = 24*60*60;
    
    /**
     * Sets the lazy-load sentinels (-1) and empty collections; no Context is available yet, so
     * storage calls fail until setContext runs.
     */
    private PreferenceSaver() {
    	qaBadge = -1;
        mUrlIndex = -1;
    	mUpdateShowTime = 0;
    	mView = 0;
    	mHistoryView = 0;
    	gameListUrl = "http://mmobileapi.portal.example/v2-2/games/";
    	isInstalledOllehStore= false;
    	isInstalledTStore = false;
    	isInstalledOZStore = false;
    	isScreenOnOff = true;
    	mUrls = new ArrayList<String>();
    	mPackageGameSelect = new HashMap<String, String>();
    	mPackageGames = new HashMap<String, List<String>>();
    }
    
    /**
     * Double-checked lookup. The per-thread cache is checked first, then theInstance is checked
     * under the lock and created if needed. Every thread ends up holding the same object.
     */
    public static PreferenceSaver get() {
    	PreferenceSaver instance = perThreadInstance.get();
        if (instance == null) {
            synchronized (lock) {
                instance = theInstance;
                if (instance == null) {
                	instance = new PreferenceSaver();
                	theInstance = instance;
                }
            }
            perThreadInstance.set(instance);
        }
        return instance;
    }
    
    /**
     * Binds the instance to a Context and registers a screen on/off receiver on it. A receiver
     * left from an earlier call is unregistered from the previous context first, so at most one
     * stays registered.
     */
    public void setContext(Context context) {
    	if (mScreenReceiver != null) {
    		onDestroy();
    	}
    	mContext = context;
    	mPackageName = mContext.getPackageName();
    	
    	IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        
        // Clearing the reference forces the block below to create and register a fresh receiver on
        // every call.
        if (mScreenReceiver != null) {
        	mScreenReceiver = null;
        }

        if (mScreenReceiver == null) {
        	mScreenReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					// Screen-off and screen-on broadcasts only toggle isScreenOnOff; no other
					// state changes here.
					if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
						isScreenOnOff = false;
					} 
					
					if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)){
						isScreenOnOff = true;
					}
				}
			};
			
			// Screen on/off broadcasts are delivered only to receivers registered at runtime,
			// which is why this is not declared statically.
			mContext.registerReceiver(mScreenReceiver, filter);  
        }
    }
    
    /**
     * Swaps the context without touching the receiver, so a later onDestroy unregisters from this
     * new context rather than the one it was registered on.
     */
    public void setContextValue(Context context) {
    	mContext = context;    	
    }
    
    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered with
     * that context; the exception is caught and only logged.
     */
    public void onDestroy() {
    	try {
    		if (mContext != null)
    			mContext.unregisterReceiver(mScreenReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Scans the running tasks and returns true if any task's top activity component string matches
     * the fixed main-activity component, ignoring case. It keeps scanning after a match; the
     * result is the same.
     */
    public boolean isServiceRunning(Activity activity) {
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> services = manager.getRunningTasks(Integer.MAX_VALUE);
        boolean isServiceFound = false;
        for (int i = 0; i < services.size(); i++) {
            if (services.get(i).topActivity.toString().equalsIgnoreCase("ComponentInfo{com.ralnomex.netmarbleapp/com.ralnomex.netmarbleapp.NetmarbleAppActivity}")) {
                isServiceFound = true;
            }
        }
        return isServiceFound;
    }
    
    /**
     * Records entering a view: ORs its flag into the history, e.g. 0x0001 | 0x0010 = 0x0011. It
     * sets mIsNext when the view differs from the current one and marks the app active.
     */
    public void isShowActivity(int view) {
    	mHistoryView = mHistoryView | view;
    	if(mView != view) mIsNext = true;
		mView = view;
        mIsActivate = true;
    }
    
    /**
     * True only if every bit of view is already in the history. With history 0x0011, view 0x0010
     * gives 0x0010 == view, so true; 0x0100 gives 0, so false. A view of 0 is always true.
     */
    public boolean checkingDepth(int view) {
    	int check = mHistoryView & view; 
    	return (check == view) ? true : false;
    }
    
    public int getLastActivity() {
    	return mView;
    }
    
    public void resetHistory(int view) {
    	mHistoryView = view;
    }
    
    /**
     * XOR toggles the current view's bit: with history 0x0011 and mView 0x0010 it gives 0x0001. If
     * the bit was not set, XOR sets it instead.
     */
    public void removeHistory() {
    	mHistoryView = mHistoryView ^ mView;   		
    }
    
    /**
     * Called when a screen stops. If isShowActivity just switched to another view, the flag is
     * consumed and the app stays active. Otherwise the app is marked inactive.
     */
    public void isStop() {
    	if(mIsNext) {
    		mIsNext = false;
    		mIsActivate = true;
    	} else mIsActivate  = false;        
    }
    
    public boolean getIsActive() {
        return mIsActivate;
    }
    
    /**
     * When the screen is off, acquires a wake lock that turns the screen on. It times out after
     * the system screen-off timeout, or 5000 ms if that setting is missing, and acquire(timeout)
     * releases it automatically.
     */
    @SuppressWarnings("deprecation")
	public void awakeActivity() {
    	if(!isScreenOnOff) {
    		PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
    		PowerManager.WakeLock mWakelock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | 
                PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE ,"LODU");

    		mWakelock.acquire(android.provider.Settings.System.getInt(mContext.getContentResolver(),
    				android.provider.Settings.System.SCREEN_OFF_TIMEOUT, 5000));
    	}
    }
    
    public void setCurPath(String path) {
    	curPath = path;
    }
    
    /**
     * Browser-style history insert. If url differs from the current entry, everything after the
     * index is dropped and url is placed next. Example: [A,B,C] with index 1 and setUrl(D) clears
     * subList(2,3), giving [A,B], then index 2 and [A,B,D]. Repeating the current URL changes
     * nothing.
     */
    public void setUrl(String url) {
    	int size = mUrls.size();

    	if(size > 0) {
    		// Compares against the current entry, not the last one, since backwardUrl can leave
    		// the index before the end.
    		if(!mUrls.get(mUrlIndex).equals(url)) {
    			mUrls.subList(mUrlIndex + 1, size).clear();
    			mUrlIndex++;
    		    mUrls.add(mUrlIndex, url);
    		}
    	} else {
    		mUrlIndex++;
    		mUrls.add(url);
    	}
    }
    
    /**
     * Returns the entry at the current index, which after backwardUrl is not the newest one.
     */
    public String getLastUrl() {
    	
    	if(mUrlIndex < 0) return null;
    	else return mUrls.get(mUrlIndex);
    }
    
    /**
     * Steps the index back by one without going below 0. At the first entry it returns null and
     * leaves the index unchanged. Later entries are kept for forwardUrl.
     */
    public String backwardUrl() {
        String prevUrl;

        if (mUrlIndex > 0) {
            mUrlIndex--;
            prevUrl = mUrls.get(mUrlIndex);
        } else {
            prevUrl = null;
        }
        return prevUrl;
    }
    
    /**
     * True when entries exist after the index, e.g. size 3 with index 1.
     */
    public boolean isForward() {
    	return ((mUrls.size() > mUrlIndex + 1) ? true:false);
    }
    
    /**
     * Mirror of backwardUrl: advances only while a later entry exists, otherwise returns null and
     * leaves the index unchanged.
     */
    public String forwardUrl() {
        String nextUrl;

        if (mUrls.size() > mUrlIndex + 1){
            mUrlIndex++;
            nextUrl = mUrls.get(mUrlIndex);
        } else {
            nextUrl = null;
        }
        return nextUrl;
    }

    public void removeAllUrl() {
        mUrlIndex = -1;
        mUrls.clear();
    }
    
    /**
     * Loads the stored count once (a missing value counts as 0), then increments it and persists
     * it as a decimal string, so the field and the preference stay in step.
     */
    public void addBadge() {
        if(qaBadge == -1) {
            String tmp = read(kQaBadge);
            if(tmp == null || tmp.equals("")) qaBadge = 0;
            else qaBadge = Integer.parseInt(tmp);
        }
        
        qaBadge++;
        write(kQaBadge, String.format("%d", qaBadge));
    }
    
    /**
     * Uses the same lazy load as addBadge, so a badge is read from storage at most once per
     * process unless reset.
     */
    public int getBadge() {
        if(qaBadge == -1) {
            String tmp = read(kQaBadge);
            if(tmp == null || tmp.equals("")) qaBadge = 0;
            else qaBadge = Integer.parseInt(tmp);
        }
        
        return qaBadge;
    }
    
    public void resetBadge() {
        qaBadge = 0;
        write(kQaBadge, String.format("%d", qaBadge));
    }
    
    /**
     * Fire-and-forget GET of NRD_URL plus the code. No handler is set, so the response is not
     * observed.
     */
    public void sendRDCode(String code) {
    	HttpConnectorForGet con = new HttpConnectorForGet();
    	con.setUrl(NRD_URL + code);
    	con.setReconnectCount(1);
        con.execute();
    }
    
    /**
     * When logged in, attaches the login cookies as a Cookie header before requesting PV_URL with
     * the url appended unencoded. The empty Handler is only passed along to getCookies.
     */
    public void sendPVCode(String url) {
    	HttpConnectorForGet con = new HttpConnectorForGet();
    	if (LoginToWeb.get().isLogined()) {
	    	Handler cookieHandler = new Handler() {
				
			};
	    	String cookies = LoginToWeb.get().getCookies(cookieHandler);
			con.addHeader("Cookie", cookies);
    	}
    	con.setUrl(PV_URL + url);
    	con.setReconnectCount(1);
        con.execute();
    }
    
    /**
     * Returns "" when the list is not loaded or has no entry for url. If nothing is loaded it
     * starts an async fetch, so only a later call can succeed. Keys end with '/', so url must
     * match including that slash.
     */
    public String getBoardId(Context context, String url) {
    	
    	String boardId = "";
    	
    	if (mBoardIds != null && mBoardIds.size() > 0) {
    		boardId = mBoardIds.get(url);
    		if (boardId == null) {
    			boardId = "";
    		}
    	}
    	else {
    		getBoardIdList(context);
    	}
    	
    	return boardId;
    }
    
    /**
     * Each call starts a new GET of the board list URL resource; GetBoardListHandler replaces
     * mBoardIds when the response arrives.
     */
    public void getBoardIdList(Context context) {
    	Handler handler = new GetBoardListHandler();
		HttpConnectorForGet con = new HttpConnectorForGet(context.getResources().getString(R.string.url_boardid));
		con.setHandler(handler);
		con.execute();
    }
    
    /**
     * Returns false and triggers a fetch when the board map is missing or empty, so callers can
     * retry after the response is parsed.
     */
    public boolean checkingBoardIdList(Context context) {
    	if (mBoardIds == null || mBoardIds.size() < 1) {
    		getBoardIdList(context);
    		return false;
    	}
    	return true;
    }
    
    /**
     * Expects {"game":{"storeUrl":...,"version":...}}. Spaces are removed from the version, so "1.
     * 2.3" becomes "1.2.3". Missing fields keep their previous values, and malformed JSON is only
     * logged.
     */
    private void parseVersion(String data) {
        JSONObject obj;
        try {
            obj = new JSONObject(data);

            if(obj.has("game")) {
                obj = obj.getJSONObject("game");

                if(obj.has("storeUrl")) {
                    mStoreUrl = obj.getString("storeUrl");
                }

                if(obj.has("version")) {
                    mNewVersion = obj.getString("version");
                    mNewVersion = mNewVersion.replace(" ", "");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    
    /**
     * StringTokenizer skips empty tokens, so "1..2" split on "." yields ["1","2"].
     */
    private List<String> getTokens(String text, String split) {
    	StringTokenizer st = new StringTokenizer(text, split);
    	List<String> tokens = new ArrayList<String>();
    	while(st.hasMoreTokens()) {
    		tokens.add(st.nextToken());
    	}
    	
    	return tokens;
    }
    
    /**
     * True when ver1 is strictly newer than ver2, comparing dot parts as integers. "1.10" vs "1.9"
     * is true because 10 > 9. "1.2" vs "1.2" is false. "1.2.1" vs "1.2" is true, since the longer
     * one wins on equal shared parts. A non-numeric part throws NumberFormatException.
     */
    private boolean isRecentlyVersion(String ver1, String ver2) {
    	boolean result = true;
    	List<String> tokensVer1 = getTokens(ver1, ".");
    	List<String> tokensVer2 = getTokens(ver2, ".");
    	
    	int sizeVer1 = tokensVer1.size(); 
    	int sizeVer2 = tokensVer2.size(); 
    	
    	int len = sizeVer1 < sizeVer2 ? sizeVer1: sizeVer2;
    	
    	for(int i = 0; i < len; i++) {
    		String token1 = tokensVer1.get(i);
    		String token2 = tokensVer2.get(i);
    		int iToken1 = Integer.parseInt(token1);
    		int iToken2 = Integer.parseInt(token2);
    		
    		if(iToken1 > iToken2) return result;
    		else if(iToken1 < iToken2) {
    			result = false;
    			return result;
    		}
    	}
    	
    	// all shared parts are equal: the longer version is the newer one
    	if(sizeVer1 <= sizeVer2) result = false;
    	
    	return result;
    }
    
    /**
     * Decides whether to show the update alert; only a server version newer than the installed one
     * can qualify. If more than a day has passed since the saved show time, it shows and records
     * the version. Otherwise it shows only for a version newer than the recorded one. Example:
     * installed 1.0.0, recorded 1.1.0, shown two hours ago, server 1.1.0 gives false, while server
     * 1.2.0 gives true and records 1.2.0.
     */
    private boolean checkingShowUpdateAlert() {
    	boolean result = true;
    	boolean show = checkingUpdateShowTime();	    	
    	String up = read(kUpdateVersion);
    	// A missing record becomes "0.0", so any real server version counts as newer than it.
    	if(up.isEmpty()) up = "0.0";
    	
    	if(isRecentlyVersion(mNewVersion, mCurVersion)) {
    		if(show) {
    			write(kUpdateVersion, mNewVersion);
    		} else if(isRecentlyVersion(mNewVersion, up)) {
    			write(kUpdateVersion, mNewVersion);
    		} else {
    			result = false;
    		}
    	} else {
    		result = false;
    	}
    	
    	return result;
    }
    
    /**
     * Seeds both versions with defaultVersion, so a response without a version compares equal and
     * shows no alert. The result reaches verHandler only when the response is non-empty.
     */
    public void getVersion(String defaultVersion, GetVersionHandler verHandler) {
    	mNewVersion = defaultVersion;
    	mCurVersion = defaultVersion;
    	
    	HttpResponseHandler handler = new HttpResponseHandler() {

    		@Override
    		public void handleMessage(Message msg) {
    			// The handler reads the response body from the handler's responseString rather
    			// than from the message.
    			String result = responseString;

    			if(!result.equals("")) {
    				parseVersion(result);
    				boolean show = checkingShowUpdateAlert();
    				verHandler.setResult(show, mStoreUrl);
    				verHandler.sendEmptyMessage(0);
    			}
    		}
    	};
    	// Uses mContext, so setContext must have been called before getVersion.
    	HttpConnector con = new HttpConnector(mContext.getResources().getString(R.string.url_get_version));
    	con.addEntity("gameCode", "netmarbleapp");
    	con.addEntity("storeType", "market");
    	con.addEntity("appType", "app");

    	con.setHandler(handler);
    	con.execute(0);
    
}
    
    /**
     * Falls back to "1.0.0" when getVersion has not seeded the value or it is empty.
     */
    public String getCurVersion() { 
    	return (mCurVersion != null && mCurVersion.length() > 0) ? mCurVersion : "1.0.0";
    }
    
    public String getNewVersion() { 
    	return (mNewVersion != null && mNewVersion.length() > 0) ? mNewVersion : "1.0.0";
    }
    
    public String getCurStoreUrl() { 
    	return (mStoreUrl != null && mStoreUrl.length() > 0) ? mStoreUrl : "";
    }
    
    /**
     * Expects {"games":[{"gameCode":...,"packageName":{...}}]}. Non-empty store-specific package
     * names are collected in a fixed order. A repeated gameCode overwrites the earlier entry, and
     * a missing gameCode throws, ending the parse with the earlier games kept.
     */
    private void parseGameList(String data) {
        JSONObject obj;
        try {
            obj = new JSONObject(data);
            if(obj.has("games")) {
                JSONArray gamelist = obj.getJSONArray("games");
                for(int i = 0; i < gamelist.length(); i++){
                    JSONObject gameInfo = gamelist.getJSONObject(i);
                    String gameCode = gameInfo.getString("gameCode");
                    List<String> value = new ArrayList<String>();
                    
                    if(gameInfo.has("packageName")) {
                        JSONObject packageList = gameInfo.getJSONObject("packageName");
                        
                        // google package
                        if(packageList.has("googlePackage") && !packageList.getString("googlePackage").equals(""))
                            value.add(packageList.getString("googlePackage"));
                        // olleh package
                        if(packageList.has("ollehPackage") && !packageList.getString("ollehPackage").equals(""))
                            value.add(packageList.getString("ollehPackage"));
                        // TStore package
                        if(packageList.has("tStorePackage") && !packageList.getString("tStorePackage").equals(""))
                            value.add(packageList.getString("tStorePackage"));
                        // NStore package
                        if(packageList.has("nStorePackage") && !packageList.getString("nStorePackage").equals(""))
                            value.add(packageList.getString("nStorePackage"));                      
                    }
                    
                    // Fallback when no package names are listed: gameCode "abc" maps to
                    // ["com.ralnomex.abc"].
                    if(value.size() == 0) value.add("com.ralnomex." + gameCode);
                    mPackageGames.put(gameCode, value);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    
    /**
     * Fetches gameListUrl. The handler is created on the calling thread's looper, parses the
     * result there, then notifies gamelistHandler if one was given. An empty result notifies
     * nobody.
     */
    public void getGameList(Context context, Handler gamelistHandler) {
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                final String result = msg.getData().getString("result");

                if(!result.equals("")) {
                    parseGameList(result);
                    if(gamelistHandler != null) gamelistHandler.sendEmptyMessage(0);
                }
            }
        };

        HttpConnectorForGet con = new HttpConnectorForGet(gameListUrl);
        con.setHandler(handler);
        con.execute();

    }
    
    /**
     * Builds a cookie listing the game codes whose packages are installed, separated by '|'. The
     * scan also sets the store flags and fills mPackageGameSelect. When no game list is loaded
     * yet, the fetch started here has not finished, so this call's cookie value is empty.
     */
    public String getGameCookies(Context context) {
    	if (mPackageGames.size() == 0) {
    		getGameList(context, null);
    	}
    	mGameCookies = null;
    	
        final List<ApplicationInfo> packages = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        int count = 0;
        StringBuffer buffer = new StringBuffer();
        
        for (ApplicationInfo packageInfo : packages) {
            final String packagename = packageInfo.packageName;
            
            // Known store app packages only set their flags and skip game matching.
            if(packagename.equals("com.skt.skaf.A000Z00040"))  {
                isInstalledTStore = true;
                continue;
            }
            
            if(packagename.equals("android.lgt.appstore") || packagename.equals("com.lguplus.appstore")) {
                isInstalledOZStore = true;
                continue;
            }
            if(packagename.equals("com.kt.olleh.storefront"))  {
                isInstalledOllehStore = true;
                continue;
            }
            // Each installed package is checked against every candidate, so a game whose several
            // packages are installed is appended once per match. mPackageGameSelect keeps the last
            // match scanned.
            Set<String> keys = mPackageGames.keySet();
            
            for (String key : keys) {
                List<String> values = mPackageGames.get(key);
                for (String pack : values) {
                    if(packagename.equals(pack)){
                        mPackageGameSelect.put(key,pack);
                        // count only decides whether a '|' separator is needed: games a and b give
                        // "a|b".
                        if(count>0){
                            buffer.append("|"+key);
                        } else
                            buffer.append(key);
                        
                        count++;
                    }
                }
            }
        }
        
        String gamecodes = buffer.toString();
        mGameCookies = "NetmarbleApps=" + gamecodes + "; path=/; domain=.portal.example;";
        
        return mGameCookies;
    }
    
    /**
     * Returns the installed package recorded by the last getGameCookies scan for this game code,
     * or "" if none.
     */
    public String getPackageName(String key) {
        Set<String> keys = mPackageGameSelect.keySet();
        
        String packagename = "";
        if(keys.contains(key))
            packagename = mPackageGameSelect.get(key);
        
        return packagename;
    }

    
    public boolean isInstalledPackageGameInDevice(String key) {
        Set<String> keys = mPackageGameSelect.keySet();
        
        boolean result=false;
        if(keys.contains(key)) result=true;
        
        return result;
    }
    
    /**
     * On first read a missing value is stored as "false" and returned; later reads return the
     * stored string.
     */
    public String getAlramMute() {

    	String isMute = read(kAlramMute);
    	if(isMute.equals("")) {
        	write(kAlramMute, "false");
        	isMute = "false";
        }
    	
    	return isMute;
    }
    
    /**
     * Stored as "true"/"false", matching what the alarm getters compare against.
     */
    public void writeAlramMute(boolean muteFlag) {
    	write(kAlramMute, (muteFlag)?"true":"false");
    }
    
    /**
     * Same write-on-first-read pattern as getAlramMute, also defaulting to "false".
     */
    public String getAlramEtiquette() {
    	
    	String isEtiquette = read(kAlramEtiquette);
    	if(isEtiquette.equals("")) {
        	write(kAlramEtiquette, "false");
        	isEtiquette = "false";
        }    	

    	return isEtiquette;
    }
    
    public void writeAlramEtiquette(boolean etiquetteFlag) {
    	write(kAlramEtiquette, (etiquetteFlag)?"true":"false");
    }
    
    /**
     * Same pattern, but defaulting to "true".
     */
    public String getAlramReply() {
    	String isReply = read(kAlramReply);
    	if(isReply.equals("")) {
        	write(kAlramReply, "true");
        	isReply = "true";
        }

    	return isReply;
    }
    
    public void writeAlramReply(boolean replyFlag) {
    	write(kAlramReply, (replyFlag)?"true":"false");
    }
    
    /**
     * Same pattern, defaulting to "true".
     */
    public String getAlramMessage() {
    	String isMessage = read(kAlramMessage);
    	if(isMessage.equals("")) {
        	write(kAlramMessage, "true");
        	isMessage = "true";
        }
    	return isMessage;
    }
    
    public void writeAlramMessage(boolean messageFlag) {
    	write(kAlramMessage, (messageFlag)?"true":"false");
    }
    
    /**
     * Defaults to "00:00" and persists it. writeAlramStartTime stores whatever string it is given
     * without checking its format.
     */
    public String getAlramMuteStartTime() {
    	String startTime = read(kAlramMuteStartTime);
    	if(startTime.equals("")) {
        	write(kAlramMuteStartTime, "00:00");
        	startTime = "00:00";
        }
    	return startTime;
    }
    
    public void writeAlramStartTime(String startTime) {
    	write(kAlramMuteStartTime, startTime);
    }
    
    /**
     * Same as getAlramMuteStartTime for the stop time, also defaulting to "00:00".
     */
    public String getAlramMuteStopTime() {
    	String stopTime = read(kAlramMuteStopTime);
    	if(stopTime.equals("")) {
        	write(kAlramMuteStopTime, "00:00");
        	stopTime = "00:00";
        }

    	return stopTime;
    }
    
    public void writeAlarmStopTime(String stopTime) {
    	write(kAlramMuteStopTime, stopTime);
    }
    
    /**
     * Returns true only when the marker key is absent, then writes it, so only the first call
     * after install or clear() sees true. It also sets mIsFirstLaunching for
     * writePushRegistrationId.
     */
    public boolean readFirstLaunching() {
    	boolean result = true;

    	if (read(kAppLauncingFirst).equals("")) {
    		mIsFirstLaunching = true;
    		write(kAppLauncingFirst, "true");
    	} else {
    		mIsFirstLaunching = false;
    		result=false;
    	}

    	return result;
    }

    /**
     * Cached after the first read, with a missing value treated as "false". Any stored value other
     * than "false" counts as registered.
     */
    public boolean readPushRegistraion() {
        if (mPushRegistration == null) {
            mPushRegistration = read(kPushRegistration);
            if (mPushRegistration.equals("")) {
                mPushRegistration = "false";
            }
        }
        
        return !mPushRegistration.equals("false");
    }

    public void writePushRegistration(boolean bool) {
        mPushRegistration = (bool) ? "true" : "false";
        write(kPushRegistration, (bool) ? "true" : "false");
    }

    /**
     * Cached after the first read; a missing value defaults to kMainNetmarbleHome, which is not
     * persisted until writeStartMainView runs.
     */
    public String readStartMainView() {
        if (mStartView == null) {
            mStartView = read(kStartView);
            if (mStartView.equals("")) {
            	mStartView = kMainNetmarbleHome;
            }
        }

        return mStartView;
    }

    public void writeStartMainView(String selected) {
    	mStartView = selected;
    	write(kStartView, selected);
    }

    /**
     * Stores whole seconds since the epoch, the unit checkingUpdateShowTime compares in.
     */
    public void saveUpdateShowTime() {
    	StringBuffer buf = new StringBuffer();
    	long curTime = System.currentTimeMillis() / 1000;
    	buf.append(curTime);
    	mUpdateShowTime = curTime;
    	write(kUpdateShowDate, buf.toString());
    }

    /**
     * True when more than DELAY_ONE_DAY seconds have passed since the stored time. With stored t,
     * now t+86400 gives false and t+86401 gives true. A missing value counts as 0, so it is true.
     */
    public boolean checkingUpdateShowTime() {
    	long time = System.currentTimeMillis() / 1000;
    	String showDate = read(kUpdateShowDate);
    	if(!showDate.isEmpty()) mUpdateShowTime = Long.parseLong(showDate);
    	else mUpdateShowTime = 0;
    	
    	return ((mUpdateShowTime + DELAY_ONE_DAY) < time) ? true : false;    	
    }
    
    /**
     * Builds the cache from the stored fields once. Later calls return that object until
     * writeMobileInfo or checkMobileInfo replaces it.
     */
    public MobileDeviceInfo readMobileInfo() {
        if(mDeviceInfo == null) {
            mDeviceInfo = new MobileDeviceInfo(read(kFirmware), read(kDeviceKey),
                                                                      read(kModelName), read(kOSVersion),
                                                                      read(kMacAddress), read(kSimOperator));
        }

        return mDeviceInfo;
    }

    /**
     * The time is stored as a decimal string; readEmaBannerFlag parses it back and returns 0 when
     * it is missing.
     */
    public void writeEmaBannerFlag(long time) {
    	String date = String.valueOf(time);
    	write(kEmaBanner, date);
    }
    
    public long readEmaBannerFlag() {
    	long timer = 0;
    	String emaBannerTimer = read(kEmaBanner);
    	if (emaBannerTimer != null && emaBannerTimer.length() > 0)
    		timer = Long.parseLong(emaBannerTimer);
    	return timer;
    }
    
    /**
     * Same storage scheme as writeEmaBannerFlag, under the event page key.
     */
    public void writeEventPageFlag(long time) {
    	String date = String.valueOf(time);
    	write(kMainEventPage, date);
    }
    
    public long readEventPageFlag() {
    	long timer = 0;
    	String eventPageTimer = read(kMainEventPage);
    	if (eventPageTimer != null && eventPageTimer.length() > 0)
    		timer = Long.parseLong(eventPageTimer);
    	return timer;
    }
    
    /**
     * Persists each field with a separate commit, then refreshes the cached object to match.
     */
    public void writeMobileInfo(MobileDeviceInfo info) {
        String firm = info.deviceFirmwareVersion;
        String devicekey = info.deviceKey;
        String model = info.deviceModelName;
        String os = info.deviceOSVersion;
        String mac = info.macAddress;
        String sim = info.simOperatorName;

        write(kFirmware, firm);
        write(kDeviceKey, devicekey);
        write(kModelName, model);
        write(kOSVersion, os);
        write(kMacAddress, mac);
        write(kSimOperator, sim);

        mDeviceInfo = new MobileDeviceInfo(firm, devicekey, model, os, mac, sim);
    }

    /**
     * Writes each field that differs from its stored value and returns true if any changed. The
     * device key is the exception: once stored it is never replaced, and a different incoming key
     * is swapped for the stored one in the cache. Example: stored "k1" and incoming "k2" keep "k1"
     * and do not count as a change.
     */
    public boolean checkMobileInfo(MobileDeviceInfo info) {
        boolean isChanged = false;

        String firm = info.deviceFirmwareVersion;
        String devicekey = info.deviceKey;
        String model = info.deviceModelName;
        String os = info.deviceOSVersion;
        String mac = info.macAddress;
        String sim = info.simOperatorName;

        if(!read(kFirmware).equals(firm)) {
            isChanged = true;
            write(kFirmware, firm);
        }

        String dk = read(kDeviceKey);
        if(!dk.equals(devicekey)) {
            if(dk.equals("")) {
                isChanged = true;
                write(kDeviceKey, devicekey);
            } else devicekey = dk;
        }

        if(!read(kModelName).equals(model)) {
            isChanged = true;
            write(kModelName, model);
        }

        if(!read(kOSVersion).equals(os)) {
            isChanged = true;
            write(kOSVersion, os);
        }

        if(!read(kMacAddress).equals(mac)) {
            isChanged = true;
            write(kMacAddress, mac);
        }

        if(!read(kSimOperator).equals(sim)) {
            isChanged = true;
            write(kSimOperator, sim);
        }

        mDeviceInfo = new MobileDeviceInfo(firm, devicekey, model, os, mac, sim);
        return isChanged;
    }

    /**
     * Fills a missing key in the cache by computing it. Without a cache it runs the full device
     * check, which persists the info and sets mDeviceInfo. Either path can block for up to about
     * ten seconds in getDeviceKey.
     */
    public String readDeviceKey() {
        if (mDeviceInfo != null) {
            if(mDeviceInfo.deviceKey == null || mDeviceInfo.deviceKey.equals("")) 
            	mDeviceInfo.deviceKey = getDeviceKey();
        }
        else {
        	checkMobileInfo(getDeviceInfo());
        }
        
        return mDeviceInfo.deviceKey;
    }
    
    /**
     * Reloaded from preferences while the cached id is null or empty.
     */
    public String readPushRegistrationId() {
    	if(mPushId == null || mPushId.equals("")) {
    		mPushId = read(kPushRegistrationId);
    	}

        return mPushId;
    }
    
    /**
     * Derives the device key as the lowercase hex SHA-256 of the Wi-Fi MAC address plus a fixed
     * suffix. Returns "" when no MAC can be obtained.
     */
    private String getDeviceKey() {
    	WifiManager wfManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wfInfo = wfManager.getConnectionInfo();
		String wfMacAddress = wfInfo.getMacAddress();
		long time = System.currentTimeMillis();
				
		// the MAC address is only reported while Wi-Fi is on; wait up to 10 seconds for it
		if(wfMacAddress == null || wfMacAddress.isEmpty()) {
			boolean bWifiOff = false;
			
			if(!wfManager.isWifiEnabled()) {
				wfManager.setWifiEnabled(true);
				bWifiOff = true;
			}
			
			while(true) {
			
				if(wfMacAddress == null || wfMacAddress.isEmpty()) {
					
					wfInfo = wfManager.getConnectionInfo();
					wfMacAddress = wfInfo.getMacAddress();
				} else break;
				
				// Polls every 100 ms and stops after 10 seconds even if the address never appears.
				if((System.currentTimeMillis() - time) > 1000*10) break;
				SystemClock.sleep(100);
			}
			
			if(bWifiOff) wfManager.setWifiEnabled(false);
		}
		if(wfMacAddress != null && !wfMacAddress.equals("")) {
			wfMacAddress = wfMacAddress + "NetmarbleMobileHashKeyGenerate";
			
			byte[] hash = null;
			try {
				MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
				hash = sha256.digest(wfMacAddress.getBytes("UTF-8"));
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			StringBuffer sb = new StringBuffer();
			for(int i = 0; i < hash.length; ++i){
			  // Adding 0x100 forces three hex digits and substring(1) keeps the last two. Byte
			  // 0x0a gives 266, which is "10a", then "0a". The 32-byte digest becomes 64
			  // characters.
			  sb.append(Integer.toString((hash[i]&0xff) + 0x100, 16).substring(1));
			}
			
			return sb.toString();
		} else return "";
    }
    
    /**
     * Collects the current firmware, computed key, model, OS release, MAC and SIM operator code.
     * Calling getDeviceKey here can block and can toggle Wi-Fi.
     */
    public MobileDeviceInfo getDeviceInfo() {
    	
    	TelephonyManager telManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();

    	String firm = telManager.getDeviceSoftwareVersion();
    	String key = getDeviceKey();
    	String model = Build.MODEL;
    	String os = Build.VERSION.RELEASE;
    	String mac = wifiInfo.getMacAddress();
    	String sim = telManager.getSimOperator();
    	
    	MobileDeviceInfo info = new MobileDeviceInfo(firm, key, model, os, mac, sim);
    	return info;
    }
    
    /**
     * Sends a device-info update only when checkMobileInfo found and stored a change.
     */
    public void checkingDeviceInfo() {
    	if(checkMobileInfo(getDeviceInfo())) {
    		PushRegistrationConnector.SendUpdatePushDeviceInfo();
    	}
    }
    /**
     * Acts only when val differs from the stored id. On first launch it stores the full device
     * info, sends a new registration and clears the first-launch flag. Otherwise it re-checks the
     * device info and sends a push-info update, since mIsPushIdChanged was just set.
     */
    public void writePushRegistrationId(String val) {
        mPushId = val;
    	if (!read(kPushRegistrationId).equals(val)) {
    		mIsPushIdChanged = true;
    		write(kPushRegistrationId, val);
          	if(mIsFirstLaunching) {
        		writeMobileInfo(getDeviceInfo());
        		PushRegistrationConnector.SendPushRegistration();
        		mIsFirstLaunching = false;
           	}
           	else {     		
                checkingDeviceInfo();
                if (mIsPushIdChanged) {
                	PushRegistrationConnector.SendUpdatePushInfo();
                }
           	}

    	}
    	else {
    		// An unchanged id only clears the change flag and sends nothing.
    		mIsPushIdChanged = false;
    	}
    }

    /**
     * Cached after the first read; holds "" when no token was stored.
     */
    public String readAuthToken() {
        if (mToken == null) {
            mToken = read(kAuthToken);
        }

        return mToken;
    }
    
    public void writeAuthToken(String val) {
    	mToken = val;
        write(kAuthToken, val);
    }

    /**
     * A missing value defaults to "true" in the cache only; it is not written to preferences.
     */
    public String readAutoLogin() {
        if (mAutoLogin == null) {
            mAutoLogin = read(kAutoLogin);
            if(mAutoLogin.equals("")) {
                mAutoLogin = "true";
            }
        }

        return mAutoLogin;
    }
    
    public void writeAutoLogin(String val) {
    	mAutoLogin = val;
        write(kAutoLogin, val);
    }

    public String readLoginId() {
        if (mLoginId == null) {
            mLoginId = read(kNetmarbleId);
        }

        return mLoginId;
    }
    
    public void writeLoginId(String val) {
    	mLoginId = val;
        write(kNetmarbleId, val);
    }
    
    /**
     * A missing value defaults to "true" in the cache only, like readAutoLogin.
     */
    public String readAlram() {
        if (mAlram == null) {
            mAlram = read(kNetmarbleAlram);
            if(mAlram.equals("")) {
                mAlram = "true";
            }
        }

        return mAlram;
    }
    
    public void writeAlram(String val) {
    	mAlram = val;
        write(kNetmarbleAlram, val);
    }
    
    /**
     * Read-modify-write of the stored count; empty counts as 0, so the first increase stores "1".
     */
    public void increasePushCount() {
        String alramCount = read(kAlramCount);
        int alramNumber = (alramCount.length() == 0) ? 0 : Integer.parseInt(alramCount);
        write(kAlramCount, String.valueOf(alramNumber+1));
    }

    /**
     * Nothing stops the count at zero: 0 becomes -1.
     */
    public void decreasePushCount() {
        String alramCount = read(kAlramCount);
        int alramNumber = (alramCount.length() == 0) ? 0 : Integer.parseInt(alramCount);
        write(kAlramCount, String.valueOf(alramNumber-1));
    }
    
    public int readPushCount() {
        int count = 0;
        String alramCount = read(kAlramCount);
        count = (alramCount.length() == 0) ? 0 : Integer.parseInt(alramCount);

        return count;
    }
    
    /**
     * Removes every key in this preference file. Cached fields such as mToken, mLoginId and
     * mStartView keep their old values until they are written again.
     */
    public void clear() {
        SharedPreferences prefs = mContext.getSharedPreferences(mPackageName, Context.MODE_PRIVATE);
        Editor ed = prefs.edit();
        ed.clear();
        ed.commit();
    }

    /**
     * commit() writes synchronously on the calling thread before returning.
     */
    private void write(String key, String val) {
        SharedPreferences prefs = mContext.getSharedPreferences(mPackageName, Context.MODE_PRIVATE);
        Editor ed = prefs.edit();

        ed.putString(key, val);
        ed.commit();
    }
    
    /**
     * Puts every entry into one editor, so all keys are saved by a single commit.
     */
    public void writeList(Map<String, String> data) {
        SharedPreferences prefs = mContext.getSharedPreferences(mPackageName, Context.MODE_PRIVATE);
        Editor ed = prefs.edit();
        
    	Iterator<String> iter = data.keySet().iterator();
    	
    	while(iter.hasNext()) {
    		String key = iter.next();
    		ed.putString(key, data.get(key));
    	}
    	
    	ed.commit();

    }
    
    public void remove(String key) {
    	SharedPreferences prefs = mContext.getSharedPreferences(mPackageName, Context.MODE_PRIVATE);
        Editor ed = prefs.edit();
        
        ed.remove(key);
        ed.commit();
    }

    /**
     * Removes all keys through one editor and a single commit.
     */
    public void removeList(List<String> keys) {
    	SharedPreferences prefs = mContext.getSharedPreferences(mPackageName, Context.MODE_PRIVATE);
    	Editor ed = prefs.edit();
    	
    	for (String key : keys) {
        	ed.remove(key);
    	}
    	
    	ed.commit();

    }

    /**
     * Returns "" for a missing key and null when no context has been set.
     */
    private String read(String key) {
        if(mContext != null) {
            SharedPreferences prefs = mContext.getSharedPreferences(mPackageName, Context.MODE_PRIVATE);
            return prefs.getString(key, "");
        } else {
            return null;
        }
    }
    
    /**
     * Every requested key appears in the result, with "" when it is missing.
     */
    public Map<String, String> readList(List<String> keys) {
        
    	Map<String, String> data = new HashMap<String, String>();
        SharedPreferences prefs = mContext.getSharedPreferences(mPackageName, Context.MODE_PRIVATE);
    	
    	for (String key : keys) {
    		data.put(key, prefs.getString(key, ""));
    	}
    	
    	return data;
    }
    
    /**
     * Receives the board list response; the "fail" result is ignored and leaves any earlier map
     * untouched.
     */
    public static class GetBoardListHandler extends Handler {

    	@Override
    	public void handleMessage(Message msg) {
    		String list = msg.getData().getString("result");
    		
    		if (!list.equals("fail")) {
    			parseBoardIdList(list);
    		}
    	}
    	
    	/**
    	 * Replaces mBoardIds with a new empty map before parsing, so malformed JSON leaves it
    	 * empty and getBoardId fetches again. Each URL gets a trailing '/', e.g. "a/b" becomes
    	 * "a/b/". Entries without a URL or a boardId are skipped.
    	 */
    	private void parseBoardIdList(String data) {

    		mBoardIds = new HashMap<String, String>();
            JSONObject obj;
			try {
				obj = new JSONObject(data);
				
	            if(obj.has("boards")) {
	                JSONArray array = obj.getJSONArray("boards");
	                for (int i = 0; i < array.length(); i++) {
	                	JSONObject member = array.getJSONObject(i);
	                	String key = "";

	                	if (member.has("boardUrlSmartPhone")) {
	                		
	                		key = member.getString("boardUrlSmartPhone");
	                		if (key.length() > 0) {
	                			if (!key.substring(key.length() - 1).equals("/")) {
	                				key += "/";
	                			}
	                		}
	                	}

	                	if (key.length() > 0) {
	                		if (member.has("boardId")) {
	                    		String id = member.getString("boardId");
	                    		mBoardIds.put(key, id);
	                    	}
	                	}
	                }
	            }
			} catch (JSONException e) {
				e.printStackTrace();
			}

    	}
    	
    }
    
    
}
