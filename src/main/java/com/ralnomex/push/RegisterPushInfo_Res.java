/*
 * Parses the registration reply: under "msginfo" it reads the error code and request key and
 * rebuilds the nested device and push info through their JSONObject constructors. resultChecking
 * uses only errorCode, yet every key, nested ones included, must be present or the constructor
 * throws.
 */
package com.ralnomex.push;

import org.json.JSONObject;

public class RegisterPushInfo_Res {
	final static String MSG_ID= "NSP2::MS::RegisterPushInfo_Res";
	public
	String msgId = "NSP2::MS::RegisterPushInfo_Res";
	public int errorCode;
	public PushInfo pushInfo;
	public MobileDeviceInfo mobileInfo;
	public int requestKey;

	public RegisterPushInfo_Res()
	{
		this.errorCode = 0;
		this.pushInfo = new PushInfo();
		this.mobileInfo = new MobileDeviceInfo();
		this.requestKey = 0;
	}
	
	public RegisterPushInfo_Res(String jsonData) throws Exception
	{
		JSONObject root = new JSONObject(jsonData);
		JSONObject msgInfo = root.getJSONObject("msginfo");

		this.errorCode = msgInfo.getInt("errorCode");
		this.mobileInfo = new MobileDeviceInfo(msgInfo.getJSONObject("mobileDeviceInfo"));
		this.pushInfo = new PushInfo(msgInfo.getJSONObject("pushInfo"));
		this.requestKey = msgInfo.getInt("requestKey");
	}
}
