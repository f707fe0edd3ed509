/*
 * Signs a free-time request: encrypt joins the phone, sub-account, auth token, time and id into
 * one pipe-separated string, passes it through MD5Util.getMD5String and Base64-encodes that text
 * without line breaks. createFreeTimeValue sends the same phone, time and id next to the
 * signature.
 */
package com.jalviro.data;

import android.util.Base64;

import com.jalviro.phone.PhoneManager;

import java.util.UUID;

public class MySecurity {
	
	public static String encrypt(int time,String id) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("phone:").append(MyInfoManager.sharedManager().phone).append('|');
		buffer.append("subacc:").append(PhoneManager.sharedManager().subAccount).append('|');
		buffer.append("token:").append(PhoneManager.sharedManager().authenToken).append('|');
		buffer.append("time:").append(time).append('|');
		buffer.append("id:").append(id);
		
		String data = Base64.encodeToString(MD5Util.getMD5String(buffer.
				toString()).getBytes(), Base64.NO_WRAP);
		LogManager.i("PAY", "encrypt time:%d,id:%s,data:%s",time,id,data);
		return data;
	}
	
	public static HttpValue createFreeTimeValue(int time) {
		HttpValue value = new HttpValue();
		value.put("phone", MyInfoManager.sharedManager().phone);
		value.put("time", time);
		// A fresh random UUID per request makes each signature differ even for the same time.
		String id = UUID.randomUUID().toString();
		value.put("id",id);
		value.put("sign", encrypt(time,id));
		LogManager.i("HTTP", "freetime:%s",value.toString());
		
		return value;
	}

}
