/*
 * Phone entry linked to a contact by uid; isValid accepts every entry.
 */
package com.jalviro.data;

public class ContactPhone {
	public String uid;
	public String phoneName;
	public String phoneNumber;
	
	public ContactPhone(String newUid) {
		uid             = newUid;
		phoneName   = "电话号码";
		phoneNumber = "";
	}
	
	public boolean isValid() {
		return true;
	}
}
