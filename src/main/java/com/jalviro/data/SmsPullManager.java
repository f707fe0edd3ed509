/*
 * A singleton background worker that fetches incoming messages from a server whenever it is asked
 * to. start() spawns a thread that blocks in wait() on the manager's own monitor, and each pull()
 * call notifies that monitor. On waking, the thread posts the phone number and auth token to the
 * pull server and hands each returned sender/content pair to MySmsManager as an unread incoming
 * message. stop() sets the flag and then reuses pull() to wake the thread so that it can exit.
 */
package com.jalviro.data;

import android.util.Log;

import com.jalviro.phone.PhoneManager;

import java.util.Date;

public class SmsPullManager implements Runnable
{

	private static SmsPullManager manager = null;
	private Thread thread;
	private boolean stopped;

	public static synchronized SmsPullManager sharedManager()
	{
		if (manager == null)
		{
			manager = new SmsPullManager();
		}

		return manager;
	}

	private SmsPullManager()
	{

	}

	public void start()
	{
		stopped = false;
		thread = new Thread(this);
		thread.start();
	}

	public void stop()
	{
		// Setting the flag first matters because the worker checks it right after waking, so the
		// following pull() ends the loop instead of fetching.
		stopped = true;

		try
		{
			pull();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void pull()
	{
		Log.i("CALL1", "pull sms request");
		synchronized (this)
		{
			// Only a thread already blocked in wait() is woken, so a pull() that arrives while a
			// fetch is still running wakes nothing.
			notify();
		}
	}

	@Override
	public void run()
	{
		while (!stopped)
		{
			synchronized (this)
			{
				try
				{
					wait();
				}
				catch (Exception e)
				{
					e.printStackTrace();
					break;
				}
			}

			// stop() wakes the thread through the same notify() as pull(), so the flag is checked
			// again here before any request is made.
			if (stopped)
			{
				break;
			}

			pullSms();
		}
	}

	private void pullSms()
	{
		HttpValue value = new HttpValue(HttpValue.VALUE_OF_JSON_BASE64);

		value.put("phone", MyInfoManager.sharedManager().phone);
		value.put("token", PhoneManager.sharedManager().authenToken);

		String url = JalviRoConfig.sharedConfig().getSmsPullServer();

		HttpsClient.HttpResult response = new HttpsClient().post(url, value.toString());

		LogManager.i("HTTP_SMS", "Start to pullSms with phone:%s,url:%s",
				MyInfoManager.sharedManager().phone, url);

		// A null result or a non-zero transport reason ends the pull silently, with nothing
		// parsed.
		if (response != null && response.reason == 0)
		{
			parseSms(response);
		}

	}

	private void parseSms(HttpsClient.HttpResult response)
	{
		HttpValue value = new HttpValue(response, HttpValue.VALUE_OF_JSON_BASE64);
		int result = value.get("result", -1);
		LogManager.i("HTTP_SMS", "Parse HttpSms,result:%d", result);

		if (result == 0)
		{
			int size = value.valueSize("from_phones");
			LogManager.d("HTTP_SMS", "Parse HttpSms,size:%d", size);
			for (int index = 0; index < size; ++index)
			{
				String phone = value.getString("from_phones", index);
				String content = value.getString("sms_contents",
						index);

				// Only an index that has both a sender and a content is stored, so a pair with a
				// missing half is skipped.
				if (phone != null && content != null)
				{
					MySmsManager.SmsContent smsContent = new MySmsManager.SmsContent();
					smsContent.content = content;
					smsContent.type = 1;
					smsContent.setContentStatus(0, 2, 1, 0);
					smsContent.setPhone(phone);
					smsContent.read = false;
					smsContent.smsTime = new Date().getTime();
					// The last argument is true only for the final index, e.g. with size 3 only
					// the call for index 2 passes true.
					MySmsManager.sharedManager().addSmsContent(smsContent, true, index == size -1);

					LogManager.d("HTTP_SMS", "HttpSms,phone:%s,content:%s",
							phone, content);
				}
			}
		}
	}

}
