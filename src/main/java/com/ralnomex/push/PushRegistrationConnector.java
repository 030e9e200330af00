/*
 * Sends push registration, push-info update, device-info update and read-all requests. Each
 * request's JSON is posted to a front-end gateway along with a forward URL and an auth token. Each
 * public method reads stored values from PreferenceSaver, builds a Request_Msg and calls send,
 * whose handler passes the reply's "forwardResult" to resultChecking. resultChecking writes the
 * registration flag back to PreferenceSaver, and SendUpdatePushInfo reads that flag to choose
 * between an update and a new registration.
 */
package com.ralnomex.push;

import android.net.Uri;
import android.os.Message;

import com.ralnomex.login.HttpConnector;
import com.ralnomex.login.HttpResponseHandler;
import com.ralnomex.login.LoginToWeb;
import com.ralnomex.preference.PreferenceSaver;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PushRegistrationConnector {
	private static final String FRONT_END_DOMAIN = "https://push.api.example/dargw/forward";
	private static final String SERVER = "http://192.168.62.78:20080/Gateway/NSP2/MS/Server";
	
	/**
	 * These type codes travel through send into the handler, so resultChecking knows which
	 * response class to parse the forwarded reply with.
	 */
	private static final int MSG_REGISTRATION = 0;
	private static final int MSG_UPDATE_DEVICE_INFO = 1;
	private static final int MSG_UPDATE_PUSH_INFO = 2;
	private static final int MSG_READ_ALL = 3;
		
	/**
	 * Only registration and push-info updates change stored state. A registration stores true on
	 * errorCode 0 and false otherwise. A failed push-info update clears the flag, so the next
	 * SendUpdatePushInfo registers again. A parse failure throws to the handler, which prints it
	 * and stores nothing.
	 */
	private static void resultChecking(int type, String data)  throws Exception
	{
		switch(type)
        {
            case MSG_REGISTRATION:
            {
            	RegisterPushInfo_Res responseMsg = new RegisterPushInfo_Res(data);
				if (responseMsg.errorCode == 0)
				{
					PreferenceSaver.get().writePushRegistration(true);
				}
				else{
					PreferenceSaver.get().writePushRegistration(false);
					
				}
            }
            break;
            
            
            case MSG_UPDATE_PUSH_INFO:
            {
            	UpdatePushInfo_Res responseMsg = new UpdatePushInfo_Res(data);
            	if(responseMsg.errorCode != 0)
            	{
            		PreferenceSaver.get().writePushRegistration(false);
            	}
            	
            }
            break;
            
            case MSG_UPDATE_DEVICE_INFO:
            {
            	// Pass
            }
            break;
            
            case MSG_READ_ALL:
            {
            	// Pass
            }
            break;
        }
	}
	
	
	
	private static void send(String fowardUrl, Request_Msg data, final int type)
	{
		HttpConnector con = new HttpConnector(FRONT_END_DOMAIN);
		// The token is URL-encoded and sent only when auto-login is "true"; otherwise the "token"
		// entity is still added, but empty.
		if(PreferenceSaver.get().readAutoLogin().equals("true"))
		{
			con.addEntity("token", Uri.encode(LoginToWeb.get().getAuthenticateToken()));
		}
		else
		{
			con.addEntity("token", "");
		}
		con.addEntity("forwardurl", fowardUrl);
		String forwarddata = data.getJsonString();
		con.addEntity("forwarddata", forwarddata);
		
		HttpResponseHandler handler = new HttpResponseHandler()
		{
			public void handleMessage(Message msg)
			{
				// The reply is parsed only when errorCode is 0; any other value leaves the stored
				// registration flag unchanged.
				if(errorCode == 0)
				{
					try {
						JSONObject root = new JSONObject(responseString);
						
						String key;
						Iterator<String> iter = root.keys();
						
						// Only the "forwardResult" key reaches resultChecking, and its value is
						// read as a string that holds a nested JSON document.
						while(iter.hasNext())
						{
							key = iter.next();
							if( key.equals("errorResult") == true )
							{
								// error results are ignored
							}
							else if (key.equals("verifyResult") == true)
							{
								JSONObject verifyObj = new JSONObject( root.getString(key) );
								if( verifyObj.has("resultCode") )
								{
									verifyObj.getInt("resultCode");
								}
							}
							else if (key.equals("forwardResult") == true)
							{
								resultChecking(type, root.getString(key));
							}
						}
						
						
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
		
		// The handler has to be attached before execute, because the handler is what receives and
		// checks the reply.
		con.setHandler(handler);
		con.execute(0);
	}
	
	public static void SendPushRegistration()
	{
		// When no registration ID is stored, nothing is sent and the registration flag is stored
		// as false.
		String registrationid = PreferenceSaver.get().readPushRegistrationId();
		if(registrationid == null || registrationid.isEmpty())
		{
			PreferenceSaver.get().writePushRegistration(false);
			return;
		}
		
		// An alarm setting of "true" gives pushAllowFlag 0, and any other value gives 1.
		int pushAllowFlag = PreferenceSaver.get().readAlram().equals("true")?0:1;
		PushInfo push = new PushInfo(registrationid, pushAllowFlag);
		MobileDeviceInfo info = PreferenceSaver.get().readMobileInfo();
		RegisterPushInfo_Req req = new RegisterPushInfo_Req(info,push);
		
		send(SERVER, req, MSG_REGISTRATION);
		
	}
	
	public static void SendUpdatePushDeviceInfo()
	{
		MobileDeviceInfo info = PreferenceSaver.get().readMobileInfo();
		UpdateMobileDeviceInfo_Req req = new UpdateMobileDeviceInfo_Req(info);
		send(SERVER, req, MSG_UPDATE_DEVICE_INFO);
	}
	
	/**
	 * The stored registration flag picks the path: when it is set, an update keyed by the device
	 * key is sent; when it is not, the method falls back to SendPushRegistration. A null or empty
	 * registration ID clears the flag and sends nothing.
	 */
	public static void SendUpdatePushInfo()
	{
		
			if(PreferenceSaver.get().readPushRegistraion() == true)
			{
				String devicekey = PreferenceSaver.get().readDeviceKey();
				String registrationid = PreferenceSaver.get().readPushRegistrationId();
				if(registrationid == null || registrationid.isEmpty())
				{
					PreferenceSaver.get().writePushRegistration(false);
					return;
				}
				int pushAllowFlag = PreferenceSaver.get().readAlram().equals("true")?0:1;
				PushInfo push = new PushInfo(registrationid,pushAllowFlag);
				
				UpdatePushInfo_Req req = new UpdatePushInfo_Req(devicekey, push);
				
				send(SERVER, req, MSG_UPDATE_PUSH_INFO);
			}
			else
			{
				SendPushRegistration();
			}
	}
	
	public static void SendAllReadPushData()
	{
		String devicekey = PreferenceSaver.get().readDeviceKey();
		AllReadPushData_Req req = new AllReadPushData_Req(devicekey);
		send(SERVER,req,MSG_READ_ALL);
	}
	
	
}
