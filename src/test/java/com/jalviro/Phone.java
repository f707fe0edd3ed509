/*
 * Sets up and drives the simulated phone for Robolectric tests. server starts the server
 * replacement once and points system properties at it. install grants permissions, reports Wi-Fi,
 * registers the stub providers, resets the shared line and text state and joins a new carrier to
 * the server, so it must follow server and come before any app step. signUp and startApp then walk
 * the app's start screens against both. The static carrier and the shadows' static fields make one
 * phone state that every context shares. The carrier sets Line's call state through its callback,
 * Telecom answers calls through the carrier, and Texts queues sent texts for deliverSentSms.
 */
package com.jalviro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telecom.TelecomManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalviro.data.DBSipNumber;
import com.jalviro.data.HttpValue;
import com.jalviro.data.HttpsClient;
import com.jalviro.data.JalviRoConfig;
import com.jalviro.data.PhoneContact;
import com.jalviro.data.PhoneContactManager;
import com.jalviro.phone.PhoneManager;
import com.jalviro.phone.PhoneService;
import com.jalviro.phone.stub.CallLogProvider;
import com.jalviro.phone.stub.ContactsProvider;
import com.jalviro.phone.stub.MediaProvider;
import com.jalviro.phone.stub.PhoneCarrier;
import com.jalviro.phone.stub.SmsProvider;
import com.jalviro.server.JalviRoServer;
import com.jalviro.ui.HelloActivity;
import com.jalviro.ui.LoginActivity;
import com.jalviro.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The phone the app runs on, for tests and the start: its number, the server replacement it reaches,
 * the phone's own parts Robolectric lacks (contacts, call log, SMS and media providers, the carrier) and
 * one line state for the whole phone. The shadows below are named in robolectric.properties.
 * <p>
 * A JVM runs at most one PhoneService life, as a phone runs each in a new process (PhoneService's
 * onDestroy kills it): a test class that starts PhoneService holds one test, and surefire gives
 * each class its own JVM.
 */
public class Phone {

	/**
	 * The phone's own number. Line reports it as the line number, the carrier is created with it,
	 * and startApp waits for the account view to show it.
	 */
	public static final String NUMBER = "13812345678";

	/**
	 * Shared by every test in the JVM; server() creates it on the first call.
	 */
	private static JalviRoServer server;
	/**
	 * Replaced by every install(). deliverSentSms, hangUp and Telecom use whichever carrier is
	 * current, so install must have run before any of them.
	 */
	private static PhoneCarrier carrier;

	/**
	 * Starts the server replacement once, points the app at it (system properties jalviro.server and
	 * jalviro.alipay.check, read when JalviRoConfig and AliApkManager load) and trusts its certificate.
	 */
	public static synchronized JalviRoServer server() {
		// The method is synchronized and checks for null, so callers on several threads still get
		// a single server.
		if (server == null) {
			try {
				JalviRoServer.trustItself();
				server = JalviRoServer.start(0);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			String url = server.getBaseUrl();
			// The trailing slash is dropped so the properties hold the bare base, and the check
			// address gets exactly one slash before its path.
			if (url.endsWith("/"))
				url = url.substring(0, url.length() - 1);
			System.setProperty("jalviro.server", url);
			System.setProperty("jalviro.alipay.check", url + "/alipay/x.htm");
		}
		return server;
	}

	/** The server's addresses, as HelloActivity fetches them at the app's start. */
	public static void config() throws InterruptedException {
		// The callback ignores its result; success is read instead by polling isValid.
		JalviRoConfig.sharedConfig().createConfigs(valid -> {
		}, 2);
		assertTrue("timed out", waitFor(1000, () -> JalviRoConfig.sharedConfig().isValid()));
	}

	/**
	 * Call in @Before under Robolectric: grants the manifest's permissions (as the user would),
	 * puts the phone on Wi-Fi, registers the providers and joins the carrier to the server.
	 */
	public static void install() {
		Application app = RuntimeEnvironment.getApplication();
		try {
			// Permissions are granted from the manifest's own requested list, so the app's runtime
			// permission checks pass. A null list means nothing was requested and nothing is
			// granted.
			PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
			if (info.requestedPermissions != null)
				shadowOf(app).grantPermissions(info.requestedPermissions);
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
		// the phone is on Wi-Fi
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network reports as a connected Wi-Fi network.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
		Robolectric.setupContentProvider(SmsProvider.class, "sms");
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		// Line's fields and the sent-text queue are static and outlive a test, so they are reset
		// before the new carrier is made.
		Line.callState = TelephonyManager.CALL_STATE_IDLE;
		Line.incomingNumber = null;
		Texts.sent.clear();
		// The carrier reports each call state change through this callback, which writes it to
		// Line. Every TelephonyManager the app obtains therefore reads the same state.
		carrier = new PhoneCarrier(app, NUMBER, server(), new PhoneCarrier.CallState() {
			public void set(int state, String number) {
				Line.callState = state;
				Line.incomingNumber = number;
			}
		});
		server().setCarrier(carrier);
	}

	/**
	 * Hands the texts the app sent with SmsManager since the last call to the carrier.
	 */
	public static void deliverSentSms() {
		// The queue is copied and cleared under its lock, then delivered outside the lock. A text
		// the app sends while the carrier handles one cannot block on the lock, and it waits for
		// the next call instead of being lost.
		List<String[]> texts;
		synchronized (Texts.sent) {
			texts = new ArrayList<String[]>(Texts.sent);
			Texts.sent.clear();
		}
		for (String[] text : texts)
			carrier.send(text[0], text[1]);
	}

	/**
	 * The call on the phone's line ends.
	 */
	public static void hangUp() {
		// Goes through the carrier, so Line changes through the same callback as every other state
		// change.
		carrier.setCallState(TelephonyManager.CALL_STATE_IDLE, null);
	}

	/**
	 * Runs the main looper every 10 ms until done holds, at most tries times; whether it holds then.
	 */
	public static boolean waitFor(int tries, BooleanSupplier done) throws InterruptedException {
		// The condition is checked before each sleep, so a condition that already holds costs no
		// wait. For example, tries of 1500 means at most 15 s of sleeping.
		for (int i = 0; i < tries && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checked once more after the last idle, so a condition met by the final looper run still
		// counts.
		return done.getAsBoolean();
	}

	/**
	 * The app's start: HelloActivity gets the config and, with no account yet, goes through the flip
	 * screen to LoginActivity, where the verify code comes by SMS, is read from the inbox and
	 * registers the phone. Returns HelloActivity with the login result handed back.
	 */
	public static HelloActivity signUp() throws InterruptedException {
		return signUp(null);
	}

	/** As signUp(), the user first typing typed (unless null) over the phone field's number. */
	public static HelloActivity signUp(String typed) throws InterruptedException {
		// HelloActivity fetches the config and then starts its next screen, and the test waits
		// until that start is recorded.
		HelloActivity hello = Robolectric.buildActivity(HelloActivity.class).setup().get();
		assertTrue("timed out", waitFor(1500, () -> shadowOf(hello).peekNextStartedActivity() != null));
		// The flip screen's result comes back with code 0 and no data, without that screen ever
		// running. HelloActivity then starts LoginActivity.
		shadowOf(hello).receiveResult(shadowOf(hello).getNextStartedActivity(), 0, null);
		Intent toLogin = shadowOf(hello).getNextStartedActivity();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
		if (typed != null)
			((EditText) login.findViewById(R.id.userLoginName)).setText(typed);
		login.findViewById(R.id.getVerifyBtn).performClick();
		// LoginActivity finishes once registration is done. Its result code is then handed back to
		// HelloActivity with the intent that started it.
		assertTrue("timed out", waitFor(1500, login::isFinishing));
		shadowOf(hello).receiveResult(toLogin, shadowOf(login).getResultCode(), null);
		return hello;
	}

	/**
	 * The app's start up to its main screen: sign-up, then MainActivity and the PhoneService it
	 * starts (its one life in this JVM), once the engine has connected, the tabs show the account
	 * and the contacts are read.
	 */
	public static MainActivity startApp() throws InterruptedException {
		HelloActivity hello = signUp();
		// MainActivity is built from the intent HelloActivity started after it got the login
		// result.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(hello).getNextStartedActivity()).setup().get();
		// The service MainActivity asked to start is created and given one start command, with
		// flags 0 and start id 1.
		Robolectric.buildService(PhoneService.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
		// All three must hold at once: the engine is ready, the my-phone view shows this number,
		// and the contacts are read.
		assertTrue("timed out", waitFor(1500, () -> PhoneManager.sharedManager().isPhoneReady()
				&& shows(main.findViewById(R.id.myPhone), NUMBER) && PhoneContactManager.sharedManager().isInitialized()));
		return main;
	}

	/**
	 * Waits for the server's SIP sync to know a contact's number as a JalviRo user's, then for the
	 * app's contacts to hold it after their next reload.
	 */
	public static void sipSynced(String number) throws InterruptedException {
		// The two waits run in order. The sync table must know the number first, and only then is
		// a reload asked for, because contacts loaded earlier would lack the JalviRo-user mark.
		assertTrue("timed out", waitFor(1500, () -> DBSipNumber.sharedSipNumber().getSipNumber(number) != null));
		PhoneContactManager.sharedManager().reloadData();
		assertTrue("timed out", waitFor(1500, () -> PhoneContactManager.sharedManager().findPhoneContact(number, null) != null
				&& PhoneContactManager.sharedManager().findPhoneContact(number, null).isJalviRoUser()));
	}

	/**
	 * A phone (another one, or this one without its app) signs up at the server the one-key way; the
	 * reply holds its sip and password.
	 */
	public static HttpValue otherPhone(String number) {
		HttpValue value = new HttpValue(2);
		// The same req_id ties the three steps together: register_sms.php opens it, the SMS text
		// carries it, and register_info.php returns the code for it.
		value.put("req_id", "req" + number);
		post("register_sms.php", value);
		// The server receives the text as sent from this number, and the text carries the req_id
		// so the server can match it to the first request.
		server().receiveSms(number, "10690000", "JalviRo注册 req" + number);
		value = new HttpValue();
		value.put("req_id", "req" + number);
		String code = post("register_info.php", value).getString("code");
		value = new HttpValue();
		value.put("phone", number);
		value.put("code", code);
		return post("register.php", value);
	}

	/** A request to the server as another phone's app makes it; the B64 reply. */
	public static HttpValue post(String path, HttpValue value) {
		// Each call uses a new HttpsClient. The path is appended to the base URL with no
		// separator, so callers give paths without a leading slash.
		return new HttpValue(new HttpsClient().post(server().getBaseUrl() + path, value.toString()), 1);
	}

	/**
	 * Adds a contact with a name and a mobile number, as the phone's own add-contact screen does;
	 * returns its raw contact's id.
	 */
	public static long addContact(String name, String number) throws Exception {
		// Three operations go in one batch. The first inserts the raw contact with no account. The
		// name row and the mobile number row each back-reference operation 0 for their raw contact
		// id.
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
				.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name).build());
		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
				.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE).build());
		// Result 0 belongs to the raw contact insert, so its URI yields the raw contact's id.
		return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
				.applyBatch(ContactsContract.AUTHORITY, ops)[0].uri);
	}

	/** A contact as the app's contact list holds it: its name and the name's pinyin. */
	public static PhoneContact contact(long id, String name) {
		PhoneContact contact = new PhoneContact(id);
		contact.name = name;
		// Only the name and its pinyin are set; the contact has no numbers.
		contact.createPy();
		return contact;
	}

	/** Whether the view or one inside it shows the text. */
	public static boolean shows(View view, String text) {
		// Searches depth first: the view itself is matched by substring, then each child is
		// searched in turn. A view that is not a group has no children, so the loop does not run
		// for it.
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(text))
			return true;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (shows(((ViewGroup) view).getChildAt(i), text))
				return true;
		return false;
	}

	/** Whether a row of the activity's list shows the text, as the list's adapter draws its rows. */
	public static boolean listShows(Activity activity, int listId, String text) {
		ListView list = (ListView) activity.findViewById(listId);
		ListAdapter adapter = list.getAdapter();
		// Each row is built fresh with a null convertView, so rows off screen are checked too. A
		// list with no adapter shows nothing.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			if (shows(adapter.getView(i, null, list), text))
				return true;
		return false;
	}

	/**
	 * Writes a picture of the activity's window to file as PNG, with the dialog (if any and showing)
	 * over it; false when the window is not laid out.
	 */
	public static boolean shot(Activity activity, Dialog dialog, File file) {
		View decor = activity.getWindow().getDecorView();
		// A zero width means no layout pass has sized the window, so nothing is written.
		if (decor.getWidth() == 0)
			return false;
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// The bitmap starts transparent, so white is drawn under the window first.
		canvas.drawColor(Color.WHITE);
		decor.draw(canvas);
		if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
			View d = dialog.getWindow().getDecorView();
			if (d.getWidth() > 0) {
				// A dim layer covers the whole window, and then the dialog is drawn centred on it.
				// For example, a 480x800 window and a 400x300 dialog translate by (40, 250).
				canvas.drawColor(0x80000000);
				canvas.save();
				canvas.translate((decor.getWidth() - d.getWidth()) / 2f, (decor.getHeight() - d.getHeight()) / 2f);
				d.draw(canvas);
				canvas.restore();
			}
		}
		// The parent directories are made first. A write failure is rethrown unchecked, so the
		// test fails.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return true;
	}

	/** The phone's line: one call state and this phone's number, whichever context asks. */
	@Implements(TelephonyManager.class)
	public static class Line extends ShadowTelephonyManager {
		/**
		 * These fields are static and volatile because the carrier's callback writes them and
		 * every shadowed TelephonyManager instance reads them.
		 */
		static volatile int callState = TelephonyManager.CALL_STATE_IDLE;
		static volatile String incomingNumber;

		@Implementation
		protected int getCallState() {
			return callState;
		}

		/**
		 * The per-subscription query returns the same single state, since the phone has one line.
		 */
		@Implementation
		protected int getCallStateForSubscription() {
			return callState;
		}

		@Implementation
		protected String getLine1Number() {
			// Always this phone's number, whatever the context or subscription.
			return NUMBER;
		}
	}

	/** Answering the ringing call takes the line off hook. */
	@Implements(TelecomManager.class)
	public static class Telecom extends ShadowTelecomManager {
		@Implementation
		protected void acceptRingingCall() {
			// Only a ringing call can be answered; in any other state nothing changes. The
			// caller's number stays with the call as it goes off hook.
			if (Line.callState == TelephonyManager.CALL_STATE_RINGING)
				carrier.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, Line.incomingNumber);
		}
	}

	/** Keeps every text sent, not only the last one, until deliverSentSms hands them on. */
	@Implements(SmsManager.class)
	public static class Texts extends ShadowSmsManager {
		/**
		 * Guarded by its own lock, because sendTextMessage adds to it and deliverSentSms drains
		 * it.
		 */
		static final List<String[]> sent = new ArrayList<String[]>();

		/** The phone's split: 160 characters a part, 70 when the text is not plain ASCII. */
		@Implementation
		protected ArrayList<String> divideMessage(String text) {
			// For example, a 200-character ASCII text gives parts of 160 and 40, and a
			// 100-character text with any non-ASCII character gives parts of 70 and 30. An empty
			// text gives no parts.
			int size = text.chars().allMatch(c -> c < 128) ? 160 : 70;
			ArrayList<String> parts = new ArrayList<String>();
			for (int i = 0; i < text.length(); i += size)
				parts.add(text.substring(i, Math.min(text.length(), i + size)));
			return parts;
		}

		@Implementation
		protected void sendTextMessage(String destinationAddress, String scAddress, String text,
				PendingIntent sentIntent, PendingIntent deliveryIntent) {
			// The base shadow still records the text, so its own last-sent query keeps working
			// alongside this list.
			super.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
			synchronized (sent) {
				sent.add(new String[] { destinationAddress, text });
			}
		}
	}
}
