/*
 * Builds the contact screen's display list and its letter index, and fetches the customer-service
 * contact. prepareShowContacts takes either every phone contact or the search matches from
 * PhoneNumberMatch and filters them by display type. It then sorts them into 27 buckets by first
 * pinyin letter and flattens the buckets into showContacts, while indexes records where each
 * bucket starts; getCharIndex and getShowContact read those two results. onHttpResponse builds the
 * service contact from the server reply, caches it in SharedPreferences for
 * createLocalJalviRoServiceContact and hands it to PhoneContactManager.
 */
package com.jalviro.data;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.jalviro.R;
import com.jalviro.data.PhoneContact.PhoneNumberAndType;
import com.jalviro.data.PhoneNumberMatch.MatchedResult;
import com.jalviro.phone.PhoneService;

import java.util.ArrayList;
import java.util.List;

/**
 * 联系人管理者，用于联系人的增、删、改、查操作
 */
public class ContactManager implements HttpManager.HttpListener {

	//联系人显示列表: 所有联系人、cTalk用户
	public static final byte CONTACT_ALL = 0;
	/**
	 * Limits the list to contacts for which isJalviRoUser is true.
	 */
	public static final byte CONTACT_JALVIRO = 1;
	
	//cTalk客服ID
	public static final int JALVIRO_CONTACT_PHOTO_ID = R.drawable.customer_service;
	
	private List<ContactItem> showContacts; //联系人显示列表
	/**
	 * indexes[b] is the position in showContacts of the first item of bucket b, or -1 when that
	 * bucket is empty.
	 */
	private int []indexes; //下标索引
	
	/**
	 * 26 buckets for a to z, plus bucket 26 for names that start with anything else.
	 */
	private static final int MAX_INDEX = 27;
	
	private static ContactManager manager = null;

	public static synchronized ContactManager sharedManager() {
		if (manager == null)
			manager = new ContactManager();
		return manager;
	}
	
	private void resetIndexs() {
		for(int i = 0; i < MAX_INDEX; i++) {
			indexes[i] = -1;
		}
	}
	
	private ContactManager() {
		showContacts = new ArrayList<ContactItem>();
		indexes = new int[MAX_INDEX];
		resetIndexs();
	}
	
	private void addContactToTempList(List<List<ContactItem>> tempList, MatchedResult result) {
		if (result.isCallRecord)
			return;

		int bucket = MAX_INDEX - 1;
		PhoneContact phoneContact = result.phoneContact;
		if (phoneContact.isJalviRoServiceContact()) {
			// The service contact goes to bucket 0, which it shares with names starting with a.
			bucket = 0;
		} else {
			String py = phoneContact.totalpy.toLowerCase();
			if (py != null && py.length() > 1) {
				char ch = py.charAt(0);
				// Example: totalpy "ZhangSan" lowercases to "zhangsan", and 'z' - 'a' gives bucket
				// 25.
				if (ch >= 'a' && ch <= 'z')
					bucket = ch - 'a';
			}
		}
		ContactItem item = new ContactItem();
		item.matchedResult = result;
		item.type = ContactItem.ITEM_TYPE_PHONE;
		// Items keep the order they were added in; nothing is sorted within a bucket.
		tempList.get(bucket).add(item);
	}
	
	public void prepareShowContacts(byte contactDisplayType, String searchingText) {
		// While either manager is still loading, the call returns without clearing, so the
		// previous list and indexes stay in use.
		if (PhoneContactManager.sharedManager().loading == true || CallRecordManager.sharedManager().loading == true)
			return;
		
		//显示的联系人在第一次从本地数据库读取或单个联系人的信息改变时需要刷新
		showContacts.clear();
		resetIndexs();
		
		List<List<ContactItem>> tempList = new ArrayList<List<ContactItem>>();
		for(int i = 0; i < MAX_INDEX; i++) {
			tempList.add(new ArrayList<ContactItem>());
		}
		
		if (TextUtils.isEmpty(searchingText) == false) {
			//非强规则查询，将所有符合条件的记录放入该列表中
			
			PhoneNumberMatch.sharedMatch().clear();
			// The shared matcher is cleared before and after the query so no mask carries over
			// from or into another use.
			PhoneNumberMatch.sharedMatch().addExactMask(searchingText);
			List<MatchedResult> resultList = PhoneNumberMatch.sharedMatch().queryContactsOnly();
			for (MatchedResult result : resultList) {
				if (result.isCallRecord)
					continue;
				// In search mode the service contact appears only if the matcher returns it.
				if (contactDisplayType == CONTACT_JALVIRO) {
				    if (result.phoneContact.isJalviRoUser() == true)
						addContactToTempList(tempList, result);
				} else {
					addContactToTempList(tempList, result);
				}
			}
			PhoneNumberMatch.sharedMatch().clear();
	    } else {
	        //没有查询关键字
			
	    	if (PhoneContactManager.sharedManager().jalviroServiceContact != null) {
	    	    MatchedResult result = new MatchedResult();
	    	    result.isCallRecord = false;
	    	    result.phoneContact = PhoneContactManager.sharedManager().jalviroServiceContact;
	    	    addContactToTempList(tempList, result);
	    	}
			List<PhoneContact> phoneContactList = PhoneContactManager.sharedManager().getPhoneContactList();
			if (phoneContactList != null) {
				for (PhoneContact phoneContact : phoneContactList) {
					if (contactDisplayType == CONTACT_JALVIRO) {
					    if (phoneContact.isJalviRoUser() == true) 
						{
							MatchedResult result = new MatchedResult();
					        result.isCallRecord = false;
					        result.phoneContact = phoneContact;
					        addContactToTempList(tempList, result);
						}
					} else {
						MatchedResult result = new MatchedResult();
				        result.isCallRecord = false;
				        result.phoneContact = phoneContact;
				        addContactToTempList(tempList, result);
					}
				}
			}
		}
		
		//按索引合并到显示列表并记录每个索引的起始位置
		for(int i = 0; i < MAX_INDEX; i++) {
			// Example: buckets 0, 1 and 2 holding 2, 0 and 3 items give indexes 0, -1 and 2, and a
			// showContacts list of 5 items.
			List<ContactItem> contacts = tempList.get(i);
			int size = contacts.size();
			if (size != 0) {
				indexes[i] = showContacts.size();
				showContacts.addAll(contacts);
			}
		}
		tempList.clear();
	}
	
	//查询该字符对应的数据在显示列表中对应的索引值
	public int getCharIndex(char ch) {
	    // Letters match case-insensitively and any other character looks up bucket 26; the result
	    // is -1 when that bucket is empty, so callers must check it before using it as a position.
	    int bucket = MAX_INDEX - 1;
	    if (ch >= 'A' && ch <= 'Z')
			bucket = ch - 'A';
		else if (ch >= 'a' && ch <= 'z')
			bucket = ch - 'a';
	    return indexes[bucket];
	}
	
	//获取显示列表的联系人总数
	public int getShowContactCount() {
		return showContacts.size();
	}
	
	//获取显示列表中对应的联系人
	public ContactItem getShowContact(int index) {
		// index must be below getShowContactCount; List.get throws otherwise.
		return showContacts.get(index);
	}
	
	public void createRemoteJalviRoServiceContact() {
		String url = JalviRoConfig.sharedConfig().getJalviRoServiceContactServer();
    	HttpValue httpValue = new HttpValue();
    	// Sends the user's phone and the app_prefix string; the reply arrives in onHttpResponse.
    	httpValue.put("phone", MyInfoManager.sharedManager().phone);
    	httpValue.put("appname", PhoneService.getPhoneService().getResources().getString(R.string.app_prefix));
    	HttpManager httpManager = new HttpManager(null, url, this);
    	httpManager.post(httpValue);
    	LogManager.i("CONTACT", "Create Remote jalviro service contacts of url:%s", url);
	}
	
	public PhoneContact createLocalJalviRoServiceContact() {
	    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PhoneService.getPhoneService());
	    String name = pref.getString("jalviro_service_contact_name", null);
	    // All or nothing: a missing name, a zero count, or any missing phone or sip slot returns
	    // null instead of a partial contact.
	    if (name == null)
	        return null;
	    int size = pref.getInt("jalviro_service_contact_phone_count", 0);
	    if (size == 0)
	        return null;
	    // The id and type match onHttpResponse, so a contact built from the cache compares
	    // equal to the same contact built from the server.
	    PhoneContact serviceContact = new PhoneContact(PhoneContact.JALVIRO_SERVICE_CONTACT_ID);
	    serviceContact.name = name;
	    serviceContact.createPy();
	    for(int i = 0; i < size; i++) {
	        String phone = pref.getString("jalviro_service_contact_phone_" + i, null);
	        if (phone == null)
	            return null;
	        String sipNumber = pref.getString("jalviro_service_contact_sip_" + i, null);
	        if (sipNumber == null)
	            return null;
	        PhoneNumberAndType phoneNumberAndType = new PhoneNumberAndType();
	        phoneNumberAndType.phoneNumber = phone;
	        phoneNumberAndType.sipNumber = sipNumber;
	        phoneNumberAndType.isPrimary = true;
	        phoneNumberAndType.type = PhoneContactManager.TYPE_SERVICE_PHONE;
	        serviceContact.phoneNumbers.add(phoneNumberAndType);
	    }
	    return serviceContact;
	}
	
	//存储远程服务器提供的cTalk客服资料到本地
	private void storeJalviRoServiceContact(PhoneContact serviceContact) {
	    // Writes the name, the count and the indexed phone and sip pairs in the layout that
	    // createLocalJalviRoServiceContact reads back; commit is synchronous.
	    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PhoneService.getPhoneService());
	    SharedPreferences.Editor editor = pref.edit();
	    editor.putString("jalviro_service_contact_name", serviceContact.name);
	    editor.putInt("jalviro_service_contact_phone_count", serviceContact.phoneNumbers.size());
	    for(int i = 0; i < serviceContact.phoneNumbers.size(); i++) {
	        PhoneNumberAndType phoneNumberAndType = serviceContact.phoneNumbers.get(i);
	        editor.putString("jalviro_service_contact_phone_" + i, phoneNumberAndType.phoneNumber);
	        editor.putString("jalviro_service_contact_sip_" + i, phoneNumberAndType.sipNumber);
	    }
	    editor.commit();
	}

    @Override
    public void onHttpResponse(String seq, int ret, HttpValue reply) {
        LogManager.i("CONTACT", "Create remote jalviro service contact response,ret:%d",ret);
        // Any other ret is ignored, leaving the current service contact and the cache as they
        // were.
        if (ret == 0) {
            String name = reply.getString("name");
            if (name == null)
                return;
            
            int phoneSize = reply.valueSize("phone");
            int sipSize = reply.valueSize("sip");
            // Phones and sip numbers pair up by position, so the two counts must match and be
            // nonzero.
            if (phoneSize != sipSize) {
                return;
            }
            if (phoneSize == 0)
                return;
            PhoneContact serviceContact = new PhoneContact(PhoneContact.JALVIRO_SERVICE_CONTACT_ID);
            serviceContact.name = name;
            for(int i = 0; i < phoneSize; i++) {
                String phone = reply.getString("phone",i);
                String sipNumber = reply.getString("sip",i);
                // A null in any pair drops the whole reply without storing anything.
                if (phone == null || sipNumber == null)
                    return;
                PhoneNumberAndType phoneNumberAndType = new PhoneNumberAndType();
                phoneNumberAndType.phoneNumber = phone;
                phoneNumberAndType.sipNumber   = sipNumber;
                phoneNumberAndType.isPrimary = true;
                phoneNumberAndType.type = PhoneContactManager.TYPE_SERVICE_PHONE;
                serviceContact.phoneNumbers.add(phoneNumberAndType);
                LogManager.d("CONTACT", "Create jalviro service contact, phone:%s,sipNumber:%s",
                        phoneNumberAndType.phoneNumber,
                        phoneNumberAndType.sipNumber);
            }
            // When equalsWith reports the same contact as the current one, nothing is stored or
            // passed on.
            if (serviceContact.equalsWith(PhoneContactManager.sharedManager().jalviroServiceContact)) 
                return;
            
            // Pinyin is built only for a changed contact, which is then cached and passed to
            // PhoneContactManager.
            serviceContact.createPy();
            storeJalviRoServiceContact(serviceContact);
            PhoneContactManager.sharedManager().jalviroServiceContactUpdated(serviceContact);
        }
    }
}
