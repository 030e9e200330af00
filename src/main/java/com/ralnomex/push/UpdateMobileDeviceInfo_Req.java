/*
 * Builds the device-info update request, placing the device info's JSON under "mobileDeviceInfo"
 * inside "query", next to "msgid". SendUpdatePushDeviceInfo fills it from the stored device info.
 * mobileInfo must be non-null when getJsonString runs.
 */
package com.ralnomex.push;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateMobileDeviceInfo_Req implements Request_Msg {
	public static final String MSG_ID= "NSP2::MS::UpdateMobileDeviceInfo_Req";
	public String msgId = "NSP2::MS::UpdateMobileDeviceInfo_Req";
	public MobileDeviceInfo mobileInfo;
	
	public UpdateMobileDeviceInfo_Req() {
		this.mobileInfo = new MobileDeviceInfo();
	}
	
	/**
	 * The given object is stored by reference, not copied.
	 */
	public UpdateMobileDeviceInfo_Req(MobileDeviceInfo mobile) {
		this.mobileInfo = mobile;
	}
	
	public void setMobileDeviceInfo(MobileDeviceInfo mobile)
	{
		mobileInfo = mobile;
	}
	
	public String getJsonString()
	{
		JSONObject root = new JSONObject();
		try {
			root.put("msgid", msgId);
			
			JSONObject query = new JSONObject();
			query.put("mobileDeviceInfo", mobileInfo.getJsonObject());
			
			root.put("query", query);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return root.toString();
	}
}
