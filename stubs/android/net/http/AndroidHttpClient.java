/*
 * Sets only the user agent; Android's own also disables redirects.
 */
package android.net.http;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

/**
 * Small replacement for Android's android.net.http.AndroidHttpClient (removed from the SDK the
 * build compiles against): Apache httpclient 4.5's DefaultHttpClient does the work; this class only
 * sets the user agent given to newInstance.
 */
public final class AndroidHttpClient extends DefaultHttpClient {

	private AndroidHttpClient() {
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		AndroidHttpClient client = new AndroidHttpClient();
		HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
		return client;
	}
}
