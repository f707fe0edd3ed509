/*
 * Decides how an outgoing call is placed and starts it, and also handles dial-pad commands, energy
 * saving modes and the service-hours check. A call request enters at selectCallType, which checks
 * the number and the network. It then runs selectCallTypeInterval at once or, if the phone is not
 * ready, shows a progress dialog and waits for phoneConnected or the 10 second timeout.
 * selectCallTypeInterval takes a bit mask of allowed types from getCallTypes and either dials
 * directly or opens the selector, whose pick comes back through callTypeSelected and directCall.
 * All state is static and shared: isDialing blocks new requests until onCallResult or a failed
 * number build clears it, and the waiting fields live only between waitingPhoneReady and its
 * timeout or connect.
 */
package com.jalviro.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.jalviro.R;
import com.jalviro.phone.PhoneManager;
import com.jalviro.phone.PhoneService;
import com.jalviro.ui.CallActivity;
import com.jalviro.ui.CallTypeSelectorActivity;
import com.jalviro.ui.ContactDetailActivity;
import com.jalviro.ui.G2Selector;
import com.jalviro.ui.MainLooperHandler;
import com.jalviro.ui.StudyDialog;
import com.jalviro.ui.TabContentUI;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CallManager {
	/**
	 * Each call type is a separate bit, so several can be combined into one mask, as getCallTypes
	 * does and the *Valid methods test; NONE is the empty mask.
	 */
	public static final int CALL_TYPE_NONE = 0;
	public static final int CALL_TYPE_JALVIRO = 1;
	public static final int CALL_TYPE_NET_CALL = 2;
	public static final int CALL_TYPE_NET_BACK = 4;
	public static final int CALL_TYPE_SYS_CALL = 8;
	public static final int CALL_TYPE_VIDEO_CALL = 16;
	
	/**
	 * Feature switches read by getCallTypes: the video switch adds CALL_TYPE_VIDEO_CALL next to
	 * the jalviro type, and the sharp key switch allows numbers that start with #.
	 */
	public static boolean ENABLE_VIDEO_CALL = false;
	public static boolean ENABLE_SHARP_KEY = true;
	public static boolean ENABLE_STAR_KEY = true;
	/**
	 * Dial-pad commands: the first two must match exactly, while the energy prefix must be
	 * followed by exactly one more character that holds the mode.
	 */
	public static String CALL_STATISTICS_CMD = "*#00#";
	public static String CALL_CHANNEL_CMD = "*#02#01*#";
	public static String ENERGY_SAVING_MODE_PREFIX = "*#01#";
	
	/**
	 * Returned by getEnergySavingModeName for mode 0 or below, or for a mode past the end of both
	 * the server list and the default name list.
	 */
	private static final String UNKNOWN_ENERGY_SAVING_MODE_NAME = "未知";
	/**
	 * Fallback tables for modes 1 to 3, indexed by mode minus one; the three arrays line up by
	 * index, and server values loaded by setEnergySavingModeParams take precedence over them.
	 */
	private static final String[] DEFAULT_ENERGY_SAVING_MODE_NAME = {"最省电模式"
		,"一般模式","最灵敏模式"};
	/**
	 * Keep-alive values passed to PhoneManager.setKeepAliveTimeOut; for example mode 2 with no
	 * server list gives 241 on wifi and 121 on 3G.
	 */
	private static final int[] DEFAULT_ENERGY_SAVING_MODE_WIFI = {481,241,91};
	private static final int[] DEFAULT_ENERGY_SAVING_MODE_3G = {481,121,16};
	
	/**
	 * True from the start of a call attempt until onCallResult or a failed number build resets it;
	 * selectCallType ignores requests while it is set.
	 */
	public static boolean isDialing = false;
	/**
	 * State of a pending wait for the phone to become ready, set in waitingPhoneReady and cleared
	 * by timeOutForWaiting or phoneConnected. removedCallTypes holds the types to mask out and is
	 * kept here so the deferred selection can still use them.
	 */
	private static boolean waitingConnected = false;
	private static int[] removedCallTypes;
	private static ProgressDialog waitingReadyDlg;
	private static Timer waitingTimer;
	private static Activity waitingContext;
	public static boolean ENABLE_SET_SEND_CALLER = false;
	/**
	 * Service hours as HHMM integers, so 930 is 9:30 and 1800 is 18:00; isJalviRoServiceTime
	 * treats both ends as inclusive.
	 */
	public static int JALVIRO_SERVICE_BEGIN = 930;
	public static int JALVIRO_SERVICE_END = 1800;
	
	/**
	 * DIAL_WAITING_CONNECT_TIME is in milliseconds, as Timer.schedule takes it;
	 * NET_BACK_STUDY_TIME is passed unchanged to StudyDialog.
	 */
	private static final int NET_BACK_STUDY_TIME = 4;
	private static final int DIAL_WAITING_CONNECT_TIME = 10000;
	
	public static boolean isCmdOfShowChannel(String cmd) {
		return cmd.equals(CALL_CHANNEL_CMD);
	}
	
	public static boolean isCmdOfShowCallStatistics(String cmd) {
		return cmd.equals(CALL_STATISTICS_CMD);
	}
	
	/**
	 * Matches the prefix plus exactly one character, so "*#01#2" qualifies but "*#01#12" does not;
	 * whether that character is a digit is checked later in getEnergySavingModeFromCmd.
	 */
	public static boolean isCmdOfSetEnergySavingMode(String cmd) {
		return cmd.startsWith(ENERGY_SAVING_MODE_PREFIX)
				&& cmd.length() == (ENERGY_SAVING_MODE_PREFIX.length() + 1);
	}
	
	/**
	 * Server-supplied per-mode lists. They stay null until setEnergySavingModeParams runs, and
	 * until then every lookup falls back to the default tables.
	 */
	private static List<String> energySavingModeNames;
	private static List<Integer> energySavingModeWifi;
	private static List<Integer> energySavingMode3G;
	/**
	 * Rebuilds all three lists from the response. Null names and zero values are skipped rather
	 * than stored, so later entries shift down: if the wifi values are 300, 0, 90, mode 2 gets 90
	 * and mode 3 falls back to its default. Each list is replaced even when the response has no
	 * entries for it, which leaves it empty.
	 */
	public static void setEnergySavingModeParams(HttpValue paramsValue) {
		energySavingModeNames = new ArrayList<String> ();
		int length = paramsValue.valueSize("energy_saving_mode_name");
		for (int i = 0; i < length; i ++) {
			String name = paramsValue.getString("energy_saving_mode_name", i);
			if (name != null) {
				energySavingModeNames.add(name);
				LogManager.i("JALVIRO_CALL","add energyname[%d]:%s",i,name);
			}
		}
		energySavingModeWifi = new ArrayList<Integer> ();
		length = paramsValue.valueSize("energy_saving_mode_wifi");
		for (int i = 0; i < length; i ++) {
			int value = paramsValue.getInt("energy_saving_mode_wifi", i);
			if (value != 0) {
				energySavingModeWifi.add(value);
				LogManager.i("JALVIRO_CALL","add energywifialive[%d]:%d",i,value);
			}
		}
		energySavingMode3G = new ArrayList<Integer> ();
		length = paramsValue.valueSize("energy_saving_mode_3g");
		for (int i = 0; i < length; i ++) {
			int value = paramsValue.getInt("energy_saving_mode_3g", i);
			if (value != 0) {
				energySavingMode3G.add(value);
				LogManager.i("JALVIRO_CALL","add energy3galive[%d]:%d",i,value);
			}
		}
	}
	
	/**
	 * Mode n reads index n-1 and prefers the server list, falling back to the defaults only for
	 * indices past its end; for example mode 2 with a one-entry server list yields the second
	 * default name.
	 */
	public static String getEnergySavingModeName(int mode) {
		String energySavingModeName;
		if (mode <= 0) {
			energySavingModeName = UNKNOWN_ENERGY_SAVING_MODE_NAME;
		} else {
			int nameIndex = mode - 1;
			if (energySavingModeNames != null
					&& nameIndex < energySavingModeNames.size()) {
				energySavingModeName = energySavingModeNames.get(nameIndex);
			} else if (nameIndex < DEFAULT_ENERGY_SAVING_MODE_NAME.length) {
				energySavingModeName = DEFAULT_ENERGY_SAVING_MODE_NAME[nameIndex];
			} else {
				energySavingModeName = UNKNOWN_ENERGY_SAVING_MODE_NAME;
			}
		}
		return energySavingModeName;
	}
	
	/**
	 * Works like getEnergySavingModeName but returns 0 when neither list covers the mode;
	 * setEnergySavingMode treats 0 as invalid.
	 */
	public static int getEnergySavingModeWifiAlive(int mode) {
		int alive = 0;
		if (mode > 0) {
			int valueIndex = mode - 1;
			if (energySavingModeWifi != null
					&& valueIndex < energySavingModeWifi.size()) {
				alive = energySavingModeWifi.get(valueIndex);
			} else if (valueIndex < DEFAULT_ENERGY_SAVING_MODE_WIFI.length) {
				alive = DEFAULT_ENERGY_SAVING_MODE_WIFI[valueIndex];
			}
		}
		return alive;
	}
	
	public static int getEnergySavingMode3GAlive(int mode) {
		int alive = 0;
		if (mode > 0) {
			int valueIndex = mode - 1;
			if (energySavingMode3G != null
					&& valueIndex < energySavingMode3G.size()) {
				alive = energySavingMode3G.get(valueIndex);
			} else if (valueIndex < DEFAULT_ENERGY_SAVING_MODE_3G.length) {
				alive = DEFAULT_ENERGY_SAVING_MODE_3G[valueIndex];
			}
		}
		return alive;
	}
	
	/**
	 * Modes 1 to 3 are always valid because both default tables cover them, while higher modes
	 * need entries in both server lists. Mode 0 and below are never valid.
	 */
	public static boolean isEnergySavingModeValid(int mode) {
		boolean valid = false;
		if (mode > 0) {
			int valueIndex = mode - 1;
			if (valueIndex < DEFAULT_ENERGY_SAVING_MODE_WIFI.length
					&& valueIndex < DEFAULT_ENERGY_SAVING_MODE_3G.length) {
				valid = true;
			} else if (energySavingModeWifi != null
					&& valueIndex < energySavingModeWifi.size()
					&& energySavingMode3G != null
					&& valueIndex < energySavingMode3G.size()) {
				valid = true;
			}
		}
		return valid;
	}
	
	/**
	 * Takes the text after the prefix and returns -1 when it is empty or not all digits. Once
	 * isCmdOfSetEnergySavingMode has passed, that text is one character, so the result is a single
	 * digit value or -1.
	 */
	public static int getEnergySavingModeFromCmd(String cmd) {
		String modeStr = cmd.substring(ENERGY_SAVING_MODE_PREFIX.length());
		if ((!TextUtils.isEmpty(modeStr)) && TextUtils.isDigitsOnly(modeStr)) {
			return Integer.parseInt(modeStr);
		} else {
			return -1;
		}
	}
	
	private static final int DEFAULT_CALL_MODE = CallManager.CALL_MODE_AUTO;
	/**
	 * Falls back to CALL_MODE_AUTO when the service is not ready or nothing has been stored yet.
	 */
	public static int loadCallMode() {
		if (PhoneService.isReady() && PhoneService.getPhoneService() != null) {
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(PhoneService.getPhoneService());
			return pref.getInt("jalviro_call_mode",
					DEFAULT_CALL_MODE);
		} else {
			return DEFAULT_CALL_MODE;
		}
	}
	
	/**
	 * commit writes synchronously; while PhoneService is not ready nothing is saved.
	 */
	public static void storeCallMode(int mode) {
		if (PhoneService.isReady() && PhoneService.getPhoneService() != null) {
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(PhoneService.getPhoneService());
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt("jalviro_call_mode", mode);
			editor.commit();
		}
	}
	
	/**
	 * Returns true whenever the setting is disabled or the service is unavailable, so the caller
	 * is sent by default.
	 */
	public static boolean isSendCaller() {
		if (ENABLE_SET_SEND_CALLER && PhoneService.isReady() && PhoneService.getPhoneService() != null) {
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(PhoneService.getPhoneService());
			return pref.getBoolean("jalviro_call_send_caller", true);
		} else {
			return true;
		}
	}
	
	public static void storeSendCaller(boolean send) {
		if (ENABLE_SET_SEND_CALLER && PhoneService.isReady() && PhoneService.getPhoneService() != null) {
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(PhoneService.getPhoneService());
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("jalviro_call_send_caller", send);
			editor.commit();
		}
	}
	
	private static final int DEFAULT_ENERGY_SAVING_MODE = 1;
	/**
	 * Defaults to mode 1 when nothing is stored or the service is not ready.
	 */
	public static int loadEnergySavingMode() {
		if (PhoneService.isReady() && PhoneService.getPhoneService() != null) {
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(PhoneService.getPhoneService());
			return pref.getInt("energy_saving_mode",DEFAULT_ENERGY_SAVING_MODE);
		} else {
			return DEFAULT_ENERGY_SAVING_MODE;
		}
	}
	
	/**
	 * Reapplies the stored mode without saving it again, and shows no toast because the context is
	 * null.
	 */
	public static void setCurrentEnergySavingMode() {
		int curEnergyMode = loadEnergySavingMode();
		setEnergySavingMode(curEnergyMode,false,null);
	}
	
	public static void showCurrentEnergySavingMode(Context context) {
		int curEnergyMode = loadEnergySavingMode();
		showSetEnergySavingModeTip(curEnergyMode,context);
	}
	
	public static void showSetEnergySavingModeTip(int mode,Context context) {
		if (context != null) {
			String modeName = getEnergySavingModeName(mode);
			Toast.makeText(context, "当前模式已设置为:"+ modeName, Toast.LENGTH_LONG).show();
		}
	}
	
	public static void saveEnergySavingMode(int mode) {
		if (PhoneService.isReady() && PhoneService.getPhoneService() != null) {
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(PhoneService.getPhoneService());
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt("energy_saving_mode", mode);
			editor.commit();
			LogManager.i("JALVIRO_CALL","save energy saving mode:%d",mode);
		}
	}
	
	/**
	 * Applies a mode only when both keep-alive values are nonzero. The mode is saved only when
	 * save is true, and the tip shows only when a context is given.
	 */
	public static void setEnergySavingMode(int mode,boolean save,Context context) {
		if (!isEnergySavingModeValid(mode)) {
			LogManager.i("JALVIRO_CALL","Set Energy Saving mode,mode:%d invalid",mode);
			return ;
		}
		int alivewifi = getEnergySavingModeWifiAlive(mode);
		int alive3g = getEnergySavingMode3GAlive(mode);
		if (alivewifi != 0 && alive3g != 0) {
			LogManager.i("JALVIRO_CALL","Set energy savingmode,wifi:%d,3g:%d",alivewifi,alive3g);
			PhoneManager.sharedManager().setKeepAliveTimeOut(alivewifi,alive3g);
			if (save) {
				saveEnergySavingMode(mode);
			}
			showSetEnergySavingModeTip(mode,context);
		} else {
			LogManager.i("JALVIRO_CALL","Set energy saving mode,wifi:%d or 3g:%d invalid",alivewifi,alive3g);
		}
	}
	
	/**
	 * Digit 0 only shows the current mode, 1 and up are applied and saved when valid, and a
	 * non-digit is ignored. For example "*#01#3" sets mode 3 with the default values 91 and 16.
	 */
	public static void setEnergySavingModeByCmd(String cmd,Context context) {
		if (isCmdOfSetEnergySavingMode(cmd)) {
			int mode = getEnergySavingModeFromCmd(cmd);
			if (mode >= 0) {
				if (mode == 0) {
					showCurrentEnergySavingMode(context);
				} else if (isEnergySavingModeValid(mode)) {
					setEnergySavingMode(mode,true,context);
				}
			}
		}
	}
	
	/**
	 * The key reads true until netBackCallUsed stores false, so true means the call-back type has
	 * not been used yet; it is also true when the service is not ready.
	 */
	public static boolean isFirstUseNetbackCall() {
		if (PhoneService.isReady() && PhoneService.getPhoneService() != null) {
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(PhoneService.getPhoneService());
			return pref.getBoolean("net_back_call_used", true);
		} else {
			return true;
		}
	}
	
	public static void netBackCallUsed() {
		if (PhoneService.isReady() && PhoneService.getPhoneService() != null) {
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(PhoneService.getPhoneService());
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("net_back_call_used", false);
			editor.commit();
		} 
	}
	
	private static final int CALL_TYPE_SELECT_ID = 80;
	/**
	 * Request codes are built with TabContentUI.getRequestCode from a UI id. This compares the id
	 * taken from a returned code with the one used when selectCallTypeInterval starts the
	 * selector.
	 */
	public static boolean isCallTypeSelected(int requestCode) {
		return TabContentUI.getUIId(requestCode) == CALL_TYPE_SELECT_ID; 
	}
	
	private static final int CALL_RESULT = 81;
	/**
	 * Matches the request code that mediaCall uses to start CallActivity.
	 */
	public static boolean isCallResult(int requestCode) {
		return TabContentUI.getUIId(requestCode) == CALL_RESULT; 
	}
	
	/**
	 * Masks out the removed types, then acts on what remains: none shows a toast, a mask of just
	 * net call or just call-back dials through callTypeSelected with no selector, and anything
	 * else opens the selector. For example jalviro plus net call gives 3; removing jalviro leaves
	 * 2, so the call proceeds directly. removedCallTypes must be set before this runs.
	 */
	private static void selectCallTypeInterval(Activity ui) {
		int callTypes = getCallTypes();
		for (int i = 0; i < removedCallTypes.length; i ++) {
			callTypes &= ~removedCallTypes[i]; 
		}
		if (noCallTypeCanSelect(callTypes)) {
			Toast.makeText(ui,"没有任何呼叫服务",Toast.LENGTH_LONG).show();
			
		} else if (callTypes == CALL_TYPE_NET_CALL || callTypes == CALL_TYPE_NET_BACK) {
			//第二通道呼叫时 询问是否使用2G网
			callTypeSelected(ui,callTypes);
		}else {
			LogManager.i("JALVIRO_CALL","Select calltype");
			Intent intent = new Intent(ui,CallTypeSelectorActivity.class);
			intent.putExtra("call_types", callTypes);
			intent.putExtra("call_number", PhoneDataManager.getShowNumber(PhoneDataManager.sharedManager().callNumber));
			ui.startActivityForResult(intent, TabContentUI.getRequestCode(CALL_TYPE_SELECT_ID, 0));
			// isDialing is set here because the selector's result comes back later; the direct
			// branch gets it from directCall instead.
			isDialing = true;
		}
	}
	/**
	 * Error codes other than the two handled here fall back to the generic invalid-number string.
	 */
	private static void showCallNumberInvalid(int errorType,Activity ui) {
		int errorStringId = R.string.called_invalid;
		if(errorType == PhoneDataManager.CALL_NUMBER_MOBILE_WITH_ZERO)//前置0
		{
			errorStringId = R.string.mobile_with_zero;
		}else if(errorType == PhoneDataManager.CALL_NUMBER_TEL_NO_AREA_CODE)
		{
			errorStringId = R.string.tel_number_with_no_area_code;
		}
		Toast.makeText(ui,ui.getResources().getString(errorStringId),Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Runs only when no call is in progress. The number is checked first and then the network. The
	 * removed types are copied into static state because the selection may run later, after
	 * waitingPhoneReady. An invalid number only produces a toast.
	 */
	public static void selectCallType(Activity ui,int... removedCallType) {
		if (!isDialing) {
			int errorCode = PhoneDataManager.sharedManager().isCallNumberValid();
			if(errorCode != 0)
			{
				//号码不对
				showCallNumberInvalid(errorCode, ui);
				
			}else if (NetworkManager.isNetworkValid(ui)) {
				removedCallTypes = new int[removedCallType.length];
				for (int i = 0;i < removedCallType.length;i ++) {
					removedCallTypes[i] = removedCallType[i]; 
				}
				if (!PhoneManager.sharedManager().isPhoneReady()) {
					waitingPhoneReady(ui);
				} else {
					selectCallTypeInterval(ui);
				}
			} else {
				NetworkManager.showNetworkInvalid(ui);
			}
		}
	}
	
	/**
	 * Needs waitingContext to be set first. The user cannot cancel the dialog, so it closes only
	 * through hideWaitingReadyDlg.
	 */
	private static void showWaitingReadyDlg() {
		if (waitingContext != null) {
			waitingReadyDlg = new ProgressDialog(waitingContext);
			waitingReadyDlg.setCancelable(false);
			waitingReadyDlg.setCanceledOnTouchOutside(false);
			String message = waitingContext.getResources().getString(R.string.network_connecting);
			waitingReadyDlg.setMessage(message);
			waitingReadyDlg.show();
		}
	}
	
	private static void hideWaitingReadyDlg() {
		if (waitingReadyDlg != null) {
			waitingReadyDlg.cancel();
			waitingReadyDlg = null;
		}
	}
	
	/**
	 * Order matters here: the context must be stored before showWaitingReadyDlg runs. The timer
	 * fires on its own thread after DIAL_WAITING_CONNECT_TIME, so it hands timeOutForWaiting back
	 * to the main looper by name, and renaming that method must be matched in this string.
	 */
	private static void waitingPhoneReady(Activity ui) {
		LogManager.i("JALVIRO_CALL","waiting phone ready for call");
		waitingConnected = true;
		waitingContext = ui;
		PhoneManager.sharedManager().phoneNetConnected();
		waitingTimer = new Timer();
		waitingTimer.schedule(new TimerTask(){
			@Override
			public void run() {
				MainLooperHandler.sharedHandler().performOnMainLooper(CallManager.class, "timeOutForWaiting");
			}
		}, DIAL_WAITING_CONNECT_TIME);
		showWaitingReadyDlg();
	}
	
	/**
	 * Clears all waiting state, so a later phoneConnected does nothing; the network message uses
	 * waitingContext before it is set to null.
	 */
	public static void timeOutForWaiting() {
		LogManager.i("JALVIRO_CALL","Time out wait login for call");
		hideWaitingReadyDlg();
		waitingConnected = false;
		removedCallTypes = null;
		waitingTimer = null;
		NetworkManager.showNetworkInvalid(waitingContext);
		waitingContext = null;
	}
	
	/**
	 * Hides the dialog on every connect but resumes a call only when a wait is pending. In that
	 * case the timer is cancelled and the selection runs with the saved context and removed types,
	 * which are cleared only afterwards because selectCallTypeInterval reads removedCallTypes.
	 */
	public static void phoneConnected() {
		hideWaitingReadyDlg();
		if (waitingConnected) {
			if (waitingTimer != null) {
				waitingTimer.cancel();
			}
			waitingTimer = null;
			waitingConnected = false;
			selectCallTypeInterval(waitingContext);
			waitingContext = null;
			removedCallTypes = null;
		}
	} 
	
	
	/**
	 * Builds HHMM from the current local time, so 14:05 becomes 1405, and compares it with the
	 * inclusive range; 9:29 gives 929, which is outside it.
	 */
	public static boolean isJalviRoServiceTime(){
		Date dt = new Date();
		int currentTime = dt.getHours()*100+dt.getMinutes();
		if(currentTime >= JALVIRO_SERVICE_BEGIN && currentTime <= JALVIRO_SERVICE_END)
		{
			return true;
		}
		return false;
	}
	
	
	/**
	 * Minutes are zero-padded, so the default hours give "9:30~18:00".
	 */
	public static String getJalviRoServiceTimeRange(){
		int hBegin = JALVIRO_SERVICE_BEGIN/100;
		int mBegin = JALVIRO_SERVICE_BEGIN%100;
		int hEnd = JALVIRO_SERVICE_END/100;
		int mEnd =  JALVIRO_SERVICE_END%100;
		StringBuffer buffer = new StringBuffer();
		buffer.append(hBegin).append(':').append(String.format("%02d", mBegin)).append('~')
		.append(hEnd).append(':').append(String.format("%02d", mEnd));
		return buffer.toString();
	}
	
	/**
	 * Zero minutes are left out, so the default hours give "9点30分到18点".
	 */
	public static String getJalviRoServiceTimeText(){
		int hBegin = JALVIRO_SERVICE_BEGIN/100;
		int mBegin = JALVIRO_SERVICE_BEGIN%100;
		int hEnd = JALVIRO_SERVICE_END/100;
		int mEnd =  JALVIRO_SERVICE_END%100;
		StringBuffer buffer = new StringBuffer();
		buffer.append(hBegin).append("点");
		if(mBegin != 0)
		{
			buffer.append(String.format("%02d", mBegin)).append("分");
		}
		buffer.append("到");
		buffer.append(hEnd).append("点");
		if(mEnd != 0)
		{
			buffer.append(String.format("%02d", mEnd)).append("分");
		}
		return buffer.toString();
	}
	
	/**
	 * The negative button opens the service chat and closes the activity if finish is set; the
	 * positive button only dismisses the dialog.
	 */
	public static void showJalviRoNotInService(final Activity activity,final boolean finish){
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.jalviro_service_not_in_time_title);
		builder.setMessage(activity.getResources().getString(R.string.jalviro_service_not_in_time,getJalviRoServiceTimeText()));
		builder.setIcon(R.drawable.logo);
		builder.setNegativeButton(R.string.send_consulx_message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ContactDetailActivity.startContactServiceIM(activity);
				if(finish)
					activity.finish();
			}
		});
		builder.setPositiveButton(R.string.btn_cancel_caption, null);
		Dialog dlg = builder.create();
		dlg.show();
	}
	
	/**
	 * Returns false only outside service hours; a network failure still returns true even though
	 * no call is made. Within service hours and with a network, the number is set on
	 * PhoneDataManager and a jalviro call starts directly, without going through getCallTypes.
	 */
	public static boolean callJalviRoServiceContact(Activity activity,String contactNumber,boolean showTip,boolean finish){
		boolean isInService = true;
		if(!CallManager.isJalviRoServiceTime())
		{
			//非服务时间
			isInService = false;
			if(showTip)
			{
				CallManager.showJalviRoNotInService(activity,finish);
			}
		}else if (!NetworkManager.isNetworkValid(activity)) {
			NetworkManager.showNetworkInvalid(activity);
		}else {
			PhoneDataManager.sharedManager().callNumber = contactNumber;
			CallManager.directCall(activity, CallManager.CALL_TYPE_JALVIRO);
		}
		return isInService;
	}

	/**
	 * isDialing is set before the switch so each branch starts with it on. CALL_TYPE_NONE clears
	 * it along with the number, and a failed number build in the call methods clears it again.
	 */
	public static void directCall(Activity activity,int callType) {
		isDialing = true;
		switch (callType) {
		case CALL_TYPE_NONE:
			isDialing = false;
			PhoneDataManager.sharedManager().resetCallNumber();
			break;
		case CALL_TYPE_JALVIRO:
			jalviroCall(activity);
			break;
		case CALL_TYPE_NET_CALL:
			netCall(activity);
			break;
		case CALL_TYPE_NET_BACK:
			netBack(activity);
			break;
		// The system dialer is started with startActivity rather than for a result, so the call is
		// recorded and ended at once with onCallResult.
		case CALL_TYPE_SYS_CALL:
			Statistics.jalviroCall(activity,1,callType,0);
			sysCall(activity);
			onCallResult();
			break;
		case CALL_TYPE_VIDEO_CALL:
			videoCall(activity);
			break;
		}
	}
	
	public static void callTypeSelected(Activity activity,int callType) {
		// On 2G, net calls and jalviro calls go through G2Selector instead of dialing at once.
		boolean is2G = NetworkManager.isNowIn2GNetwork(activity);
		//使用2G网络时弹出选项框
		if(is2G && (callType == CallManager.CALL_TYPE_NET_CALL || callType == CallManager.CALL_TYPE_JALVIRO))
		{
			new G2Selector(activity,callType);
		}else
			directCall(activity, callType);
	}
	
	/**
	 * Ends the attempt: selectCallType accepts new requests again and the dialled number is
	 * cleared.
	 */
	public static void onCallResult() {
		isDialing = false;
		PhoneDataManager.sharedManager().clearDialNumber();
	}
	
	/**
	 * Starts CallActivity for a result tagged CALL_RESULT so that isCallResult can recognise its
	 * return; call passes media 0 and videoCall passes 1.
	 */
	public static void mediaCall(Activity activity,int callType,int media) {
		Intent intent = new Intent(activity,CallActivity.class);
		intent.putExtra("state", (byte)1);
		intent.putExtra("media", media);
		intent.putExtra("type", callType);
		LogManager.i("JALVIRO_CALL","Start CallActivity to call");
		activity.startActivityForResult(intent,TabContentUI.getRequestCode(CALL_RESULT, 0));
	}
	
	public static void call(Activity activity,int callType) {
		mediaCall(activity,callType,0);
	}
	
	/**
	 * A nonzero result from createRealCallNumber means the number could not be built; the attempt
	 * then ends with no message, unlike in netCall and netBack.
	 */
	public static void jalviroCall(Activity activity) {
		if(PhoneDataManager.sharedManager().createRealCallNumber(CallManager.CALL_TYPE_JALVIRO) != 0)
		{
			isDialing = false;
		}else
			call(activity, CallManager.CALL_TYPE_JALVIRO);
	}
	
	public static void videoCall(Activity activity) {
		// Video calls build the number and start the call as type JALVIRO, differing only by media
		// 1.
		if(PhoneDataManager.sharedManager().createRealCallNumber(CallManager.CALL_TYPE_JALVIRO) != 0)
		{
			isDialing = false;
		}else
			mediaCall(activity, CallManager.CALL_TYPE_JALVIRO,1);
	}
	
	public static void netCall(Activity activity) {
		if(PhoneDataManager.sharedManager().createRealCallNumber(CallManager.CALL_TYPE_NET_CALL) != 0)
		{
			Toast.makeText(activity,activity.getResources().getString(R.string.called_invalid),Toast.LENGTH_LONG).show();
			isDialing = false;
		}else
			call(activity, CallManager.CALL_TYPE_NET_CALL);
	}
	
	/**
	 * On first use the study dialog is shown and the used flag is stored instead of placing the
	 * call; the next attempt goes straight to call.
	 */
	public static void netBack(Activity activity) {
		if(PhoneDataManager.sharedManager().createRealCallNumber(CallManager.CALL_TYPE_NET_BACK) != 0)
		{
			Toast.makeText(activity,activity.getResources().getString(R.string.called_invalid),Toast.LENGTH_LONG).show();
			isDialing = false;
		}else if (isFirstUseNetbackCall()) {
			new StudyDialog(activity).show(R.string.net_back_study_title,
					R.string.net_back_study_message, R.string.iknown,
					NET_BACK_STUDY_TIME);
			netBackCallUsed();
		} else {
			call(activity, CallManager.CALL_TYPE_NET_BACK);
		}
	}
	
	/**
	 * ACTION_CALL with a tel: URI places the call immediately rather than opening the dialer
	 * screen.
	 */
	public static void sysCall(Activity activity) {
		Intent intent = new Intent();    
		intent.setAction("android.intent.action.CALL");    
		intent.setData(Uri.parse("tel:"+PhoneDataManager.sharedManager().callNumber));
		activity.startActivity(intent);
	}
	
	private static boolean isDirectSipNumber() {
		return PhoneDataManager.sharedManager().callNumber.startsWith("#");
	}
	
	/**
	 * Returns 0 while the phone is not ready. Numbers starting with # only get the jalviro and video
	 * types, and only when ENABLE_SHARP_KEY is set.
	 */
	public static int getCallTypes() {
		int callTypes = 0;
		if (isDirectSipNumber()) {
			if (PhoneManager.sharedManager().isPhoneReady() && ENABLE_SHARP_KEY) {
				callTypes += CallManager.CALL_TYPE_JALVIRO;
				if (ENABLE_VIDEO_CALL) {
					callTypes += CallManager.CALL_TYPE_VIDEO_CALL;
				}
			}
		} else {
			if (PhoneManager.sharedManager().isPhoneReady()) {
				// Each bit is added at most once, so += builds the same mask as |. For example
				// CALL_MODE_AUTO adds 2 on wifi or 3G and 4 otherwise, while CALL_MODE_SELECT adds
				// both for 6, which makes selectCallTypeInterval open the selector.
				int callMode = loadCallMode();
				int networkType = NetworkManager.getNowNetworkType(PhoneService.getPhoneService());
				switch (callMode) {
				case CallManager.CALL_MODE_AUTO:
					if (networkType == NetworkManager.NET_WIFI
							|| networkType == NetworkManager.NET_3G) {
						callTypes += CallManager.CALL_TYPE_NET_CALL;
					} else {
						callTypes += CallManager.CALL_TYPE_NET_BACK;
					}
					break;
				case CallManager.CALL_MODE_AUTO_3G_BACK:
					if (networkType == NetworkManager.NET_WIFI) {
						callTypes += CallManager.CALL_TYPE_NET_CALL;
					} else {
						callTypes += CallManager.CALL_TYPE_NET_BACK;
					}
					break;
				case CallManager.CALL_MODE_ONLY_BACK:
					callTypes += CallManager.CALL_TYPE_NET_BACK;
					break;
				case CallManager.CALL_MODE_ONLY_NET:
					callTypes += CallManager.CALL_TYPE_NET_CALL;
					break;
				case CallManager.CALL_MODE_SELECT:
					callTypes += CallManager.CALL_TYPE_NET_BACK;
					callTypes += CallManager.CALL_TYPE_NET_CALL;
					break;
				}
				PhoneContact contact = PhoneContactManager.sharedManager().findPhoneContact(PhoneDataManager.sharedManager().callNumber,null);
				// Contacts that are JalviRo users also get the jalviro type, and the video type when
				// it is enabled.
				if (contact != null && contact.isJalviRoUser()) {
					callTypes += CallManager.CALL_TYPE_JALVIRO;
					if (ENABLE_VIDEO_CALL) {
						callTypes += CallManager.CALL_TYPE_VIDEO_CALL;
					}
				}
			}
		}
		return callTypes;
	}
	
	public static boolean noCallTypeCanSelect(int callTypes) {
		return callTypes == CallManager.CALL_TYPE_NONE;
	}
	
	/**
	 * Each test checks a single bit, so a mask of 3 passes only jalviroValid and netCallValid.
	 */
	public static boolean jalviroValid(int callTypes) {
		return (callTypes & CallManager.CALL_TYPE_JALVIRO) == CallManager.CALL_TYPE_JALVIRO;
	}
	
	public static boolean netCallValid(int callTypes) {
		return (callTypes & CallManager.CALL_TYPE_NET_CALL) == CallManager.CALL_TYPE_NET_CALL;
	}
	
	public static boolean netBackValid(int callTypes) {
		return (callTypes & CallManager.CALL_TYPE_NET_BACK) == CallManager.CALL_TYPE_NET_BACK;
	}
	
	public static boolean sysCallValid(int callTypes) {
		return (callTypes & CallManager.CALL_TYPE_SYS_CALL) == CallManager.CALL_TYPE_SYS_CALL;
	}
	
	public static boolean videoCallValid(int callTypes) {
		return (callTypes & CallManager.CALL_TYPE_VIDEO_CALL) == CallManager.CALL_TYPE_VIDEO_CALL;
	}
	
	/**
	 * Any exception from the telephony service is printed and the SIM is reported as not ready.
	 */
	public static boolean isSimReady(Context context){
		boolean isSimReady = false;
		try {
			TelephonyManager mTelephonyMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE); 
			if (mTelephonyMgr != null && mTelephonyMgr.getSimState() == TelephonyManager.SIM_STATE_READY) {
				isSimReady = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isSimReady;
	}
	
	/**
	 * Call modes stored under jalviro_call_mode and read by getCallTypes; a stored value outside 1
	 * to 5 matches no case, so neither net type is added.
	 */
	public static final int CALL_MODE_AUTO = 1;
	public static final int CALL_MODE_AUTO_3G_BACK = 2;
	public static final int CALL_MODE_SELECT = 3;
	public static final int CALL_MODE_ONLY_NET = 4;
	public static final int CALL_MODE_ONLY_BACK = 5;
}
