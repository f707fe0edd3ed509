/*
 * Shows the phone contact list on a tab and keeps it filtered by the search box. Each change of
 * the search text or contact data calls showContact, which asks ContactManager to rebuild its
 * shown list and then redraws the adapter. Pull-to-refresh asks PhoneContactManager for SIP
 * numbers, and dataRefreshed later stops the refresh indicator. An A–Z side bar jumps the list to
 * the first contact under the touched letter. A long-press context menu offers view, call, edit,
 * delete, SMS, free message or invite, and rows are indexed one lower than list positions because
 * of the list header.
 */
package com.jalviro.ui;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.jalviro.R;
import com.jalviro.data.CallManager;
import com.jalviro.data.ContactItem;
import com.jalviro.data.ContactManager;
import com.jalviro.data.DataNotification;
import com.jalviro.data.NetworkManager;
import com.jalviro.data.PhoneContact;
import com.jalviro.data.PhoneContactManager;
import com.jalviro.data.PhoneNumberMatch;
import com.jalviro.data.Statistics;
import com.jalviro.phone.PhoneService;
import com.general.ui.XListView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ContactUI extends TabContentUI implements XListView.IXListViewListener, DataNotification {

	/**
	 * Request-code key for the contact detail screen, passed through getRequestCode.
	 */
	private static final int SHOW_DETAIL_ID = 100;
	
	private XListView listView;
	
	/**
	 * Overlay that shows the current letter while a finger is on the A–Z bar; it is null when the
	 * layout lacks it.
	 */
	private View displayAZ;
	
	/**
	 * Filter type handed to ContactManager.prepareShowContacts together with the search key.
	 */
	private byte nowShowType = 0;
	
	public ContactUI(int id, MainActivity owner) {
		super(id, owner);
		
		nowShowType = 0;
		
		// Setting '\0' here, and again in azTouchCancel, makes the first showAZ of a touch always
		// update the overlay text.
		lastChar = '\0';
		
		// The A–Z bar and overlay are wired up in the constructor, but the list, search listener
		// and data listener wait for initialize.
		prepareA2Z();
		
		prepareAZShow();
	}


	@Override
	protected void initialize() {
		setContactListAdapter();
		
		setOnTextChangedListener();
		
		// add listener
		PhoneContactManager.sharedManager().addListener(this);
		
		// load the phone contacts if not done yet
		if(!PhoneContactManager.sharedManager().isInitialized()){
			// Only the first load is started here; later calls to initialize reuse the loaded
			// data.
			PhoneContactManager.sharedManager().reloadData();
		}
		
		PhoneContactManager.sharedManager().monitorContact();
		

		
		ViewGroup group = showTitleBar(R.id.contactTitle, true);
		setTitle(group, R.string.contact);
		showTopCommand(group, true, R.string.add);
		
		showTopHelp(group, true);
	}

	@Override
	protected void onTopCommand(){
		MainActivity mainActivity = owner.get();
		if(mainActivity != null){
			mainActivity.addContact("");
		}
	}
	
	@Override
	protected void listNeedUpdated(){
		showContact();
	}
 
	@Override
	public void onLoadMore() {
		
	}

	@Override
	public void dataRefreshed(byte dataType, Object object,int result, boolean isCache) {
		// refresh match result
		if(dataType == 1){
			showContact();
		}
		
		// A nonzero result redraws the list and ends any pull-refresh that is still running.
		if(result != 0){
			onRefreshOK(true);
		}

	}
	
	@Override
	public void selected(){
		super.selected();
		
		Log.i("Main","Contact UI selected");
		
		Statistics.switchToContact(owner.get());
		
		// Before the contacts are loaded there is nothing to filter, so the match state is left
		// alone until dataRefreshed reports data.
		if(PhoneContactManager.sharedManager().isInitialized()){
			PhoneNumberMatch.sharedMatch().clear();
			
			showContact();
		}

	}
	
	// refilter the contact list whenever the search text changes
	private void setOnTextChangedListener() {
		MainActivity mainActivity =owner.get();
		if(mainActivity != null){
			EditText editText = (EditText)mainActivity.findViewById(R.id.searchText);
			
			editText.addTextChangedListener(new TextWatcher() {

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					Log.i("ContactUI","text changed");
					
					// Each keystroke triggers a full refilter, so typing "ab" filters once for "a"
					// and once for "ab".
					showContact();
				}

				@Override
				public void afterTextChanged(Editable s) {
					Log.i("ContactUI","after textchanged");
				}
				
			});
		}

	}

	/**
	 * Rebuilds ContactManager's shown list from the trimmed search text, puts the resulting count
	 * into the search box hint, and redraws the rows. The adapter is unwrapped because XListView
	 * wraps the ContactAdapter in a HeaderViewListAdapter to hold its header.
	 */
	private void showContact() {
		MainActivity mainActivity =owner.get();
		if(mainActivity != null){
			EditText editText = (EditText)mainActivity.findViewById(R.id.searchText);
			String key = editText.getText().toString().trim();
			ContactManager.sharedManager().prepareShowContacts(nowShowType,key);
			
			int count = ContactManager.sharedManager().getShowContactCount();
			
			String str = "共有"+count+"位联系人";
			
			editText.setHint(str);
			
			if(listView != null && listView.getAdapter() != null){
				

				Log.i("ContactUI","show2:"+listView.getAdapter().toString());
				HeaderViewListAdapter adapter = (HeaderViewListAdapter)listView.getAdapter();
				
				((ContactAdapter)adapter.getWrappedAdapter()).notifyDataSetChanged();
			}
		}

	}

	/**
	 * Binds the list to a ContactAdapter, allows pull-to-refresh but not load-more, and connects
	 * click, long-click and context-menu handling.
	 */
	private void setContactListAdapter(){
		MainActivity activity = owner.get();
		if(activity != null){
			listView = (XListView) activity.findViewById(R.id.allContactList);
			listView.setPullLoadEnable(false);
			listView.setPullRefreshEnable(true);
			listView.setXListViewListener(this);
			listView.setRefreshTime(getRefreshTimeString());
			

			listView.setAdapter(new ContactAdapter(activity));
			activity.registerForContextMenu(listView);
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
					
					// List positions count the header as position 0, so position 3 maps to shown
					// contact 2.
					int pos = position;
					
					if(pos  > 0 ){
						pos -- ;// for the header
					}
					
					// Returning true consumes the long press, so hint rows get no context menu,
					// while contact rows fall through to the context menu.
					return  (ContactManager.sharedManager().getShowContact(pos).type == ContactItem.ITEM_TYPE_HINT);
				}
	     
			});
			// The tab id stored in the tag links this list to its tab.
			listView.setTag(Integer.toString(id));
										
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// show contact detail info
					showContactDetailByIndex(position-1);
				}

			});
		}
		
	}

	/**
	 * Opens the detail screen for the contact at a 0-based index into ContactManager's shown list.
	 * Negative indexes do nothing.
	 */
	private void showContactDetailByIndex(int  index) {
		if(index<0){
			return ;
		}

		ContactItem item = ContactManager.sharedManager().getShowContact(index);

		if(item != null){
			showContactDetail(item.matchedResult.phoneContact.id);
		}
	}


	/**
	 * A time of 0 means the contacts were never refreshed, so fixed text is returned instead of a
	 * date. Otherwise the millisecond time is formatted as yyyy-MM-dd HH:mm:ss in the device's
	 * default time zone.
	 */
	private static String getRefreshTimeString() {
		long time =	PhoneContactManager.sharedManager().getLastRefreshAllTime();

		Date date = null;
		SimpleDateFormat dateformat;
		String str;

		if(time == 0){
			str = "从未更新";
		}else {
			date = new Date();
			date.setTime(time);
			dateformat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
			str = dateformat.format(date);
		}
		return str;
	}


	/**
	 * Ends the pull-refresh animation and updates its timestamp. When dataChanged is true it also
	 * redraws the rows first.
	 */
	private void	onRefreshOK(boolean dataChanged) {		
		if(dataChanged){
			HeaderViewListAdapter adapter = (HeaderViewListAdapter)listView.getAdapter();
												
			((ContactAdapter)adapter.getWrappedAdapter()).notifyDataSetChanged();
		}
		
		listView.stopRefresh();
		listView.setRefreshTime(getRefreshTimeString());
	}


	@Override
	public void onRefresh() {
		// Without a network the indicator is stopped at once, because no refresh result will
		// arrive to stop it.
		if(!NetworkManager.isNetworkValid(owner.get())){
			NetworkManager.showNetworkInvalid(owner.get());
			listView.stopRefresh();
		}else {
			// The result comes back through dataRefreshed, which calls onRefreshOK when the result
			// is nonzero.
			PhoneContactManager.sharedManager().refreshSipNumber(-1L);
		}
	}


	/**
	 * View ids of the letter labels in alphabetical order; index i is labelled 'A' + i in
	 * prepareA2Z.
	 */
	private static final int[]  A2Z_TEXT_RES_ID = new int[]{
		R.id.a2zA,
		R.id.a2zB,
		R.id.a2zC,
		R.id.a2zD,
		R.id.a2zE,
		R.id.a2zF,
		R.id.a2zG,
		R.id.a2zH,
		R.id.a2zI,
		R.id.a2zJ,
		R.id.a2zK,
		R.id.a2zL,
		R.id.a2zM,
		R.id.a2zN,
		R.id.a2zO,
		R.id.a2zP,
		R.id.a2zQ,
		R.id.a2zR,
		R.id.a2zS,
		R.id.a2zT,
		R.id.a2zU,
		R.id.a2zV,
		R.id.a2zW,
		R.id.a2zX,
		R.id.a2zY,
		R.id.a2zZ
	};
	
	
	// maps a touch position on the A-Z bar to a letter, '#' for the last slot
	private char getCharOfPos(View view,float y){
		// The bar height is split into 26 equal slots. For a height of 520, y = 45 gives slot
		// 2.25, truncated to 2, which returns 'C'. A y of 525 or more gives slot 26 or higher,
		// which is clamped to 26 and returns '#'.
		float height = view.getHeight()/26.f;
		float value = y/height;
		int pos = (int)value;
		
		if(pos > 26){
			pos = 26;
		}
		
		if(pos == 26){
			return '#';
		}else {
			return (char)('A' + pos);
		}
 	}

	private void displayAZ(boolean show){
		if(displayAZ != null){
			displayAZ.setVisibility(show?View.VISIBLE:View.GONE);
		}
	}

	private TextView azTextView;
	private char  lastChar;
	
	/**
	 * Changes the overlay text only when the letter differs from the last one, so moving inside
	 * one slot does not reset the text.
	 */
	private void showAZ(char c){
		if(lastChar != c){
			lastChar = c;
			StringBuffer buffer = new StringBuffer();
			buffer.append(c);
			
			azTextView.setText(buffer.toString());
		}
	}
	
	/**
	 * Finds the overlay and its text view. The text view is looked up only when the overlay is a
	 * ViewGroup.
	 */
	private void prepareAZShow(){
		MainActivity act = owner.get();
		if(act != null){
			displayAZ = act.findViewById(R.id.azDisplay);
			if(displayAZ != null){
				if(displayAZ instanceof ViewGroup){
					ViewGroup p = (ViewGroup)displayAZ;
					azTextView = (TextView)p.findViewById(R.id.azShowText);
				}
			}
		}
	}
	
	private void azTouchDown(View view,float y){
		view.setSelected(true);
		displayAZ(true);
		char c =getCharOfPos(view,y);
		showAZ(c);
	}
	
	/**
	 * getCharIndex turns the last shown letter into an index in the shown list. The header count
	 * is added to it because setSelection counts header rows. A negative index means no contact,
	 * and the list is not moved.
	 */
	private void azTouchUp(View view){
		
		int pos =  ContactManager.sharedManager().getCharIndex(lastChar);

		Log.i("Main","azTouchUP:"+pos);
		
		if(pos >= 0){
			listView.setSelection(pos + listView.getHeaderViewsCount());
		}
		
		// The touch ends in the same state as a cancel: the bar is deselected, the overlay is
		// hidden and the letter is reset.
		azTouchCancel(view);
	}
	
	private void azTouchCancel(View view){
		view.setSelected(false);
		displayAZ(false);
		lastChar = '\0';
	}

	private void azTouchMove(View view,float y){
		char c =getCharOfPos(view,y);
		showAZ(c);
	}
	
	private void prepareA2Z(){
		MainActivity activity = owner.get();
		if(activity != null){
			View v = activity.findViewById(R.id.layoutA2Z);
			if(v != null){				
				v.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View view, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN){
							azTouchDown(view,event.getY());
						} else if(event.getAction() == MotionEvent.ACTION_CANCEL) {
							azTouchCancel(view);
						}else if(event.getAction() == MotionEvent.ACTION_MOVE ) {
							azTouchMove(view,event.getY());
 						} else if(event.getAction() == MotionEvent.ACTION_UP ){
							azTouchUp(view);
						}
						
						// Returning true for every event, including ACTION_DOWN, keeps the MOVE
						// and UP events for this gesture coming to the bar.
						return true;
					}
				});
				
				
				// The text and tag of each label are both set to its letter, so index 0 gets "A"
				// and index 25 gets "Z".
				for (int i = 0; i < A2Z_TEXT_RES_ID.length; i++) {
					TextView textView = (TextView)activity.findViewById(A2Z_TEXT_RES_ID[i]);
					
					if(textView != null){
						char c = (char)('A'+i);
						StringBuffer buffer = new StringBuffer();
						buffer.append(c);
						textView.setText(buffer.toString());
						textView.setTag(buffer.toString());
					}
				}
				
				TextView textView = (TextView)activity.findViewById(R.id.a2zSharp);
				
				if(textView != null){
					textView.setText("#");
					textView.setTag("#");
				}

			}
		}
	}


 	@Override
	public void createOptionMenu(Menu menu) {
		 
	}
 	
 	@Override 
 	public void createPopupMenu(ContextMenu menu,ContextMenu.ContextMenuInfo menuInfo){
		// The context-menu position is a list position, so it includes the header row.
		int pos = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
 		
 		Log.i("Contact","popup menu:"+pos);
 		
 		if (pos > 0 ) {
 			pos --; // for the header
 		}
 		
 		PhoneContact item = ContactManager.sharedManager().getShowContact(pos).matchedResult.phoneContact; 

 		if(item != null){
 			menu.setHeaderTitle(item.name);
 			
 			// These item ids are the ones menuItemSelected switches on: 1 view, 2 call, 3 edit, 4
 			// delete, 6 SMS, 7 free message, 8 invite.
 			menu.add(this.id,1,0, "查看联系人");
 			menu.add(this.id,2,0, "呼叫联系人");
 			
 			// JalviRo service contacts can't be edited or deleted
 			if(!item.isJalviRoServiceContact()){
	 			menu.add(this.id,3,0, "编辑联系人");
	 			menu.add(this.id,4,0, "删除联系人");
	 			}
 			
 			// Messaging options need a mobile number. JalviRo users get a free message (7), others
 			// get an invite (8).
 			if(item.mobilePhone() != null){
 				menu.add(this.id,6,0, "发短信");
 				
 				if(item.isJalviRoUser()){
 					menu.add(this.id,7,0, "发免费信息");
 				}else {
 					menu.add(this.id,8,0, "邀请一起免费聊");
				}
 				
 			}
 		}
	}
 	
 	@Override
	public void menuItemSelected(MenuItem item) {
		// The same header adjustment as in createPopupMenu is applied, so both methods resolve the
		// same shown contact.
		int pos = ((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position;
		
		if (pos > 0 ) {
 			pos --; // for the header
 		}
		
		// The list may have been refiltered since the menu opened, leaving no contact at pos.
		ContactItem ci = pos < ContactManager.sharedManager().getShowContactCount()
				? ContactManager.sharedManager().getShowContact(pos) : null;
		
		if(ci != null){ 
			System.out.println(ci.matchedResult.phoneContact.name
					+":"+item.getItemId());
			MainActivity mainActivity = owner.get();
			if(mainActivity != null){
				switch (item.getItemId()) {
				case 1:{
					showContactDetailByIndex(pos);
					break;
				}
				case 2:{		
					int phones = ci.matchedResult.phoneContact.phoneNumbers.size();
					// A contact with no numbers does nothing. One number is dialled straight away.
					// Several numbers open the detail screen, where one can be chosen.
					if(phones == 0){
						// nothing to call
					}else if(phones == 1){

						String phone = ci.matchedResult.phoneContact.topPhone();
						
						// Service contacts are dialled through CallManager, and all other contacts
						// through the activity's ordinary call.
						if(ci.matchedResult.phoneContact.isJalviRoServiceContact()){	
							CallManager.callJalviRoServiceContact(mainActivity, phone,true,false);
						}else {
							mainActivity.call(ci.matchedResult.phoneContact.topPhone());	
						}
						
					}else {
						
						showContactDetail(ci.matchedResult.phoneContact.id); 						
					}
					
					break;
				}
				// JalviRo service contacts don't support edit or del
				case 3:
					// edit contact
				{
					if(!ci.matchedResult.phoneContact.isJalviRoServiceContact()){
							mainActivity.editContact(ci.matchedResult.phoneContact.id);
					}
						break;
				}
					
				
				case 4:
				{
					if(!ci.matchedResult.phoneContact.isJalviRoServiceContact()){
						mainActivity.delContact(ci.matchedResult.phoneContact.id);
						Toast.makeText(PhoneService.getPhoneService(), "联系人已删除", Toast.LENGTH_LONG).show();
					}
						break;
				}
								
				// add conact
				case 5:
				{
					
					mainActivity.addContact("");			
					break;
				}
					
				case 6:
					// send sms
				{
					if(ci.matchedResult.phoneContact != null){
						String phone = ci.matchedResult.phoneContact.mobilePhone();
						if(phone != null){
							ContactDetailActivity. startIMContact(owner.get(),phone,SmsDetailActivity.SEND_USE_SYS);
						}
					}

					break;
				}
				case 7:
					// send free message
				{
					if(ci.matchedResult.phoneContact != null){
						// The free message uses the JalviRo number, not the mobile number used for
						// SMS.
						String phone = ci.matchedResult.phoneContact.getJalviroPhone();
						if(phone != null){	
							ContactDetailActivity. startIMContact(owner.get(),phone,SmsDetailActivity.SEND_USE_SIP);
						}
					}

					break;
				}
					
				case 8:
					// invite to chat for free
				{
					// The invite is for non-users only, which repeats the check that decided
					// whether id 8 was offered.
					if(ci.matchedResult.phoneContact != null && !ci.matchedResult.phoneContact.isJalviRoUser()){
						String phone = ci.matchedResult.phoneContact.mobilePhone();
						if(phone != null){
							ContactDetailActivity. startInviteContact(owner.get(),ci.matchedResult.phoneContact.id,phone);
						}
					}

						break;
				}
					
				default:
					break;
				}
			}
		}	
	}
	
	/**
	 * Starts the detail screen with the contact id under the "contact_id" extra. Its result comes
	 * back through onResultCode, which ignores it.
	 */
	public void showContactDetail(long id){
		Intent intent = new Intent(owner.get(),ContactDetailActivity.class);
		intent.putExtra("contact_id", id);
		startActivityForResult(intent, getRequestCode(SHOW_DETAIL_ID));
	}

	@Override
	public void onResultCode(int requestCode, int resultCode, Intent data) {
		
	}
}
