/*
 * Maps phone numbers to SIP numbers stored in tbl_tel_sip, through one shared instance that uses
 * the base class's access flag. Lookups either batch several phones into one OR query or fetch the
 * first match for a single phone. A save removes any existing rows for a phone before inserting
 * the new pair. Each method that opens the database closes it in finally, which releases the flag.
 */
package com.jalviro.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * @ClassName: DBSipNumber
 * @Description: sip number database operate.
 * 
 */
public class DBSipNumber extends DBAccess
{
	private static final String DATABASE_TABLE = "tbl_tel_sip";

	private static DBSipNumber sipNumber = null;

	/**
	 * @Constructor: DBSipNumber
	 * 
	 */
	private DBSipNumber()
	{
		super(DATABASE_TABLE);
	}

	public static synchronized DBSipNumber sharedSipNumber()
	{
		if (sipNumber == null)
		{
			sipNumber = new DBSipNumber();
		}
		return sipNumber;
	}

	/**
	 * @Method: DBSipNumber::getSipNumbers
	 * @return Map<String,String>
	 * 
	 */
	public Map<String, String> getSipNumbers(List<String> phoneNumbers)
	{
		SQLiteDatabase db = null;
		Map<String, String> sipNumbers = new HashMap<String, String>();
		try
		{
			// An empty list returns before the database is opened; a null list throws here and is
			// caught, giving an empty map.
			if (phoneNumbers.size() == 0)
			{
				return sipNumbers;
			}
			db = this.getReadableDB();
			StringBuilder sb = new StringBuilder(
					"select phone_number, sip_number from " + DATABASE_TABLE
							+ " where ");
			List<String> args = new ArrayList<String>();
			boolean first = true;
			// Builds one placeholder per phone: ["a","b"] gives "where phone_number = ? or
			// phone_number = ?" with args a and b.
			for (String strPhone : phoneNumbers)
			{
				if (!first)
					sb.append(" or ");
				sb.append("phone_number = ?");
				args.add(String.valueOf(strPhone));
				first = false;
			}
			Cursor cursor = db.rawQuery(sb.toString(),
					args.toArray(new String[args.size()]));
			while (cursor.moveToNext())
			{
				String strPhone = cursor.getString(cursor
						.getColumnIndex("phone_number"));
				String strSip = cursor.getString(cursor
						.getColumnIndex("sip_number"));
				// If a phone has several rows, the last row read overwrites earlier ones in the
				// map.
				sipNumbers.put(strPhone, strSip);
			}
			cursor.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			this.closeDatabase(db);
		}
		return sipNumbers;
	}

	public String getSipNumber(String phoneNumber)
	{
		// Null or empty input returns null without opening the database or touching the flag.
		if (TextUtils.isEmpty(phoneNumber))
		{
			return null;
		}

		SQLiteDatabase db = null;
		String strSip = null;
		try
		{
			db = this.getReadableDB();
			Cursor cursor = db.rawQuery(
					"select  sip_number from " + DATABASE_TABLE
							+ " where phone_number =?",
					new String[] { phoneNumber });

			// Only the first matching row is used; no match leaves the result null.
			if (cursor.moveToFirst())
			{
				strSip = cursor.getString(cursor.getColumnIndex("sip_number"));
			}
			cursor.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			strSip = null;
		}
		finally
		{
			this.closeDatabase(db);
		}

		return strSip;
	}

	/**
	 * @Method: DBSipNumber::saveSipNumber
	 * @param phone
	 * @param sip
	 * 
	 */
	public void saveSipNumber(String phone, String sip)
	{
		SQLiteDatabase db = null;
		try
		{
			db = this.getWritableDB();
			ContentValues values = new ContentValues();
			values.put("phone_number", phone);
			values.put("sip_number", sip);
			// Deleting first removes every row for this phone, so after the insert the phone maps
			// to just this sip value.
			db.delete(DATABASE_TABLE, "phone_number = ?",
					new String[] { String.valueOf(phone) });
			db.insert(DATABASE_TABLE, null, values);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			this.closeDatabase(db);
		}
	}

	/**
	 * @Method: saveSipNumbers
	 * @param sipNumbers
	 * 
	 */
	public void saveSipNumbers(Map<String, String> sipNumbers)
	{
		if (sipNumbers != null)
		{
			Set<Map.Entry<String, String>> entries = sipNumbers.entrySet();
			Iterator<Map.Entry<String, String>> it = entries.iterator();
			Map.Entry<String, String> entry = null;
			while (it.hasNext())
			{
				entry = it.next();
				// Each entry runs its own delete and insert under a separate open and close.
				this.saveSipNumber(entry.getKey(), entry.getValue());
			}
		}
	}

}
