/*
 * Hosts the app's five tabs in a TabHost and sends menus, context menus and activity results to
 * the matching TabContentUI by index. onCreate builds the tabs and their content objects and
 * starts PhoneService. It then starts a thread that polls PhoneService.isReady(). When the service
 * is ready, InitializeHandler posts back to the UI thread, which initializes every content and
 * registers for unread-SMS callbacks. The tab position, tab tag, contentUI slot and menu group id
 * are all the same number, so the CONTENT_OF_* values must stay 0..MAX_CONTENT-1 and in the order
 * the tabs are added. It also shows a once-a-day upgrade prompt and downloads and opens the new
 * package.
 */
package com.jalviro.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.jalviro.R;
import com.jalviro.data.CallManager;
import com.jalviro.data.ContactObserver;
import com.jalviro.data.DeviceInfo;
import com.jalviro.data.HttpsFile;
import com.jalviro.data.LogManager;
import com.jalviro.data.MySmsManager;
import com.jalviro.data.PhoneContact;
import com.jalviro.data.PhoneContactManager;
import com.jalviro.data.PhoneDataManager;
import com.jalviro.data.RetinaManager;
import com.jalviro.data.TipManager;
import com.jalviro.phone.PhoneManager;
import com.jalviro.phone.PhoneService;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Date;

public class MainActivity extends TabActivity implements MySmsManager.SmsReaderListener{
	/**
	 * Each value is at once the tab's position in the TabHost, its tag string, its slot in
	 * contentUI and its options-menu group id.
	 */
	public static final byte CONTENT_OF_DIAL = 0;
	public static final byte CONTENT_OF_CONTACT = 1;
	public static final byte CONTENT_OF_SMS = 2;
	public static final byte CONTENT_OF_RECHARGE =3;
	public static final byte CONTENT_OF_SETTINGS = 4;
	public static final byte MAX_CONTENT = 5;
	/**
	 * UI id packed into request codes for contact screens started by this activity;
	 * onActivityResult sends codes carrying it to onRequestResult instead of to a contentUI slot.
	 */
	private static final int MY_TAB_ID = 100;
	/**
	 * Sub-codes combined with MY_TAB_ID by TabContentUI.getRequestCode and unpacked again in
	 * onRequestResult.
	 */
	private static final int DO_INSERT_CONTACT = 1;
	private static final int DO_PICK_CONTACT = 2;
	private static final int DO_UPDATE_CONTACT = 3;
	/**
	 * Created in onCreate on the UI thread, so its messages are handled there even when the
	 * polling thread sends them.
	 */
	private InitializeHandler handler;
	/**
	 * Indexed by CONTENT_OF_*; it is filled in onCreate, and every later loop over
	 * 0..MAX_CONTENT-1 expects all five slots set.
	 */
	private TabContentUI[] contentUI;
	/**
	 * Number saved by updateContact and handed to the editor once the user has picked a contact in
	 * onPickResult.
	 */
	private String pickEditPhone;
	// Keeps the tip loader alive until its reply: HttpManager holds its listener only weakly.
	private TipManager tipmgr;
	
	public void updateTabUI(byte index){
		contentUI[index].listNeedUpdated();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.i("CALL", "on resume");
		MobclickAgent.onResume(this);
		// Runs after onCreate has filled every slot, so no null check is needed.
		for(int i = 0; i < MAX_CONTENT; i++){
			contentUI[i].resumed();			
		}		
		// A new TipManager replaces the field on each resume, so the field keeps only the latest
		// loader alive.
		tipmgr = new TipManager();
		tipmgr.loadTip();		
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_main_activity);
		DeviceInfo.getDeviceInfo(this);
		LogManager.i("MainUI", "Start JalviRo Main Activity");
		// Tab to open first, chosen by whoever started the activity; defaults to 0, the dial tab.
		byte selectId = getIntent().getByteExtra("need_select_id", (byte)0);
		DisplayMetrics display = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(display);
		// Screen metrics set the scale and the SMS bitmap width before any tab content is built.
		RetinaManager.calcScaled(display);
		MySmsManager.SmsContent.setMaxBitmapWidth(display);
		startService(new Intent(Intent.ACTION_MAIN).setClass(this, PhoneService.class));		
		// Tabs must be added in CONTENT_OF_* order, because selectTab uses the index as the tab
		// position and onTabChanged parses it back from the tag.
		createTabSpec(CONTENT_OF_DIAL,R.layout.layout_tabspec_dial,R.id.dialContent);
		createTabSpec(CONTENT_OF_CONTACT,R.layout.layout_tabspec_contact,R.id.contactContent);		
		createTabSpec(CONTENT_OF_SMS,R.layout.layout_tabspec_sms,R.id.smsContent);
		createTabSpec(CONTENT_OF_RECHARGE,R.layout.layout_tabspec_recharge,R.id.rechargeContent);
		createTabSpec(CONTENT_OF_SETTINGS,R.layout.layout_tabspec_settings,R.id.settingsContent);
		setTabSpecColor();
		setTabListener();		
		// contentUI is filled only after the tabs exist, because each content object is built from
		// this activity's views.
		this.contentUI = new TabContentUI[MAX_CONTENT];
		contentUI[CONTENT_OF_DIAL] = new DialUI(CONTENT_OF_DIAL, this);
		LogManager.d("MainUI", "Create Dial Content OK");
		contentUI[CONTENT_OF_RECHARGE] = new RechargeUI(CONTENT_OF_RECHARGE,this);
		LogManager.d("MainUI", "Create Recharge Content OK");
		contentUI[CONTENT_OF_CONTACT] = new ContactUI(CONTENT_OF_CONTACT, this);
		LogManager.d("MainUI", "Create Contact Content OK");
		contentUI[CONTENT_OF_SETTINGS] = new SettingsUI(CONTENT_OF_SETTINGS, this);
		LogManager.d("MainUI", "Create Settings Content OK");
		contentUI[CONTENT_OF_SMS] = new SmsUI(CONTENT_OF_SMS, this);
		LogManager.d("MainUI", "Create Sms Content OK");
		
		// selectTab must wait until every slot is set, because tabSelected loops over all five.
		selectTab(selectId);		
		
		PhoneDataManager.sharedManager().createDialNumber((ViewGroup)findViewById(R.id.dialPadLayout));
		LogManager.d("MainUI", "Create DialPad OK");
		// The handler is assigned before the thread starts, so waitServiceOK always finds it set
		// when it calls serviceReady.
		handler = new InitializeHandler(this);
		// Polling runs off the UI thread, so onCreate returns while the service is still starting.
		Thread waitServiceThread = new Thread(new Runnable(){
			@Override
			public void run(){
				waitServiceOK();
			}
		});
		waitServiceThread.start();
		LogManager.i("MainUI", "Main Activity Create OK");
	}
	
	private void stopPhoneService() {
        stopService(new Intent(Intent.ACTION_MAIN).setClass(this, PhoneService.class));
        LogManager.i("JALVIRO_CONFIG", "Stop Phone Service");
    }
	
	/**
	 * Called when a new launch reaches the running activity; getIntent() still returns the old
	 * intent, so the tab id is read from the new one.
	 */
	public void onNewIntent(Intent intent){
		byte selectId = intent.getByteExtra("need_select_id", (byte)0);
		LogManager.i("MainUI", "New Intent,selectId=%d", selectId);
		selectTab(selectId);
		if(selectId == CONTENT_OF_SMS){
			((SmsUI)contentUI[selectId]).showSmsDetailWhenOnlyOne();
		}
	}
	
	/**
	 * Runs on the UI thread once PhoneService is ready. It initializes every tab, then registers
	 * this activity so onAllRead and onNewSmsUnRead drive the SMS tab badge.
	 */
	private void doInitialize(){
		LogManager.i("MainUI", "Start Initialize Contents");
		for(int i = 0; i < MAX_CONTENT; i++){
			contentUI[i].initialize();			
		}	
		MySmsManager.sharedManager().setSmsReaderListener(this);
		tipmgr = new TipManager();
		tipmgr.loadTip();
	}
	
	/**
	 * Checks PhoneService.isReady() every 200 ms with no time limit; an interrupt is only printed
	 * and polling goes on.
	 */
	private void waitServiceOK(){
		LogManager.d("MainUI", "Start Thread to waiting Service OK");
		while(!PhoneService.isReady()){
			try {
				Thread.sleep(200);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		LogManager.i("MainUI", "Phone Service is Ready");
		// Passes control to the UI thread, where doInitialize must run.
		handler.serviceReady();
	}
	
	/**
	 * Static and holding only a weak reference, so a queued message does not keep a finished
	 * activity alive; if the activity is gone, the message is dropped.
	 */
	private static class InitializeHandler extends Handler{
		private WeakReference<MainActivity> owner;
		public InitializeHandler(MainActivity activity){
			this.owner = new WeakReference<MainActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg){
			MainActivity activity = owner.get();
			if(activity != null){
				activity.doInitialize();
			}				
		}
		public void serviceReady(){
			// The message's what value is 0, and handleMessage ignores it.
			sendEmptyMessage(0);
		}
	}
	
	/**
	 * Sets the TabHost position, then calls tabSelected directly. For a non-dial tab that actually
	 * changes, onTabChanged also calls tabSelected, so the selection steps can run twice.
	 */
	public void selectTab(byte index){
		this.getTabHost().setCurrentTab(index);
		tabSelected(index);
	}
	
	/**
	 * Shows any due upgrade prompt, marks the new tab selected and highlighted, then resets any
	 * other tab that still reports selected. Example: moving from SMS (2) to contact (1) calls
	 * contentUI[1].selected(), gives child 1 the on background, and resets child 2 to color 0
	 * before calling unselected().
	 */
	private void tabSelected(byte index){
		checkUpdate();
		this.contentUI[index].selected();
		this.getTabHost().getTabWidget().getChildAt(index).
		setBackgroundResource(R.drawable.bottom_action_bar_bg_on);
		for(byte i = 0; i<MAX_CONTENT; i++){
			if((i != index) && contentUI[i].isSelected()){
				this.getTabHost().getTabWidget().getChildAt(i).setBackgroundColor(0);
				contentUI[i].unselected();
			}			
		}
	}
	
	private void dialTabClicked(){
		selectTab(CONTENT_OF_DIAL);
	}
	
	private void setTabListener(){
		// Replaces the widget's own click handling for the dial tab, so selectTab does the switch.
		// Tapping dial again while it is current still runs tabSelected, although the TabHost
		// reports no change.
		this.getTabHost().getTabWidget().getChildAt(CONTENT_OF_DIAL).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dialTabClicked();
			}		
		});		
		this.getTabHost().setOnTabChangedListener(new TabHost.OnTabChangeListener(){
			@Override
			public void onTabChanged(String tabId) {
				// Tab ids are the decimal tags set in createTabSpec. Dial is skipped because its
				// click listener already calls selectTab.
				int index = Integer.parseInt(tabId);
				if(index != CONTENT_OF_DIAL){
					tabSelected((byte)index);
				}
			}
		});
	}
	
	private void createTabSpec(byte tag, int layout, int content){
		// The tag is the index as text, which onTabChanged parses back.
		TabHost.TabSpec tabSpec = getTabHost().newTabSpec(Integer.toString(tag));
		View tabView = getLayoutInflater().inflate(layout, null);
		tabSpec.setIndicator(tabView);
		tabSpec.setContent(content);
		getTabHost().addTab(tabSpec);		
	}
	
	/**
	 * Clears every tab's background; tabSelected later gives only the current tab the on drawable.
	 */
	private void setTabSpecColor(){
		for(int i = 0; i<this.getTabHost().getTabWidget().getChildCount();i++){
			getTabHost().getTabWidget().getChildAt(i).setBackgroundColor(0);
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// A view that opens a context menu must carry its tab index as its tag, so that tab's
		// content builds the menu.
		int t = Integer.parseInt(v.getTag().toString());
		contentUI[t].createPopupMenu(menu, menuInfo);
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item's group id is taken as the owning tab's index in contentUI.
		contentUI[item.getGroupId()].menuItemSelected(item);
		return super.onContextItemSelected(item);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		for(int i = 0; i<MAX_CONTENT; i++){
			contentUI[i].createOptionMenu(menu);
		}	
		// The exit item uses group -1, so it belongs to no tab and onOptionsItemSelected can tell
		// it apart by the negative group.
		menu.add(-1, 0,0,"退出").setIcon(R.drawable.icon_back);
		return true;
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Shows the exit group plus only the selected tab's group.
		menu.setGroupVisible(-1, true);
		for(int i = 0; i < MAX_CONTENT; i++){
			if(contentUI[i].isSelected()){
				menu.setGroupVisible(i, true);
			}else{
				menu.setGroupVisible(i, false);
			}
		}
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returning false leaves the item not consumed, so any other handling attached to it still
		// runs.
		if(item.getGroupId() < 0){
			// exit item
			stopPhoneService();
			finish();
		}
		return false;
	}
	
	/**
	 * The positive button is wired to cancel and the negative one to confirm; confirming stops
	 * PhoneService and finishes.
	 */
	public void exitJalviRo(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage(R.string.exit_message).setTitle(R.string.exit_confirm)
	    	.setPositiveButton(R.string.btn_cancel_caption, null)
	    	.setNegativeButton(R.string.btn_ok_caption, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int which) {
		               	jalviroExit();
		           }
		    }).show();
	}
	
	public void jalviroExit(){		
    	stopService(new Intent(this,PhoneService.class));
    	finish();    	
    }
	
	/**
	 * Request codes are tested in order: call-type choice, call result, then a packed UI id. For a
	 * call result, a no-money code opens the recharge tab or the balance screen. Otherwise getUIId
	 * picks the owner: MY_TAB_ID goes to the contact handlers here, and any other id is used
	 * directly as a contentUI index.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("Main", "OnActivityResult:"+ requestCode);
		if(CallManager.isCallTypeSelected(requestCode)){
			CallManager.callTypeSelected(this, resultCode);
		}else if(CallManager.isCallResult(requestCode)){
			CallManager.onCallResult();
			if(resultCode == CallActivity.CALL_NO_MONEY_CHARGE){
				selectTab(CONTENT_OF_RECHARGE);
			}else if(resultCode == CallActivity.CALL_NO_MONEY_QUERY){	
				startQueryBalance();
			}
		}else{
			int id = TabContentUI.getUIId(requestCode);
			if(id == MY_TAB_ID){
				onRequestResult(TabContentUI.getUIMyId(requestCode), resultCode, data);
			}else{
				contentUI[id].onResultCode(TabContentUI.getUIMyId(requestCode), resultCode, data);
				// Results owned by a tab get the same no-money handling after the tab has
				// processed them.
				if(resultCode == CallActivity.CALL_NO_MONEY_CHARGE){
					selectTab(CONTENT_OF_RECHARGE);
				}else if(resultCode == CallActivity.CALL_NO_MONEY_QUERY){
					startQueryBalance();
				}
			}			
		}
	}	
	
	public void startQueryBalance(){
		Intent intent = new Intent(this, QueryBalanceActivity.class);
		startActivity(intent);
	}
	
	private void onRequestResult(int requestCode, int resultCode, Intent data){
		Log.i("Main","OnRequestResult:RequestCode:"+ requestCode);
		switch(requestCode){
		case DO_INSERT_CONTACT:
			onInsertResult(data);
			break;
		case DO_PICK_CONTACT:
			onPickResult(data);
			break;
		case DO_UPDATE_CONTACT:
			onUpdateResult(data);
		}
	}
	
	/**
	 * The encoded path is split on '/', and piece 4 is parsed as the contact id. The leading '/'
	 * makes piece 0 empty, so for '/a/b/c/123' the pieces are '', a, b, c, 123 and the id is 123.
	 * The observer's lastOperationTime is stamped before the reload.
	 */
	private void onInsertResult(Intent data){
		// data is null when the user cancelled the insert activity
		if(data != null){
			Uri uri = data.getData();
			if(uri!=null){
				String[] idStrs = uri.getEncodedPath().split("/");				
				int id = Integer.parseInt(idStrs[4]);			
				ContactObserver.sharedContactObserver().lastOperationTime = new Date();
				PhoneContactManager.sharedManager().reloadContact(id);				
			}
		}
	}
	
	/**
	 * Takes piece 2 of the picked URI's path as the id; for '/x/57' the pieces are '', x, 57. It
	 * then opens the system editor for that contact with pickEditPhone, and the result returns as
	 * DO_UPDATE_CONTACT.
	 */
	private void onPickResult(Intent data){
		if(data == null){
			//User cancel pick activity
			Log.i("Main", "user not pick a contact");
		}else{
			Uri uri = data.getData();
			if(uri!=null){
				String[] idStrs = uri.getEncodedPath().split("/");
				int id = Integer.parseInt(idStrs[2]);
				Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse("content://com.android.contacts/contacts/" + id));
				intent.putExtra("phone", pickEditPhone);
				startActivityForResult(intent, TabContentUI.getRequestCode(MY_TAB_ID, DO_UPDATE_CONTACT));				
			}
		}
	}
	
	/**
	 * Uses the same id position as onInsertResult, but paths with fewer than five pieces are
	 * skipped instead of parsed.
	 */
	private void onUpdateResult(Intent data){
		if(data == null){
			// user cancel edit
			Log.i("Main", "user cancel edit");
		}else{
			Uri uri = data.getData();
			if(uri!=null){
				String[] idStrs = uri.getEncodedPath().split("/");
				if(idStrs.length > 4){
					int id = Integer.parseInt(idStrs[4]);	
					Log.i("Main", "contact edit:" + id);
					ContactObserver.sharedContactObserver().lastOperationTime = new Date();
					PhoneContactManager.sharedManager().reloadContact(id);
				}
			}
		}
	}
	
	/**
	 * Opens the system insert screen with the number in the 'phone' extra; the result returns
	 * through onActivityResult as DO_INSERT_CONTACT.
	 */
	public void addContact(String phone){
		Uri uri = ContactsContract.Contacts.CONTENT_URI;
		Intent intent = new Intent(Intent.ACTION_INSERT, uri);
		intent.putExtra("phone", phone);
		startActivityForResult(intent, TabContentUI.getRequestCode(MY_TAB_ID, DO_INSERT_CONTACT));
	}
	
	/**
	 * This is the first of two steps. The user picks an existing contact here, and then
	 * onPickResult opens that contact's editor with the number stored in pickEditPhone.
	 */
	public void updateContact(String phone){
		Log.i("Main","Do upateContact:"+phone);
		this.pickEditPhone = phone;
		Uri uri = ContactsContract.Contacts.CONTENT_URI;
		Intent intent = new Intent(Intent.ACTION_PICK,uri);
		startActivityForResult(intent, TabContentUI.getRequestCode(MY_TAB_ID, DO_PICK_CONTACT));
	}
	
	/**
	 * The delete runs only when the manager already knows the id; an unknown id does nothing.
	 */
	public void delContact(long contactId){
		PhoneContact c = PhoneContactManager.sharedManager().findPhoneContact(contactId);	
		if(c!=null){
			PhoneContactManager.sharedManager().delContact(contactId);
		}
	}
	
	/**
	 * The result comes back as DO_UPDATE_CONTACT and is handled by onUpdateResult.
	 */
	public void editContact(long contactId){
		Log.i("Main", "Edit Contact:" + contactId);
		Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse("content://com.android.contacts/contacts/" + contactId));
		startActivityForResult(intent, TabContentUI.getRequestCode(MY_TAB_ID, DO_UPDATE_CONTACT));
	}
	
	public void showContactDetail(long id){
		((ContactUI)contentUI[CONTENT_OF_CONTACT]).showContactDetail(id);
	}
	
	/**
	 * Stores the number in the shared PhoneDataManager before CallManager starts the call-type
	 * choice, whose result returns through onActivityResult. A null or empty number is ignored.
	 */
	public void call(String called){		
		if(!TextUtils.isEmpty(called)){
			PhoneDataManager.sharedManager().callNumber = called;
			CallManager.selectCallType(this);
		}
	}
	
	public void callRecordDetail(int position){
		((DialUI)contentUI[CONTENT_OF_DIAL]).callRecordDetail(position);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// back key moves the task to the background instead of finishing
			moveTaskToBack(true);
			result = true;
		}else{
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	/**
	 * Runs on every tab selection. A non-zero upgrade type shows the prompt at most once per 24
	 * hours (86,400,000 ms), counted from the time saved by createUpgradeDialog. With nothing
	 * saved, the default of 0 makes the first check pass.
	 */
	public void checkUpdate(){
		Log.i("Phone","create upgrade dialog");
		int upgradeType = PhoneManager.sharedManager().getUpgradeType();
		if(upgradeType != 0){
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			long lastupdate_remind = sharedPreferences.getLong("lastupgrade_remind", 0);
			long now = new Date().getTime();
			if(now - lastupdate_remind >= 24 * 3600 * 1000){
				String message = PhoneManager.sharedManager().getUpgradeMessage();
				String upgradeURL = PhoneManager.sharedManager().getUpgradeURL();
				createUpgradeDialog(upgradeType, message, upgradeURL);
			}			
		}
	}
	/**
	 * Type 1 adds a second button that only closes the dialog; any other non-zero type offers only
	 * the upgrade button, and the dialog can't be cancelled otherwise. The reminder time is saved
	 * as soon as the dialog is shown, whatever the user chooses.
	 */
	public void createUpgradeDialog(final int upgradeType, String message, final String upgradeURL){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle("下载更新")
			   .setIcon(R.drawable.kuliao_icon)
			   .setMessage(message)
			   .setCancelable(false)
			   .setPositiveButton("立即升级", new DialogInterface.OnClickListener() {  
		            public void onClick(DialogInterface dialog, int id) {  
		                Log.i("Phone","dialog clieck");
		                downLoadApk(upgradeURL,"jalviro.apk");
		                dialog.cancel();
		            }  
		        });
		if(upgradeType == 1){
			builder.setNegativeButton("暂不升级", new DialogInterface.OnClickListener() {  
	            public void onClick(DialogInterface dialog, int id) {  
	            	Log.i("Phone","dialog clieck");
	                dialog.cancel();
	            }  
	        });
		}
		
		builder.create().show();
		
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);		
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putLong("lastupgrade_remind", new Date().getTime());
		editor.commit();
	}

	/**
	 * The progress dialog consumes every key, back included, and can't be cancelled, so it stays
	 * until the download thread dismisses it. The download runs on a background thread, with the
	 * dialog passed to HttpsFile.getFileFromServer. After a one-second pause the installer is
	 * started.
	 */
	public void downLoadApk(final String downLoadURL, final String saveFilename){
		 final ProgressDialog pd;  // 进度条对话框
				  pd = new  ProgressDialog(this);
		            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		            pd.setCancelable(false);
		            pd.setCanceledOnTouchOutside(false);
		            pd.setOnKeyListener(new DialogInterface.OnKeyListener() {

		                            public   boolean onKey(DialogInterface dialog,  int  keyCode, KeyEvent event) {
		                                      return  true ;
		                            }
		                 });
		            pd.setMessage("正在下载更新" );
		            pd.show();
		            new  Thread() {
		                 @Override
		                 public   void  run() {
		                            try  {
		                                    File file = HttpsFile.getFileFromServer(downLoadURL, saveFilename, pd);
		                                    sleep(1000);
		                                 // 安装APK文件
		                                     installApk(file);
		                                 // 结束掉进度条对话框
		                                     pd.dismiss();
		                                
		                            }  catch  (Exception e) {
		                            	// Calls onDownloadError on the main thread by name through
		                            	// reflection, so that method must stay public and take no
		                            	// parameters.
		                            	MainLooperHandler.sharedHandler().performOnMainLooper(MainActivity.this, "onDownloadError");
		                                 e.printStackTrace();
		                            }   
		                 }
		            }.start();   
	}
	
	public void onDownloadError(){
		
	}
	 // 安装APK文件  
    public   void  installApk(File apkfile) {  
         // Asks the system to open the file as an Android package, which hands it to the package
         // installer.
         Intent i = new  Intent(Intent.ACTION_VIEW);  
        i.setDataAndType(Uri.fromFile(apkfile),  "application/vnd.android.package-archive" );  
         startActivity(i);  
  }
     /**
      * Looks for the badge inside the SMS tab's indicator view; if that layout has none, nothing
      * changes.
      */
     private void showNewSmsIndicator(boolean has){
    	 ViewGroup vg = (ViewGroup)this.getTabHost().getTabWidget().getChildAt(CONTENT_OF_SMS);
    	 View v = vg.findViewById(R.id.layoutHasNewSms);
    	 if(v != null)
    		 v.setVisibility(has == true? android.view.View.VISIBLE: android.view.View.GONE);
    	 
     }
	@Override
	public void onAllRead() {
		showNewSmsIndicator(false);
	}
	@Override
	public void onNewSmsUnRead() {
		showNewSmsIndicator(true);
	}
	public void onDestroy(){
		super.onDestroy();				
	}
}
