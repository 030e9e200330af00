/*
 * Runs a GET with the configured headers on a background thread and posts the body text to an
 * Android Handler under the key "result". It makes up to reconnectCount attempts, and an exception
 * moves on to the next one. The first attempt that gets a response of any status ends the task
 * with SUCCESS. If no attempt succeeds, "fail" is posted instead and FAIL is returned.
 */
package com.ralnomex.login;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpConnectorForGet extends AsyncTask<Void, Integer, Integer>{
	public static final int SUCCESS = 0;
	public static final int FAIL = 1;
	
	private String url;
	/**
	 * This counts attempts, not extra retries, so 0 or less goes straight to the "fail" message.
	 */
	private int reconnectCount = 3;
	private Map<String, String> entity;
	private Map<String, String> header;
	/**
	 * In milliseconds, used for the connect timeout, the socket read timeout and the
	 * connection-manager wait.
	 */
	private int timeout = 10000;
	ResponseHandler reshandler;
	private HttpResponse response;
	/**
	 * The value is kept after the task ends, so getResultString returns the last body read. It
	 * stays "" when the response has no entity.
	 */
	private String result;
	private Handler handler;
	
	public HttpConnectorForGet(String url){
		this.url = url;
		entity = new HashMap<String, String>();
		header = new HashMap<String, String>();
		reshandler = new BasicResponseHandler();
	}
	
	public HttpConnectorForGet(){
		url = "";
		entity = new HashMap<String, String>();
		header = new HashMap<String, String>();
		reshandler = new BasicResponseHandler();
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	public void setTimeout(int milSec){
		timeout = milSec;
	}
	
	public void setReconnectCount(int count){
		reconnectCount = count;
	}
	
	public void addEntity(String key, String value){
		entity.put(key, value);
	}
	
	public void addHeader(String key, String value){
		header.put(key, value);
	}
	
	public String getResultString(){
		return result;
	}
	
	public void setHandler(Handler handler){
		this.handler = handler; 
	}
	
	@Override
	protected Integer doInBackground(Void... param) {
		HttpClient client =  new DefaultHttpClient();
		
		HttpParams params = client.getParams();
		HttpConnectionParams.setConnectionTimeout(params, timeout);
		HttpConnectionParams.setSoTimeout(params, timeout);
		ConnManagerParams.setTimeout(params, timeout);
		
		HttpGet request = new HttpGet(url);
		// Headers come from a HashMap, so a repeated key keeps only its last value and the order
		// is not defined.
		Set<String> keys = header.keySet();
		for(String key: keys){
			request.addHeader(key, header.get(key));
		} 
		
		result = "";
		for(int i=0; i<reconnectCount; i++){
			try {
				response = client.execute(request);

				HttpEntity entity = response.getEntity();
				if (entity != null) {
				    result = EntityUtils.toString(response.getEntity());
				}
			
				// A null handler is allowed: the request still runs and only the message is
				// skipped.
				if(handler!= null){
					Message msg = new Message();
					Bundle data = new Bundle();
					data.putString("result", result);
					msg.setData(data);
					handler.sendMessage(msg);
				}
				client.getConnectionManager().shutdown();
				return SUCCESS;
				
			} catch (Exception e) {
				e.printStackTrace();
				continue;
			} //end of catch
		} //end of for
		
		// This is reached only after every attempt threw, or when reconnectCount is 0 or less.
		if(handler!= null){
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("result", "fail");
			msg.setData(data);
			handler.sendMessage(msg);
		}
		client.getConnectionManager().shutdown();
		return FAIL;
	}
	
}
