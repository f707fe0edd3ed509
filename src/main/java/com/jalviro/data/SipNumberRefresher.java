/*
 * Looks up SIP numbers for the device's mobile phone numbers by posting them to a configured
 * server and storing the phone-to-SIP pairs it returns. start() runs two threads: a worker that
 * takes contact ids from a blocking FIFO queue and refreshes them one at a time, and a timer that
 * checks hourly and queues a full refresh (-1) once twelve hours have passed since the last one.
 * The full-refresh time is kept in lastRefreshAllTime and persisted in default SharedPreferences,
 * so the interval survives restarts. stop() wakes both threads but waits only for the worker.
 */
package com.jalviro.data;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.jalviro.phone.PhoneService;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SipNumberRefresher implements Runnable
{
	private Thread thread;
	/**
	 * Checked by both loops; stop() sets it before waking them, so they exit instead of doing more
	 * work.
	 */
	private boolean stopped;
	private HttpsClient client = null;
	private long lastRefreshAllTime = 0;
	
	/**
	 * Unbounded FIFO of contact ids, where -1 means refresh all; equal ids are not merged, so two
	 * refresh() calls give two full refreshes.
	 */
	private static class RefreshQueue
	{
		private LinkedList<Long> refreshIds = new LinkedList<Long>();
		
		public RefreshQueue()
		{
			
		}
		
		public void put(long id)
		{
			synchronized(refreshIds)
			{
				refreshIds.addLast(id);
				refreshIds.notify();
			}
		}
		
		/**
		 * Blocks until an id is present; the while loop re-checks emptiness after each wakeup, and
		 * an interrupt is printed and the wait repeated.
		 */
		public long get()
		{
			synchronized(refreshIds)
			{
				while(refreshIds.isEmpty())
				{
					try 
					{
						refreshIds.wait();
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					}
				}
				
				Long id = refreshIds.getFirst();
				refreshIds.removeFirst();
				return id;
			}
		}
	}
	
	private RefreshQueue queue = new RefreshQueue();
	
	/**
	 * 12 h is 43,200,000 ms between full refreshes; the timer checks every 3,600,000 ms, so a full
	 * refresh can start up to an hour late.
	 */
	private static final long SIP_NUMBER_SYNCHRONIZE_INTERVAL = 12*60*60*1000;
	private static final long THIS_WAIT_INTERVAL = 60 * 60 * 1000;
	
	
	public SipNumberRefresher()
	{
		loadRefreshTime();
	}
	
	private boolean isNeedRefresh()
	{
		Date now = new Date();
		return now.getTime() - lastRefreshAllTime > SIP_NUMBER_SYNCHRONIZE_INTERVAL;
	}
	
	public void refresh()
	{
		queue.put(-1);
	}
	
	public void refresh(long contactId)
	{
		Log.i("SIP", "refresh of:" +  contactId);
		queue.put(contactId);
	}
	
	/**
	 * Example: if the stored time is 13 h old, the first pass queues -1 at once; refreshContact
	 * then sets the time to now, so later passes skip until 12 h pass again. The wait ends early
	 * when stop() notifies this object.
	 */
	public void timeRefresh()
	{
		while(!stopped)
		{
			if(isNeedRefresh())
			{
				refresh(-1);
			}
			
			try
			{
				synchronized(this)
				{
					wait(THIS_WAIT_INTERVAL);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public void start()
	{
		this.stopped = false;
		thread = new Thread(this);
		thread.start();
		
		new Thread(new Runnable()
		{
			@Override
			public void run() 
			{
				timeRefresh();
			}
		}).start();
	}
	
	public void stop()
	{
		this.stopped = true;
		// Queues a dummy id to wake a worker blocked in get(); run() sees stopped and breaks
		// before refreshing it.
		queue.put(0);
		
		synchronized(this)
		{
			// Wakes timeRefresh from its hourly wait so that thread ends too.
			this.notify();
		}
		
		try
		{
			thread.join();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void run() 
	{
		while(!stopped)
		{
			long id = queue.get();
			if(stopped)
				break;
			refreshContact(id);
		}
	}

	/**
	 * Returns null if building the JSON fails, which sendRefresh treats as nothing to send.
	 */
	private String createRefreshData(JSONArray array)
	{
		String data = null;
		JSONObject jsonObject = new JSONObject();
		
		try 
		{
			jsonObject.put("phone", array);
			data = jsonObject.toString();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return data;
	}
	
	/**
	 * Does nothing unless the shared config is valid. The reply must hold "phone" and "sip" arrays
	 * paired by index, and each pair is stored. A missing or non-OK result returns silently; a
	 * parse error or a shorter sip array ends the loop through the catch and skips
	 * saveRefreshTime.
	 */
	private void sendRefresh(JSONArray array)
	{
		if(JalviRoConfig.sharedConfig().isValid())
		{
			client = new HttpsClient();
			String data = createRefreshData(array);
			Log.i("SIP","send refresh data:" + data);
			if(data != null)
			{
				String url = JalviRoConfig.sharedConfig().getSipSynchronizedServer();
				HttpsClient.HttpResult result = client.post(url, data);
				client = null;
				
				if(result == null)
					return;
				
				if(result.reason != HttpsClient.HttpResult.RESULT_OK)
					return;
				
				try
				{
					JSONObject json = new JSONObject(result.response);
					JSONArray phoneArray = (JSONArray)json.get("phone");
					JSONArray sipArray = (JSONArray)json.get("sip");
					
					Log.i("SIP", "refresh return:" + result.response);
					for(int index = 0; index < phoneArray.length(); ++index)
					{
						String phone = phoneArray.getString(index);
						String sip = sipArray.getString(index);
						this.saveSipNumber(phone, sip);
					}
					
					saveRefreshTime();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	private void refreshContact(long contactId)
	{
		Log.i("SIP", "refresh contact sip:" + contactId);
		
		JSONArray array = null; 
		// Negative ids mean all contacts; a contact that cannot be found yields null, and then
		// nothing is sent or reported.
		if(contactId < 0)
			array = createArray();
		else
			array = createArray(contactId);
		
		if(array == null)
			return;
		
		sendRefresh(array);
		// The full-refresh time is updated even when sendRefresh got no usable reply, so a failed
		// full refresh waits for the next interval.
		if(contactId < 0)
		{
			lastRefreshAllTime  = new Date().getTime();
			saveRefreshTime();
		}
		
		// Reported for every id that got an array, including -1 after a full refresh.
		PhoneContactManager.sharedManager().sipNumberUpdated(contactId);
	}
	
	private JSONArray createArray()
	{
		Map<String, List<PhoneContact>> contactsByPhone = PhoneContactManager.sharedManager().getPhoneContactByPhone();
		Log.i("SIP", "get phone contact by phone:" + contactsByPhone);
		PhoneContactManager.sharedManager().getPhoneContactList();
		
		JSONArray jsonArray = new JSONArray();
		if(contactsByPhone != null)
		{
			// Only map keys that pass isMobilePhone are sent; the contact lists themselves are not
			// read.
			for(Map.Entry<String, List<PhoneContact>> entry : contactsByPhone.entrySet())
			{
				String phone = entry.getKey();
				if(PhoneContact.PhoneNumberAndType.isMobilePhone(phone))
				{
					jsonArray.put(phone);
				}
			}
		}
		Log.i("SIP", "create array of all:" + jsonArray.toString());
		return jsonArray;
	}
	
	private JSONArray createArray(long contactId)
	{
		PhoneContact contact = PhoneContactManager.sharedManager().findPhoneContact(contactId);
		if(contact != null)
		{
			JSONArray array = new JSONArray();
			for(int index = 0; index< contact.phoneCount(); ++index)
			{
				String phone = contact.getPhone(index);
				if(PhoneContact.PhoneNumberAndType.isMobilePhone(phone))
				{
					array.put(phone);
				}
			}
			
			Log.i("SIP", "create array of one:" + array.toString());
			return array;
		}
		
		return null;
	}
	
	private void saveSipNumber(String number, String sipNumber)
	{
		Log.i("SIP","save sipnumber:" + number + ",sip:" + sipNumber);
		PhoneContactManager.sharedManager().addSipNumber(number, sipNumber);
	}
	
	/**
	 * Called from the constructor, so PhoneService must be available before this object is built.
	 * A missing value gives 0, which makes the first check queue a full refresh.
	 */
	private void loadRefreshTime()
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(PhoneService.getPhoneService());
		
		lastRefreshAllTime = sp.getLong("contact_refresh_time1", 0);
	}
	
	private void saveRefreshTime()
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(PhoneService.getPhoneService());
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong("contact_refresh_time1", lastRefreshAllTime);
		
		editor.commit();
	}

	public long getLastRefreshAllTime() {
		return lastRefreshAllTime;
	}	
}
