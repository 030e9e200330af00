/*
 * Carries a device's push settings (CN, allow flag, registration ID, service type, service code,
 * user key and version) and converts them to and from a flat JSON object keyed by the field names.
 * Register and update requests embed getJsonObject's output under "pushInfo". Response parsing
 * rebuilds it through the JSONObject constructor, and both JSON constructors share parsedJsonData.
 */
package com.ralnomex.push;

import org.json.JSONException;
import org.json.JSONObject;

public class PushInfo {
	public String CN;
	public int pushAllowFlag;
	public String pushRegistrationID;
	public int pushServiceType;
	public String serviceCode;
	public String userKey;
	public String version;
	
	public PushInfo()
	{
		this.CN = "";
		this.pushAllowFlag = 0;
		this.pushRegistrationID = "";
		this.pushServiceType = 0;
		this.serviceCode = "NETMARBLEAPP";
		this.userKey = "";
		this.version = "1.0.0";
	}
	
	/**
	 * PushRegistrationConnector passes 0 here when the stored alarm setting is "true" and 1
	 * otherwise; the other fields get the same defaults as the no-argument constructor.
	 */
	public PushInfo(String pushid, int pushAllowFlag)
	{
		this.CN = "";
		this.pushAllowFlag = pushAllowFlag;
		this.pushRegistrationID = pushid;
		this.pushServiceType = 0;
		this.serviceCode = "NETMARBLEAPP";
		this.userKey = "";
		this.version = "1.0.0";
	}

	/**
	 * All seven keys are required, and the first missing or mistyped one throws out of the calling
	 * constructor.
	 */
	private void parsedJsonData(JSONObject root) throws Exception
	{
		this.CN = root.getString("CN");
		this.pushAllowFlag = root.getInt("pushAllowFlag");
		this.pushRegistrationID = root.getString("pushRegistrationID");
		this.pushServiceType = root.getInt("pushServiceType");
		this.serviceCode = root.getString("serviceCode");
		this.userKey= root.getString("userKey");
		this.version = root.getString("version");
	}

	public  PushInfo(String jsonData) throws Exception
	{
		JSONObject root = new JSONObject(jsonData);
		parsedJsonData(root);

	}
	
	public  PushInfo(JSONObject root) throws Exception
	{
		parsedJsonData(root);
	}

	public JSONObject getJsonObject()
	{
		JSONObject root = new JSONObject();

		try {
			root.put("CN", this.CN);
			root.put("pushAllowFlag", this.pushAllowFlag);
			root.put("pushRegistrationID", this.pushRegistrationID);
			root.put("pushServiceType", this.pushServiceType);
			root.put("serviceCode", this.serviceCode);
			root.put("userKey", this.userKey);
			root.put("version", this.version);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return root;
	}
	
	
}
