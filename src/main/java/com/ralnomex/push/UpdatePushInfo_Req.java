/*
 * Builds the push-info update request: "query" holds the device key and the push info's JSON, next
 * to "msgid". SendUpdatePushInfo uses it only when the stored registration flag is set, passing
 * the stored device key and a new PushInfo. pushInfo must be non-null when getJsonString runs, and
 * a null deviceKey is left out of the JSON.
 */
package com.ralnomex.push;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePushInfo_Req implements Request_Msg {
	static final String MSG_ID= "NSP2::MS::UpdatePushInfo_Req";
	public
	String msgId = "NSP2::MS::UpdatePushInfo_Req";
	public String deviceKey;
	public PushInfo pushInfo;
	
	public UpdatePushInfo_Req()
	{
		this.deviceKey = "";
		this.pushInfo = new PushInfo();
	}
	
	public UpdatePushInfo_Req(String deviceKey, PushInfo push)
	{
		this.deviceKey = deviceKey;
		this.pushInfo = push;
	}
	
	public void setDeviceKey(String deviceKey)
	{
		this.deviceKey = deviceKey;
	}
	public void setPushInfo(PushInfo push)
	{
		this.pushInfo = push;
	}
	
	public String getJsonString()
	{
		JSONObject root = new JSONObject();
		try {
			root.put("msgid", this.msgId);
			
			JSONObject query = new JSONObject();
			query.put("deviceKey", this.deviceKey);
			query.put("pushInfo", pushInfo.getJsonObject());
			
			root.put("query", query);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return root.toString();
	}
}
