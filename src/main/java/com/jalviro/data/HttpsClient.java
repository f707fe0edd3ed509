/*
 * Sends a POST with a form-urlencoded body over HTTP or HTTPS, chosen by the URL prefix, and
 * returns an HttpResult that holds the response headers plus either the body text or a redirect
 * target. A failure while sending or reading is reported through the reason codes, while a failure
 * before the connection is opened makes post return null. The connection in use is kept in a
 * volatile field so that cancel can disconnect it from another thread. The HTTPS path installs
 * process-wide default socket factory and hostname verifier objects, which check certificates and
 * names against the platform defaults.
 */
package com.jalviro.data;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpsClient {
	/**
	 * Timeouts are given in seconds, and a value of 0 leaves the connection's own setting
	 * unchanged.
	 */
	public int connTimeOut = 10;
	public int recvTimeOut = 30;
	/**
	 * Outcome of one request: reason holds one of the RESULT_ codes, and response or redirectURL
	 * is filled depending on that reason.
	 */
	public  static class HttpResult {
		public final static String REDIRECT_HEADER = "location";
		public static final int RESULT_OK = 0;
		public static final int RESULT_IO_FAIL = 1;
		public static final int RESULT_TIME_OUT = 2;
		public static final int RESULT_FAIL = 3;
		public static final int RESULT_REDIRECT = 4;
		public int reason;
		public String redirectURL;
		public String response;
		public Map<String, List<String>> headers;
		
		
		public HttpResult(String response) {
			reason = RESULT_OK;
			this.response = response;
		}
		public HttpResult(int result, String redirectURL) {
			reason = result;
			response = null;
			this.redirectURL = redirectURL;
		}
		@Override
		public String toString() {
			return String.format("R:%d,data:%s,url:%s,headers:%d", reason, response,redirectURL, headers != null ? headers.size() : 0);
		}
	
		/**
		 * The "Set-Cookie" lookup is case-sensitive. For example, the values "a=1; Path=/" and
		 * "b=2" join to "a=1;b=2", and a request with no cookie header gives null.
		 */
		public String getCookieString(boolean hasSecure) {
			if (headers == null)
				return null;
			List<String> cookieHeaders = headers.get("Set-Cookie");
			if (cookieHeaders == null) {
				return null;
			}
			else {
				StringBuffer buffer = new StringBuffer();
				for (int i =0; i < cookieHeaders.size(); i++) {
					String cookie = cookieHeaders.get(i);
					cookie = parseCookie(cookie, hasSecure);
					if (cookie != null) {
						if (buffer.length() != 0)
							buffer.append(';');
						buffer.append(cookie);
					}
				}
				return buffer.toString();
			}
		}
		// cookies marked "secure" are skipped when hasSecure is set
		private static String parseCookie(String cookie, boolean hasSecure) {
			LogManager.i("HTTP", "parse cookie:%s",  cookie);
			// The match is a case-sensitive substring test anywhere in the cookie text. For
			// "sid=x; Path=/; secure", hasSecure false returns "sid=x" and hasSecure true returns
			// null.
			if (cookie.indexOf("secure") >= 0) {
				if (!hasSecure) {
					String[] parts = cookie.split(";");				
					if (parts.length != 0)
						return parts[0];
					else
						return null;
				}
				else 
					return null;
			}
			else {
				String[] parts = cookie.split(";");				
				if (parts.length != 0)
					return parts[0];
				else
					return null;
			}
		}
		/**
		 * Keeps every value for a repeated header name in the order it was added.
		 */
		public void addHeader(String name, String value) {
			LogManager.i("HTTP", "add header:%s=>%s",name ,value);
			if (headers == null)
				headers = new HashMap<String, List<String>>();
			List<String> values = headers.get(name);
			if (values == null) {
				values = new ArrayList<String>();
				headers.put(name, values);
			}
			values.add(value);
		}
		/**
		 * A redirect replaces the OK reason with RESULT_REDIRECT, and response is left null.
		 */
		public boolean parseRedirectURL() {
			if (headers == null)
				return false;
			// The key is matched in any case ("Location" too), and only its first value is used.
			List<String> locations = null;
			for (Map.Entry<String, List<String>> entry : headers.entrySet())
				if (REDIRECT_HEADER.equalsIgnoreCase(entry.getKey()))
					locations = entry.getValue();
			if (locations == null || locations.size() == 0)
				return false;
			else {
				redirectURL = locations.get(0);
				reason = RESULT_REDIRECT;
				return true;
			}
		}
		
		
	}
	/**
	 * Written by post and read by cancel, and volatile so that a cancel on another thread sees the
	 * connection now in use.
	 */
	private volatile URLConnection connection;
	private void close(URLConnection conn) {
		try {
			if (conn != null) {	
				if (conn instanceof HttpsURLConnection)
					((HttpsURLConnection)conn).disconnect();
				else if (conn instanceof HttpURLConnection)
					((HttpURLConnection)conn).disconnect();
			}
		}
		catch (Exception e) {
			LogManager.i("HTTP", "http connect close failed:%s",e.getMessage());
			e.printStackTrace();
		}
	}
	/**
	 * Disconnecting from another thread makes the blocked read in post throw, and post then
	 * returns a failure result.
	 */
	public void cancel()  {
		if (connection != null) {
			LogManager.i("HTTP", "cancel http");
			close(connection);
			connection = null;
		}
			
	}
	/**
	 * The catch order matters: SocketTimeoutException is an IOException, so it has to be caught
	 * first to be reported as a timeout. Whatever happens, finally disconnects this connection.
	 */
	private HttpResult post(URLConnection connection, String data) {
		try  {
			this.connection = connection;
            LogManager.d("HTTP",  "Post data:%s", data);
            if (connTimeOut != 0)
            	connection.setConnectTimeout(connTimeOut * 1000);
            if (recvTimeOut != 0)
            	connection.setReadTimeout(recvTimeOut * 1000);
            if (connection instanceof HttpsURLConnection)
            	 ((HttpsURLConnection)connection).setRequestMethod("POST");
            else if (connection instanceof HttpURLConnection)
            	((HttpURLConnection)connection).setRequestMethod("POST");
            
            connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
            connection.setDoOutput(true);
            connection.setDoInput(true);
			// Writing the body opens the connection, and getHeaderFields below waits for the
			// response.
			connection.getOutputStream().write(data.getBytes());
			 HttpResult result = new HttpResult(HttpResult.RESULT_OK, null);
			
			// The platform map may include a null key for the status line, and it is copied like
			// any other key.
			Map<String, List<String>> headerFields = connection.getHeaderFields();
			for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) { 
				String key = entry.getKey();
				List<String> value = entry.getValue();
				int count = value.size();
				for (int i=0;i<count; i++) {
					result.addHeader(key, value.get(i));
				}
			  } 
			// When a Location header is present, the body is not read.
			if (result.parseRedirectURL()) {
				return result;
			}
			BufferedReader br = new BufferedReader(  
                    new InputStreamReader(connection.getInputStream()));
	      
	        String s;  
	      
	        StringBuffer sb = new StringBuffer();
	        LogManager.i("HTTP", "begin read response");
	        // readLine drops line terminators, so a multi-line body is joined with no separator
	        // between lines.
	        while ((s = br.readLine()) != null) {  
	            LogManager.i("HTTP", "read line:%s", s);
				sb.append(s);  
	        }
         LogManager.i("HTTP", "end read response");
         result.response = sb.toString();
         return result;         
		} 
		catch (SocketTimeoutException e1) {
			LogManager.i("HTTP", "socket timeout:%s",e1.getMessage());
			e1.printStackTrace();
            return new HttpResult(HttpResult.RESULT_TIME_OUT, null);
		}
		catch (IOException e) {
			LogManager.i("HTTP", "https client io exception:%s",e.getMessage());
			e.printStackTrace();
            return new HttpResult(HttpResult.RESULT_IO_FAIL, null);
		}
		catch (Exception e) {
			LogManager.i("HTTP", "https client exception:%s",e.getMessage());
			e.printStackTrace();
            return new HttpResult(HttpResult.RESULT_FAIL, null);
		}
		finally {
			close(connection);
		}
	}
	public HttpResult post(String url, String data)   {		
        if (url.startsWith("https://"))
        	return httpsPost(url, data);
        else
        	return httpPost(url, data);
	}
	private HttpResult httpPost(String url, String data)   { 
		HttpResult result = null;
		try {
			// An exception while opening the connection leaves result null, so the caller gets
			// null rather than an HttpResult.
			URLConnection conn = (HttpURLConnection)new URL(url).openConnection();
			result =  post(conn, data);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	private HttpResult httpsPost(String url, String data)   {            
		HttpResult result = null;
		try {			
        	SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, new TrustManager[] { new MyTrustManager() },
	            new SecureRandom());
	        // These are static defaults, so every HttpsURLConnection opened afterwards in the
	        // process uses them, not only this one.
	        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	        HttpsURLConnection
	            .setDefaultHostnameVerifier(new MyHostnameVerifier());
	        // A cast failure or malformed URL before post is called makes this method return null.
	        URLConnection conn = (HttpsURLConnection)new URL(url).openConnection();
			 
			 result =  post(conn, data);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	// validates certificates with the platform's default trust store
	public static class MyTrustManager implements X509TrustManager {
		/**
		 * Null when no X509 trust manager could be found, in which case every check throws and no
		 * certificate is accepted.
		 */
		private final X509TrustManager defaultTrustManager;

		/**
		 * factory.init with a null KeyStore loads the platform's default trusted certificates, and
		 * the first X509 manager found is used.
		 */
		public MyTrustManager() {
			X509TrustManager found = null;
			try {
				TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				factory.init((KeyStore) null);
				for (TrustManager tm : factory.getTrustManagers()) {
					if (tm instanceof X509TrustManager) {
						found = (X509TrustManager) tm;
						break;
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			defaultTrustManager = found;
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
			if (defaultTrustManager == null)
				throw new CertificateException("no default trust manager");
			defaultTrustManager.checkClientTrusted(chain, authType);
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
			if (defaultTrustManager == null)
				throw new CertificateException("no default trust manager");
			defaultTrustManager.checkServerTrusted(chain, authType);
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return defaultTrustManager == null ? new X509Certificate[0] : defaultTrustManager.getAcceptedIssuers();
		}
		
	}
	
	// checks host names with the verifier that was the default before this class was loaded
	public static class MyHostnameVerifier implements HostnameVerifier {  
		/**
		 * Read when the class initializes. httpsPost builds its verifier before calling
		 * setDefaultHostnameVerifier, so this holds the earlier default and not an instance of
		 * this class.
		 */
		private static final HostnameVerifier DEFAULT_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

	    public boolean verify(String hostname, SSLSession session) { 
	        // When no earlier default was found, every host name is rejected.
	        return DEFAULT_VERIFIER != null && DEFAULT_VERIFIER.verify(hostname, session);  
	    }  
	} 
}
