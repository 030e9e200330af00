/*
 * Builds the registration request: "query" holds the push info's JSON under "pushInfo" and the
 * device info's JSON under "mobileDeviceInfo", next to "msgid". The setters can replace either
 * part after construction. getJsonString calls both parts, so neither may be null at that point.
 */
package com.ralnomex.push;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterPushInfo_Req implements Request_Msg {
	static final String MSG_ID= "NSP2::MS::RegisterPushInfo_Req";
	public
	String msgId = "NSP2::MS::RegisterPushInfo_Req";
	public PushInfo pushInfo;
	public MobileDeviceInfo mobileInfo;
	
	public RegisterPushInfo_Req()
	{
		this.pushInfo = new PushInfo();
		this.mobileInfo = new MobileDeviceInfo();
	}
	
	/**
	 * The given objects are stored by reference, so later changes to them show up in the JSON.
	 */
	public RegisterPushInfo_Req(MobileDeviceInfo mobile, PushInfo push)
	{
		this.mobileInfo = mobile;
		this.pushInfo = push;
	}
	
	public void setMobileDeviceInfo(MobileDeviceInfo mobile)
	{
		mobileInfo = mobile;
	}
	
	public void setPushInfo(PushInfo push)
	{
		pushInfo = push;
	}
	
	public String getJsonString()
	{
		JSONObject root = new JSONObject();
		try {
			root.put("msgid", msgId);
			
			JSONObject query = new JSONObject();
			query.put("pushInfo", pushInfo.getJsonObject());
			query.put("mobileDeviceInfo", mobileInfo.getJsonObject());
			
			root.put("query", query);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return root.toString();
	}


}
