/*
 * Relays the phone call state to registered monitors. register attaches a receiver for the
 * phone-state broadcast to the phone service; on each broadcast it reads the current call state
 * and calls phoneIdle, phoneRing or phoneOffhook, which invoke the same method on every live
 * monitor. Monitors are held weakly, so one no longer referenced elsewhere stops being notified
 * even without rmvMonitor.
 */
package com.jalviro.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.jalviro.phone.PhoneService;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

public class PhoneStateManager {
	/**
	 * Created on the first addMonitor; entries whose monitor was collected stay in the list and
	 * are skipped when notifying.
	 */
	public static LinkedList<WeakReference<PhoneStateMonitor>> monitors;
	
	/**
	 * A monitor already in the list, compared by identity, is not added again, so it is notified
	 * once per event.
	 */
	public static synchronized void addMonitor(PhoneStateMonitor monitor) {
		if(monitors == null) {
			monitors = new LinkedList<WeakReference<PhoneStateMonitor>>();
		}
		Iterator<WeakReference<PhoneStateMonitor>> iter = monitors.iterator();
		while(iter.hasNext()) {
			WeakReference<PhoneStateMonitor> vref = iter.next();
			PhoneStateMonitor v = vref.get();
			if(v == monitor) {
				return;
			}
		}
		monitors.addLast(new WeakReference<PhoneStateMonitor>(monitor));
	}
	
	/**
	 * Removes only the first entry that refers to this monitor.
	 */
	public static synchronized void rmvMonitor(PhoneStateMonitor monitor) {
		if(monitors != null) {
			Iterator<WeakReference<PhoneStateMonitor>> iter = monitors.iterator();
			while(iter.hasNext()) {
				WeakReference<PhoneStateMonitor> vref = iter.next();
				if(vref.get() == monitor) {
					vref.clear();
					iter.remove();
					break;
				}
			}
		}
	}
	
	/**
	 * Runs under the class lock; a callback here or in phoneRing and phoneOffhook must not add or
	 * remove monitors, since changing the LinkedList mid-iteration makes this iterator throw.
	 */
	public static synchronized void phoneIdle() {
		if(monitors != null) {
			Iterator<WeakReference<PhoneStateMonitor>> iter = monitors.iterator();
			while(iter.hasNext()) {
				WeakReference<PhoneStateMonitor> vref = iter.next();
				PhoneStateMonitor v = vref.get();
				if(v != null) {
					v.phoneIdle();
				}
			}
		}
	}
	
	public static synchronized void phoneRing() {
		if(monitors != null) {
			Iterator<WeakReference<PhoneStateMonitor>> iter = monitors.iterator();
			while(iter.hasNext()) {
				WeakReference<PhoneStateMonitor> vref = iter.next();
				PhoneStateMonitor v = vref.get();
				if(v != null) {
					v.phoneRing();
				}
			}
		}
	}
	
	public static synchronized void phoneOffhook() {
		if(monitors != null) {
			Iterator<WeakReference<PhoneStateMonitor>> iter = monitors.iterator();
			while(iter.hasNext()) {
				WeakReference<PhoneStateMonitor> vref = iter.next();
				PhoneStateMonitor v = vref.get();
				if(v != null) {
					v.phoneOffhook();
				}
			}
		}
	}
	
	private static PhoneStateListener stateListener;
	public interface PhoneStateMonitor {
		public void phoneIdle();
		public void phoneRing();
		public void phoneOffhook();
	}
	
	/**
	 * Does nothing to the service when no receiver is registered.
	 */
	public static void unregister() {
		if(stateListener != null) {
			PhoneService.getPhoneService().unregisterReceiver(stateListener);
		}
		stateListener = null;
	}
	
	/**
	 * Each call replaces stateListener, so unregister must come before registering again for the
	 * earlier receiver to be removable.
	 */
	public static void register() {
		IntentFilter filter = new IntentFilter("android.intent.action.PHONE_STATE");
		stateListener = new PhoneStateListener();
		PhoneService.getPhoneService().registerReceiver(stateListener, filter);
	}
	
	public static class PhoneStateListener extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The state is read from TelephonyManager rather than the intent, so each broadcast
			// reports the state when it is handled.
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			Log.i("PM", "action:" + intent.getAction() + ",tm:" + tm.getCallState());
			switch(tm.getCallState()) {
			case TelephonyManager.CALL_STATE_IDLE:
				Log.i("PM", "phone idle");
				PhoneStateManager.phoneIdle();
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				PhoneStateManager.phoneRing();
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				PhoneStateManager.phoneOffhook();
				break;
			}
		}
	}
}
