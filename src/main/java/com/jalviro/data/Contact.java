/*
 * Holds one contact for display: its details, its phone list and the pinyin spelling of its name.
 * The constructor blanks every public String field through reflection, then sets uid, name, group
 * and the phone list, and builds the pinyin.
 */
package com.jalviro.data;

import android.graphics.Bitmap;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 联系人数据类，在界面展示时使用
 */
public class Contact {
    
    /* 
     * 无效的联系人组
     * 不属于任何联系人组的联系人都设置为该字段
     */
    public static final int INVALID_GROUP = -1;
    
	public String uid; //唯一标识符
	public String jalviroId;
	public String sipNumber;
	public int isSelf;
	public String name; //联系人名字
	public String py;
	public String totalpy; //联系人名字的全拼
	public Bitmap pic; //联系人头像图标
	public int group; //联系人组, 默认为INVALID_GROUP
	public List<ContactPhone> contactPhones; //联系人:电话号码列表
	public List<ContactEmail> contactEmails; //联系人:电子邮件列表
	
	public String companyName;
	public String companyAddr;
	public String homeAddr;
	public String qq;
	public String msn;
	public String webUrl;
	public String note;
	public String birthday;
	
	public String feeling;
	
	public Contact(String newName, String newUid) {
		
		//初始化类的属性为空字符串
		try{
			// getFields covers only public fields, so each String field above starts as a blank
			// string instead of null; a reflection failure is ignored and leaves the remaining
			// fields null.
			Field[] declaredFields = this.getClass().getFields();  
			for(Field field: declaredFields){  
				if (field.getType() == String.class)
					field.set(this, "");
			}
		}catch (Exception e) {
			
		}
		
		//uid如果为空，赋值为默认值
		if (newUid == null || newUid.length() == 0) {
			// An empty or null uid gets "jalviro-uid-" plus a random UUID, so every contact has a
			// non-empty uid.
			UUID uuid = UUID.randomUUID();  
			uid = "jalviro-uid-" + uuid.toString();
		} else {
			uid = newUid;
		}
		this.name = newName;
		// contactEmails is not created here and stays null.
		group = INVALID_GROUP;
		contactPhones = new ArrayList<ContactPhone>();
		
		//联系人拼音
		createPy();
	}
	
	//生成联系人名字的全拼
	public void createPy() {
		if (name != null)
		{
			// With a null name, totalpy keeps the blank value set by the constructor.
			totalpy = HanzToPinYin.getFullSpell(name);
		}
	}
	
	//返回联系人第一个电话号码
	public ContactPhone topPhone() {
		// Returns null when there are no phones, rather than throwing.
		if (contactPhones.isEmpty())
			return null;
		return contactPhones.get(0);
	}
	
	//返回联系人电话号码个数
	public int phoneCount() {
		return contactPhones.size();
	}
	
	//获取电话号码
	public ContactPhone getPhone(int index) {
		return contactPhones.get(index);
	}
	
	//添加电话号码到电话号码列表中
	public void addContactPhone(String phoneNumber, String phoneName) {
		// The new phone carries this contact's uid.
		ContactPhone cp = new ContactPhone(uid);
		cp.phoneNumber = phoneNumber;
		cp.phoneName = phoneName;
		contactPhones.add(cp);
	}
	
	public boolean isJalviRoUser() {
		if (jalviroId != null && jalviroId.length() != 0)
			return true;
		return false;
	}
	
	public String getRingMusic() {
		// Always null.
		return null;
	}
}
