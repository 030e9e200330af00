/*
 * Holds a device's firmware version, key, model name, OS version, type, MAC address and SIM
 * operator name, and converts them to and from a flat JSON object keyed by the field names. The
 * request classes embed getJsonObject's output under "mobileDeviceInfo", and the response classes
 * rebuild it through the JSONObject constructor. Both JSON constructors share parsedJsonData, so
 * reading and writing use the same keys.
 */
package com.ralnomex.push;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileDeviceInfo {
	public String deviceFirmwareVersion;
	public String deviceKey;
	public String deviceModelName;
	public String deviceOSVersion;
	public int deviceType;
	public String macAddress;
	public String simOperatorName;
	
	public MobileDeviceInfo()
	{
		this.deviceFirmwareVersion = new String();
		this.deviceKey = new String();
		this.deviceModelName = new String();
		this.deviceOSVersion = new String();
		this.deviceType = 0;
		this.macAddress = new String();
		this.simOperatorName = new String();
	}
	
	/**
	 * No type is passed, so deviceType is always set to 0; the string arguments are stored as
	 * given, including null.
	 */
	public MobileDeviceInfo(String firmwareversion, 
							String deviceKey, 
							String modelname,
							String osversion, 
							String macadress, 
							String simoperatorname)
	{
			deviceFirmwareVersion = firmwareversion;
			this.deviceKey = deviceKey;
			deviceModelName = modelname;
			deviceOSVersion = osversion;
			deviceType = 0;
			macAddress = macadress;
			simOperatorName = simoperatorname;
	}

	/**
	 * Every key is required: the first missing key, or a non-numeric deviceType, throws before the
	 * later fields are set, and the exception leaves the constructor.
	 */
	private void parsedJsonData(JSONObject root) throws Exception
	{
		this.deviceFirmwareVersion = root.getString("deviceFirmwareVersion");
		this.deviceKey= root.getString("deviceKey");
		this.deviceModelName = root.getString("deviceModelName");
		this.deviceOSVersion = root.getString("deviceOSVersion");
		this.deviceType = root.getInt("deviceType");
		this.macAddress = root.getString("macAddress");
		this.simOperatorName = root.getString("simOperatorName");
	}
	
	public MobileDeviceInfo(String jsonData) throws Exception
	{
		JSONObject root = new JSONObject(jsonData);
		parsedJsonData(root);
	}
	
	public MobileDeviceInfo(JSONObject root) throws Exception
	{
		parsedJsonData(root);
	}
	
	/**
	 * A new object is built on each call. A null field is left out, because org.json's put removes
	 * a key whose value is null, and a JSONException is only printed.
	 */
	public JSONObject getJsonObject()
	{
		JSONObject root = new JSONObject();

		try {
			root.put("deviceFirmwareVersion", this.deviceFirmwareVersion);
			root.put("deviceKey", this.deviceKey);
			root.put("deviceModelName", this.deviceModelName);
			root.put("deviceOSVersion", this.deviceOSVersion);
			root.put("deviceType", this.deviceType);
			root.put("macAddress", this.macAddress);
			root.put("simOperatorName", this.simOperatorName);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return root;
	}

}
