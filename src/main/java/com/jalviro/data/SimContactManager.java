/*
 * Reads the SIM card's contact list through a content provider and turns each row into a Contact
 * with one phone number. readContacts(Context) checks that the SIM is ready, queries one provider
 * URI and falls back to a second when the first gives no cursor, then rebuilds the shared list
 * from the name and number columns. It returns null when the SIM is not ready or neither URI
 * yields a cursor.
 */
package com.jalviro.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton. Each successful readContacts(Context) refills simContacts with the SIM entries.
 */
public class SimContactManager {
private static SimContactManager manager = null; 
	
	private List<Contact> simContacts = null;
	
	public synchronized static SimContactManager sharedManager() {
		if(manager == null) {
			manager = new SimContactManager();	
		}
		return manager;
	}
	
	private SimContactManager() {
		simContacts = new ArrayList<Contact>();
		
	}
	
	private boolean isSimReady(TelephonyManager telManager) {
		int simState = telManager.getSimState();
		if(simState == TelephonyManager.SIM_STATE_READY) {
			return true;
		}
		return false;
	}
	
	private Cursor readContacts(Context context,TelephonyManager telManager,String uri) {
		System.out.println("read contact from:" + uri);
        Cursor cursor = context.getContentResolver()
                .query(Uri.parse(uri), null, null, null,null);
        if(cursor == null){
            System.out.println("can't read contact from:" + uri);
        }
        else{
            System.out.println("read contact from:" + uri + "success");
        }
        return cursor;
	}
	
	private void readContacts(Cursor cursor) {
		// Clearing first means the list holds only the latest read; it is the same list object
		// readContacts(Context) returns, so lists handed out earlier change too.
		simContacts.clear();
		System.out.println("contact:" + cursor.getColumnCount() + ",count:" + cursor.getCount());
		for(int i=0;i<cursor.getColumnCount();i++) {
			System.out.println(cursor.getColumnName(i));
		}
		while (cursor.moveToNext()) {
			// Rows are read by the column names name and number.
			int index = cursor.getColumnIndex("name");
			int numberIndex = cursor.getColumnIndex("number");
			addContact(cursor.getString(index),cursor.getString(numberIndex), null);
		}
		cursor.close();
	}
	
	private void addContact(String name, String number,String uid) {
		System.out.println("add contact,name:" + name + ",number:" + number);
		Contact contact = new Contact(name, uid);
		contact.addContactPhone(number, "手机号码");
		contact.note = "从Sim卡导入";
		simContacts.add(contact);
	}
	
	public List<Contact> readContacts(Context context) {
		TelephonyManager telManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		if(isSimReady(telManager)) {
			String uri = "content://icc/adn";//sim card
	        Cursor cursor = readContacts(context,telManager,uri);
	        // The second URI is tried only when the first query returns no cursor; a cursor with
	        // no rows is still used and gives an empty list.
	        if(cursor == null) {
	        	uri = "content://sim/adn";//sim card
	        	cursor = readContacts(context,telManager,uri);
	        	if(cursor != null) {
	        		readContacts(cursor);
					return simContacts;
	        	}
	        } else {
	        	readContacts(cursor);
	        	return simContacts;
	        }
		}
		
		return null;
	}
}
