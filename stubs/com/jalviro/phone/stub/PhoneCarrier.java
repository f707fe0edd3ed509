/*
 * A text that arrives only writes an inbox row and sends no SMS_RECEIVED broadcast as a phone
 * would. send delivers a text to this phone at once on the calling thread, not posted to the main
 * thread like sms and ring.
 */
package com.jalviro.phone.stub;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.TelephonyManager;

import com.jalviro.server.JalviRoServer;

/**
 * Plain stand-in for the phone's carrier, between this phone (number) and the app's server
 * replacement. A text for this phone lands in the SMS store's inbox; a ring for it sets the phone's
 * call state (through CallState, which the run under test provides) and sends the PHONE_STATE
 * broadcast. A text the phone sends goes to the server, or to the inbox when it is for this phone;
 * it is not written to the sent box, as the phones the app was written for left that to the
 * sending app. Deliveries run on the main thread, as the phone's own do.
 */
public class PhoneCarrier implements JalviRoServer.Carrier {

	public interface CallState {
		void set(int state, String number);
	}

	private final Context context;
	private final String number;
	private final JalviRoServer server;
	private final CallState callState;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public PhoneCarrier(Context context, String number, JalviRoServer server, CallState callState) {
		this.context = context;
		this.number = number;
		this.server = server;
		this.callState = callState;
	}

	@Override
	public void sms(final String fromNumber, String toPhone, final String body) {
		if (!isThisPhone(toPhone))
			return;
		handler.post(new Runnable() {
			public void run() {
				receive(fromNumber, body);
			}
		});
	}

	@Override
	public void ring(final String fromNumber, String toPhone) {
		if (!isThisPhone(toPhone))
			return;
		handler.post(new Runnable() {
			public void run() {
				setCallState(TelephonyManager.CALL_STATE_RINGING, fromNumber);
			}
		});
	}

	/**
	 * A text this phone sent with SmsManager.
	 */
	public void send(String toNumber, String body) {
		if (isThisPhone(toNumber))
			receive(number, body);
		else
			server.receiveSms(number, toNumber, body);
	}

	public void setCallState(int state, String incomingNumber) {
		callState.set(state, incomingNumber);
		String extra = TelephonyManager.EXTRA_STATE_IDLE;
		if (state == TelephonyManager.CALL_STATE_RINGING)
			extra = TelephonyManager.EXTRA_STATE_RINGING;
		else if (state == TelephonyManager.CALL_STATE_OFFHOOK)
			extra = TelephonyManager.EXTRA_STATE_OFFHOOK;
		Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		intent.putExtra(TelephonyManager.EXTRA_STATE, extra);
		intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, incomingNumber);
		context.sendBroadcast(intent);
	}

	private void receive(String fromNumber, String body) {
		ContentValues values = new ContentValues();
		values.put(Telephony.Sms.ADDRESS, fromNumber);
		values.put(Telephony.Sms.BODY, body);
		context.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, values);
	}

	private boolean isThisPhone(String phone) {
		if (phone == null)
			return false;
		if (phone.startsWith("+86"))
			phone = phone.substring(3);
		else if (phone.startsWith("0086"))
			phone = phone.substring(4);
		return phone.equals(number);
	}
}
