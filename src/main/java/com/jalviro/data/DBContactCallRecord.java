/*
 * Reads and writes rows of table_call_record through one shared instance, under the base class's
 * access flag. Each query method claims the flag and returns the database with an open cursor.
 * getCallRecordsByCursor turns the rows into CallRecord objects, then closes the cursor and
 * releases the flag through closeDatabase, so every query result must be handed to it. Writes
 * claim and release the flag within a single call. Lists of records are saved or removed one row
 * at a time, each with its own open and close.
 */
package com.jalviro.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName: DBContactCallRecord
 * @Description: 通话记录数据库操作类。
 * 
 */
public class DBContactCallRecord extends DBAccess
{

	private static final String DATABASE_TABLE = "table_call_record";

	/**
	 * Created lazily by the synchronized accessor, so all callers share one helper and its
	 * DBAccess state.
	 */
	private static DBContactCallRecord contactRecord = null;

	/**
	 * @Constructor: DBContactCallRecord
	 * 
	 */
	private DBContactCallRecord()
	{
		super(DATABASE_TABLE);
	}

	public static synchronized DBContactCallRecord sharedContactRecord()
	{
		if (contactRecord == null)
		{
			contactRecord = new DBContactCallRecord();
		}
		return contactRecord;
	}

	/**
	 * @Method: DBContactCallRecord::query
	 * @return DBObject
	 * 
	 */
	@Override
	public DBObject query()
	{
		System.out.println("my dbcontactrecord:" + context);
		// Unlike the base query, this goes through getReadableDB and so claims the shared flag;
		// the newest records come first.
		SQLiteDatabase db = this.getReadableDB();
		Cursor cursor = db.query(DATABASE_TABLE, null, null, null, null, null,
				"record_id desc");
		return new DBObject(db, cursor);
	}

	/**
	 * @Method: queryById
	 * @param strId
	 * @return DBObject
	 * 
	 */
	private DBObject queryById(String strId)
	{
		SQLiteDatabase db = this.getReadableDB();
		// String.valueOf on a null id yields the text "null", which is then matched literally
		// against record_uuid.
		Cursor cursor = db.query(DATABASE_TABLE, null, "record_uuid = ?",
				new String[] { String.valueOf(strId) }, null, null, "record_id desc");
		return new DBObject(db, cursor);
	}

	/**
	 * @Method: queryByPhone
	 * @param strPhone
	 * @return DBObject
	 * 
	 */
	private DBObject queryByPhone(String strPhone)
	{
		SQLiteDatabase db = this.getReadableDB();
		Cursor cursor = db.query(DATABASE_TABLE, null, "phone_number = ?",
				new String[] { String.valueOf(strPhone) }, null, null, "record_id desc");
		return new DBObject(db, cursor);
	}

	/**
	 * @Method: queryByType
	 * @param type
	 * @return DBObject
	 * 
	 */
	private DBObject queryByType(int type)
	{
		SQLiteDatabase db = this.getReadableDB();
		// The type is an int, so it is formatted straight into the selection rather than bound as
		// an argument; for example, 2 gives call_type = 2.
		Cursor cursor = db.query(DATABASE_TABLE, null, String.format(
				"call_type = %d", type), null, null, null, "record_id desc");
		return new DBObject(db, cursor);
	}

	/**
	 * @Method: getCallRecordsByCursor
	 * @param dbObj
	 * @return List<CallRecord>
	 * 
	 */
	private List<CallRecord> getCallRecordsByCursor(DBObject dbObj)
	{
		// A null DBObject yields an empty list and touches neither the cursor nor the flag.
		List<CallRecord> records = new ArrayList<CallRecord>();
		if (dbObj != null)
		{
			Cursor cursor;
			try
			{
				cursor = dbObj.cursor;
				// Columns are looked up by name on each row; sip_number and is_success are stored
				// by saveCallRecord but not read back here.
				while (cursor.moveToNext())
				{
					CallRecord item = new CallRecord();
					item.phoneNumber = cursor.getString(cursor
							.getColumnIndex("phone_number"));
					item.beginTime = cursor.getLong(cursor
							.getColumnIndex("begin_time"));
					item.endTime = cursor.getLong(cursor
							.getColumnIndex("end_time"));
					item.record_uuid = cursor.getString(cursor
							.getColumnIndex("record_uuid"));
					item.callType = cursor.getInt(cursor
							.getColumnIndex("call_type"));
					item.userName = cursor.getString(cursor
							.getColumnIndex("name"));
					// Called only after all fields are filled, so updateData sees this row's
					// values.
					item.updateData();
					records.add(item);
				}
				cursor.close();
			}
			catch (Exception e)
			{
				// An exception stops reading, but the records already read are still returned.
				e.printStackTrace();
			}
			finally
			{
				// Releases the flag taken by the query method, even after a failure while reading.
				this.closeDatabase(dbObj.db);
			}
		}
		return records;
	}

	/**
	 * @Method: getCallRecordsById
	 * @param strId
	 * @return List<CallRecord>
	 * 
	 */
	public List<CallRecord> getCallRecordsById(String strId)
	{
		return this.getCallRecordsByCursor(queryById(strId));
	}

	/**
	 * @Method: getCallRecordsByPhone
	 * @param strPhone
	 * @return List<CallRecord>
	 * 
	 */
	public List<CallRecord> getCallRecordsByPhone(String strPhone)
	{
		return this.getCallRecordsByCursor(queryByPhone(strPhone));
	}

	/**
	 * @Method: getCallRecordsByType
	 * @param type
	 * @return List<CallRecord>
	 * 
	 */
	public List<CallRecord> getCallRecordsByType(int type)
	{
		return getCallRecordsByCursor(queryByType(type));
	}

	/**
	 * @Method: getCallRecords
	 * @return List<CallRecord>
	 * 
	 */
	public List<CallRecord> getCallRecords()
	{
		// query() resolves to this class's override, so the list comes out newest first.
		return getCallRecordsByCursor(query());
	}

	/**
	 * @Method: updateCallRecordUserName
	 * @param item
	 * 
	 */
	public void updateCallRecordUserName(CallRecord item)
	{
		// Stays null if getWritableDB throws; closeDatabase then does nothing.
		SQLiteDatabase db = null;
		try
		{
			db = this.getWritableDB();
			ContentValues values = new ContentValues();
			values.put("name", item.userName);
			// Updates every row carrying that record_uuid, and none if nothing matches.
			db.update(DATABASE_TABLE, values, "record_uuid = ?",
					new String[] { String.valueOf(item.record_uuid) });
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
	 * @Method: saveCallRecord
	 * @param record
	 * 
	 */
	public void saveCallRecord(CallRecord record)
	{
		SQLiteDatabase db = null;
		try
		{
			db = this.getWritableDB();
			ContentValues values = new ContentValues();
			values.put("phone_number", record.phoneNumber);
			values.put("begin_time", record.beginTime);
			values.put("end_time", record.endTime);
			values.put("record_uuid", record.record_uuid);
			values.put("call_type", record.callType);
			values.put("sip_number", record.sipNumber);
			// is_success is computed from the record at save time through isCallSuccess.
			values.put("is_success", record.isCallSuccess());
			values.put("name", record.userName);
			// Each insert fires the table trigger, which trims the table back to the 100 rows with
			// the highest record_id.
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
	 * @Method: saveCallRecords
	 * @param records
	 * 
	 */
	public void saveCallRecords(List<CallRecord> records)
	{
		if (records != null)
		{
			for (CallRecord record : records)
			{
				// Each record is a separate open, insert and close, so other threads may claim the
				// flag between records.
				saveCallRecord(record);
			}
		}
	}

	/**
	 * @Method: removeCallRecord
	 * @param record
	 * 
	 */
	public void removeCallRecord(CallRecord record)
	{
		SQLiteDatabase db = null;
		try
		{
			db = this.getWritableDB();
			db.delete(DATABASE_TABLE, "record_uuid = ?",
					new String[] { String.valueOf(record.record_uuid) });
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
	 * @Method: removeAllCallRecord
	 * 
	 */
	public void removeAllCallRecord()
	{
		SQLiteDatabase db = null;
		try
		{
			db = this.getWritableDB();
			// A null where clause deletes every row in the table.
			db.delete(DATABASE_TABLE, null, null);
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
	 * @Method: removeCallRecords
	 * @param records
	 * 
	 */
	public void removeCallRecords(List<CallRecord> records)
	{
		if (records != null)
		{
			for (CallRecord record : records)
			{
				removeCallRecord(record);
			}
		}
	}
}
