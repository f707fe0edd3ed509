package com.jalviro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telecom.TelecomManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.jalviro.phone.stub.CallLogProvider;
import com.jalviro.phone.stub.ContactsProvider;
import com.jalviro.phone.stub.PhoneCarrier;
import com.jalviro.phone.stub.SmsProvider;
import com.jalviro.server.JalviRoServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone the app runs on, for tests and the start: its number, the server replacement it reaches,
 * the phone's own parts Robolectric lacks (contacts, call log and SMS providers, the carrier) and
 * one line state for the whole phone. The shadows below are named in robolectric.properties.
 */
public class Phone {

	public static final String NUMBER = "13812345678";

	private static JalviRoServer server;
	private static PhoneCarrier carrier;

	/**
	 * Starts the server replacement once, points the app at it (system property jalviro.server, read
	 * when JalviRoConfig loads) and trusts its certificate.
	 */
	public static synchronized JalviRoServer server() {
		if (server == null) {
			try {
				JalviRoServer.trustItself();
				server = JalviRoServer.start(0);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			String url = server.getBaseUrl();
			if (url.endsWith("/"))
				url = url.substring(0, url.length() - 1);
			System.setProperty("jalviro.server", url);
		}
		return server;
	}

	/**
	 * Call in @Before under Robolectric: grants the manifest's permissions (as the user would),
	 * puts the phone on Wi-Fi, registers the providers and joins the carrier to the server.
	 */
	public static void install() {
		Application app = RuntimeEnvironment.getApplication();
		try {
			PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
			if (info.requestedPermissions != null)
				shadowOf(app).grantPermissions(info.requestedPermissions);
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
		// the phone is on Wi-Fi
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
		Robolectric.setupContentProvider(SmsProvider.class, "sms");
		Line.callState = TelephonyManager.CALL_STATE_IDLE;
		Line.incomingNumber = null;
		Texts.sent.clear();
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
		carrier.setCallState(TelephonyManager.CALL_STATE_IDLE, null);
	}

	/** The phone's line: one call state and this phone's number, whichever context asks. */
	@Implements(TelephonyManager.class)
	public static class Line extends ShadowTelephonyManager {
		static volatile int callState = TelephonyManager.CALL_STATE_IDLE;
		static volatile String incomingNumber;

		@Implementation
		protected int getCallState() {
			return callState;
		}

		@Implementation
		protected int getCallStateForSubscription() {
			return callState;
		}

		@Implementation
		protected String getLine1Number() {
			return NUMBER;
		}
	}

	/** Answering the ringing call takes the line off hook. */
	@Implements(TelecomManager.class)
	public static class Telecom extends ShadowTelecomManager {
		@Implementation
		protected void acceptRingingCall() {
			if (Line.callState == TelephonyManager.CALL_STATE_RINGING)
				carrier.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, Line.incomingNumber);
		}
	}

	/** Keeps every text sent, not only the last one, until deliverSentSms hands them on. */
	@Implements(SmsManager.class)
	public static class Texts extends ShadowSmsManager {
		static final List<String[]> sent = new ArrayList<String[]>();

		/** The phone's split: 160 characters a part, 70 when the text is not plain ASCII. */
		@Implementation
		protected ArrayList<String> divideMessage(String text) {
			int size = text.chars().allMatch(c -> c < 128) ? 160 : 70;
			ArrayList<String> parts = new ArrayList<String>();
			for (int i = 0; i < text.length(); i += size)
				parts.add(text.substring(i, Math.min(text.length(), i + size)));
			return parts;
		}

		@Implementation
		protected void sendTextMessage(String destinationAddress, String scAddress, String text,
				PendingIntent sentIntent, PendingIntent deliveryIntent) {
			super.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
			synchronized (sent) {
				sent.add(new String[] { destinationAddress, text });
			}
		}
	}
}
