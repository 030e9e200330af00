/*
 * Parses the push-info update reply. resultChecking reads only errorCode, and a nonzero value
 * there clears the stored registration flag.
 */
package com.ralnomex.push;

import org.json.JSONObject;

public class UpdatePushInfo_Res {
	static final String MSG_ID= "NSP2::MS::RegisterPushInfo_Res";
	public
	String msgId = "NSP2::MS::RegisterPushInfo_Res";
	public int errorCode;
	public String deviceKey;
	public PushInfo pushInfo;
	public int requestKey;

	public UpdatePushInfo_Res()
	{
		this.errorCode = 0;
		this.pushInfo = new PushInfo();
		this.requestKey = 0;
	}
	
	public UpdatePushInfo_Res(String jsonData) throws Exception
	{
		JSONObject root = new JSONObject(jsonData);
		this.msgId = "NSP2::MS::RegisterPushInfo_Res";
		// Without "msginfo" every field keeps its default, so errorCode stays 0 and deviceKey
		// stays null, and resultChecking counts the reply as a success.
		if(root.has("msginfo") == true)
		{
			JSONObject msgInfo = root.getJSONObject("msginfo");
			this.errorCode = msgInfo.getInt("errorCode");
			this.deviceKey = msgInfo.getString("deviceKey");
			// A missing "pushInfo" gives a default PushInfo instead of an exception, but
			// errorCode, deviceKey and requestKey are still required.
			if(msgInfo.has("pushInfo") == true)
				this.pushInfo = new PushInfo(msgInfo.getJSONObject("pushInfo"));
			else
				this.pushInfo = new PushInfo();
			this.requestKey = msgInfo.getInt("requestKey");
		}
	}
}
