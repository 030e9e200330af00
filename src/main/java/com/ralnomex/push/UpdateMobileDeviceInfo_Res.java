/*
 * Parses the device-info update reply from "msginfo": the error code, the request key and the
 * nested device info, all of which are required, or the constructor throws. The no-argument
 * constructor gives zero codes and an empty device info.
 */
package com.ralnomex.push;

import org.json.JSONObject;

public class UpdateMobileDeviceInfo_Res {
	static final String MSG_ID= "NSP2::MS::UpdateMobileDeviceInfo_Res";
	public
	String msgId = "NSP2::MS::UpdateMobileDeviceInfo_Res";
	public int errorCode;
	public MobileDeviceInfo mobileInfo;
	public int requestKey;

	public UpdateMobileDeviceInfo_Res() {
		errorCode=0;
		mobileInfo = new MobileDeviceInfo();
		requestKey=0;
	}
	
	public UpdateMobileDeviceInfo_Res(String jsonData) throws Exception {
		JSONObject root = new JSONObject(jsonData);
		JSONObject msgInfo = root.getJSONObject("msginfo");

		errorCode = msgInfo.getInt("errorCode");
		mobileInfo = new MobileDeviceInfo(msgInfo.getJSONObject("mobileDeviceInfo"));
		requestKey = msgInfo.getInt("requestKey");
	}
	
}
