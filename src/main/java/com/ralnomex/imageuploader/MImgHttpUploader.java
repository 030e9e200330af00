/*
 * Uploads a bitmap as a JPEG in a multipart POST on a background thread and reports the resulting
 * URL through an Android Handler. doInBackground calls doFileUpload, which writes the image,
 * parses the JSON reply and sends the "url" value, or "Error", to the handler under the key
 * "result". onPostExecute then sends an extra "Error" message when doFileUpload returned anything
 * but 1. setHandler must be called before execute, because both the success path and the failure
 * path send to the handler.
 */
package com.ralnomex.imageuploader;

import android.graphics.Bitmap;
import android.net.ParseException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class MImgHttpUploader extends AsyncTask<Bitmap, byte[], Integer> {
	/**
	 * The reply from this endpoint is read as a JSON array whose first object may carry a "url"
	 * field.
	 */
	static final private String FILE_UPLOAD_URL="http://fileup.example/upload/fileUpload";
	private Handler m_handler;
	
	public void setHandler(Handler outHandler) {
		m_handler = outHandler;
	}
	@Override
	protected Integer doInBackground(Bitmap... params) {
		Integer result=Integer.valueOf(1);
		try {
			// Only the first bitmap passed to execute is uploaded. doFileUpload catches its own
			// exceptions and returns 0 on failure and 1 otherwise.
			result=doFileUpload(params[0]);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	private byte[] bitmapToByteArray( Bitmap bitmap ) {
	    ByteArrayOutputStream stream = new ByteArrayOutputStream() ;
	    // Quality 50 of 100 gives a smaller upload at the cost of image detail. The whole JPEG is
	    // held in memory before it is written.
	    bitmap.compress( Bitmap.CompressFormat.JPEG, 50, stream) ;
	    byte[] byteArray = stream.toByteArray() ;
	    return byteArray ;
	}
	
	/**
	 * 실패한 경우 "Error" 결과를 핸들러로 던져서 처리한다.
	 */
	@Override
	protected void onPostExecute(Integer result) {
		// Result 1 means doFileUpload has already sent the URL or "Error" itself, so nothing more
		// is sent here. Result 0 adds an "Error" message. For example, a reply of [] makes
		// getJSONObject(0) throw, the exception is caught and 0 is returned, so this branch sends
		// "Error".
		switch(result) {
		case 1:

			break;
		default:
			Bundle tmpData=new Bundle();
        	tmpData.putString("result", "Error");
        	Message msg=new Message();
        	msg.setData(tmpData);
        	m_handler.sendMessage(msg);
			break;
		}
		
	}

	public Integer doFileUpload(Bitmap image) {
		try {
			URL url = new URL(FILE_UPLOAD_URL);
            URLConnection conn = url.openConnection();
         
          //Set the boundary 생성
            String boundary = "0xKhTmLbOuNdArY";
         
          //Set Header Property ( Including Boundary )
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            conn.setDoOutput(true);
          //Output Buffer 생성
            DataOutputStream dos =  new DataOutputStream(conn.getOutputStream());
         
          //Write Post Body for BLOB File
            
          String contentName = "userFile";

          String fileName = "appHybrid.png";

           StringBuilder postBodyBuilder = new StringBuilder();
           // The part starts with a CRLF and the boundary line, then its headers and a blank line.
           // The raw JPEG follows, and the closing boundary ends with two dashes.
           postBodyBuilder.append("\r\n").append("--").append(boundary).append("\r\n");
           postBodyBuilder.append("Content-Disposition: form-data; name=\"").append(contentName).append("\";filename=\"")
          .append(fileName).append("\"\r\n");

           postBodyBuilder.append("Content-Type: application/octet-stream\r\n\r\n");
           
           
           dos.writeBytes(postBodyBuilder.toString());
         
           byte[] imageBytes=bitmapToByteArray(image);

           
           int imgSize=imageBytes.length;
           dos.write(imageBytes, 0, imgSize);
           
           dos.writeBytes("\r\n--" + boundary + "--\r\n");

            dos.flush();
         
            // Reading the header fields completes the request, so the body written above is sent
            // before the response stream is opened.
            conn.getHeaderFields();
            DataInputStream dis = new DataInputStream(conn.getInputStream());
            
            // Reads until the end of the response, which may arrive in several parts.
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int count; (count = dis.read(buffer)) != -1; ) {
            	body.write(buffer, 0, count);
            }
            dis.close();
            // Decoded with the platform default charset.
            String readStr=new String(body.toByteArray());
        	JSONArray jArray=new JSONArray(readStr);
        	JSONObject jObject=jArray.getJSONObject(0);
        	String urlStr;
        	// For example, [{"url":"x"}] sends "x" under "result". An object without "url" sends
        	// "Error", but doFileUpload still returns 1.
        	if(jObject.has("url")) {
        		urlStr=jObject.getString("url");
        	} else {
        		urlStr="Error";
       
        	}
        	Bundle tmpData=new Bundle();
        	tmpData.putString("result", urlStr);
        	Message msg=new Message();
        	msg.setData(tmpData);
        	m_handler.sendMessage(msg);
            
            dos.close();
            
		} catch(Exception e) {
			e.printStackTrace();
			return 0; 
		}
		return 1;
	}
         

}
