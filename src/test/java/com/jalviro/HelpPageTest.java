/*
 * Puts a file into the app's webviewCache directory, starts the app, and checks that the directory
 * is gone. It then opens the SMS tab's help through its title bar button. The HelpActivity built
 * from the started intent must have loaded the server's base URL plus help.php with the tab's id.
 * Fetching that URL over HTTPS must answer 200 with a page containing 短信.
 */
package com.jalviro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.jalviro.ui.HelpActivity;
import com.jalviro.ui.MainActivity;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A tab's help button opens HelpActivity on the server's help page of that tab; the web view's cache
 * is cleared when PhoneService starts.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpPageTest {

	@Before
	public void setUp() {
		Phone.server();
		Phone.install();
	}

	@Test
	public void tabHelpLoadsItsPageFromTheServer() throws Exception {
		// a page the web view cached in an earlier run; PhoneService clears the cache at its start
		File cache = new File(RuntimeEnvironment.getApplication().getCacheDir(), "webviewCache");
		cache.mkdirs();
		Files.write(new File(cache, "page").toPath(), "<html></html>".getBytes(StandardCharsets.UTF_8));
		MainActivity main = Phone.startApp();
		// The directory itself, not only the file in it, must be removed.
		assertFalse(cache.exists());
		main.selectTab(MainActivity.CONTENT_OF_SMS);
		// topHelp is looked up within smsTitle so that the SMS tab's button is the one clicked.
		main.findViewById(R.id.smsTitle).findViewById(R.id.topHelp).performClick();
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class,
				shadowOf((Activity) main).getNextStartedActivity()).setup().get();

		String url = shadowOf((WebView) help.findViewById(R.id.layoutHelpWeb)).getLastLoadedUrl();
		assertEquals(Phone.server().getBaseUrl() + "help.php?help=" + MainActivity.CONTENT_OF_SMS, url);
		// The URL is opened directly to prove the server serves that page, apart from the web
		// view.
		HttpsURLConnection page = (HttpsURLConnection) new URL(url).openConnection();
		assertEquals(200, page.getResponseCode());
		assertTrue(new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("短信"));
	}
}
