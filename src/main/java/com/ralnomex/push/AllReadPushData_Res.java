/*
 * Parses the server's reply to the read-all request, whose fields sit under a "msginfo" object,
 * into the error code, service code, device key, CN, user key and request key. The no-argument
 * constructor gives zeroes and empty strings instead.
 */
package com.ralnomex.push;

import org.json.JSONObject;

public class AllReadPushData_Res {
	static final String MSG_ID= "NSP2::MS::AllReadPushData_Res";
	public
	String msgId = "NSP2::MS::AllReadPushData_Res";
	public int errorCode;
	public String serviceCode;	
	public String deviceKey;
	public String CN;
	public String userKey;
	public int requestKey;
	
	public AllReadPushData_Res()
	{
		this.errorCode = 0;
		this.serviceCode = new String();
		this.deviceKey = new String();
		this.CN = new String();
		this.userKey = new String();
		this.requestKey = 0;
	}
	
	public AllReadPushData_Res(String jsonData) throws Exception
	{
		// A missing key or a wrong type makes getJSONObject, getInt or getString throw, and the
		// exception leaves the constructor, so no partly filled object reaches the caller.
		JSONObject root = new JSONObject(jsonData);
		JSONObject msgInfo = root.getJSONObject("msginfo");
		
		this.errorCode = msgInfo.getInt("errorCode");
		this.serviceCode = msgInfo.getString("serviceCode");
		this.deviceKey = msgInfo.getString("deviceKey");
		this.CN = msgInfo.getString("CN");
		this.userKey = msgInfo.getString("userKey");
		this.requestKey = msgInfo.getInt("requestKey");
	}
	
	
}
