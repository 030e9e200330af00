/*
 * Builds the request that asks the server to mark all push data for one device as read.
 * getJsonString puts the message id under "msgid" and nests the service code, device key, CN and
 * user key in a "query" object. SendAllReadPushData in PushRegistrationConnector creates it from
 * the stored device key and sends its JSON string.
 */
package com.ralnomex.push;

import org.json.JSONException;
import org.json.JSONObject;

public class AllReadPushData_Req implements Request_Msg {
	static final String MSG_ID= "NSP2::MS::AllReadPushData_Req";
	public
	String msgId = "NSP2::MS::AllReadPushData_Req";
	public String serviceCode;	
	public String deviceKey;
	public String CN;
	public String userKey;
	
	public AllReadPushData_Req()
	{
		this.serviceCode = new String("NETMARBLEAPP");
		this.deviceKey = new String();
		this.CN = new String();
		this.userKey = new String();
	}
	
	public AllReadPushData_Req(String deviceKey)
	{
		this.serviceCode = new String("NETMARBLEAPP");
		// new String(deviceKey) throws NullPointerException when deviceKey is null, so this
		// constructor needs a non-null key.
		this.deviceKey = new String(deviceKey);
		this.CN = new String();
		this.userKey = new String();
	}
	
	public String getJsonString()
	{
		JSONObject root = new JSONObject();
		try {
			root.put("msgid", msgId);
			
			JSONObject query = new JSONObject();
			
			query.put("serviceCode", serviceCode);
			query.put("deviceKey", deviceKey);
			query.put("CN", CN);
			query.put("userKey", userKey);
			
			root.put("query", query);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return root.toString();
	}
	
}
