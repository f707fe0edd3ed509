/*
 * Answers the ringing system call through TelecomManager, catching and logging a missing
 * permission so the caller carries on.
 */
package com.jalviro.data;

import android.content.Context;
import android.telecom.TelecomManager;

/**
 * System phone helpers.
 */
public class PhoneUtils {

	/**
	 * Answers the system call that is ringing, i.e. the call the server places in a callback call.
	 * Needs the ANSWER_PHONE_CALLS permission; without it the call keeps ringing.
	 */
	public static void answerRingCall(Context context) {
		TelecomManager telecomManager = (TelecomManager) context
				.getSystemService(Context.TELECOM_SERVICE);
		try {
			telecomManager.acceptRingingCall();
			LogManager.i("CALL", "Ringing call answered");
		} catch (SecurityException e) {
			LogManager.e("CALL", "Answer ringing call failed:%s", e.getMessage());
		}
	}
}
