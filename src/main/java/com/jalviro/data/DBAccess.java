/*
 * Serves as the shared base for table helpers over one SQLite file. On first open it creates every
 * table, plus the trigger that trims call records. getWritableDB and getReadableDB first wait on a
 * static busy flag and claim it, then return the database. closeDatabase closes that database and
 * clears the flag, so each get must be paired with a closeDatabase on the same object, or later
 * callers block until someone does. If the helper cannot open the file, both getters open the path
 * directly instead. Subclasses pass their table name to the constructor.
 */
package com.jalviro.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;

/**
 * @ClassName: DBAccess
 * @Description: 数据库操作基类。
 * 
 */
public class DBAccess extends SQLiteOpenHelper
{
	/**
	 * Must be set before any instance is built, since the constructor hands it to the helper and
	 * the getters' fallback path resolves the file through it.
	 */
	public static Context context = null;
	private static final int DATABASE_VERSION = 1;
	/**
	 * Static, so every instance shares one value: it holds the table name given to the most
	 * recently constructed instance, which is what onUpgrade drops and the base query reads.
	 */
	private static String DATABASE_TABLE = "";
	private static final String DATABASE_NAME = "jalviro.db";
	/**
	 * Monitor and flag shared by all instances and subclasses, so at most one database handle
	 * obtained through the getters is out at a time.
	 */
	private static DBLock lock = new DBLock();

	/**
	 * @Constructor: DBAccess
	 * @param tableName
	 *            表名
	 * 
	 */
	public DBAccess(String tableName)
	{
		super(DBAccess.context, DATABASE_NAME, null, DATABASE_VERSION);
		DATABASE_TABLE = tableName;
	}

	/**
	 * Blocks the caller until no other holder has the flag, then claims it; the loop rechecks
	 * after every wake-up, so a spurious or interrupted wake does not let two holders in.
	 */
	private static void useDB()
	{
		LogManager.i("DATABASE", "Use DB");
		synchronized (lock)
		{
			while (lock.used)
			{
				try
				{
					lock.wait();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			lock.used = true;
			LogManager.i("DATABASE", "Use DB Ok");
		}
	}

	/**
	 * Clears the flag and wakes one thread waiting in useDB, which then rechecks the flag and
	 * claims it.
	 */
	private static void unUseDB()
	{
		LogManager.i("DATABASE", "Unuse DB");
		synchronized (lock)
		{
			lock.used = false;
			lock.notify();
		}
	}

	/**
	 * @Method: DBAccess::getWritableDB
	 * @return SQLiteDatabase
	 * 
	 */
	public SQLiteDatabase getWritableDB()
	{
		SQLiteDatabase db;
		LogManager.i("DATABASE", "Get WritableDatabase");
		useDB();
		try
		{
			db = super.getWritableDatabase();
			LogManager.i("DATABASE", "writable db:%s getted", db);
		}
		catch (SQLiteException e)
		{
			// On failure the flag stays claimed and the file is opened read-write directly at the
			// app's database path, bypassing the helper's create and upgrade callbacks.
			Log.e("DB", e.getMessage());
			File dbPath = DBAccess.context.getDatabasePath(DATABASE_NAME);
			db = SQLiteDatabase.openDatabase(dbPath.getAbsolutePath(), null,
					SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		}
		return db;
	}

	/**
	 * @Method: closeDatabase
	 * @param db
	 * 
	 */
	public void closeDatabase(SQLiteDatabase db)
	{
		// A null handle releases nothing, so callers that never obtained a database leave the flag
		// as they found it.
		if (db != null)
		{
			try
			{
				db.close();
				LogManager.i("DATABASE", "Close Database:%s", db.toString());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				// Runs even when close throws, so the flag is released whenever a non-null handle
				// is passed back.
				unUseDB();
			}
		}
	}

	/**
	 * @Method: DBAccess::getReadableDB
	 * @return SQLiteDatabase
	 * 
	 */
	public SQLiteDatabase getReadableDB()
	{
		SQLiteDatabase db;
		LogManager.i("DATABASE", "Get ReadableDatabase");
		useDB();
		try
		{
			db = super.getReadableDatabase();
			LogManager.i("DATABASE", "Readable db:%s getted", db);
		}
		catch (SQLiteException e)
		{
			Log.e("DB", e.getMessage());
			// Same fallback as getWritableDB; the direct open is read-write here too.
			File dbPath = DBAccess.context.getDatabasePath(DATABASE_NAME);
			db = SQLiteDatabase.openDatabase(dbPath.getAbsolutePath(), null,
					SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		}
		return db;
	}

	/**
	 * onCreate
	 * 
	 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// create user table
		String sql = "create table if not exists "
				+ "\"table_userinfo\" (" + "\"user_uid\" text NOT NULL PRIMARY KEY,"
				+ "account text NOT NULL," + "name text NOT NULL,"
				+ "feeling text," + "\"home_addr\" text,"
				+ "\"company_name\" text," + "\"company_addr\" text,"
				+ "\"user_birthday\" text," + "pic blob,"
				+ "\"is_self\" integer," + "qq text," + "\"msn_id\" text,"
				+ "web text," + "\"user_note\" text," + "\"group_id\" integer" + ")";
		db.execSQL(sql);

		// create email address table
		sql = "CREATE TABLE if not exists "
				+ "\"table_email\" (\"user_uid\" text NOT NULL PRIMARY KEY,"
				+ "\"email_addr\" text NOT NULL,"
				+ "\"email_type\" text NOT NULL" + ")";

		db.execSQL(sql);

		// create group table
		sql = "CREATE TABLE if not exists "
				+ "\"table_group\" (" + "\"group_id\" integer NOT NULL PRIMARY KEY,"
				+ "name text NOT NULL" + ")";
		db.execSQL(sql);

		// create phone number table
		sql = "CREATE TABLE if not exists "
				+ "\"table_phone\" ("
				+ "\"user_uid\" text NOT NULL PRIMARY KEY,"
				+ "\"phone_number\" text NOT NULL," + "\"phone_name\" text NOT NULL, "
				+ "\"sip_number\" text" + ")";
		db.execSQL(sql);
		// create call record table
		sql = "CREATE TABLE if not exists "
				+ "\"table_call_record\" ("
				+ "\"record_id\" integer NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE,"
				+ "\"phone_number\" text NOT NULL," + "\"begin_time\" integer NOT NULL,"
				+ "\"end_time\" integer, " + "\"call_type\" integer NOT NULL,"
				+ "\"record_uuid\" text NOT NULL, " + "\"sip_number\" text, "
				+ "\"is_success\" boolean NOT NULL, " + "name text)";
		db.execSQL(sql);

		// 创建触发器，防止通话记录表超过100条
		sql = "CREATE TRIGGER if not exists trigger_table_call_record_not_exceed_100 AFTER INSERT ON "
				+ "\"table_call_record\" FOR EACH ROW "
				+ "When (select count(*) from table_call_record) >100 "
				+ "BEGIN "
				+ "delete from table_call_record "
				+ "where record_id not in (select record_id from table_call_record order by record_id desc limit '100'); "
				+ "END";
		// After each insert that leaves more than 100 rows, the trigger keeps only the 100 highest
		// record_id values; for example, inserting the 101st row deletes the row with the lowest
		// record_id.
		db.execSQL(sql);

		// 手机号码、sip号码对应表
		sql = "CREATE TABLE \"tbl_tel_sip\" (\"phone_number\" text NOT NULL,\"sip_number\" text,PRIMARY KEY (phone_number,sip_number))";
		db.execSQL(sql);

		// create sms table
		sql = "CREATE TABLE \"table_sms\" (smsTime integer,\"status\" integer,phone text,content text,type integer,timeLength integer,read integer,\"_id\" text NOT NULL PRIMARY KEY UNIQUE)";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Drops only the table named by DATABASE_TABLE before rerunning onCreate.
		String sql = "drop table if exists " + DATABASE_TABLE;
		db.execSQL(sql);
		onCreate(db);
	}

	/**
	 * @Method: DBAccess::query
	 * @return DBObject
	 * 
	 */
	public DBObject query()
	{
		// Calls the helper's getter directly, so this path neither waits on nor claims the shared
		// flag.
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(DATABASE_TABLE, null, null, null, null, null,
				null);
		return new DBObject(db, cursor);
	}

	/**
	 * Carries the open database together with its cursor, so the consumer can close both after
	 * reading.
	 */
	public class DBObject
	{
		public SQLiteDatabase db;
		public Cursor cursor;

		public DBObject(SQLiteDatabase db, Cursor cursor)
		{
			this.db = db;
			this.cursor = cursor;
		}
	}

	/**
	 * Plain flag object used as the monitor; used is read and written only inside blocks
	 * synchronized on it.
	 */
	private static class DBLock
	{
		public boolean used = false;

		public DBLock()
		{

		}
	}

}
