/*
 * Builds and runs one Apache HttpClient request per execute call, with a configurable method,
 * charset, timeouts and multi-valued headers. A body is either a map of form parameters or a
 * JSONObject. Form data becomes a URL-encoded entity for POST, PUT and DELETE, and a query string
 * for GET and unknown methods. Each call creates its own DefaultHttpClient. The overloads that
 * take a ResponseHandler read the body to a String and shut the client down. The HttpResponse
 * overloads return the response with the client still open so the caller can read the entity.
 * request keeps the last built request.
 */
package com.ralnomex.login;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class NewHttpConnector {
	/**
	 * Both timeouts are in milliseconds, so the defaults are 10 seconds each, applied to the
	 * client in every execute call.
	 */
	public static final int CONNECTION_TIMEOUT_DEFAULT=10000;
	public static final int SO_TIMEOUT_DEFAULT=10000;
	public static final String METHOD_DEFAULT="POST";
	public static final String ENCODING_DEFAULT = "UTF-8";	
	
	protected HttpUriRequest request=null;
	protected String url;
	protected String method;
	protected String encoding;
	protected int soTimeout;
	protected int connectionTimeout;
	/**
	 * Header name mapped to every value added under it, so one name can be sent several times.
	 */
	protected Map<String, List<String>> headers;
	
	/**
	 * The constructors differ only in whether method and encoding are given; missing ones default
	 * to POST and UTF-8.
	 */
	public NewHttpConnector(String url) {
		this.url = url;
		this.method = METHOD_DEFAULT;
		this.encoding = ENCODING_DEFAULT;
		this.soTimeout = SO_TIMEOUT_DEFAULT;
		this.connectionTimeout=CONNECTION_TIMEOUT_DEFAULT;
		this.headers = new HashMap<String, List<String>>();
	}
	
	public NewHttpConnector(String url, String method) {
		this.url = url;
		this.method = method;
		this.encoding = ENCODING_DEFAULT;
		this.soTimeout = SO_TIMEOUT_DEFAULT;
		this.connectionTimeout=CONNECTION_TIMEOUT_DEFAULT;
		this.headers = new HashMap<String, List<String>>();
	}
	
	public NewHttpConnector(String url, String method, String encoding) {
		this.url = url;
		this.method = method;
		this.encoding = encoding;
		this.soTimeout = SO_TIMEOUT_DEFAULT;
		this.connectionTimeout=CONNECTION_TIMEOUT_DEFAULT;
		this.headers = new HashMap<String, List<String>>();
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	public String getUrl() {
		return url;
	}
	
	public void setMethod(String method) {
		this.method = method;
	}
	
	public String getMethod() {
		return method;
	}
	
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
	
	public String getEncoding() {
		return encoding;
	}
	
	public void setSoTimeout(int soTimeout) {
		this.soTimeout = soTimeout;
	}
	
	public int getSoTimeout() {
		return soTimeout;
	}
	
	public void setconnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}
	
	public int getconnectionTimeout() {
		return connectionTimeout;
	}
	
	/**
	 * Appends to any existing values for the key rather than replacing them; removeHeaders drops
	 * all values for a name.
	 */
	public void addHeader(String key, String value) {
		List<String> valueList = headers.get(key);
		
		if (valueList == null) {
			valueList = new ArrayList<String>();
		}
		
		valueList.add(value);
		headers.put(key, valueList);
	}
	
	public void removeHeaders(String key) {
		headers.remove(key);
	}
	
	/**
	 * Only call this for a key that has been added; a missing key gives a null list here.
	 */
	public String[] getHeaders(String key) {
		List<String> valueList = headers.get(key);
		String[] arrayValueList = valueList.toArray(new String[valueList.size()]);
		return arrayValueList;
	}
	
	/**
	 * Builds the request for the current method, sends it, and returns whatever the handler makes
	 * of the response. The client is shut down after the response is read.
	 */
	public String execute(Map<String, String> param, ResponseHandler<String> handler) throws ClientProtocolException, IOException {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		
		HttpParams httpParams = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeout);
		HttpConnectionParams.setSoTimeout(httpParams, soTimeout);
		
		// Method names are compared case-sensitively, so "post" falls through to the final GET
		// branch.
		if (method.equals("POST")) {
			request = makeHttpPostRequest(param);
		} 
		else if (method.equals("GET")) {
			request = makeHttpGetRequest(param);
		}
		else if (method.equals("PUT")) {
			request = new HttpPut(url);
			UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(makeEntity(param), encoding);
			((HttpPut)request).setEntity(urlEncodedFormEntity);
		} 
		else if (method.equals("DELETE")) {
			request = new HttpDeleteWithBody(url);
			UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(makeEntity(param), encoding);
			((HttpDeleteWithBody)request).setEntity(urlEncodedFormEntity);
		} 
		else if (method.equals("HEAD")) {
			request = new HttpHead(url);
		} 
		else if (method.equals("OPTIONS")) {
			request = new HttpOptions(url);
		}
		else if (method.equals("TRACE")) {
			request = new HttpTrace(url);
		}
		else {
			// Any unrecognised method is sent as a GET with the parameters in the query string.
			// HEAD, OPTIONS and TRACE ignore the parameters.
			request = makeHttpGetRequest(param);
		}
		
		
		// POST and GET requests already got the headers inside makeHttpPostRequest and
		// makeHttpGetRequest, so only the other methods get them here; this keeps each header from
		// being added twice.
		if (method.equals("POST") == false && method.equals("GET") == false) {
			Set<String> keys = headers.keySet();
			Iterator<String> it = keys.iterator();
			while (it.hasNext()) {
				String key = it.next();
				List<String> valueList = headers.get(key);
				
				for (String value : valueList) {
					request.addHeader(key, value);
				}
			}
		}
		
		String resultBody = httpClient.execute(request, handler);
		httpClient.getConnectionManager().shutdown();
		
		return resultBody;
	}
	
	/**
	 * Same request building as the handler overload, but it returns the raw response and leaves
	 * the client open, since closing it first would cut off the unread entity.
	 */
	public HttpResponse execute(Map<String, String> param) throws ClientProtocolException, IOException {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		
		HttpParams httpParams = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeout);
		HttpConnectionParams.setSoTimeout(httpParams, soTimeout);
		
		if (method.equals("POST")) {
			request = makeHttpPostRequest(param);
		} 
		else if (method.equals("GET")) {
			request = makeHttpGetRequest(param);
		}
		else if (method.equals("PUT")) {
			request = new HttpPut(url);
			UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(makeEntity(param), encoding);
			((HttpPut)request).setEntity(urlEncodedFormEntity);
		} 
		else if (method.equals("DELETE")) {
			request = new HttpDeleteWithBody(url);
			UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(makeEntity(param), encoding);
			((HttpDeleteWithBody)request).setEntity(urlEncodedFormEntity);
		} 
		else if (method.equals("HEAD")) {
			request = new HttpHead(url);
		} 
		else if (method.equals("OPTIONS")) {
			request = new HttpOptions(url);
		}
		else if (method.equals("TRACE")) {
			request = new HttpTrace(url);
		}
		else {
			request = makeHttpGetRequest(param);
		}

    	
		if (method.equals("POST") == false && method.equals("GET") == false) {
			Set<String> keys = headers.keySet();
			Iterator<String> it = keys.iterator();
			while (it.hasNext()) {
				String key = it.next();
				List<String> valueList = headers.get(key);
				
				for (String value : valueList) {
					request.addHeader(key, value);
				}
			}
		}
		
		HttpResponse resultBody = httpClient.execute(request);
		
		return resultBody;
	}
	
	/**
	 * Sends the JSON as a UTF-8 body for POST, PUT and DELETE, whatever the encoding field holds.
	 * GET, HEAD, OPTIONS, TRACE and unknown methods send no body.
	 */
	public String execute(JSONObject json,ResponseHandler<String> handler) throws ClientProtocolException, IOException {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		
		HttpParams httpParams = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeout);
		HttpConnectionParams.setSoTimeout(httpParams, soTimeout);
		
		StringEntity entity = new StringEntity(json.toString(), "utf-8");
		
		if (method.equals("POST")) {
			request = new HttpPost(url);
			((HttpPost)request).setEntity(entity);
		} 
		else if (method.equals("GET")) {
			request = new HttpGet(url);
		}
		else if (method.equals("PUT")) {
			request = new HttpPut(url);
			((HttpPut)request).setEntity(entity);
		} 
		else if (method.equals("DELETE")) {
			request = new HttpDeleteWithBody(url);
			((HttpDeleteWithBody)request).setEntity(entity);
		} 
		else if (method.equals("HEAD")) {
			request = new HttpHead(url);
		} 
		else if (method.equals("OPTIONS")) {
			request = new HttpOptions(url);
		}
		else if (method.equals("TRACE")) {
			request = new HttpTrace(url);
		}
		else {
			request = new HttpGet(url);
		}
		
		// No request here was built by a helper, so headers are added for every method.
		Set<String> keys = headers.keySet();
		Iterator<String> it = keys.iterator();
		while (it.hasNext()) {
			String key = it.next();
			List<String> valueList = headers.get(key);
			
			for (String value : valueList) {
				request.addHeader(key, value);
			}
		}
		
		// setHeader replaces any Content-type added through addHeader, so JSON requests always
		// declare application/json.
		request.setHeader("Content-type", "application/json");
		
		String resultBody = httpClient.execute(request, handler);
		httpClient.getConnectionManager().shutdown();
		
		return resultBody;
	}
	
	/**
	 * JSON counterpart of the raw-response overload; the client is not shut down, so the caller's
	 * read of the entity can finish.
	 */
	public HttpResponse execute(JSONObject json) throws ClientProtocolException, IOException {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		
		HttpParams httpParams = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeout);
		HttpConnectionParams.setSoTimeout(httpParams, soTimeout);
		
		StringEntity entity = new StringEntity(json.toString(), "utf-8");
		
		if (method.equals("POST")) {
			request = new HttpPost(url);
			((HttpPost)request).setEntity(entity);
		} 
		else if (method.equals("GET")) {
			request = new HttpGet(url);
		}
		else if (method.equals("PUT")) {
			request = new HttpPut(url);
			((HttpPut)request).setEntity(entity);
		} 
		else if (method.equals("DELETE")) {
			request = new HttpDeleteWithBody(url);
			((HttpDeleteWithBody)request).setEntity(entity);
		} 
		else if (method.equals("HEAD")) {
			request = new HttpHead(url);
		} 
		else if (method.equals("OPTIONS")) {
			request = new HttpOptions(url);
		}
		else if (method.equals("TRACE")) {
			request = new HttpTrace(url);
		}
		else {
			request = new HttpGet(url);
		}
		
		Set<String> keys = headers.keySet();
		Iterator<String> it = keys.iterator();
		while (it.hasNext()) {
			String key = it.next();
			List<String> valueList = headers.get(key);
			
			for (String value : valueList) {
				request.addHeader(key, value);
			}
		}
		
		request.setHeader("Content-type", "application/json");
		
		HttpResponse resultBody = httpClient.execute(request);
		
		return resultBody;
	}
	
	/**
	 * Copies all stored headers, then encodes the parameters as a form body in the configured
	 * charset.
	 */
	protected HttpPost makeHttpPostRequest(Map<String,String> paramlist) throws UnsupportedEncodingException {
		HttpPost httpRequest = new HttpPost(url);
		
		Set<String> keys = headers.keySet();
		Iterator<String> it = keys.iterator();
		while (it.hasNext()) {
			String key = it.next();
			List<String> valueList = headers.get(key);
			
			for (String value : valueList) {
				httpRequest.addHeader(key, value);
			}
		}
		
		UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(makeEntity(paramlist), encoding);
		httpRequest.setEntity(urlEncodedFormEntity);
		return httpRequest;
	}
	
	/**
	 * Parameters go into the URL rather than a body, with the same header copying as the POST
	 * builder.
	 */
	protected HttpGet makeHttpGetRequest(Map<String,String> paramlist) throws MalformedURLException {
		String urlString = appendQueryToUrl(makeEntity(paramlist));
		
		HttpGet httpRequest = new HttpGet(urlString);
		
		Set<String> keys = headers.keySet();
		Iterator<String> it = keys.iterator();
		while (it.hasNext()) {
			String key = it.next();
			List<String> valueList = headers.get(key);
			
			for (String value : valueList) {
				httpRequest.addHeader(key, value);
			}
		}
		return httpRequest;
	}
	
	/**
	 * A null map yields an empty list, and pair order follows the map's own iteration order.
	 */
	protected List<BasicNameValuePair> makeEntity(Map<String,String> params) {
		List<BasicNameValuePair> paramsList = new ArrayList<BasicNameValuePair>();
		if (params != null) {
			Set<String> keys = params.keySet();
	        Iterator<String> it = keys.iterator();
	        
			while(it.hasNext()) {
				String key = it.next();
				paramsList.add(new BasicNameValuePair(key, params.get(key)));
			}
		}
		return paramsList;
	}
	
	/**
	 * Joins with "&" when the URL already has a query and with "?" otherwise. Example: base
	 * ".../p?a=1" plus b=2 gives ".../p?a=1&b=2". An empty list still appends the separator with
	 * nothing after it.
	 */
	private String appendQueryToUrl(List<BasicNameValuePair> paramList) throws MalformedURLException {
		String urlToReturn = url;
		if (paramList != null) {
			// parse original url to check for an existing query
			URL mUrl = new URL(url);
		
			String query = mUrl.getQuery();
			if (query != null) {
				// append query pairs
				urlToReturn = url.concat("&").concat(URLEncodedUtils.format(paramList, encoding));
			} 
			else {
				// create & append query
				urlToReturn = url.concat("?").concat(URLEncodedUtils.format(paramList, encoding));
			}
			
		}
		return urlToReturn;
	}

	
	/**
	 * A DELETE request that can carry an entity, since HttpEntityEnclosingRequestBase provides
	 * setEntity, which the DELETE branches use for form or JSON bodies.
	 */
	protected class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase {
	    public static final String METHOD_NAME = "DELETE";
	    public String getMethod() { return METHOD_NAME; }

	    /**
	     * URI.create throws IllegalArgumentException on a string that is not a valid URI.
	     */
	    public HttpDeleteWithBody(final String uri) {
	        super();
	        setURI(URI.create(uri));
	    }
	    public HttpDeleteWithBody(final URI uri) {
	        super();
	        setURI(uri);
	    }
	    public HttpDeleteWithBody() { super(); }
	}

}
