/*
 * Email entry linked to a contact by uid, with an empty address by default.
 */
package com.jalviro.data;

public class ContactEmail {
	public String uid;
	public String emailType;
	public String emailAddr;
	
	public ContactEmail(String newUid) {
		uid = newUid;
		emailType = "电子邮件";
		emailAddr = "";
	}
}
