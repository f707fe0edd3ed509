/*
 * Watches contact data and asks PhoneContactManager to reload it, unless doNotLoad is set, the
 * change is the observer's own, or it comes too soon after lastOperationTime.
 * sharedContactObserver lazily creates one instance whose Handler is bound to the calling thread's
 * looper.
 */
package com.jalviro.data;

import android.database.ContentObserver;
import android.os.Handler;

import java.util.Date;

/**
 * 联系人监听器，当联系人张号簿联系人数据发生变化时需要更新本地联系人数据库信息，包括：
 * 创建联系人、删除联系人、修改联系人、添加或删除或修改联系人中某一项属性等
 */
public class ContactObserver extends ContentObserver {
	
	public Date lastOperationTime;
	public boolean doNotLoad;
	
	private static ContactObserver contactObserver = null;
	public static ContactObserver sharedContactObserver() {
		if (contactObserver == null)
			contactObserver = new ContactObserver(new Handler());
		return contactObserver;
	}
	
	public ContactObserver(Handler handler) {
		super(handler);
		lastOperationTime = new Date();
		doNotLoad = false;
	}
	
	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		
		if (doNotLoad)
			return;
		
		Date nowDate = new Date();
		long diff = nowDate.getTime() - lastOperationTime.getTime();
		
		//距上次操作不足3秒或由自身引起的变化时不重新加载
		if (diff < 3000 || selfChange == true)
			return;
		
		PhoneContactManager.sharedManager().reloadData();
	}

}
