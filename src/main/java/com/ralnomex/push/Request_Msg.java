/*
 * Common type for every request message, so that send can serialize any of them through
 * getJsonString.
 */
package com.ralnomex.push;

public interface Request_Msg {
	public String getJsonString();
}
