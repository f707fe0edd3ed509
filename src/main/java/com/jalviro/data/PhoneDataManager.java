/*
 * Holds the number being dialed in a shared instance, checks it, and turns it into realCallNumber
 * for the chosen call type. setCallNumber reports each change to a weakly held listener.
 * createRealCallNumber strips known prefixes and validates through isCallNumberValid, then either
 * resolves a SIP number through PhoneContactManager or adds the local area code and
 * NET_CALL_PREFIX. A leading "#" marks a direct SIP id. Results are the CALL_NUMBER_* codes.
 */
package com.jalviro.data;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.jalviro.phone.PhoneService;

import java.lang.ref.WeakReference;

public class PhoneDataManager {
	//号码输入有效
	public static final int CALL_NUMBER_VALID = 0;
	//手机号码输入长度不够11
	public static final int CALL_NUMBER_MOBILE_INVALID = 1;
	//固话号码输入没有加上区号
	public static final int CALL_NUMBER_TEL_NO_AREA_CODE = 2;
	//号码输入太短了
	public static final int CALL_NUMBER_LEN_INVALID = 3;
	//网络电话只支持数字
	public static final int CALL_NUMBER_NOT_DIGIT = 4;
	//输入了错误的手机号
	public static final int CALL_NUMBER_MOBILE_WITH_ZERO = 5;
	//jalviro id不存在
	public static final int CALL_NUMBER_JALVIRO_INVALID = 6;
	
	/**
	 * For example, "01012345678" becomes "008601012345678".
	 */
	public static final String NET_CALL_PREFIX = "0086";
	
	private static PhoneDataManager manager = null;
	public String callNumber = null;
	public String realCallNumber = null;
	public DialNumber dialNumber = null;
	/**
	 * Held weakly so the listener is not kept alive by this instance; registerCallNumberListener
	 * must run before setCallNumber, which dereferences it.
	 */
	private WeakReference<TextChanged> callNumberListener;
	
	//本地区号
	public static String getLocalAreaCode(){
		// Empty when the service is not ready or no code is stored; a missing leading zero is
		// added, so "10" becomes "010".
		if(!PhoneService.isReady())return "";
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(PhoneService.getPhoneService());
		String code = preferences.getString("LocalAreaCode", "");
		if(!TextUtils.isEmpty(code)){
			if(!code.startsWith("0")){
				code = "0" + code;
			}
		}
		return code;
	}

	private PhoneDataManager(){
		this.callNumber = "";
	}
	public synchronized static PhoneDataManager sharedManager(){
		if(manager == null)
			manager = new PhoneDataManager();
		return manager;
	}
	
	public void setCallNumber(String number){
		String oldNumber = callNumber;
		this.callNumber = number;
		TextChanged listener = this.callNumberListener.get();
		if(listener != null)
			listener.onTextChanged(oldNumber, this.callNumber);
	}
	
	public void setDialCallNumber(String number){
		setCallNumber(number);
		// Requires createDialNumber to have run first.
		this.dialNumber.setCallNumber(number);
	}
	
	public void registerCallNumberListener(TextChanged textChanged){
		this.callNumberListener = new WeakReference<TextChanged>(textChanged);
	}
	
	public void createDialNumber(ViewGroup parentViewGroup){
		this.dialNumber = new DialNumber(parentViewGroup);
	}
	
	public void destroyDialNumber(){
		this.dialNumber = null;
	}
	
	public void clearDialNumber(){
		if(this.dialNumber != null)
			this.dialNumber.clear();
	}
	
	/**
	 * Each strip acts on the result of the previous one, so "1259313912345678" becomes
	 * "13912345678".
	 */
	public void rmvNumberPrefix() {
		rmvNumberPrefix("12593");
		rmvNumberPrefix("17951");
		rmvNumberPrefix("+86");
		rmvNumberPrefix("86");
		rmvNumberPrefix("0086");
	}
	
	public void rmvNumberPrefix(String prefix){
		// Strips only when more than three characters would remain: "861234" becomes "1234", while
		// "86123" is kept.
		if(this.callNumber.startsWith(prefix) && this.callNumber.length() > prefix.length() + 3){
			this.callNumber = this.callNumber.substring(prefix.length());
		}
	}
	
	/**
	 * An empty number passes the digit check and then fails on length. Numbers starting with 13,
	 * 14, 15 or 18 must have exactly 11 digits and no leading zero. Other numbers need at least 5
	 * digits after the zero is dropped, and need a stored area code when there was no zero.
	 */
	public int isCallNumberValid() {
		if(this.callNumber.startsWith("#"))
			return CALL_NUMBER_VALID;
		
		if(!TextUtils.isDigitsOnly(this.callNumber))
			return CALL_NUMBER_NOT_DIGIT;
		
		String callNum = this.callNumber;
		boolean with0 = false;
		if(callNum.startsWith("0")){
			callNum = callNum.substring(1);
			with0 = true;
		}
		if(callNum.startsWith("13") ||
				callNum.startsWith("14") ||
				callNum.startsWith("15") ||
				callNum.startsWith("18")){
			//手机号码
			if(with0)
				return CALL_NUMBER_MOBILE_WITH_ZERO;
			if(callNum.length() != 11){
				return CALL_NUMBER_MOBILE_INVALID;
			}
		}else if(callNum.length() < 5){
			return CALL_NUMBER_LEN_INVALID;
		}else {
			//固话
			if(!with0){
				String localAreaCode = getLocalAreaCode();
				//尚未设置本地区号
				if(TextUtils.isEmpty(localAreaCode))
					return CALL_NUMBER_TEL_NO_AREA_CODE;
			}
		}
		return CALL_NUMBER_VALID;
	}

	public void resetCallNumber() {
		dialNumber.resetCallNumber();
	}
	
	
	/**
	 * Changes callNumber itself, through prefix stripping and the area code added below.
	 */
	public int createRealCallNumber(int callNetType) {
		rmvNumberPrefix();
		//检查是否正确输入
		if(this.callNumber.startsWith("#") == false){
			int result = isCallNumberValid();
			if(result != CALL_NUMBER_VALID){
				return result;
			}
		}
		
		int ret = CALL_NUMBER_VALID;
		if(callNetType == CallManager.CALL_TYPE_JALVIRO){
			//CTalk电话
			if(this.callNumber.startsWith("#")){
				ret = CALL_NUMBER_VALID;
				this.realCallNumber = this.callNumber.substring(1);
			}else{
				// Needs a cached contact for the number; the SIP number comes from that contact.
				PhoneContact c = PhoneContactManager.sharedManager().findPhoneContact(this.callNumber, null);
				if (c == null) {
					return CALL_NUMBER_JALVIRO_INVALID;
				}
				ret = CALL_NUMBER_VALID;
				this.realCallNumber = c.getSipNumber(this.callNumber);
			}
			
		}else{
			//网络电话
			if(this.callNumber.startsWith("#")){
				ret = CALL_NUMBER_NOT_DIGIT;
			}else{
				//已经输入了区号的，就不需要加上本地区号
				if(this.callNumber.length() < 9 && !this.callNumber.startsWith("0")){
					String localAreaCode = getLocalAreaCode();
					if(TextUtils.isEmpty(localAreaCode))
						return CALL_NUMBER_TEL_NO_AREA_CODE;
					this.callNumber = localAreaCode + this.callNumber;
				}
				this.realCallNumber = NET_CALL_PREFIX + this.callNumber;
				ret = CALL_NUMBER_VALID;
			}
		}
		
		return ret;
	}
	
	/**
	 * Display form: "#abc" shows as "SIP:abc", and short numbers without a zero get the area code,
	 * which may be empty.
	 */
	static String getShowNumber(String called){
		String showNumber = called;
		if(called.startsWith("#")){
			showNumber = "SIP:" + called.substring(1);
		}else if(called.length() < 9 && !called.startsWith("0")){
			showNumber = getLocalAreaCode() + called;
		}
		return showNumber;
	}

}
