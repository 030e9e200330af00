/*
 * Abstract Android Handler that holds the parsed result of an HTTP response in public fields for
 * the connectors. A connector calls one of the set methods on its background thread and then sends
 * an empty message. The subclass's handleMessage then reads errorCode, errorMessage,
 * responseString, token or headers on the handler's thread. errorCode 0 means success, and each
 * set method uses -1 for its own failures.
 */
package com.ralnomex.login;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.net.URLDecoder;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;

public abstract class HttpResponseHandler extends Handler{
	public int errorCode;
	public String errorMessage;
	public String responseString;
	public Header[] headers;
	public String token;
	
	public void setResponseForToken(HttpResponse response){
		// Only errorCode is reset here, so token, errorMessage and responseString may keep values
		// from an earlier call.
		errorCode = -1;
		if(response != null){
			Header header = response.getLastHeader("ResultCode");
			String code;
			// A missing ResultCode header counts as -1 and takes the failure branch below. A
			// non-numeric value makes parseInt throw NumberFormatException.
			if(header != null)
				code = header.getValue();
			else
				code = "-1";
			
			errorCode = Integer.parseInt(code);
			if(errorCode == 0){ //Successful.
				if(response.containsHeader("PersistentSignToken") == true){
					Header per = response.getLastHeader("PersistentSignToken");
					token = per.getValue();
				} //end of if
				
				try{
					responseString = EntityUtils.toString(response.getEntity());
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					errorCode = -1;
				}
				
			} else { //Authentication fails.
				header = response.getLastHeader("ResultMessage");
				if(header != null){
					errorMessage = header.getValue();
					// The header value is URL-decoded, so "Bad%20login" becomes "Bad login".
					errorMessage = URLDecoder.decode(errorMessage);
				}
				else{
					errorMessage = "서버에 접속할 수 없습니다. 잠시후 다시 시도해주시기 바랍니다.";
				}
			} //end of if
		} //end of if
	}
	
	public void setResponseData(HttpResponse response){
		if(response == null){
			errorCode = -1;
			responseString = "Error! Response string is null.";
			return;
		}
		
		try {
			errorCode = 0;
			responseString = EntityUtils.toString(response.getEntity());
			// An empty body counts as a failure and is stored as "".
			if(responseString == null || responseString.length() < 1){
				errorCode = -1;
				responseString = "";
			}
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			errorCode = -1;
			responseString = "";
		}
	}
	
	public void setResponseForCookies(HttpResponse res){
		// A null res (no response received) is handled as an error.
		if(res != null && res.getStatusLine().getStatusCode() == 200){
			errorCode = 0;
			headers = res.getHeaders("Set-Cookie");
			StringBuilder cookies = new StringBuilder();
			for (Header h : headers) {
				String val = h.getValue(); 
				// Only the name=value part before the first semicolon is kept, so "a=1; Path=/"
				// and "b=2" give "a=1; b=2; ". With no Set-Cookie headers the result is "".
				val = val.split(";")[0];
				cookies.append(val.concat("; "));
			}
			
			responseString = cookies.toString();
			if(responseString == null)
				responseString = "";
				
		} else{
			errorCode = -1;
			responseString = "로그인 중 에러가 발생하였습니다. 로그인 정보를 확인하세요.";
		}
		
	}
	
	@Override
	public abstract void handleMessage(Message msg);
	
}
