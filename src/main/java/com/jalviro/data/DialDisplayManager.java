/*
 * Singleton holding the current match list for the dial pad. Each edit is forwarded to the shared
 * PhoneNumberMatch and the list is re-queried. When there are no matches, count reports two rows
 * instead of the list.
 */
package com.jalviro.data;

import java.util.List;

public class DialDisplayManager{
	private List<PhoneNumberMatch.MatchedResult> matchedInfos;
	private static DialDisplayManager manager = null;
	private DialDisplayManager(){}
	public static synchronized DialDisplayManager sharedManager() {
		if (manager == null) {
			manager = new DialDisplayManager();
		}
		return manager;
	}
	
	public int count() {
		// With a null or empty match list, two menu rows are shown instead of results.
		return isShowMenu() ? 2 : matchedInfos.size();
	}    
	
	public PhoneNumberMatch.MatchedResult getMatchedResult(int i) {
		// Valid only while isShowMenu is false, because matchedInfos may be null.
		return matchedInfos.get(i);
	}

	public void removeLast() {
		PhoneNumberMatch.sharedMatch().removeMaskFromTail(1);
		matchedInfos = PhoneNumberMatch.sharedMatch().queryContactsAndCallRecords();
	}
	
	public void dialInput(String text) {
		PhoneNumberMatch.sharedMatch().addMask(text);
		matchedInfos = PhoneNumberMatch.sharedMatch().queryContactsAndCallRecords();
	}
	
	public void clear() {
		PhoneNumberMatch.sharedMatch().clear();
		matchedInfos = null;
	}
	
	public boolean isShowMenu() {
		return matchedInfos == null || matchedInfos.size() == 0;
	}	
}
