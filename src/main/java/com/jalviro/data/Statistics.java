/*
 * Static helpers that report app usage to the Umeng MobclickAgent analytics service. Each public
 * method picks one event id, and many attach a map of string attributes such as the current data
 * network type, a mode, a call length or a result code. Some events, such as the tab switches, are
 * sent with no attributes at all. Numeric arguments are sent as decimal strings.
 */
package com.jalviro.data;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class Statistics
{
	public static final int SMS_MODE_SYS = 0;
	public static final int SMS_MODE_JALVIRO = 1;

	// event id
	private static final String EVENT_CALL_FREE = "freecall";
	/**
	 * These strings are the event ids sent to MobclickAgent, so renaming one reports the event
	 * under a different id.
	 */
	private static final String EVENT_CALL_IP = "ipcall";
	private static final String EVENT_CALL_BACK = "backcall";
	private static final String EVENT_CALL_SYS = "syscall";
	private static final String EVENT_OPEN_JALVIRO = "openctalk";
	private static final String EVENT_ACTIVATE_JALVIRO = "activatectalk";
	private static final String EVENT_LOGIN_JALVIRO = "loginctalk";
	private static final String EVENT_SWITCH_DIAL = "switchdial";
	private static final String EVENT_SWITCH_CONTACT = "switchcontact";
	private static final String EVENT_SWITCH_SMS = "switchsms";
	private static final String EVENT_SWITCH_SETTING = "switchsetting";
	private static final String EVENT_SWITCH_RECHARGE = "switchrecharge";
	private static final String EVENT_SIGN = "sign";
	private static final String EVENT_QUERY_BALANCE = "querybalance";
	private static final String EVENT_BACK_CONTACTS = "backcontacts";
	private static final String EVENT_RESTORE_CONTACTS = "restorecontacts";
	private static final String EVENT_RECHARG_ALIPAY = "alirecharge";
	private static final String EVENT_RECHARG_CM = "cmrecharge";
	private static final String EVENT_RECHARG_UN = "unrecharge";
	private static final String EVENT_RECHARG_CT = "ctrecharge";
	private static final String EVENT_RECOMMEND = "recommend";

	// key
	private static final String KEY_DATANETWORK = "data";
	/**
	 * Attribute names used as keys in the maps sent with an event.
	 */
	private static final String KEY_MOBILENETWORK = "phone";
	private static final String KEY_MODE = "mode";
	private static final String KEY_TIMELENGTH = "timeLength";
	private static final String KEY_RESULT = "result";
	private static final String KEY_VALUE = "value";

	/**
	 * Derives a short label for the active connection. For example, Wi-Fi gives "wifi", and a
	 * mobile connection gives the subtype name that NetworkInfo reports, such as "LTE".
	 */
	private static String getDataNetworkType(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo() returns null when no network is connected, which is reported as
		// "none".
		NetworkInfo info = cm.getActiveNetworkInfo();

		if (info == null)
		{
			return "none";
		}
		else
		{
			if (info.getType() == ConnectivityManager.TYPE_WIFI)
			{
				return "wifi";
			}
			else if (info.getType() == ConnectivityManager.TYPE_WIMAX)
			{
				return "wimax";
			}
			else if (info.getType() == ConnectivityManager.TYPE_MOBILE)
			{
				return info.getSubtypeName();
			}
			else
			{
				return "unknown";
			}
		}
	}

	/**
	 * Always returns an empty string, so the "phone" attribute is always sent empty.
	 */
	private static String getPhoneNetworkType(Context context)
	{
		return "";
	}

	/**
	 * Sent with only the two network attributes.
	 */
	public static void openJalviRo(Context context)
	{
		Map<String, String> map = new HashMap<String, String>();
		map.put(KEY_DATANETWORK, getDataNetworkType(context));
		map.put(KEY_MOBILENETWORK, getPhoneNetworkType(context));

		MobclickAgent.onEvent(context, EVENT_OPEN_JALVIRO, map);
	}

	public static void activateJalviRo(Context context, int mode, int result)
	{
		Map<String, String> map = new HashMap<String, String>();
		map.put(KEY_DATANETWORK, getDataNetworkType(context));
		map.put(KEY_MOBILENETWORK, getPhoneNetworkType(context));
		// The result code is sent as text, e.g. 0 becomes "0".
		map.put(KEY_RESULT, Integer.toString(result));

		MobclickAgent.onEvent(context, EVENT_ACTIVATE_JALVIRO, map);
	}

	public static void loginJalviRo(Context context, int result)
	{
		Map<String, String> map = new HashMap<String, String>();
		map.put(KEY_DATANETWORK, getDataNetworkType(context));
		map.put(KEY_MOBILENETWORK, getPhoneNetworkType(context));
		map.put(KEY_RESULT, Integer.toString(result));

		MobclickAgent.onEvent(context, EVENT_LOGIN_JALVIRO, map);
	}

	/**
	 * Sends the network attributes together with the mode and the call length as strings. For
	 * example, timeLength 65 becomes "65".
	 */
	public static void jalviroCall(Context context, int mode, int type,
			int timeLength)
	{
		Map<String, String> map = new HashMap<String, String>();
		map.put(Statistics.KEY_DATANETWORK, getDataNetworkType(context));
		map.put(Statistics.KEY_MOBILENETWORK, getPhoneNetworkType(context));
		map.put(Statistics.KEY_MODE, Integer.toString(mode));
		map.put(Statistics.KEY_TIMELENGTH, Integer.toString(timeLength));

		// The call type selects the event id; a type that matches none of the four CallManager
		// constants sends no event.
		if (type == CallManager.CALL_TYPE_JALVIRO)
		{
			MobclickAgent.onEvent(context, EVENT_CALL_FREE, map);
		}
		else if (type == CallManager.CALL_TYPE_NET_CALL)
		{
			MobclickAgent.onEvent(context, EVENT_CALL_IP, map);
		}
		else if (type == CallManager.CALL_TYPE_NET_BACK)
		{
			MobclickAgent.onEvent(context, EVENT_CALL_BACK, map);
		}
		else if (type == CallManager.CALL_TYPE_SYS_CALL)
		{
			MobclickAgent.onEvent(context, EVENT_CALL_SYS, map);
		}
	}

	/**
	 * The switch events carry no attributes, only the event id.
	 */
	public static void switchToDial(Context context)
	{
		MobclickAgent.onEvent(context, EVENT_SWITCH_DIAL);
	}

	public static void switchToContact(Context context)
	{
		MobclickAgent.onEvent(context, EVENT_SWITCH_CONTACT);
	}

	public static void switchToSms(Context context)
	{
		MobclickAgent.onEvent(context, EVENT_SWITCH_SMS);
	}

	public static void switchToSetting(Context context)
	{
		MobclickAgent.onEvent(context, EVENT_SWITCH_SETTING);
	}

	public static void switchToRecharge(Context context)
	{
		MobclickAgent.onEvent(context, EVENT_SWITCH_RECHARGE);
	}

	/**
	 * The mode selects the event: 0 gives "unrecharge", 1 "cmrecharge", 2 "ctrecharge" and 3
	 * "alirecharge"; any other mode sends nothing.
	 */
	public static void recharge(Context context, int mode, String value,
			int result)
	{
		Map<String, String> map = new HashMap<String, String>();
		// The value string is stored exactly as given.
		map.put(KEY_VALUE, value);
		map.put(KEY_RESULT, Integer.toString(result));

		if (mode == 0)
		{
			MobclickAgent.onEvent(context, EVENT_RECHARG_UN, map);
		}
		else if (mode == 1)
		{
			MobclickAgent.onEvent(context, EVENT_RECHARG_CM, map);
		}
		else if (mode == 2)
		{
			MobclickAgent.onEvent(context, EVENT_RECHARG_CT, map);
		}
		else if (mode == 3)
		{
			MobclickAgent.onEvent(context, EVENT_RECHARG_ALIPAY, map);
		}
	}

	/**
	 * Reports both the result and the value as decimal strings.
	 */
	public static void sign(Context context, int result, int value)
	{
		Map<String, String> map = new HashMap<String, String>();
		map.put(KEY_RESULT, Integer.toString(result));
		map.put(KEY_VALUE, Integer.toString(value));

		MobclickAgent.onEvent(context, EVENT_SIGN, map);
	}

	public static void queryBalance(Context context, int result)
	{
		LogManager.i("PAY", "statistics query balance");
		// Sent without attributes.
		MobclickAgent.onEvent(context, EVENT_QUERY_BALANCE);
	}

	public static void backContacts(Context context, int result)
	{
		MobclickAgent.onEvent(context, EVENT_BACK_CONTACTS);
	}

	public static void restoreContacts(Context context, int result)
	{
		MobclickAgent.onEvent(context, EVENT_RESTORE_CONTACTS);
	}

	public static void recommend(Context context)
	{
		MobclickAgent.onEvent(context, EVENT_RECOMMEND);
	}
}
