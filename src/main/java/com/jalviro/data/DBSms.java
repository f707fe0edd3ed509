/*
 * Merges text messages from the app's own SQLite table "table_sms" with the device's SMS provider,
 * treating two numbers as the same once "+86" is removed from them. Callers use the single
 * instance from sharedSMS. Read paths query both stores and combine the results: the latest
 * message per number, read and unread counts, and pages of one conversation. Saving and status
 * updates touch only the local table, while deleting and marking as read act on both stores. Local
 * access opens a database through DBAccess's getReadableDB or getWritableDB and releases it in
 * finally with closeDatabase. Provider access goes through the inherited context's
 * ContentResolver.
 */
package com.jalviro.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Telephony.Sms;
import android.text.TextUtils;

import com.jalviro.data.MySmsManager.PhoneSms;
import com.jalviro.data.MySmsManager.SmsContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class DBSms extends DBAccess {
	/**
	 * Created lazily on the first sharedSMS call and reused afterwards.
	 */
	private static DBSms dbSMS = null;
	private static final String DATABASE_TABLE = "table_sms";
	
	private DBSms(){
		super(DATABASE_TABLE);
	}
	/**
	 * Synchronized so that two threads making the first call at the same time still create only
	 * one instance.
	 */
	public static synchronized DBSms sharedSMS(){
		if(dbSMS == null)
			dbSMS = new DBSms();
		return dbSMS;
	}
	/**
	 * Builds one entry per normalized number from the local table. The NOT EXISTS subquery keeps a
	 * row only if no row with the same number, after "+86" is stripped, has a later smsTime. For
	 * example, rows "+8613x" at 100 and "13x" at 200 leave only the 200 row, keyed "13x". Rows
	 * that tie on the top time all survive the query, and the map lookup keeps whichever comes
	 * first.
	 */
	private Map<String,MySmsManager.PhoneSms> getLastestSmsFromDB(){
		Map<String,MySmsManager.PhoneSms> smsMap = new HashMap<String,MySmsManager.PhoneSms>();
		SQLiteDatabase database = null;
		try {
			database = getReadableDB();
			if(database == null)
				return smsMap;
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT a.* FROM ");
			sql.append(DATABASE_TABLE);
			sql.append(" a  WHERE NOT EXISTS ( SELECT 1 FROM ");
			sql.append(DATABASE_TABLE);
			sql.append(" WHERE replace(phone,\"+86\",\"\") = replace(a.phone,\"+86\",\"\") AND smsTime > a.smsTime)");
			Cursor cursor = database.rawQuery(sql.toString(), null);
			if(cursor == null)
				return smsMap;
			while(cursor.moveToNext()){
				String phoneString = cursor.getString(cursor.getColumnIndex("phone"));
				// Only a leading "+86" is cut here, so keys take the same stripped form as the
				// provider and count maps.
				if(phoneString.startsWith("+86"))
					phoneString = phoneString.substring(3);
				// A number that was only "+86" becomes empty and gets no entry.
				if(TextUtils.isEmpty(phoneString))
					continue;
				PhoneSms phoneSms = smsMap.get(phoneString);
				if(phoneSms == null){
					long smsTime = cursor.getLong(cursor.getColumnIndex("smsTime"));
					SmsContent sms = new SmsContent();
					sms.smsTime = smsTime;
					long status = cursor.getLong(cursor.getColumnIndex("status"));
					// The raw status column goes to the one-argument setContentStatus, whereas
					// provider rows are mapped through setSmsContentStatus.
					sms.setContentStatus(status);
					sms.setPhone(phoneString);
					sms.content = cursor.getString(cursor.getColumnIndex("content"));
					sms.type = (byte)cursor.getLong(cursor.getColumnIndex("type"));
					sms.timeLength = cursor.getInt(cursor.getColumnIndex("timeLength"));
					// Counts as read only when the column is exactly 1.
					sms.read = 1 == cursor.getLong(cursor.getColumnIndex("read"));
					sms.id = cursor.getString(cursor.getColumnIndex("_id"));
					phoneSms = new PhoneSms(sms.phone);
					phoneSms.lastedSmsContent = sms;
					
					smsMap.put(phoneString, phoneSms);
				}
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			closeDatabase(database);
		}
		return smsMap;
	}
	/**
	 * Translates a provider TYPE into the four-argument setContentStatus. Inbox gets a first
	 * argument of 0, and sent, outbox, failed, queued and draft get 1. The last argument separates
	 * failed (4), queued (1) and draft (5) from plain sent or outbox (0). MESSAGE_TYPE_ALL and
	 * unknown values leave the content's status untouched.
	 */
	private static void setSmsContentStatus(SmsContent content, long statusType){
		switch((int)statusType){
		case android.provider.Telephony.Sms.MESSAGE_TYPE_ALL:
			break;
		case android.provider.Telephony.Sms.MESSAGE_TYPE_INBOX:
			content.setContentStatus(0, 0, 0, 0);
			break;
		case android.provider.Telephony.Sms.MESSAGE_TYPE_SENT:
			content.setContentStatus(1, 0, 0, 0);
			break;
		case android.provider.Telephony.Sms.MESSAGE_TYPE_OUTBOX:
			content.setContentStatus(1, 0, 0, 0);
			break;
		case android.provider.Telephony.Sms.MESSAGE_TYPE_FAILED:
			content.setContentStatus(1, 0, 0, 4);
			break;
		case android.provider.Telephony.Sms.MESSAGE_TYPE_QUEUED:
			content.setContentStatus(1, 0, 0, 1);
			break;
		case android.provider.Telephony.Sms.MESSAGE_TYPE_DRAFT:
			content.setContentStatus(1, 0, 0, 5);
			break;
		default:
		}
	}
	/**
	 * Counts local rows per stripped number, choosing read <> 0 when read is true and read = 0
	 * otherwise. For example, unread rows "+8613x" and "13x" produce {"13x": 2} for read = false.
	 * Numbers with no matching rows are absent from the map rather than mapped to 0.
	 */
	private Map<String,Long> getDBReadNumbers(boolean read){
		Map<String,Long> numberMap = new HashMap<String,Long>();
		SQLiteDatabase database = null;
		try{
			database = getReadableDB();
			if(database == null)
				return numberMap;
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT count(*), replace(phone, \"+86\", \"\") FROM ");
			sql.append(DATABASE_TABLE);
			if(read)
				sql.append(" WHERE read <> 0 group by replace(phone, \"+86\", \"\")");
			else
				sql.append(" WHERE read = 0 group by replace(phone, \"+86\", \"\")");
			Cursor cursor = database.rawQuery(sql.toString(), null);
			if(cursor == null)
				return numberMap;
			while(cursor.moveToNext()){
				long count = cursor.getLong(0);
				String phone = cursor.getString(1);
				numberMap.put(phone, count);
			}
			cursor.close();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			closeDatabase(database);
		}
		
		return numberMap;
	}
	/**
	 * Latest provider message per stripped address, drafts excluded. Rows arrive newest first by
	 * date, so the first row seen for an address is its latest and later rows for that address are
	 * skipped.
	 */
	private Map<String,PhoneSms> getLastestSystemSmsInbox(){
		String[] projection = new String[] {Sms._ID, "replace(" + Sms.ADDRESS + ", \"+86\",\"\")",
                Sms.BODY, Sms.DATE,Sms.READ, Sms.TYPE};
		Map<String,PhoneSms> smsMap = new HashMap<String, MySmsManager.PhoneSms>();
		ContentResolver contentResolver = context.getContentResolver();
		Cursor mCursor = contentResolver.query(Sms.CONTENT_URI, projection, 
				"type <> " + Sms.MESSAGE_TYPE_DRAFT,
                null, "date desc");
		if(mCursor == null)
			return smsMap;
		int idColumn = mCursor.getColumnIndex(Sms._ID);
		// the normalized address is the second projected column
		int phoneNumberColumn = 1;
		int smsbodyColumn = mCursor.getColumnIndex(Sms.BODY); 
        int dateColumn = mCursor.getColumnIndex(Sms.DATE);
        int readColume = mCursor.getColumnIndex(Sms.READ);
        int typeColume = mCursor.getColumnIndex(Sms.TYPE);
        if(mCursor != null){
        	while(mCursor.moveToNext()){
    			String phoneString = mCursor.getString(phoneNumberColumn);
        		if(TextUtils.isEmpty(phoneString))
        			continue;
        		PhoneSms phoneSms = smsMap.get(phoneString);
        		if(phoneSms == null){
        			long smsTime = mCursor.getLong(dateColumn);
        			SmsContent sms = new SmsContent();
        			sms.id = mCursor.getString(idColumn);
        			sms.read = 1 == mCursor.getLong(readColume);
        			sms.smsTime =smsTime;
        			long status = mCursor.getLong(typeColume);
        			// Status comes from the provider TYPE column through the shared mapping.
        			setSmsContentStatus(sms, status);
        			sms.setPhone(phoneString);
        			sms.content = mCursor.getString(smsbodyColumn);
        			// Provider messages are always shaped as type 1 with a timeLength of 0.
        			sms.type = 1;
        			sms.timeLength = 0;
        			phoneSms = new PhoneSms(sms.phone);
        			phoneSms.phone = sms.phone;
        			phoneSms.lastedSmsContent = sms;
        			smsMap.put(phoneString, phoneSms);
        		}
    		}
        	mCursor.close();
        	
        }
		return smsMap;
	}
	/**
	 * For read = true the selection is " read <> 0 ) group by ( replace (address, \"+86\", \"\")".
	 * Once the provider wraps it, the trailing parenthesis it adds closes the GROUP BY expression,
	 * which yields one count row per stripped address.
	 */
	private Map<String,Long> getSystemReadNumbers(boolean read){
		// the selection closes the provider's WHERE parenthesis to append a GROUP BY clause
		StringBuilder sql = new StringBuilder("");
		if(read)
			sql.append(" read <> 0 ) group by ( replace (")
			.append(Sms.ADDRESS).append(", \"+86\", \"\")");
		else
			sql.append(" read = 0 ) group by ( replace (")
			.append(Sms.ADDRESS).append(", \"+86\", \"\")");
		Map<String,Long> numberMap = new HashMap<String,Long>();
		ContentResolver contentResolver = context.getContentResolver();
		// Column 0 is the count and column 1 is the stripped address, which are read by position
		// below.
		Cursor cursor = contentResolver.query(Sms.CONTENT_URI, 
				new String[]{"count(*)", "replace (" + Sms.ADDRESS + ", \"+86\", \"\")"}, 
				sql.toString(), null, null);
		if(cursor != null){
			while(cursor.moveToNext()){
				long count = cursor.getLong(0);
				String phone = cursor.getString(1);
				numberMap.put(phone, count);
			}
			cursor.close();
		}	
		return numberMap;
	}
	/**
	 * Returns the latest message per number across both stores, each carrying combined read and
	 * unread counts. The returned map is whichever of the two freshly built maps is larger, now
	 * holding the merged entries.
	 */
	public Map<String,PhoneSms> getLastestSmsMap(){
		Map<String,MySmsManager.PhoneSms> systemSmsMap = getLastestSystemSmsInbox();
		Map<String,MySmsManager.PhoneSms> dbSmsMap = getLastestSmsFromDB();
		
		if(systemSmsMap == null)
			systemSmsMap = new HashMap<String, MySmsManager.PhoneSms>();
		if(dbSmsMap == null)
			dbSmsMap = new HashMap<String, MySmsManager.PhoneSms>();
		
		Map<String,MySmsManager.PhoneSms> smallerMap = systemSmsMap;
		Map<String,MySmsManager.PhoneSms> largerMap = dbSmsMap;
		// Entries of the smaller map are folded into the larger one, so lookups scale with the
		// smaller size.
		if(dbSmsMap.size() < systemSmsMap.size()){
			smallerMap = dbSmsMap;
			largerMap = systemSmsMap;
		}
		
		Set<Entry<String,MySmsManager.PhoneSms>> set = smallerMap.entrySet();
		Iterator<Entry<String,MySmsManager.PhoneSms>> iterator = set.iterator();
		while(iterator.hasNext()){
			Entry<String,MySmsManager.PhoneSms> entry = iterator.next();
			String key = entry.getKey();
			MySmsManager.PhoneSms phoneSms = entry.getValue();
			// If the two entries tie under compareTo, the larger map's entry stays, so which store
			// wins a tie depends on the map sizes.
			MySmsManager.PhoneSms existing = largerMap.get(key);
			if(existing == null)
				largerMap.put(key, phoneSms);
			else if(existing.lastedSmsContent.compareTo(phoneSms.lastedSmsContent) < 0){
				largerMap.put(key, phoneSms);
			}
		}
		// These counts cover every message of a number in each store, not only the store whose
		// entry won the merge.
		Map<String,Long> dbReadNumberMap = getDBReadNumbers(true);
		Map<String,Long> dbUnReadNumberMap = getDBReadNumbers(false);
		Map<String,Long> systemReadNumberMap = getSystemReadNumbers(true);
		Map<String,Long> systemUnReadNumberMap = getSystemReadNumbers(false);
		
		Set<Entry<String, PhoneSms>> entrys = largerMap.entrySet();
		iterator = entrys.iterator();
		while(iterator.hasNext()){
			Entry<String, PhoneSms> entry = iterator.next();
			String phone = entry.getKey();
			PhoneSms phoneSms = entry.getValue();
			
			// A number missing from a count map counts as 0. For example, 3 local reads plus no
			// provider reads gives readNumber 3.
			Long dbReadNumber = dbReadNumberMap.get(phone);
			if(dbReadNumber == null)
				dbReadNumber = 0L;
			Long systemReadNumber = systemReadNumberMap.get(phone);
			if(systemReadNumber == null)
				systemReadNumber = 0L;
			Long dbUnReadNumber = dbUnReadNumberMap.get(phone);
			if(dbUnReadNumber == null)
				dbUnReadNumber = 0L;
			Long systemUnReadNumber = systemUnReadNumberMap.get(phone);
			if(systemUnReadNumber == null)
				systemUnReadNumber = 0L;
			
			// A fresh counter replaces any counter the entry already had.
			phoneSms.smsNumber = new ReadSMSNumber();
			
			// Sums of longs are narrowed to int.
			phoneSms.smsNumber.readNumber = (int) (dbReadNumber + systemReadNumber);
			phoneSms.smsNumber.unreadNumber = (int) (dbUnReadNumber + systemUnReadNumber);
		}
		
		return largerMap;
	}
	/**
	 * One page of a number's local messages, newest first, with at most amountPerPage rows. With
	 * last set, only rows at or before last.smsTime qualify. When last itself is a local row, its
	 * _id is excluded so that it does not appear again, while other rows sharing its time still
	 * qualify.
	 */
	private List<SmsContent> getDbSmsListByPhone(String phone, int amountPerPage, SmsContent last) {
		List<SmsContent> smsList = new ArrayList<SmsContent>();
		SQLiteDatabase dataBase = null;
		try {
			dataBase = getReadableDB();
			if (dataBase == null)
				return smsList;
			String selection = "replace(phone,\"+86\", \"\") = ?";
			if (last != null) {
				// A provider cursor message excludes nothing here by id, because its id belongs to
				// the other store.
				selection += " and smsTime<=" + last.smsTime;
				if (!last.isSmsInSysDB()) {
					selection += " and _id <> '" + last.id + "'";
				}
			}

			Cursor cursor = dataBase.query(DATABASE_TABLE, null, selection,
					new String[] { String.valueOf(phone) }, null, null, "smsTime desc limit 0," + amountPerPage);

			if (cursor == null)
				return smsList;

			while (cursor.moveToNext()) {
				String phoneString = cursor.getString(cursor.getColumnIndex("phone"));

				SmsContent sms = new SmsContent();
				sms.read = 1 == cursor.getLong(cursor.getColumnIndex("read"));
				sms.id = cursor.getString(cursor.getColumnIndex("_id"));
				sms.smsTime = cursor.getLong(cursor.getColumnIndex("smsTime"));
				int columnIndex = cursor.getColumnIndex("status");
				long status = cursor.getLong(columnIndex);
				sms.setContentStatus(status);
				sms.setPhone(phoneString);
				sms.content = cursor.getString(cursor.getColumnIndex("content"));
				sms.type = (byte) cursor.getLong(cursor.getColumnIndex("type"));
				sms.timeLength = cursor.getInt(cursor
						.getColumnIndex("timeLength"));
				smsList.add(sms);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDatabase(dataBase);
		}
		return smsList;
	}
	
	/**
	 * The provider counterpart of the local page query. It filters by date at or before
	 * last.smsTime, and excludes last's _id only when last came from the provider.
	 */
	private List<SmsContent> getSystemSmsByPhone(String phone, int amountPerPage, SmsContent last) {
		String[] projection = new String[] { Sms._ID,
				"replace(" + Sms.ADDRESS + ", \"+86\", \"\")", Sms.BODY,
				Sms.DATE, Sms.READ, Sms.TYPE };
		List<SmsContent> smsList = new ArrayList<SmsContent>();
		ContentResolver contentResolver = context.getContentResolver();

		// Drafts are excluded here, so they take no place in the page limit.
		String selection = "replace(address, \"+86\", \"\") = ? and type <> " + Sms.MESSAGE_TYPE_DRAFT;
		if (last != null) {
			selection += " and date<=" + last.smsTime;
			if (last.isSmsInSysDB()) {
				selection += " and _id <> " + last.id;
			}
		}
		Cursor cursor = contentResolver.query(Sms.CONTENT_URI, projection,
				selection, new String[] { String.valueOf(phone) }, "date desc limit 0," + amountPerPage);
		if (cursor == null)
			return smsList;

		int idColumn = cursor.getColumnIndex(Sms._ID);
		// the normalized address is the second projected column
		int phoneNumberColumn = 1;
		int smsbodyColumn = cursor.getColumnIndex(Sms.BODY);
		int dateColumn = cursor.getColumnIndex(Sms.DATE);
		int readColume = cursor.getColumnIndex(Sms.READ);
		int typeColume = cursor.getColumnIndex(Sms.TYPE);

		if (cursor != null) {
			while (cursor.moveToNext()) {
				String phoneString = cursor.getString(phoneNumberColumn);
				long status = cursor.getLong(typeColume);
				if (status != Sms.MESSAGE_TYPE_DRAFT) {
					SmsContent sms = new SmsContent();
					sms.id = cursor.getString(idColumn);
					sms.read = 1 == cursor.getLong(readColume);
					sms.smsTime = cursor.getLong(dateColumn);
					setSmsContentStatus(sms, status);
					// The phone is assigned directly, already stripped by the projection, instead
					// of going through setPhone.
					sms.phone = phoneString;
					sms.content = cursor.getString(smsbodyColumn);
					sms.type = 1;
					sms.timeLength = 0;
					smsList.add(sms);
				}
			}
			cursor.close();
		}
		return smsList;
	}
	/**
	 * Plain read and unread tallies attached to a PhoneSms or returned by getNumber.
	 */
	public static class ReadSMSNumber{
		public int readNumber = 0;
		public int unreadNumber = 0;
	}
	/**
	 * Tallies the given list in memory without querying either store. A null list throws
	 * NullPointerException when the loop starts.
	 */
	public ReadSMSNumber getNumber(List<SmsContent> smsList){
		ReadSMSNumber smsNumber = new ReadSMSNumber();
		smsNumber.readNumber = 0;
		smsNumber.unreadNumber = 0;
		for(SmsContent smsContent : smsList){
			if(smsContent.read)
				smsNumber.readNumber ++;
			else
				smsNumber.unreadNumber ++;
		}
		return smsNumber;
	}
	/**
	 * Takes up to amountPerPage messages from each store, reverses each page from newest-first
	 * order, combines them, and sorts by SmsContent's natural order. It then removes elements from
	 * the front until amountPerPage remain. For example, with a page size of 20, 20 local plus 15
	 * provider messages give 35, and the first 15 in sorted order are dropped. Collections.sort is
	 * stable, so the reversals decide the order only among elements that compareTo treats as
	 * equal.
	 */
	public List<SmsContent> getSmsListByPhone(String phone, int amountPerPage, SmsContent last) {
		System.out.println("getSmsListByPhone begin");
		List<SmsContent> dbSmsList = getDbSmsListByPhone(phone, amountPerPage,last);
		Collections.reverse(dbSmsList);
		List<SmsContent> systemSmsList = getSystemSmsByPhone(phone, amountPerPage, last);
		Collections.reverse(systemSmsList);
		dbSmsList.addAll(systemSmsList);
		Collections.sort(dbSmsList);
		// When the combined size is at or below the page size, this is zero or negative and
		// nothing is removed.
		int number = dbSmsList.size() - amountPerPage;
		Iterator<SmsContent> iterator = dbSmsList.iterator();
		while(iterator.hasNext() && number > 0){
			iterator.next();
			iterator.remove();
			number--;
		}
		System.out.println("getSmsListByPhone end");
		return dbSmsList;
	}
	/**
	 * Deletes one local row by _id, quoted as text. The database is released even if the delete
	 * throws.
	 */
	private void delDBSmsContent(SmsContent sms){
		if(sms == null)
			return;
		SQLiteDatabase database = null;
		try {
			database = getWritableDB();
			String selection = "_id = '" + sms.id + "'";
			database.delete(DATABASE_TABLE, selection, null);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			closeDatabase(database);
		}
	}
	/**
	 * Deletes one provider message, with the id placed unquoted in the selection. Exceptions from
	 * the resolver are not caught here.
	 */
	private void delSystemSmsContent(SmsContent sms){
		if(sms == null)
			return;
		ContentResolver contentResolver = context.getContentResolver();
		String selection = "_id = " +sms.id;
		contentResolver.delete(Sms.CONTENT_URI, selection, null);
	}
	/**
	 * Routes to the store the message came from according to isSmsInSysDB.
	 */
	public void delSmsContent(SmsContent sms){
		if(sms == null)
			return;
		if(sms.isSmsInSysDB())
			delSystemSmsContent(sms);
		else
			delDBSmsContent(sms);
	}
	private void delDBSmsContentByPhone(String phone){
		if(TextUtils.isEmpty(phone))
			return;
		SQLiteDatabase database = null;
		try {
			database = getWritableDB();
			String selection = "replace(phone,\"+86\", \"\") = ?";
			database.delete(DATABASE_TABLE, selection, new String[] { phone });
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			closeDatabase(database);
		}
	}
	private void delSystemSmsContentByPhone(String phone){
		if(TextUtils.isEmpty(phone))
			return;
		ContentResolver contentResolver = context.getContentResolver();
		String selection = "replace(address, \"+86\", \"\") = ?";
		contentResolver.delete(Sms.CONTENT_URI, selection, new String[] { phone });
	}
	/**
	 * Both deletes compare phones with "+86" stripped, so rows stored with the prefix go too.
	 */
	public void delSmsContentByPhone(String phone){
		if(TextUtils.isEmpty(phone))
			return;
		// The local delete catches its own exceptions, but the provider delete does not. An
		// exception from the provider therefore reaches the caller after the local rows are
		// already gone.
		delDBSmsContentByPhone(phone);
		delSystemSmsContentByPhone(phone);
	}
	/**
	 * Returns the content column of local rows for the stripped number whose type is 2 or 3.
	 * Provider messages are never included. An empty phone or an unavailable database yields an
	 * empty list.
	 */
	public List<String> getContentOfAudioOrImageInSms(String phone){
		List<String> contents = new ArrayList<String>();
		if(TextUtils.isEmpty(phone))
			return contents;
		SQLiteDatabase database = null;
		try {
			database = getReadableDB();
			if(database == null)
				return contents;
			Cursor cursor = database.rawQuery("SELECT content FROM table_sms WHERE replace(phone,\"+86\",\"\") = ? and type in (3,2)" , new String[] { phone });
			if(cursor == null)
				return contents;
			while(cursor.moveToNext()){
				String content = cursor.getString(cursor.getColumnIndex("content"));
				contents.add(content);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			closeDatabase(database);
		}
		return contents;
	}
	
	/**
	 * Sets read to 1 on the number's local rows whose read is not already 1, matching on the
	 * stripped phone.
	 */
	private void setDBSmsContentReadByPhone(String phone){
		if(TextUtils.isEmpty(phone))
			return;
		ContentValues values = new ContentValues();
		values.put("read", 1);
		SQLiteDatabase database = null;
		try {
			database = getWritableDB();
			String whereClause = "replace(phone,\"+86\", \"\") = ? and read <> 1";
			database.update(DATABASE_TABLE, values, whereClause, new String[] { phone });
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			closeDatabase(database);
		}
	}
	/**
	 * The provider counterpart, which sets read to 1 on the stripped address's messages.
	 * Exceptions from the resolver propagate.
	 */
	private void setSystemSmsContentReadByPhone(String phone){
		if(TextUtils.isEmpty(phone))
			return;
		
		ContentResolver contentResolver = context.getContentResolver();
		
		ContentValues values = new ContentValues();
		values.put("read", 1);
		
		String where = " replace(address,\"+86\", \"\")  = ? and Sms.READ <> 1";
		
		contentResolver.update(Sms.CONTENT_URI, values, where, new String[] { phone });
	}
	public void setSmsContentReadByPhone(String phone){
		if(TextUtils.isEmpty(phone))
			return;
		// These console markers trace progress through the two updates.
		System.out.println("1111");
		// The local table is updated first, then the provider.
		setDBSmsContentReadByPhone(phone);
		System.out.println("2222");
		setSystemSmsContentReadByPhone(phone);
		System.out.println("3333");
	}
	
	/**
	 * Inserts one row into the local table only, storing the phone as given, including any "+86".
	 * The later reads strip it. The caller's id becomes the _id column.
	 */
	public void saveSmsContent(SmsContent sms){
		if(sms == null)
			return;
		SQLiteDatabase dataBase = null;
		try {
			dataBase = getWritableDB();
			ContentValues values = new ContentValues();
			values.put("smsTime", sms.smsTime);
			values.put("status", sms.getStatus());
			values.put("phone", sms.phone);
			values.put("content", sms.content);
			values.put("type", sms.type);
			values.put("timeLength", sms.timeLength);
			values.put("read", sms.read ? 1 : 0);
			values.put("_id", sms.id);
			dataBase.insert(DATABASE_TABLE, null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			closeDatabase(dataBase);
		}
	}
	/**
	 * Each message opens and closes its own database through saveSmsContent, and a null list does
	 * nothing.
	 */
	public void saveSmsContents(List<SmsContent> smsList){
		if(smsList == null)
			return;
		for(SmsContent sms : smsList){
			saveSmsContent(sms);
		}
	}
	/**
	 * Changes status only in the local table, matching the _id quoted as text. Provider messages
	 * are not affected.
	 */
	public void updateDBSmsStatus(String id, int status){
		if(TextUtils.isEmpty(id))
			return;
		ContentValues values = new ContentValues();
		values.put("status", status);
		SQLiteDatabase database = null;
		try {
			database = getWritableDB();
			String whereClause = "_id = '" + id + "'";
			database.update(DATABASE_TABLE, values, whereClause, null);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			closeDatabase(database);
		}
	}
	
	/**
	 * Provider messages for the number at or after last.smsTime, oldest first, with no page limit.
	 * Last is excluded by its id only when it came from the provider. A null last returns the
	 * whole conversation. Drafts are filtered in the loop rather than in the selection.
	 */
	public List<SmsContent> getNewSystemSmsByPhone(String phone, SmsContent last){
		String[] projection = new String[] {Sms._ID, "replace(" + Sms.ADDRESS + ", \"+86\", \"\")",
                Sms.BODY, Sms.DATE,Sms.READ, Sms.TYPE};
		
		List<SmsContent> smsList = new ArrayList<SmsContent>();
		
		ContentResolver contentResolver = context.getContentResolver();
		
		String selection = "replace(address, \"+86\", \"\") = ?";
		if(last != null){
			selection += " and date>=" + last.smsTime;
			if(last.isSmsInSysDB()){
				selection += " and _id <> '" + last.id + "'";
			}
		}
		Cursor cursor = contentResolver.query(Sms.CONTENT_URI, projection, 
				selection,
                new String[] { String.valueOf(phone) }, "date asc");
		if(cursor != null){
			int idColumn = cursor.getColumnIndex(Sms._ID);
			// the normalized address is the second projected column
			int phoneNumberColumn = 1;
			int smsbodyColumn = cursor.getColumnIndex(Sms.BODY); 
	        int dateColumn = cursor.getColumnIndex(Sms.DATE);
	        int readColume = cursor.getColumnIndex(Sms.READ);
	        int typeColume = cursor.getColumnIndex(Sms.TYPE);
	        
			while(cursor.moveToNext()){
				String phoneString = cursor.getString(phoneNumberColumn);
				long status = cursor.getLong(typeColume);
				if (status != Sms.MESSAGE_TYPE_DRAFT) {
					SmsContent sms = new SmsContent();
					sms.id = cursor.getString(idColumn);
					sms.read = 1 == cursor.getLong(readColume);
					sms.smsTime =cursor.getLong(dateColumn);
					setSmsContentStatus(sms, status);
					sms.phone = phoneString;
					sms.content = cursor.getString(smsbodyColumn);
					sms.type = 1;
					sms.timeLength = 0;
					smsList.add(sms);
		        }
			}
			cursor.close();
		}
		return smsList;
	}
	/**
	 * Finds the newest inbox message after reg_date whose body starts with reg_sms, using a LIKE
	 * prefix, so any % or _ inside reg_sms acts as a wildcard. It returns null for an empty
	 * reg_sms or when the query returns no cursor. Otherwise it returns the body, or "" when
	 * nothing matches.
	 */
	public static String getRegisterSmsByPhone(Context context, long reg_date, String reg_sms) {
		String smsBody = null;
		if(TextUtils.isEmpty(reg_sms)) {
			return smsBody;
		}
		String[] projection = new String[] {Sms.BODY};
		ContentResolver contentResolver = context.getContentResolver();
		String selection = Sms.DATE + " > " + reg_date + " and " + Sms.TYPE + " = " + Sms.MESSAGE_TYPE_INBOX +
				" and " + Sms.BODY + " like ?";

		Cursor cursor = contentResolver.query(Sms.CONTENT_URI, projection, 
				selection,
                new String[] { reg_sms + "%" }, "date desc limit 0,1");
		if(cursor != null){
			int smsbodyColumn = cursor.getColumnIndex(Sms.BODY); 
	        
	        // The empty string lets callers tell apart a query that ran and found nothing from one
	        // that never ran.
	        smsBody = "";
			while(cursor.moveToNext()){
				smsBody = cursor.getString(smsbodyColumn);
				break;
			}
			cursor.close();
		}
		return smsBody;

	}
}
