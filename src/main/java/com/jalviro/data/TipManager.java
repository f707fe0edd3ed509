/*
 * Fetches tip titles and contents from a tip server at most once a day and keeps them in
 * PhoneService's default SharedPreferences. loadTip() posts the phone number through HttpManager
 * when PhoneService is ready and the stored load time is missing or older than a day.
 * onHttpResponse() reads parallel tip_id, tip_title and tip_content lists, stores each tip under
 * keys built from its id, and then records the load time. Readers call getLocalTipTitle() and
 * getLocalTipContent(), which return an empty string when the service is not ready or nothing is
 * stored.
 */
package com.jalviro.data;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jalviro.phone.PhoneService;

import java.util.Date;

public class TipManager implements HttpManager.HttpListener
{
	public static final int TIP_OF_RECHARGE = 1;
	public static final int TIP_OF_CARD_RECHARGE = 2;
	public static final int TIP_OF_ALIPAY_RECHARGE = 3;
	public static final int TIP_OF_INVITE = 4;
	public static final int TIP_OF_BANK_RECHARGE = 5;
	
	private static final String TIP_PREFIX = "tip_";
	private static final String TIP_TITLE_PREFIX = "title_";
	private static final String TIP_CONTENT_PREFIX = "content_";
	
	private static final String TIP_STORE_TIME = "tip_store_time_load_of";
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one day.
	 */
	private static final long TIP_STORE_EXPIRED = 24 * 60 * 60 * 1000;
	
	/**
	 * For example, id 3 gives the key "tip_title_3".
	 */
	private static String createTipTitleKey(int id)
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(TIP_PREFIX);
		buffer.append(TIP_TITLE_PREFIX);
		buffer.append(id);
		
		return buffer.toString();
	}
	
	/**
	 * For example, id 3 gives the key "tip_content_3".
	 */
	private static String createTipContentKey(int id)
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(TIP_PREFIX);
		buffer.append(TIP_CONTENT_PREFIX);
		buffer.append(id);
		
		return buffer.toString();
	}
	
	/**
	 * Static synchronized, like the other preference helpers, so reads and writes of tip data do
	 * not interleave.
	 */
	private static synchronized void storeLoadTime()
	{
		if (PhoneService.isReady())
		{
			SharedPreferences perferences = PreferenceManager
					.getDefaultSharedPreferences(PhoneService.getPhoneService());
			SharedPreferences.Editor editor = perferences.edit();
			editor.putLong(TIP_STORE_TIME, new Date().getTime());
			editor.commit();
		}
	}
	
	private static synchronized boolean isTipExpired()
	{
		if (PhoneService.isReady())
		{
			SharedPreferences perferences = PreferenceManager
					.getDefaultSharedPreferences(PhoneService.getPhoneService());
			
			long loadTime = perferences.getLong(TIP_STORE_TIME, -1);
			
			// A missing time reads as -1 and counts as expired; exactly one day since the last
			// load still counts as fresh.
			if (loadTime >= 0 && (new Date().getTime() - loadTime) <= TIP_STORE_EXPIRED)
			{
				return false;
			}
		}
		
		return true;
	}
	
	public static synchronized void storeTip(int id, String title, String content)
	{
		LogManager.i("MainUI", "Store Tip id:%d,title:%s,content:%s",
				id, title,content);
		
		// When the service is not ready, the tip is dropped without being stored.
		if (PhoneService.isReady())
		{
			SharedPreferences perferences = PreferenceManager
					.getDefaultSharedPreferences(PhoneService.getPhoneService());
			SharedPreferences.Editor editor = perferences.edit();
			editor.putString(createTipTitleKey(id), title);
			editor.putString(createTipContentKey(id), content);
			editor.commit();
		}	
	}
	
	private static synchronized String getTipString(String key)
	{
		if (!PhoneService.isReady())
		{
			return "";
		}
		
		SharedPreferences perferences = PreferenceManager
				.getDefaultSharedPreferences(PhoneService.getPhoneService());
		
		return perferences.getString(key, "");
	}
	
	public static String getLocalTipTitle(int id)
	{
		return getTipString(createTipTitleKey(id));
	}
	
	public static String getLocalTipContent(int id)
	{
		return getTipString(createTipContentKey(id));
	}
	
	public void loadTip()
	{
		LogManager.i("MainUI", "Start Load Tip");
		
		if (PhoneService.isReady() && isTipExpired())
		{
			String server = JalviRoConfig.sharedConfig().getTipServer();
			HttpValue value = new HttpValue();
			value.put("phone", MyInfoManager.sharedManager().phone);
			new HttpManager(null, server, this).post(value);
		}
	}

	@Override
	public void onHttpResponse(String postId, int ret, HttpValue value)
	{
		if (ret == HttpManager.HTTP_OK)
		{
			int sizeid = value.valueSize("tip_id");
			int sizetitle = value.valueSize("tip_title");
			int sizecontent = value.valueSize("tip_content");
			
			// When the list lengths differ, nothing is stored and the load time is not updated, so
			// the next loadTip() asks again.
			if (sizeid == sizetitle && sizeid == sizecontent)
			{
				for (int index = 0; index < sizeid; ++index)
				{
					int tipId = value.get("tip_id", index, -1);
					if (tipId < 0)
					{
						// A bad entry stops processing; tips already stored are kept, but the load
						// time is not recorded, so the fetch is retried.
						return;
					}
					
					String tipTitle = value.get("tip_title", index, null);
					if (tipTitle == null)
					{
						return;
					}
					
					String tipContent = value.getString("tip_content", index);
					if (tipContent == null)
					{
						return;
					}
					
					storeTip(tipId, tipTitle, tipContent);
				}
				
				// Recorded only after every entry has been stored, which starts the next one-day
				// wait.
				storeLoadTime();
			}
		}
	}
}
