/*
 * Keeps the user's account and profile fields on one shared instance and stores them in the
 * default SharedPreferences under fixed keys. loadInfo must run before the fields are read, since
 * until then they are null. The save methods set a field and commit at once; saveInfo writes every
 * field except the netback flag, which only saveUseNetback stores.
 */
package com.jalviro.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class MyInfoManager {
	
	private static MyInfoManager manager;
	public String phone;
	public String sip;
	public String name;
	public String feeling;
	public String password;
	public String sippwd;
	public String sipServer;
	public int sipPort;
	public int useNetBack;
	public String subacc;
	
	private MyInfoManager() {
	}
	
	public static synchronized MyInfoManager sharedManager()
	{
		if (manager == null)
			manager = new MyInfoManager();
		
		return manager;
	}
	
	/**
	 * Missing keys load as empty strings, except the SIP server and port, which fall back to
	 * built-in defaults, and netback, which defaults to 0.
	 */
	public void loadInfo(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		phone = pref.getString("phone", "");
		sip = pref.getString("sip", "");
		name = pref.getString("name", "");
		feeling = pref.getString("feeling", "");
		password = pref.getString("password", "");
		sippwd = pref.getString("sippwd", "");
		sipServer = pref.getString("sipserver", "voip-server.example");
		sipPort = pref.getInt("sipport", 5090);
		useNetBack = pref.getInt("netback", 0);
		subacc = pref.getString("subacc", "");
	}
	
	/**
	 * Only phone and sip decide validity; a new instance before loadInfo is invalid because both
	 * are null.
	 */
	public boolean isValid() {
		return phone!=null&&sip!=null&&phone.length()!=0&&sip.length()!=0;
	}
	
	public void saveInfo(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("phone", phone);
		editor.putString("sip", sip);
		editor.putString("password", password);
		editor.putString("name", name);
		editor.putString("feeling", feeling);
		editor.putInt("sipport", sipPort);
		editor.putString("sippwd", sippwd);
		editor.putString("sipserver", sipServer);
		editor.putString("subacc", subacc);
		// commit writes synchronously and blocks the caller until the preferences are stored.
		editor.commit();
	}
	
	/**
	 * Sets the login fields, then fills an empty name with the phone number and a null feeling
	 * with an empty string before saving all fields.
	 */
	public void saveInfo(Context context, String phone ,String sip, String password) {
		this.phone = phone;
		this.sip = sip;
		this.password = password;
		if (this.name==null||this.name.length()==0)
			this.name = this.phone;
		if (this.feeling==null)
			this.feeling = "";
		saveInfo(context);
	}
	
	
	public void saveName(Context context,String name) {
		this.name = name;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("name", this.name);
		editor.commit();
	}
	
	public void saveFeeling(Context context,String feeling) {
		this.feeling = feeling;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("feeling", this.feeling);
		editor.commit();
	}
	
	public void savePassword(Context context,String password) {
		this.password = password;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("password", this.password);
		editor.commit();
	}
	
	public void saveUseNetback(Context context,int netback) {
		useNetBack = netback;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("netback", useNetBack);
		editor.commit();
	}
	
	/**
	 * Throws NullPointerException when the stored password is null; loadInfo always leaves it at
	 * least empty.
	 */
	public boolean isPasswordValid(String password) {
		return this.password.equals(password);
	}
	
	public boolean isNameValid() {
		return this.name!=null&&this.name.length()!=0;
	}
	
	public boolean isFeelingValid() {
		return this.feeling!=null&&this.feeling.length()!=0;
	}
	
	
}
