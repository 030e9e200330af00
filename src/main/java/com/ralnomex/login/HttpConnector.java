/*
 * Sends a form-encoded POST on a background thread, making up to reconnectCount attempts, and
 * hands the response to an HttpResponseHandler. Callers set the URL, form fields, headers,
 * encoding and timeout through setters before execute. makeHttpPost and makeEntity turn those into
 * one request that every attempt reuses. The Integer passed to execute picks how the response is
 * parsed: 0 as a plain body, 1 as a token reply, 2 as cookies. Each handled outcome ends with an
 * empty message, so handleMessage reads the parsed fields on the handler's own thread.
 */
package com.ralnomex.login;

import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpConnector extends AsyncTask<Integer, Integer, Integer>{
	public static final int SUCCESS = 0;
	public static final int FAIL = 1;
	
	private String url;
	/**
	 * This counts attempts, not extra retries: 3 allows at most three requests, and 0 skips the
	 * network and goes straight to the code after the loop.
	 */
	private int reconnectCount = 3;
	/**
	 * Form fields and headers are kept in HashMaps, so a repeated key keeps only its last value
	 * and the send order is not defined.
	 */
	private Map<String, String> entity;
	private Map<String, String> header;
	private String encoding;
	/**
	 * In milliseconds, applied to the connect timeout, the socket read timeout and the
	 * connection-manager wait.
	 */
	private int timeout = 10000;
	private HttpClient client;
	ResponseHandler reshandler;
	private HttpResponse response;
	private String result;
	/**
	 * This must be set before execute, because doInBackground uses it without a null check.
	 */
	private HttpResponseHandler handler;
	
	public HttpConnector(String url){
		this.url = url;
		entity = new HashMap<String, String>();
		header = new HashMap<String, String>();
		reshandler = new BasicResponseHandler();
	}
	
	public HttpConnector(){
		url = "";
		entity = new HashMap<String, String>();
		header = new HashMap<String, String>();
		reshandler = new BasicResponseHandler();
	}
	
	public void setEncoding(String encoding){
		this.encoding = encoding; 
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
	
	public void setHandler(HttpResponseHandler handler){
		this.handler = handler;
	}
	
	
	private HttpPost makeHttpPost(){
		HttpPost request = new HttpPost(url);
		Vector<BasicNameValuePair> nameValue = new Vector<BasicNameValuePair>();
		
		Set<String> keys = entity.keySet();
		for(String key: keys){
			nameValue.add(new BasicNameValuePair(key, entity.get(key)));
		}
		
		keys = header.keySet();
		for(String key: keys){
			request.addHeader(key, header.get(key));
		} 
		
		request.setEntity(makeEntity(nameValue));
		return request;
	}
	
	private HttpEntity makeEntity(Vector<BasicNameValuePair> nameValue){
		HttpEntity result = null;
		try {
			// A null or empty encoding falls back to the library's default charset. A named
			// charset is used both to encode the fields and as the entity's Content-Encoding.
			if(encoding != null && encoding.equals("") == false){
				result = new UrlEncodedFormEntity(nameValue, encoding);
				((UrlEncodedFormEntity)result).setContentEncoding(encoding);
			} else {
				result = new UrlEncodedFormEntity(nameValue);
			}
		} catch (UnsupportedEncodingException e) {
			// For an unsupported charset name the method returns null, and the POST is then sent
			// without a body.
			e.printStackTrace();
		}
		return result;
	}
	
	@Override
	protected Integer doInBackground(Integer... param) {
		HttpPost request = makeHttpPost();
		// A new client is made for each execution, and every return path below shuts down its
		// connection manager.
		client =  new DefaultHttpClient();
		
		HttpParams params = client.getParams();
		HttpConnectionParams.setConnectionTimeout(params, timeout);
		HttpConnectionParams.setSoTimeout(params, timeout);
		ConnManagerParams.setTimeout(params, timeout);
		
		result = "";
		
		// An exception from execute, such as a timeout, moves on to the next attempt. With a mode
		// value other than 0, 1 or 2, no branch matches, so the request is sent on every pass and
		// the task ends with FAIL and no handler message.
		for(int i=0; i<reconnectCount; i++){
			try {
				response = client.execute(request);
				// Mode 0 accepts the first response of any status code.
				if(param[0] == 0){
					handler.setResponseData(response);
					handler.sendEmptyMessage(0);
					client.getConnectionManager().shutdown();
					return SUCCESS;
				} else if(param[0] == 1){
					// Branches on the errorCode of this response. With -1 the loop goes on to
					// another attempt. Any other value is handed on and returned.
					handler.setResponseForToken(response);
					int errorCode = handler.errorCode;
					if( errorCode == -1 ) {
						
					} else if(errorCode == 0) {
						handler.sendEmptyMessage(0);
						client.getConnectionManager().shutdown();
						return SUCCESS;
					} else {
						handler.sendEmptyMessage(0);
						client.getConnectionManager().shutdown();
						return FAIL;
					}
				} else if(param[0] == 2){
					// Mode 2 returns SUCCESS whenever a response arrived. The handler's errorCode
					// shows whether the status was 200.
					handler.setResponseForCookies(response);
					handler.sendEmptyMessage(0);
					client.getConnectionManager().shutdown();
					return SUCCESS;
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				continue;
			} //end of catch
		} //end of for
		// After all attempts, the handler still gets a message. Mode 0 gets null, which sets
		// errorCode -1. Modes 1 and 2 re-parse the last response received, or get null when
		// none was received, which sets errorCode -1 as well.
		if(param[0] == 0){
			handler.setResponseData(null);
			handler.sendEmptyMessage(0);
		} else if(param[0] == 1){
			handler.setResponseForToken(response);
			handler.sendEmptyMessage(0);
		} else if(param[0] == 2){
			handler.setResponseForCookies(response);
			handler.sendEmptyMessage(0);
		}
		client.getConnectionManager().shutdown();
		return FAIL;
	}
	
}
