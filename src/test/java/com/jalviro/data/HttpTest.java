/*
 * Each test starts a JDK HttpServer on a free loopback port; it answers every path with a small
 * JSON body, and /moved with a 302 and a Location header. One test posts through HttpsClient. The
 * other drives HttpManager with Robolectric's main looper paused, fires the watchdog between the
 * reply being queued and its delivery, and then checks what this class received as listener.
 */
package com.jalviro.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A post to a plain local web server: a redirect is seen as one, and a reply that comes just before
 * the watchdog fires reaches the listener whole.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpTest implements HttpManager.HttpListener {
	private HttpServer server;
	private String url;
	/**
	 * Stays -1 unless onHttpResponse runs, so a missing callback fails the HTTP_OK check.
	 */
	private int ret = -1;
	private HttpValue reply;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which is read back into url after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "{\"a\":\"b\"}".getBytes();
			if (exchange.getRequestURI().getPath().equals("/moved"))
				exchange.getResponseHeaders().add("Location", "https://127.0.0.1/next");
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/moved") ? 302 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void redirectWithTheUsualHeaderNameIsSeen() {
		// An empty body is posted; the server's answer does not depend on it.
		HttpsClient.HttpResult result = new HttpsClient().post(url + "/moved", "");
		assertEquals(HttpsClient.HttpResult.RESULT_REDIRECT, result.reason);
		assertEquals("https://127.0.0.1/next", result.redirectURL);
	}

	@Test
	public void watchdogFiringAfterTheReplyKeepsTheReply() throws Exception {
		HttpManager http = new HttpManager("t", url + "/", this);
		http.post(new HttpValue(HttpValue.VALUE_OF_JSON));
		// the worker has handed its reply to the main looper, which has not run yet
		for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
			Thread.sleep(10);
		assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
		http.onHttpTimeOut();
		// Runs what the paused main looper holds; the listener can be called only from here on.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(HttpManager.HTTP_OK, ret);
		assertEquals("b", reply.getString("a"));
	}

	@Override
	public void onHttpResponse(String postId, int ret, HttpValue response) {
		this.ret = ret;
		reply = response;
	}
}
