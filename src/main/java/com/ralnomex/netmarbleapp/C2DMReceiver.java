/*
 * Handles C2DM broadcasts: a registration result stores the registration id, and an incoming
 * message becomes a notification plus a popup activity. handleReceiveMessage copies the user's
 * push, mute and etiquette settings and the message extras into instance fields. When the message
 * has a url, getRedirectUrl resolves it on a background thread and calls setNotification, which
 * reads those fields and the context saved in onReceive. Whether anything is shown depends on the
 * push flag and, with etiquette on, on the current time falling outside the saved window. The
 * static request methods start the registration service.
 */
package com.ralnomex.netmarbleapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.ralnomex.preference.PreferenceSaver;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class C2DMReceiver extends BroadcastReceiver {

	
    // C2DM sender ID
    private static final String SENDER = "YOUR_SENDER_ID";
    // The device's C2DM service; a service intent must name its package from Android 5.0 on.
    private static final String C2DM_PACKAGE = "com.google.android.gsf";
    
    /**
     * Message categories chosen from the title. They are also used as the notification id, so a
     * new message of the same category replaces the previous notification.
     */
    private static final int TYPE_GAME = 379015;
    private static final int TYPE_BOARD = 379016;
    private static final int TYPE_MEMO = 379017;
    
	/**
	 * Set in onReceive and used later from the redirect thread to post the notification and start
	 * the popup.
	 */
	private Context context;
	
	/**
	 * All start false and are set to true only in handleReceiveMessage, from the stored
	 * preferences.
	 */
	private boolean pushFlag = false;
	private boolean muteFlag = false;
	private boolean etiquetteFlag = false;
	private boolean etiquetteTimeFlag = false;
	
	/**
	 * Defaults kept when the message lacks the matching extra; login "Y" becomes "true" in the
	 * notification data and any other value becomes "false".
	 */
	private String login = "N";
	private String url = "";
	private String alert = "";
	private String title = "넷마블";
	private int type = 0;
	
    @Override
    public void onReceive(Context context, Intent intent) {
    	this.context = context;
        
    	// registration, unregistration process
    	if(intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
    		handleRegistration(context, intent);
    	} else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
    		handleReceiveMessage(context, intent);
    	}
    }
 
    /**
     * Settings are read before the extras so the flags are ready when setNotification runs on the
     * redirect thread.
     */
    private void handleReceiveMessage(Context context, Intent intent) {
    	//context 셋팅
    	PreferenceSaver.get().setContextValue(context);
    	
    	//푸시 알림 사용 여부 확인
    	if(PreferenceSaver.get().readAlram().equals("true"))
    		pushFlag = true;
    	
    	//푸시 소리 사용 여부 확인
    	if(PreferenceSaver.get().getAlramMute().equals("true"))
    		muteFlag = true;
    	
    	//매너모드 및 방해금지 사용 여부 확인
    	if(PreferenceSaver.get().getAlramEtiquette().equals("true")){
    		//매너모드 및 방해금지 시간이 현재 시간과 일치하는지 확인
    		String startTime = PreferenceSaver.get().getAlramMuteStartTime();
    		String stopTime = PreferenceSaver.get().getAlramMuteStopTime();
    		
    		etiquetteFlag = true;
    		etiquetteTimeFlag = isEtiquetteTime(startTime, stopTime);
    	}
    	
    	// alert, title and url arrive URL-encoded and are decoded with the platform default
    	// encoding.
    	if(intent.hasExtra("alert")){
            alert = URLDecoder.decode(intent.getStringExtra("alert"));
            
        }
        if (intent.hasExtra("login")) {
            login = intent.getStringExtra("login");
        }
        if(intent.hasExtra("title")){
        	title = URLDecoder.decode(intent.getStringExtra("title"));
        	// Category follows the decoded title: text containing "쪽지" is a memo, "게시판" a board
        	// post, anything else a game message; without a title extra, type stays 0.
        	if(title.contains("쪽지")){
    			type = TYPE_MEMO;
    		}
    		else if(title.contains("게시판")){
    			type = TYPE_BOARD;
    		}
        	else
        		type = TYPE_GAME;
        }
        
        // Only a message with a url leads on to setNotification; without one, nothing is posted
        // here.
        if (intent.hasExtra("url")) {
        	url = URLDecoder.decode(intent.getStringExtra("url"));
        	getRedirectUrl(url);
        }	
	}
    
    /**
     * Tells whether now lies in the quiet window by comparing minutes since midnight. Both times
     * must be "H:M" with two numeric parts, otherwise parsing or indexing throws.
     */
    private boolean isEtiquetteTime(String startTime, String stopTime){
    	Calendar cal = Calendar.getInstance();
    	int nowHour = cal.get(Calendar.HOUR_OF_DAY);
    	int nowMinute = cal.get(Calendar.MINUTE);

    	
    	String[] startTimeDevide = startTime.split(":");
    	String[] stopTimeDevide = stopTime.split(":");
    	
    	int[] start = new int[startTimeDevide.length];
    	int[] stop = new int[stopTimeDevide.length];
    	start[0] = Integer.parseInt(startTimeDevide[0]);
    	start[1] = Integer.parseInt(startTimeDevide[1]);
    	
    	stop[0] = Integer.parseInt(stopTimeDevide[0]);
    	stop[1] = Integer.parseInt(stopTimeDevide[1]);
    	
    	int currentTimeInt = nowHour*60+nowMinute;
    	int startTimeInt = start[0]*60+start[1];
    	int stopTimeInt = stop[0]*60+stop[1];
    	
    	boolean isTime = false;
    	
    	// Same-day window, inclusive at both ends: 09:00–18:00 gives 540–1080, so 12:00 (720) is
    	// inside.
    	if((startTimeInt <= currentTimeInt) && (currentTimeInt <= stopTimeInt)){
    		isTime = true;
    	}else if((startTimeInt > stopTimeInt) && (startTimeInt <= currentTimeInt || currentTimeInt <= stopTimeInt)){
    		isTime = true;
    	}
    	
    	return isTime;
    }
    
    /**
     * Only a successful registration is acted on, by saving its id; error and unregistration
     * results are ignored.
     */
    private void handleRegistration(Context context, Intent intent) {
        String registration = intent.getStringExtra("registration_id");
        if (intent.getStringExtra("error") != null) {
            // registration failed
        	
        } else if (intent.getStringExtra("unregistered") != null) {
            // unregistration done

        } else if (registration != null) {
        	PreferenceSaver.get().writePushRegistrationId(registration);
        }
    }
 
    /**
     * The empty PendingIntent identifies this app, and the result arrives later as a REGISTRATION
     * broadcast handled by handleRegistration.
     */
    public static void requestRegistC2DM(Context context) {
    	// Intent 생성 , 해당 Intent의 GCM 서버에 등록을 요청
    	Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
    	intent.setPackage(C2DM_PACKAGE);
    	// 응용프로그램의 패키지 정보를 저장한 PendingIntent 생성
    	// 단말에서 생성된 id를 응용프로그램이 사용할 수 있도록 하기 위한 목적
    	intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
    	// 응용 프로그램을 위한 식별자(sender): 구글 APIs 콘솔을 이용하여 얻어진 정보를 사용한다.
    	intent.putExtra("sender", SENDER);
    	// 디바이스를 서비스에 등록하기 위해 서비스 실행
    	context.startService(intent);
    }
    
    /**
     * Sends the same app identity as registration; any reply comes back as a REGISTRATION
     * broadcast.
     */
    public static void requestUnregistC2DM(Context context) {
    	Intent intent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
    	intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
    	context.startService(intent);    		
    }
    
    /**
     * resultUrl comes from getRedirectUrl. A two-element array gives the link and an image URL;
     * any other length uses only the first element as the link, so no image is passed.
     */
    public void setNotification(String[] resultUrl){
    	String imageUrl = null;
    	if(2 == resultUrl.length){
    		url = resultUrl[0];
    		imageUrl = resultUrl[1];
    	}
    	else{
    		url = resultUrl[0];
    	}
    	
        // Set up the notification to display the icon, the contentTitle, and the contentText.
        // When the user clicks on the notification, start up the main Activity.
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(R.drawable.indicator, alert,
                System.currentTimeMillis());
        Intent notiIntent = new Intent(context, NetmarbleAppActivity.class);
        
        // The message is packed as JSON into the intent data URI, which the main activity receives
        // along with the "push" host extra.
        JSONObject obj = new JSONObject();
        try {
			obj.put("alert", alert);
			obj.put("login", login.equals("Y") ? "true" : "false");
			obj.put("title", title);
			obj.put("url", url);
			obj.put("type", type);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String data = obj.toString();
        notiIntent.setData(Uri.parse(data));
        notiIntent.putExtra("host", "push");
        notiIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.custom_notification_layout);
        Calendar c = Calendar.getInstance();
	    // Calendar.HOUR runs 0–11, so 0 is shown as 12, and AM_PM (0 or 1) picks the prefix; at
	    // 13:05 this gives "오후 1:05".
	    int hour = c.get(Calendar.HOUR);
	    if (hour == 0) hour = 12;
        int min = c.get(Calendar.MINUTE);
        int ampm = c.get(Calendar.AM_PM);
        String[] stringAmPm = {"오전","오후"};
        String time = String.format(stringAmPm[ampm]+" "+"%d:%02d",hour,min);
        
        contentView.setTextViewText(R.id.time, time);
        contentView.setTextViewText(R.id.title, title);
        contentView.setTextViewText(R.id.text, alert);
                
        
        notification.contentView = contentView;
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notiIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.contentIntent = contentIntent;
        // Nothing is shown when push is off. With etiquette on, the notification and popup appear
        // only outside the quiet window; with it off they always appear. Mute gives lights only,
        // otherwise vibration and the bundled sound.
        if(pushFlag){
	        if(etiquetteFlag && !etiquetteTimeFlag){
	        	if(muteFlag) {
	        		notification.defaults = Notification.DEFAULT_LIGHTS;
	        		notificationManager.notify(type, notification);
	        	}
	        	else
	        	{
	        		notification.defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND;
	        		notification.sound = Uri.parse("android.resource://com.ralnomex.store/raw/pushsound");
	        		notificationManager.notify(type, notification);
	        	}
	        	// Starting an activity from a receiver context requires NEW_TASK; a CPU wake lock
	        	// is taken just before the popup starts.
	        	Intent intent = new Intent(context, PopupActivity.class);
		        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        intent.putExtra("title", title);
		        intent.putExtra("content", alert);
		        intent.putExtra("link", url);
		        intent.putExtra("login", login);
		        // The image link is passed only when it is non-empty.
		        if(imageUrl != null && 0 != imageUrl.length()){
		        	intent.putExtra("imageLink", imageUrl);
		        }
		        intent.putExtra("type", type);
		        PushWakeLock.acquireCpuWakeLock(context);
		        context.startActivity(intent);
	
	        }
	        	
	        else if(!etiquetteFlag){
	        	if(muteFlag) {
	        		notification.defaults = Notification.DEFAULT_LIGHTS;
	        		notificationManager.notify(type, notification);
	        	}
	        	else
	        	{
	        		notification.defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND;
	        		notification.sound = Uri.parse("android.resource://com.ralnomex.store/raw/pushsound");
	        		notificationManager.notify(type, notification);
	        	}
	        	Intent intent = new Intent(context, PopupActivity.class);
		        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        intent.putExtra("title", title);
		        intent.putExtra("content", alert);
		        intent.putExtra("link", url);
		        intent.putExtra("login", login);
		        if(imageUrl != null && 0 != imageUrl.length()){
		        	intent.putExtra("imageLink", imageUrl);
		        }
		        intent.putExtra("type", type);
		        PushWakeLock.acquireCpuWakeLock(context);
		        context.startActivity(intent);
	
	        }
        }
    }
    
    /**
     * Opens the link on a new thread so the network call stays off the caller's thread; the
     * notification is posted from that thread when it finishes.
     */
    public void getRedirectUrl(final String linkUrl){
 
    	Thread thread = new Thread(new Runnable(){

			@Override
			public void run() {
				URL url_buffer;
				InputStream in = null;
				URLConnection con = null;
				String[] retUrl = null;
				String returnUrl = null;
				
				try {
					url_buffer = new URL(linkUrl);
					con = url_buffer.openConnection();
					con.connect();
					in = con.getInputStream();
					
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (UnknownHostException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// the redirect target, when there is one, is the link; else the link itself stays
					if (con != null && con.getHeaderField("Location") != null) {
						returnUrl = con.getHeaderField("Location");
					}

					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							
							e.printStackTrace();
						}
					}
					if(null == returnUrl)
						retUrl = new String[] {linkUrl};
					else
						retUrl = returnUrl.split(",");
					setNotification(retUrl);

				}
				
			}
    		
    	});
    	
    	thread.start();
    	
    }
}
