/*
 * Shows elapsed call time as HH:MM:SS in a TextView. A worker thread wakes about once a second and
 * posts a message to a Handler, which updates the view on the thread whose looper the Handler was
 * built on. stop sets the stopped flag and notifies the waiting thread so it exits at once, then
 * joins it. start can run only once per instance, since a Thread cannot be started twice.
 */
package com.jalviro.ui;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Formatter;

public class CallTimeCalcer {
	private long startTime;
	/**
	 * Weak so a running timer does not keep a closed screen's view alive.
	 */
	private WeakReference<TextView> timeView;
	private CallTimeThread thread;
	private TimerHandler handler;	
	/**
	 * Read by both the worker thread and the handler's thread; checked before each wait and each
	 * update.
	 */
	private boolean stopped;
	
	private static class TimerHandler extends Handler{
		private WeakReference<CallTimeCalcer> ownerRef;
		
		public TimerHandler(CallTimeCalcer owner) {
			ownerRef = new WeakReference<CallTimeCalcer>(owner);
		}
		public void handleMessage(Message msg) {
			CallTimeCalcer owner = ownerRef.get();
			
			if (owner != null) {
				owner.setCallTime();
			}
		}
		
		public void setCallTime() {
			// Drops any pending tick first, so a slow UI thread gets one update instead of a
			// backlog.
			removeMessages(0);
			sendMessage(obtainMessage(0));
		}
	}

	public CallTimeCalcer(TextView view) {
		timeView = new WeakReference<TextView>(view);
		handler = new TimerHandler(this);
		thread = new CallTimeThread();
	}
	
	public void start() {
		stopped = false;
		startTime = new Date().getTime();
		// Shows 00:00:00 at once instead of waiting a second for the first tick.
		needSetCallTime();
		thread.start();
	}
	
	public void stop() {
		Log.i("CALL", "stop call time calcer:stopped:" + stopped);
		if (!stopped) {
			stopped = true;
			try {			
				synchronized (this) {
					// Wakes the thread from wait(1000) so the join below returns without waiting
					// out the rest of the second.
					this.notify();
				}
				thread.join();
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}
	}
	
	public void setCallTime() {
		if (stopped) return;
		
		TextView calltime = timeView.get();
		
		if (calltime != null) {
			if (startTime != 0) {
				long currentTime = new Date().getTime();
				// Example: 3725 seconds gives hour 1, min 2, second 5, shown as "01:02:05". Hours
				// are not capped at 24.
				long calltimelen_second = (currentTime - startTime)/1000;
				long hour = calltimelen_second/3600;
				long min = (calltimelen_second%3600)/60;
				long second = calltimelen_second - 3600*hour - 60*min;
				
				Formatter f = new Formatter();
				f.format("%02d:%02d:%02d", hour, min, second);
				
				calltime.setText(f.toString());
				
				f.close();
			}
		}
	}
	
	public boolean wait1s() {
		if (stopped) return false;
		
		synchronized (this) {
			try {
				wait(1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}	
		
		// Re-checked after waking, so a stop during the wait ends the loop without one more tick.
		return (!stopped);
	}
	
	public void needSetCallTime() {
		handler.setCallTime();
	}
	
	private class CallTimeThread extends Thread {
		public void run() {
			while (wait1s()) {
				needSetCallTime();
			}

			Log.i("CALL", "call time calcer stopped");
		}
	}
}
