package com.jalviro.data;

import com.jalviro.data.PhoneNumberMatch.MatchedResult;

/**
 * 联系人匹配UI展示类
 */
public class ContactItem  implements Comparable<ContactItem>{
    
	public static final byte ITEM_TYPE_PHONE = 0;
	public static final byte ITEM_TYPE_HINT  = 1;
	
	public String hint;
	public MatchedResult matchedResult;
	
	public byte type; //展示类型
	
	@Override
	public int compareTo(ContactItem another) {
		// Items without a match sort first, and two of them compare equal. Call records sort
		// before contacts, and items of the same kind use their own compareTo.
		if (this.matchedResult == null)
			return another.matchedResult == null ? 0 : -1;
		if (another.matchedResult == null)
			return 1;
		if (this.matchedResult.isCallRecord != another.matchedResult.isCallRecord) {
			if (this.matchedResult.isCallRecord)
				return -1;
			else
				return 1;
		}
		if (this.matchedResult.isCallRecord)
			return this.matchedResult.callRecord.compareTo(another.matchedResult.callRecord);
		return this.matchedResult.phoneContact.compareTo(another.matchedResult.phoneContact);
	}
}
