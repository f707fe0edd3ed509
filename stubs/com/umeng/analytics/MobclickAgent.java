package com.umeng.analytics;

import android.content.Context;

import com.jalviro.data.LogManager;

import java.util.Map;

/**
 * Plain stand-in for Umeng analytics' MobclickAgent (not served on Maven Central): it logs each
 * event through LogManager and sends nothing.
 */
public class MobclickAgent {

	private static final String TAG = "UMENG";

	public static void onResume(Context context) {
		LogManager.i(TAG, "onResume:%s", context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		LogManager.i(TAG, "onPause:%s", context.getClass().getSimpleName());
	}

	/**
	 * The context is ignored here, while Umeng's onEvent uses it to record the event.
	 */
	public static void onEvent(Context context, String eventId) {
		LogManager.i(TAG, "event:%s", eventId);
	}

	public static void onEvent(Context context, String eventId, Map<String, String> map) {
		LogManager.i(TAG, "event:%s,%s", eventId, map);
	}
}
