/*
 * Drives AliApkManager against a local HttpServer. The server first answers the update check with
 * needUpdate true and a download URL on the same server, then cuts that download after 4096 zero
 * bytes by throwing inside the handler. The test waits for the listener's installConfirm callback,
 * then compares the cached temp installer byte for byte with the asset copy. This shows the broken
 * download left the asset's bytes in place. The check property must be set before installApk, and
 * the server is stopped in finally whatever the outcome.
 */
package com.jalviro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alipay.android.AliApkManager;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Getting Alipay's installer when Alipay's update check names a newer one: a download whose
 * connection drops midway leaves the installer copied from the assets, offered for install. A local
 * server plays the check (through the setting jalviro.alipay.check) and the download.
 */
@RunWith(RobolectricTestRunner.class)
public class AlipayInstallerTest {

	private boolean confirmed;
	private final AliApkManager.AliApkListener listener = new AliApkManager.AliApkListener() {
		public void checkingVersion(int status) {
		}

		public void downloading(int status, long len) {
		}

		public void installConfirm() {
			// This is the only place confirmed is set, and it is the test's only signal that the
			// manager reached the install step.
			confirmed = true;
		}
	};
	private AliApkManager manager; // both held here: the manager keeps only weak references

	@Test
	public void droppedDownloadLeavesThePluginFromTheAssetsToInstall() throws Exception {
		// Port 0 lets the system pick a free port; base is built from the bound address, so the
		// check URL and both contexts agree on it.
		HttpServer alipay = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String base = "http://127.0.0.1:" + alipay.getAddress().getPort();
		alipay.createContext("/x.htm", ex -> {
			// The update URL points back at this server, so the manager's download goes to the
			// /new.apk handler that drops mid-body.
			byte[] reply = ("{\"needUpdate\":\"true\",\"updateUrl\":\"" + base + "/new.apk\"}").getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, reply.length);
			ex.getResponseBody().write(reply);
			ex.close();
		});
		alipay.createContext("/new.apk", ex -> {
			// A length of 0 means chunked transfer with no declared size, so the client only finds
			// the body short when the connection breaks.
			ex.sendResponseHeaders(200, 0);
			OutputStream body = ex.getResponseBody();
			body.write(new byte[4096]);
			body.flush();
			throw new RuntimeException("connection dropped"); // the server closes the connection mid-body
		});
		alipay.start();
		// The check URL must be in place before installApk runs, since the manager reads it to
		// reach this server.
		System.setProperty("jalviro.alipay.check", base + "/x.htm");
		try {
			Application app = RuntimeEnvironment.getApplication();
			manager = new AliApkManager(listener, app);
			manager.installApk();
			// The test fails with "timed out" if installConfirm has not been called within the
			// limit passed to Phone.waitFor.
			assertTrue("timed out", Phone.waitFor(1500, () -> confirmed));
			try (InputStream plugin = app.getAssets().open("alipay_plugin_20120428msp.apk")) {
				// Expected bytes come from the asset; actual bytes come from
				// alipay_jalviro_temp.apk in the cache dir, the file the manager offers for
				// install.
				assertArrayEquals(plugin.readAllBytes(), Files.readAllBytes(new File(app.getCacheDir(), "alipay_jalviro_temp.apk").toPath()));
			}
		} finally {
			alipay.stop(0);
		}
	}
}
