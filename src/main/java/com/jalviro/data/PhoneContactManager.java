/*
 * Keeps an in-memory cache of the device's phone contacts, read from the Android contacts provider
 * and indexed three ways: by contact id, by phone number, and as a sorted list. loadData and
 * reloadContact fill the cache through getPhoneContacts, and the lookups by id, number or name
 * read it. delContact and addContact write to the provider and stamp ContactObserver's
 * lastOperationTime. A separate service contact in jalviroServiceContact is answered ahead of the
 * cache for its id and its numbers. After loads, SIP numbers are refreshed through a lazily
 * started SipNumberRefresher, and changes are passed to dataUpdated; the one instance comes from
 * sharedManager.
 */
package com.jalviro.data;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.jalviro.misc.AppUtils;
import com.jalviro.phone.PhoneService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PhoneContactManager extends DataManager {
	
	/**
	 * Guards monitorContact so the observer is registered at most once; it stays false if the
	 * service was missing, so a later call can retry.
	 */
	private boolean bMonitorContacted = false;
	private Bitmap localUserBitmap = null;
	
	/**
	 * Three views of the same PhoneContact objects, grouped so that a full reload can replace all
	 * of them with a single reference swap. The by-phone map lists every contact that shares a
	 * number.
	 */
	private static class ContactData{
		public Map<Long, PhoneContact> phoneContactMap = new HashMap<Long, PhoneContact>();
		public Map<String, List<PhoneContact>> phoneContactByPhone = new HashMap<String, List<PhoneContact>>();
		public List<PhoneContact> phoneContactList = new ArrayList<PhoneContact>();
	}
	
	/**
	 * Replaced as a whole on a full reload, so collections fetched earlier through the getters
	 * keep pointing at the previous instance.
	 */
	private ContactData contactData = new ContactData();
	
	public PhoneContact jalviroServiceContact = null;
	public void jalviroServiceContactUpdated(PhoneContact contact) {
		this.jalviroServiceContact = contact;
		this.dataUpdated(jalviroServiceContact, 0, false);
	}
	
	/**
	 * Returns the live list field itself, so callers see in-place edits from single-contact
	 * reloads and deletes.
	 */
	public List<PhoneContact> getPhoneContactList() {
		return contactData.phoneContactList;
	}
	
	/**
	 * Created lazily by refreshSipNumber, or explicitly by startSipNumberRefresher.
	 */
	private SipNumberRefresher sipNumberRefresher = null;
	public void startSipNumberRefresher() {
		sipNumberRefresher = new SipNumberRefresher();
		sipNumberRefresher.start();
	}
	
	/**
	 * Nulling after stop makes the next refreshSipNumber start a fresh refresher.
	 */
	public void stopSipNumberRefresher() {
		if(sipNumberRefresher != null)
			sipNumberRefresher.stop();
		sipNumberRefresher = null;
	}
	
	/**
	 * loadData passes -1 here after a full reload; reloadContact passes a single contact id.
	 */
	public void refreshSipNumber(long contactId) {
		if(sipNumberRefresher == null)
			startSipNumberRefresher();
		sipNumberRefresher.refresh(contactId);
	}
	
	public static final String UNKONWN_NAME = "未知";
	/**
	 * Lies outside the provider type range 1..20 that getTypeString labels, and has its own label
	 * there.
	 */
	public static final int TYPE_SERVICE_PHONE = 200;

	/**
	 * Contacts projection
	 */
	private static final String[] PHONES_PROJECTION = new String[] {
		ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
		ContactsContract.CommonDataKinds.Phone.NUMBER, 
		ContactsContract.CommonDataKinds.Phone.PHOTO_ID,
		ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
		ContactsContract.CommonDataKinds.Phone.CUSTOM_RINGTONE,
		ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
		ContactsContract.CommonDataKinds.Phone.TYPE,
		ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY
	};

	/**
	 * Field index
	 */
	private static final int PHONES_DISPLAY_NAME_INDEX = 0;
	/**
	 * These indexes must follow the order of PHONES_PROJECTION; reordering one without the other
	 * reads the wrong columns.
	 */
	private static final int PHONES_NUMBER_INDEX = 1;
	private static final int PHONES_PHOTO_ID_INDEX = 2;
	private static final int PHONES_CONTACT_ID_INDEX = 3;
	private static final int PHONES_CONTACT_RING = 4;
	private static final int PHONES_CONTACT_LOOKUP = 5;
	private static final int PHONES_CONTACT_TYPE = 6;
	private static final int PHONES_CONTACT_PRIMARY = 7;

	private static PhoneContactManager phoneContactManager = null;
	private PhoneContactManager(){
		super(DATA_CONTACTS);
	}
	
	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public synchronized static PhoneContactManager sharedManager(){
		if(phoneContactManager == null)
			phoneContactManager = new PhoneContactManager();
		return phoneContactManager;
	}
	
	public int getContactCount(){
		return contactData.phoneContactList.size();
	}
	
	public Map<String, List<PhoneContact>> getPhoneContactByPhone() {
		return contactData.phoneContactByPhone;
	}
	
	/**
	 * Watches the Phone content URI including descendant URIs.
	 */
	public void monitorContact() {
		if(bMonitorContacted)return;
		if(PhoneService.getPhoneService() == null)return;
		ContentResolver resolver = PhoneService.getPhoneService().getContentResolver();
		resolver.registerContentObserver(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, true, ContactObserver.sharedContactObserver());
		bMonitorContacted = 	true;
	}
	
	/**
	 * Empty hook, called by initialize.
	 */
	public void initializePyConvertor() {
	}
	
	public void initialize() {
		initializePyConvertor();
	}
	
	/**
	 * The size check reads the map while the loop walks the list; both hold the same contacts.
	 */
	public void createPy() {
		if(contactData.phoneContactMap.size() > 0){
			Iterator<PhoneContact> iterator=contactData.phoneContactList.iterator(); 
		      while(iterator.hasNext()){ 
		    	  PhoneContact contact = iterator.next();
		    	  contact.createPy();
		      }	
		}
	}
	/**
	 * @param phoneContact
	 * @return bitmap
	 */
	public Bitmap getContactPhoto(PhoneContact phoneContact) {
		// Null when the contact is null or has no photo; otherwise the photo gets rounded corners
		// with a 10dp radius converted to pixels.
		Bitmap bitmap = null;
		if(phoneContact != null){
			Bitmap photo = phoneContact.loadBitmap();
			if (photo != null)
				bitmap = AppUtils.getRoundedCornerBitmap(photo, (int) RetinaManager.dip2px(10));
		}
		return bitmap;
	}
	
	/**
	 * Other ids are looked up in the id map only; a contact that is not cached gives null.
	 */
	public PhoneContact findPhoneContact(long contactId) {
		// The id JALVIRO_SERVICE_CONTACT_ID is answered with jalviroServiceContact instead of the cache.
		if (contactId == PhoneContact.JALVIRO_SERVICE_CONTACT_ID)
			return jalviroServiceContact;
		else {
			return contactData.phoneContactMap.get(contactId);
		}
	}

	/**
	 * Creates the local service contact once, keeping its result; the remote call's result is not
	 * stored here. Then runs a full reload and a refresh of every SIP number.
	 */
	@Override
	protected void loadData() {
		if(jalviroServiceContact == null){
			jalviroServiceContact = ContactManager.sharedManager().createLocalJalviRoServiceContact();
			ContactManager.sharedManager().createRemoteJalviRoServiceContact();
		}
		getPhoneContacts(-1);
		refreshSipNumber(-1);
	}
	
	/**
	 * 0 when the refresher was never started or has been stopped.
	 */
	public long getLastRefreshAllTime() {
		if(sipNumberRefresher == null)return 0;
		return sipNumberRefresher.getLastRefreshAllTime();
	}
	
	/**
	 * Negative ids are rejected, so this path can never trigger the -1 full reload. Only a true
	 * result notifies and refreshes that contact's SIP number.
	 */
	public boolean reloadContact(long contactId){
		Log.i("IMList", "reload contact:" + contactId);
		if(contactId < 0)return false;
		boolean result = getPhoneContacts(contactId);
		if(result){
			PhoneContact contact = contactData.phoneContactMap.get(contactId);
			this.dataUpdated(contact, 0, false);
			refreshSipNumber(contactId);
		}
		return result;
	}
	
	/**
	 * contactId -1 reloads every contact into a new ContactData. Readers keep seeing the old data
	 * until the swap at the end. Any other id drops that contact from its numbers' entries and
	 * clears its numbers, then requeries only its rows. Returns false when the service isn't ready
	 * or the id wasn't cached.
	 */
	private boolean getPhoneContacts(long contactId) {
		 boolean result = true;
	     if(PhoneService.getPhoneService() == null || !PhoneService.isReady())  return false;
	     
	     // For a single contact this aliases the live data, so the edits below happen in place
	     // rather than on a copy.
	     ContactData newContactData = contactData;
	     String selection = null;
	     if(contactId == -1){
	    	   newContactData = new ContactData();
	     }else{
	    	 ContactObserver.sharedContactObserver().lastOperationTime = new Date();
	    	 PhoneContact contact = newContactData.phoneContactMap.get(contactId);
	    	 if(contact != null){
	    		 // Unhooks the contact from each of its numbers in the by-phone index before
	    		 // clearing them, so numbers it no longer has leave no stale entries.
	    		 for(PhoneContact.PhoneNumberAndType phoneNumberAndType : contact.phoneNumbers){
	    			 removeContactFromPhoneMap(phoneNumberAndType.phoneNumber, contactId);
	    		 }
	    		 contact.phoneNumbers.clear();
	    	 }else{
	    		 // The query still runs, so a contact not yet cached is added, yet the method
	    		 // reports false.
	    		 result = false;
	    	 }
	    	 // For example, id 42 gives a selection of the contact id column equal to 42, so only
	    	 // that contact's rows come back.
	    	 selection = String.format("%s = %d", ContactsContract.CommonDataKinds.Phone.CONTACT_ID, contactId);
	     }

	     // 得到ContentResolver对象
	     ContentResolver cr = PhoneService.getPhoneService().getContentResolver();

	     // 查询电话本中的号码
	     Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
	    		                        PHONES_PROJECTION , selection, null, null);
	     if(cursor != null)
	     {
	    	         while(cursor.moveToNext())
	    	         {
	    	             // 取得电话号码
	    	             String phoneNumber = cursor.getString(PHONES_NUMBER_INDEX);
	    	             
	    	             // Rows with an empty number are skipped, so a contact whose numbers are
	    	             // all empty never enters the cache.
	    	             if(TextUtils.isEmpty(phoneNumber))continue;
	    	             // Stripping happens before spaces are removed further down, so "+86 139
	    	             // 1234 5678" becomes " 139 1234 5678" here and "13912345678" later.
	    	             if(phoneNumber.startsWith("+86"))
	    	            	 phoneNumber = phoneNumber.substring(3);
	    	             
	    	             // 取得联系人名字
	    	             String name = cursor.getString(PHONES_DISPLAY_NAME_INDEX);
	    	             
	    	             Long contactid	= cursor.getLong(PHONES_CONTACT_ID_INDEX);
	    	             Long photoid 		= cursor.getLong(PHONES_PHOTO_ID_INDEX);
	    	             String ring = cursor.getString(PHONES_CONTACT_RING);
	    	             // The system default ringtone URI is stored as an empty string; any other
	    	             // value is kept as read.
	    	             if(ring !=null && ring.equals("content://settings/system/ringtone"))
	    	            	 ring = "";
	    	             else if(ring !=null){
	    	            	 System.out.println(ring);
	    	             }
	    	             String lookup = cursor.getString(PHONES_CONTACT_LOOKUP);
	    	             Long type = cursor.getLong(PHONES_CONTACT_TYPE);
	    	
	    	             // The provider returns one row per number, so a contact is created on its
	    	             // first row and reused on later rows.
	    	             PhoneContact contact = newContactData.phoneContactMap.get(contactid);
	    	             if(contact == null){
	    	            	 contact = new PhoneContact(contactid);
	    	            	 newContactData.phoneContactMap.put(contactid, contact);
	    	            	 newContactData.phoneContactList.add(contact);
	    	             }
	    	             // Pinyin data is rebuilt only when the name changes, not on every row.
	    	             if(contact.name == null || !contact.name.equals(name)){
	    	            	 contact.name = name;
	    	            	 contact.createPy();
	    	             }
	    	             contact.setPhotoId(photoid);
	    	             contact.ring = ring;
	    	             contact.lookup = lookup;
	    	             // The space-free form becomes the by-phone key, so lookups must pass
	    	             // numbers without spaces.
	    	             phoneNumber = phoneNumber.replaceAll(" ", "");
	    	             
	    	             long primary = cursor.getLong(PHONES_CONTACT_PRIMARY);
	    	             boolean isPrimary = false;
	    	             // Any nonzero IS_SUPER_PRIMARY value counts as primary.
	    	             if(primary != 0)
	    	            	 isPrimary = true;
	    	             contact.addContactPhone(phoneNumber, type, isPrimary);
	    	             
	    	             // A contact that lists the same number twice is added twice to that
	    	             // number's list.
	    	             List<PhoneContact> listOfPhone = newContactData.phoneContactByPhone.get(phoneNumber);
	    	             if(listOfPhone == null){
	    	            	 listOfPhone = new ArrayList<PhoneContact>();
	    	            	 newContactData.phoneContactByPhone.put(phoneNumber, listOfPhone);
	    	             }
	    	             listOfPhone.add(contact);
	    	         }
	    	         try{cursor.close();}catch(Exception e){}
	     }
	     // A reloaded contact left with no numbers (deleted, or its numbers removed) leaves the
	     // cache, as a full reload leaves it out.
	     PhoneContact reloaded = newContactData.phoneContactMap.get(contactId);
	     if(reloaded != null && reloaded.phoneNumbers.isEmpty()){
	    	 newContactData.phoneContactMap.remove(contactId);
	    	 newContactData.phoneContactList.remove(reloaded);
	     }
	     try{
	    	 // Sorts by PhoneContact's natural order; if the sort throws, the trace is printed and
	    	 // the list keeps its query order.
	    	 Collections.sort(newContactData.phoneContactList);
	     }catch(Exception e){
	    	 e.printStackTrace();
	     }
	     // Only a full reload makes a new instance; assigning it publishes all three views at
	     // once.
	     if(newContactData != contactData) contactData = newContactData;
	     return result;
	}
	
	/**
	 * The service contact's numbers win first. With a name, this returns the exact name match
	 * among the contacts sharing the number, or null if none matches. Without a name, it returns
	 * the first contact added for that number, in query row order.
	 */
	public PhoneContact findPhoneContact(String phoneNumber, String name) {
		PhoneContact phoneContact = null;
		if(isJalviRoServiceContact(phoneNumber))
			phoneContact = this.jalviroServiceContact;
		else{
			List<PhoneContact> listOfPhone = contactData.phoneContactByPhone.get(phoneNumber);
			if(listOfPhone == null || listOfPhone.size() == 0){
				phoneContact = null;
			}else if(name != null){
				for(int i = 0; i < listOfPhone.size(); ++i){
					PhoneContact contact = listOfPhone.get(i);
					if(contact.name.equals(name)){
						return contact;
					}
				}
				return null;
			}else{
				phoneContact = listOfPhone.get(0);
			}
		}
		return phoneContact;
	}
	
	public boolean isJalviRoServiceContact(String phoneNumber){
		return jalviroServiceContact != null && jalviroServiceContact.findPhoneNumberAndType(phoneNumber) != null;
	}
	
	/**
	 * Walks the HashMap's values, so when two contacts share a name, which one is returned does
	 * not follow list order.
	 */
	public PhoneContact findPhoneContactByName(String name) {
		Iterator<PhoneContact> it = contactData.phoneContactMap.values().iterator();
		    while(it.hasNext()){
		    	PhoneContact contact = it.next();
		    	if(contact.name.equals(name))
		    		return contact;
		    }
		  return null;
	}
	
	/**
	 * A null contact yields UNKONWN_NAME.
	 */
	public static String getContactName(PhoneContact c){ 
		if(c == null)
			return UNKONWN_NAME;
		else
			return c.name;
	}
	
	@SuppressWarnings("deprecation")
	public static String getTypeString(Long type){
		String s;
		switch(type.intValue()){
		case 1:s = "住宅电话";break;
		case 2:s = "移动电话";break;
		case 3:s = "单位电话";break;
		case 4:s = "单位传真";break;
		case 5:s = "住宅传真";break;
		case 6:s = "寻呼机";break;
		case 7:s = "其他号码";break;
		case 8:s = "回拨号码";break;
		case 9:s = "车载电话";break;
		case 10:s = "公司总机";break;
		case 11:s = "ISDN";break;
		case 12:s = "总机";break;
		case 13:s = "其他传真";break;
		case 14:s = "无线装置";break;
		case 15:s = "电报";break;
		case 16:s = "TTY_TDD";break;
		case 17:s = "单位手机";break;
		case 18:s = "单位寻呼机";break;
		case 19:s = "助理";break;
		case 20:s = "彩信";break;
		case TYPE_SERVICE_PHONE:s = "客服电话";break;
		default:s = "电话号码";
		}
		return s;
	}
	
	/**
	 * Inserts three fixed sample contacts through addContact; each list is cleared only after its
	 * inserts have finished.
	 */
	public void addContacts(){
		List<String> numbers = new ArrayList<String>();
		numbers.add("15900000001");
		numbers.add("123213213299");
		numbers.add("02000000001");
		addContact("张三",numbers);
		numbers.clear();
		
		List<String> numbers1 = new ArrayList<String>();
		numbers1.add("13900000001");
		numbers1.add("1459178182312");
		numbers1.add("0312121231231");
		addContact("李四",numbers1);
		numbers1.clear();
		
		List<String> numbers2 = new ArrayList<String>();
		numbers2.add("123020123123129");
		numbers2.add("12312352134");
		numbers2.add("0123123123");
		addContact("王五",numbers2);
		numbers2.clear();
	}
	
	/**
	 * Inserts an empty raw contact to obtain its id, then a name row, then one mobile Phone row
	 * per number, each as a separate insert. The cache is not updated here.
	 */
	public void addContact(String contactName, List<String> numbers) {
			ContentValues values = new ContentValues(); 
			Uri rawContactUri = PhoneService.getPhoneService().getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, values); 
			long rawContactId = ContentUris.parseId(rawContactUri); 
			values.clear(); 

			//添加姓名 
			values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId); 

			values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE); 
			values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contactName); 
			PhoneService.getPhoneService().getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI, values); 
			for(String phone : numbers){
				values.clear();
				//添加电话 
				values.put(android.provider.ContactsContract.Data.RAW_CONTACT_ID, rawContactId); 

				values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE); 

				//联系人的电话号码 
				values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone); 
				values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);

				PhoneService.getPhoneService().getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI, values); 
			}
			
			// Stamped after every insert has finished.
			ContactObserver.sharedContactObserver().lastOperationTime = new Date();
	} 
	
	/**
	 * The number must be in the cache's key form (no spaces, "+86" stripped); every contact
	 * sharing it receives the SIP number.
	 */
	public void addSipNumber(String phoneNumber, String sipNumber) {
		List<PhoneContact> listOfPhone = contactData.phoneContactByPhone.get(phoneNumber);
		if(listOfPhone != null){
			for(int i = 0; i < listOfPhone.size(); ++i){
				PhoneContact contact = listOfPhone.get(i);
				contact.addSipNumber(phoneNumber, sipNumber);
			}
		}
	}
	
	/**
	 * A negative id sends a null contact with flag 1; any other id sends the cached contact, or
	 * null, with flag 0.
	 */
	public void sipNumberUpdated(long contactId) {
		PhoneContact contact = null;
		if(contactId >= 0)
			contact = contactData.phoneContactMap.get(Long.valueOf(contactId));
		this.dataUpdated(contact, contactId < 0 ? 1 : 0, true);
	}
	
	/**
	 * Removes only the first entry with this id, then drops the key once its list is empty, so the
	 * index never holds empty lists.
	 */
	private void removeContactFromPhoneMap(String phoneNumber, long contactId) {
		List<PhoneContact> listOfPhone = contactData.phoneContactByPhone.get(phoneNumber);
		if(listOfPhone != null){
			for(int i = 0; i < listOfPhone.size(); ++i){
				PhoneContact contact = listOfPhone.get(i);
				if(contact.id == contactId){
					listOfPhone.remove(i);
					break;
				}
			}
			if(listOfPhone.size() == 0)
				contactData.phoneContactByPhone.remove(phoneNumber);
		}
	}
	
	/**
	 * The cache is updated before the provider delete; a failed delete only prints its trace and
	 * leaves the cache already changed.
	 */
	public void delContact(long contactId){
		PhoneContact contact = contactData.phoneContactMap.get(contactId);
		if(contact != null){
			for(PhoneContact.PhoneNumberAndType numberAndType : contact.phoneNumbers){
				removeContactFromPhoneMap(numberAndType.phoneNumber, contactId);
			}
		}
		
		contactData.phoneContactMap.remove(Long.valueOf(contactId));
		contactData.phoneContactList.remove(contact);
		
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(); 
		ops.add(ContentProviderOperation.newDelete(ContentUris. 
		withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId)).build()); 
		  
		try {
			PhoneService.getPhoneService().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		} 
		
		ContactObserver.sharedContactObserver().lastOperationTime = new Date();
		this.dataUpdated(contact, 0, false);
	}
	
	/**
	 * Finds the user's own number through findPhoneContact. A rounded bitmap is returned only when
	 * the loaded bitmap differs from localUserBitmap, which holds the rounded result of an earlier
	 * call; otherwise the result is null.
	 */
	public Bitmap getLocalUserBitmap(){
		if(PhoneService.getPhoneService() == null){
			return null;
		}
		String phone = MyInfoManager.sharedManager().phone;
		if(TextUtils.isEmpty(phone))return null;
		PhoneContact contact = findPhoneContact(phone, null);
		if(contact != null){
			Bitmap bitmap = contact.loadBitmap();
			if(bitmap != null && !bitmap.equals(localUserBitmap)){
				localUserBitmap = AppUtils.getRoundedCornerBitmap(bitmap, (int) RetinaManager.dip2px(10));
				return localUserBitmap;
			}
		}
		return null;
	}
}
