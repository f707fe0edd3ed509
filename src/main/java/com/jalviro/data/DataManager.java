/*
 * Base for data sources that load on a background thread and report to weakly held listeners.
 * Subclasses supply loadData; reloadData runs it on a new thread, then dataUpdated hands the
 * result to listeners, either directly or posted to the main looper through methodForDataUpdated.
 * startMonitor runs a loop that waits on this object's monitor. dataChanged sets a flag and wakes
 * that loop, which waits 3 s and then reloads, so a burst of change signals leads to one reload.
 */
package com.jalviro.data;

import com.jalviro.ui.MainLooperHandler;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

public abstract class DataManager {
	public static final byte DATA_CALL_RECORD = 0;
	public static final byte DATA_CONTACTS = 1;
	public static final byte DATA_SMS = 2;
	public static final byte DATA_SIP_NUMBER = 3;
	/**
	 * Delay between a change signal and the reload. Signals arriving during this delay are covered
	 * by the same reload.
	 */
	private static final long CHANGED_WAIT_INTERVAL = 3000;
	/**
	 * Upper bound of one hour on each idle wait. A timeout with no change just loops back to
	 * waiting.
	 */
	private static final long NORMAL_WAIT_INTERVAL = 3600000;
	
	private boolean dataChanged = false;
	/**
	 * Weak references let a listener be collected without calling rmvListener. Cleared entries are
	 * skipped when notifying but stay in the list.
	 */
	private LinkedList<WeakReference<DataNotification>> listeners = new LinkedList<WeakReference<DataNotification>>();
	private byte dataType;
	protected boolean initialized = false;
	protected boolean loading = false;
	
	public DataManager(byte dataType) {
		this.dataType = dataType;
	}

	/**
	 * Duplicates are detected by identity, so adding the same listener twice registers it once.
	 */
	public void addListener(DataNotification listener) {
		if(isListened(listener)) return;
		listeners.addLast(new WeakReference<DataNotification>(listener));
	}

	/**
	 * Only the first entry matching by identity is removed.
	 */
	public void rmvListener(DataNotification listener) {
		Iterator<WeakReference<DataNotification>> it = listeners.iterator();
		while (it.hasNext()) {
			WeakReference<DataNotification> ref = it.next();
			if (ref.get() == listener) {
				ref.clear();
				it.remove();
				return;
			}
		}
	}
	
	private boolean isListened(DataNotification listener) {
		Iterator<WeakReference<DataNotification>> it = listeners.iterator();
		while (it.hasNext()) {
			WeakReference<DataNotification> ref = it.next();
			if (ref.get() == listener) {
				return true;
			}
		}		
		return false;
	}
	
	/**
	 * Carries the payload through the main-looper call; methodForDataUpdated unwraps it.
	 */
	private static class SData {
		public Object obj;
	}
	
	/**
	 * Its name is passed as a string in dataUpdated, so renaming it or changing its parameters
	 * must be matched there.
	 */
	public void methodForDataUpdated(SData data, int status, boolean initialized) {
		onDataUpdated(data.obj, status, initialized);
	}
	
	public void onDataUpdated(Object arg, int status, boolean initialized) {
		Iterator<WeakReference<DataNotification>> it = listeners.iterator();
		while (it.hasNext()) {
			DataNotification toNotify = it.next().get();
			if(null != toNotify){
				toNotify.dataRefreshed(dataType, arg, status, initialized);
			}
		}
	}
	
	/**
	 * When mainThread is true, delivery is posted to the main looper; otherwise listeners run on
	 * the calling thread. Any exception is printed and swallowed.
	 */
	protected void dataUpdated(Object arg, int status, boolean mainThread) {
		try {
			if (!mainThread) {			
				onDataUpdated(arg, status, initialized);
			} else {
				SData data = new SData();
				data.obj = arg;
				MainLooperHandler.sharedHandler().performOnMainLooper(this, "methodForDataUpdated", data, status, initialized);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	public boolean isInitialized() {
		return initialized;
	}
	
	public boolean isLoading() {
		return loading;
	}
	
	/**
	 * Does nothing while a load is running; the flag is set before the thread starts, so two calls
	 * cannot both start one. Because initialized is set only after dataUpdated, the notification
	 * for the first load carries initialized=false.
	 */
	public synchronized void reloadData() {
		if(isLoading()) return;
		loading = true;
		new Thread(new Runnable() {
			public void run() {
				loadData();
				// loading is cleared before notifying, so a reloadData issued in response to the
				// notification is not ignored.
				loading = false;
				dataUpdated(null, 0, true);
				initialized = true;			
			}
		}).start();
	}
	
	public void startMonitor() {
		new Thread(new Runnable() {
			public void run() {
				monitorDataChanged();
			}			
		}).start();
	}
	
	public void monitorDataChanged() {
		try {
			while(true) {
				// wait needs this object's monitor. If a change was already flagged, the wait is
				// skipped.
				synchronized (DataManager.this) {
					if(!dataChanged)
						wait(NORMAL_WAIT_INTERVAL);	
				}
				if(dataChanged) {
					Thread.sleep(CHANGED_WAIT_INTERVAL);
					// The flag is cleared after the sleep, so changes signalled during the sleep
					// fold into this reload.
					dataChanged = false;
					// If a load is already running, reloadData returns at once.
					reloadData();
				}
			}			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The flag is set before notify, so the woken loop sees it.
	 */
	public void dataChanged() {
		dataChanged = true;
		synchronized (this) {
			notify();	
		}		
	}
	
	protected abstract void loadData();
}
