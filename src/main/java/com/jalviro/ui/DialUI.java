/*
 * Drives the dial tab by keeping three panels below the dial pad in sync with the typed number and
 * the call-record data: the call-record list, the list of search matches, and the add-contact
 * menu. Typed text arrives in onTextChanged, is matched through DialDisplayManager, and picks
 * which panel showDialMenu, showDialFind or showDialCR makes visible. Each of those methods hides
 * the other two when it shows its own panel. Taps on either list, or on the number view, go
 * through call(). CallRecordManager change notices come back through dataRefreshed, which can only
 * work after initialize has created the record adapter.
 */
package com.jalviro.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.jalviro.R;
import com.jalviro.data.CallManager;
import com.jalviro.data.CallRecord;
import com.jalviro.data.CallRecordManager;
import com.jalviro.data.DataNotification;
import com.jalviro.data.DialDisplayManager;
import com.jalviro.data.PhoneContact;
import com.jalviro.data.PhoneContactManager;
import com.jalviro.data.PhoneDataManager;
import com.jalviro.data.PhoneNumberMatch;
import com.jalviro.data.Statistics;
import com.jalviro.data.TextChanged;
import com.jalviro.phone.PhoneManager;

public class DialUI extends TabContentUI implements TextChanged, DataNotification,
	DialogInterface.OnClickListener {
	
	/**
	 * Request code that callRecordDetail passes to startActivityForResult when it opens the detail
	 * screen for a call record.
	 */
	private static final int START_ACTIVITY_CALL_DETAIL = 6;
		
	private CallRecordAdapter adapter;

    /**
     * These flags mirror which panel is visible, so the show methods can skip work when the state
     * does not change; dialCRShowed starts true, so the first showDialCR(true) does nothing and
     * hideDialPad treats the record panel as visible.
     */
    private boolean dialMenuShowed = false;
    private boolean dialFindShowed = false;
    private boolean dialCRShowed = true;
    private boolean dialPadShowed;   
    private ImageView dialSpecView;
    private DialFindAdapter findAdapter;
    
	public DialUI(int tab, MainActivity activity) {
		super(tab, activity);
		
		createDialSpecView();
		
		// Registers this object as the dial-number listener, which is how typed input reaches
		// onTextChanged.
		PhoneDataManager.sharedManager().registerCallNumberListener(this);
		setCallListener();
        
        setDialMenuAdapterAndListener();
        
        setFindListAdapterAndListener();
        
        dialPadShowed = true;    
	}
	
    // call when created
    @Override
    public void initialize() {
		// CallRecord
		// create adapter to show call record list
		setCallRecordAdapter();
		
		// refresh call record
		if (!CallRecordManager.sharedManager().isInitialized()) {
			// On the first load, reloads the records and shows the refresh header; dataRefreshed
			// hides the header again when the call-record notice arrives.
			CallRecordManager.sharedManager().reloadData();
			View v = owner.get().findViewById(R.id.refreshheader);
            v.setVisibility(View.VISIBLE);
		}
		// Registration happens only after setCallRecordAdapter, so a notice that reaches
		// dataRefreshed always finds an adapter to refresh.
		CallRecordManager.sharedManager().addListener(this);
		CallRecordManager.sharedManager().monitorCallRecord();
		
		// show title for dial call record
		ViewGroup titleView = showTitleBar(R.id.callRecordTitle, false);
		setTitle(titleView, R.string.call_record);
		showTopCommand(titleView, true, R.string.cr_clear);
		showTopHelp(titleView, true);        
    }
	
	@Override
	protected void onTopCommand() {
		// The top command clears records only through the confirmation dialog; the actual clearing
		// happens in onClick when the positive button is pressed.
		clearCallRecord();
	}
	private void clearCallRecord() {
    	Dialog dlg = new AlertDialog.Builder(owner.get())
        	.setTitle("清空呼叫记录")
        	.setMessage("是否清空全部呼叫记录")
        	.setIcon(R.drawable.status_level)
        	.setPositiveButton(R.string.cr_clear, this)
        	.setNegativeButton(R.string.cmd_cancel, this)
        	.create();
    	dlg.show();		
	}
	
	/**
	 * Used after a command code is recognized: it wipes the typed command from the input and
	 * returns to the record panel, so the command text is never matched as a number.
	 */
	private void cmdClear() {
		PhoneDataManager.sharedManager().clearDialNumber();
		showDialCR(true);
	}
	
	private void showCallStatistics() {
		String statistics = PhoneManager.sharedManager().getCallStatistics(0);
		
    	Dialog alertDialog;
    	alertDialog = new AlertDialog.Builder(owner.get())
        	.setTitle("呼叫统计")
        	.setMessage(statistics)
        	.setIcon(R.drawable.kuliao_icon)
        	.setPositiveButton(R.string.btn_ok_caption, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
        	})
        	.create();
    	
    	alertDialog.show();		
	}
	// When dial number input changed
	@Override
	public void onTextChanged(String oldText, String newText) {
		// Command codes are checked before any matching, and each recognized command returns early
		// so the menu and match panels are not updated from the command text.
		if (CallManager.isCmdOfShowChannel(newText)) {
			cmdClear();
			Toast.makeText(owner.get(), HelloActivity.getChannel(owner.get()), Toast.LENGTH_LONG).show();
			return;
		}
		
		if (CallManager.isCmdOfShowCallStatistics(newText)) {
			cmdClear();
			showCallStatistics();
			return;
		}
		
		if (CallManager.isCmdOfSetEnergySavingMode(newText)) {
			cmdClear();
			CallManager.setEnergySavingModeByCmd(newText, owner.get());
			return;
		}
		
		// For non-empty input, the match adapter is refreshed first, then DialDisplayManager
		// decides whether the menu or the match list is shown.
		if (newText.length() != 0) {
			findAdapter.notifyDataSetChanged();
			if (DialDisplayManager.sharedManager().isShowMenu()) {
				showDialMenu(true);
			} else {
				showDialFind(true);
				
			}
		}
		
		// This acts only on the change to empty, for example when the last digit of "5" is deleted
		// and "" results; a change from "" to "" does nothing here.
		if (oldText.length() != 0 && newText.length() == 0) {
			DialDisplayManager.sharedManager().clear();
			showDialCR(true);

		}
	}
	
	// call when show 
	@Override
	public void selected() {
		// A tap while the tab is already selected toggles the dial pad; the check must run before
		// super.selected() so that the first tap takes the selection path instead.
		if (super.isSelected()) {
			// repeat click "dial" icon
			if (dialPadShowed) {
				hideDialPad();
			} else {
				showDialPad();
			}
		} else {
			// if need reload data
			if (!CallRecordManager.sharedManager().isInitialized()) {
				owner.get().findViewById(R.id.refreshheader).setVisibility(View.VISIBLE);
			}
			
			Statistics.switchToDial(owner.get());
			super.selected();
			setDialSpecDrawable();

			// clear remaining match result
			PhoneNumberMatch.sharedMatch().clear();
			// Input left over from an earlier visit is fed to DialDisplayManager again, so the
			// panel reflects the saved number.
			if (!TextUtils.isEmpty(PhoneDataManager.sharedManager().callNumber)) {
				// has remaining input
				DialDisplayManager.sharedManager().dialInput(PhoneDataManager.sharedManager().callNumber);
				if (DialDisplayManager.sharedManager().isShowMenu()) {
					showDialMenu(true);
				} else {
					showDialFind(true);
					if (findAdapter != null) {
						findAdapter.notifyDataSetChanged();
					}
				}
			} else {
				// The adapter is null until initialize has run, so the record panel is refreshed
				// only after that.
				if (adapter != null) {
					showDialCR(true);
					adapter.notifyDataSetChanged();
				}
			}	
		}		
	}


	/**
	 * Picks the tab icon from two facts: whether the pad is showing and whether the tab is
	 * selected. A selected tab uses _on_01a with the pad and _on_01 without it, while an
	 * unselected tab uses _01 in both cases.
	 */
	private void setDialSpecDrawable() {
		if (dialPadShowed) {
			if (super.isSelected()) {
				setDialSpecDrawable(R.drawable.bottom_action_bar_icon_on_01a);
			} else {
				setDialSpecDrawable(R.drawable.bottom_action_bar_icon_01);
			}			
		} else {
			if (super.isSelected()) {
				setDialSpecDrawable(R.drawable.bottom_action_bar_icon_on_01);
			} else {
				setDialSpecDrawable(R.drawable.bottom_action_bar_icon_01);
			}						
		}	
	}

	// call when finished
	@Override
	public void unselected() {
		super.unselected();
		setDialSpecDrawable();
	}
	
	/**
	 * Both pad methods act only when the flag changes and the activity is still held, and they
	 * update the icon right after flipping the flag because setDialSpecDrawable reads it.
	 */
	private void showDialPad() {
		if (!dialPadShowed) {
			MainActivity activity = owner.get();
			if (activity != null) {
				dialPadShowed = true;
				activity.getTabHost().getTabContentView().findViewById(R.id.dialPadLayout).setVisibility(View.VISIBLE);
				setDialSpecDrawable();
				showTitleBar(R.id.callRecordTitle, false);
			}
		}
	}
	
	private void hideDialPad() {
		if (dialPadShowed) {
			MainActivity activity = owner.get();
			if (activity != null) {
				dialPadShowed = false;
				activity.getTabHost().getTabContentView().findViewById(R.id.dialPadLayout).setVisibility(View.GONE);
				setDialSpecDrawable();
				// The title bar switches to its pad-hidden form only while the record panel is the
				// one showing.
				if (dialCRShowed) {
					showTitleBar(R.id.callRecordTitle, true);
				}
			}
		}
	}
	
	private void createDialSpecView() {
		MainActivity activity = owner.get();
		if (activity != null) {
			// The dial tab icon is looked up in the tab host's first child, which holds the tab
			// indicators.
			dialSpecView = (ImageView) (((ViewGroup) activity.getTabHost().getChildAt(0)).findViewById(R.id.dialTabImage));
		}
	}

	private void setDialSpecDrawable(int drawable) {
		MainActivity activity = owner.get();
		if (activity != null) {
			Drawable icon = activity.getResources().getDrawable(drawable);
			// Sets the drawable's bounds to its minimum size before placing it in the tab's image
			// view.
			icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
			dialSpecView.setImageDrawable(icon);			
		}
	}	
	
	private void setCallRecordAdapter() {
		MainActivity activity = owner.get();
		if (activity != null) {
			ListView listView = (ListView) activity.findViewById(R.id.callRecordlist);  
    	
			// create adapter to show call record list
			adapter = new CallRecordAdapter(activity);
			listView.setAdapter(adapter);
			// Long presses return false so the event is not consumed and the context menu built by
			// createPopupMenu still opens.
			activity.registerForContextMenu(listView);
			
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener (){
				@Override
				public boolean onItemLongClick(AdapterView<?> parent,
					View view, int position, long id) {
				return false;
				}
			});
			
			// set id for menu creator find list view
			listView.setTag(Integer.toString(id));
			// The list position is used directly as an index into CallRecordManager, so the
			// adapter's rows must keep the same order as the manager's records.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					
					CallRecord c = CallRecordManager.sharedManager().getCallRecord(position);			
					
					DialUI.this.call(c.phoneNumber);
				}
			});
			
			listView.setOnScrollListener(new AbsListView.OnScrollListener(){
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				}

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Dragging the list hides the pad to make room.
				if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
					// Dragging the record list hides the pad; the match list does the same further
					// down.
					hideDialPad();
				}
				}
			});		
		}
	}
	
	private void setCallListener() {
		MainActivity activity = owner.get();
		if (activity != null) {
			View v = (View) activity.findViewById(R.id.callNumberView);
			if (v != null) {
				v.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View arg0) {
						// The number is reset before it is read, and a call is placed only when
						// the result is non-empty.
						PhoneDataManager.sharedManager().resetCallNumber();
						if (!TextUtils.isEmpty(PhoneDataManager.sharedManager().
							callNumber)) {
							DialUI.this.call(new String(
								PhoneDataManager.sharedManager().callNumber));
						}
					}
				});			
			}
		}
	}
	
	/**
	 * Routes a number either to the service-contact call path or to the activity's normal call,
	 * depending on the contact manager's check; it does nothing once the activity is gone.
	 */
	public void call(String called) {
		MainActivity activity = owner.get();
		if (activity != null) {
			if (PhoneContactManager.sharedManager().isJalviRoServiceContact(called)) {
				CallManager.callJalviRoServiceContact(activity, called, true, false);
			} else {
				activity.call(called);
			}
		}
	}	
	
	@Override
	public void createPopupMenu(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo) {
		
    	// The cast assumes the menu was opened from an adapter view, which is the case for the
    	// record list registered in setCallRecordAdapter.
    	int pos = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		
		
		CallRecord c = CallRecordManager.sharedManager().getCallRecord(pos);

		if (c != null) {
			// A record counts as a contact when its user name is non-empty; the header then shows
			// the name instead of the number.
			boolean isContact = (c.userName != null && c.userName.length() != 0);
						
			if (!isContact) {
				menu.setHeaderTitle(c.phoneNumber);
			} else {
				menu.setHeaderTitle(c.userName);
			}
				
			// Item ids 1 to 7 are the case labels in menuItemSelected, and the group id is this
			// tab's id, the same value set as the list's tag.
			menu.add(id, 1, 0, "删除呼叫记录");
			menu.add(id, 2, 0, "删除关联呼叫记录");
			// Items to add a new contact or update an existing one appear only for records that
			// are not contacts and whose number is all digits.
			if (!isContact && TextUtils.isDigitsOnly(c.phoneNumber)) {
				menu.add(id, 3, 0, "新增联系人");
				menu.add(id, 4, 0, "添加到联系人");
			}
			
			if (PhoneContact.PhoneNumberAndType.isMobilePhone(c.phoneNumber)) {
				menu.add(id, 5, 0, "发送短信");

				if (isContact && !TextUtils.isEmpty(c.phoneNumber)) {
					PhoneContact contact = PhoneContactManager.sharedManager().findPhoneContact(c.phoneNumber, c.userName);
					if (contact != null && contact.isJalviRoUser()) {
						menu.add(id, 6, 0, "发免费信息");
						// Returning here skips the invite item. JalviRo users get the free-message
						// item, and other mobile numbers get the invite.
						return;
					}						
				}
							
				menu.add(id, 7, 0, "邀请一起免费聊");
			}								
		}    		
	}

	/**
	 * Opens the detail screen with recordIndex always set, and with contact_id set only when a
	 * contact matches the record's number.
	 */
	public void callRecordDetail(int index) {
		Intent i = new Intent(owner.get(), ContactDetailActivity.class);

		CallRecord record = CallRecordManager.sharedManager().getCallRecord(index);
		PhoneContact c = PhoneContactManager.sharedManager().findPhoneContact(record.phoneNumber, null);
		if (c != null) {
			i.putExtra("contact_id", c.id);
		}
		i.putExtra("recordIndex", index);
		startActivityForResult(i, START_ACTIVITY_CALL_DETAIL);
	}
		
	@Override
    public void menuItemSelected(MenuItem item) { 
    	 
		// Looks the record up again by the menu's list position, so the case numbers below act on
		// the row that was long-pressed.
		int pos = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
		CallRecord c = CallRecordManager.sharedManager().getCallRecord(pos);
		
		if (c != null) {
			MainActivity activity = owner.get();
			if (activity != null) {
				switch (item.getItemId()) {
				case 1:
					// Case 1 deletes only this record, while case 2 deletes every record with the
					// same phone number.
					CallRecordManager.sharedManager().removeCallRecord(pos);
					Toast.makeText(owner.get(), "记录已经被删除", Toast.LENGTH_LONG).show();
					break;
				case 2:
					CallRecordManager.sharedManager().removeRecordsByPhone(c.phoneNumber);
					Toast.makeText(owner.get(), "记录已经被删除", Toast.LENGTH_LONG).show();
					break;
				case 3: // add contact
					activity.addContact(c.phoneNumber);
					break;
            	
				case 4:
					activity.updateContact(c.phoneNumber);
					break;
				case 5:
					if (!TextUtils.isEmpty(c.phoneNumber)) {
						ContactDetailActivity.startIMContact(owner.get(), c.phoneNumber, SmsDetailActivity.SEND_USE_SYS);
					}
					break;
				case 6:
					// Case 6 requires both the number and the user name, because the contact is
					// found by that pair and the message goes to the contact's own phone from
					// getJalviroPhone.
					if (!TextUtils.isEmpty(c.phoneNumber) && !TextUtils.isEmpty(c.userName)) {
						PhoneContact contact = PhoneContactManager.sharedManager().findPhoneContact(c.phoneNumber,
							c.userName);
						if (contact != null) {
							String phone = contact.getJalviroPhone();
							ContactDetailActivity.startIMContact(owner.get(), phone, SmsDetailActivity.SEND_USE_SIP);
						}
					}
					break;
					
				case 7:
					if (!TextUtils.isEmpty(c.phoneNumber)) {
						PhoneContact contact = null;
					
						if (!TextUtils.isEmpty(c.userName)) {
							contact = PhoneContactManager.sharedManager().findPhoneContact(c.phoneNumber, c.userName);
						}
					
						// The invite passes -1 as the contact id when the record has no user name
						// or no contact matches.
						ContactDetailActivity.startInviteContact(owner.get(), (contact == null ? -1L : contact.id.longValue()), c.phoneNumber);
					}
					break;
				default:
					break;
				}
			}
		}                
    }	
	
    private void setFindListAdapterAndListener() {
    	MainActivity activity = owner.get();
    	
    	if (activity != null) {
    		ListView view = (ListView) activity.findViewById(R.id.dialFindList);
    		findAdapter = new DialFindAdapter(activity);
    		view.setAdapter(findAdapter);
    	
    		view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				// call number
				
				// 1. call record
				// 2. contact
				PhoneNumberMatch.MatchedResult result =
					DialDisplayManager.sharedManager().getMatchedResult(position);
				
				// Match results are handled in this order: a call-record match dials the record's
				// number, a result with matchedType 2 dials the matched phone, and any other
				// contact dials directly only if it has exactly one number; otherwise it opens the
				// contact detail.
				if (result.isCallRecord) {
					DialUI.this.call(result.callRecord.phoneNumber);
				} else if (result.matchedType == 2) {
					DialUI.this.call(result.matchedPhone);
				} else {
					PhoneContact c = result.phoneContact;
					if (c.phoneNumbers.size() == 1) {
						DialUI.this.call(c.topPhone());
					} else {
						showContactDetail(c.id);
					}
				}
			}
		});

		view.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View itemView,
					int position, long id) {
				return false;
			}
		});
		
		view.setOnScrollListener(new AbsListView.OnScrollListener(){
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
				hideDialPad();
			}
			}
		});		
    	}
    }
    
    private void showContactDetail(long id) {
    	MainActivity activity = owner.get();
    	if (activity != null) {
    		activity.showContactDetail(id);
    	}
    }
    
    
    private void setDialMenuAdapterAndListener() {
		Log.i("Main", "set contact menu adapter");

    	MainActivity activity = owner.get();
    	if (activity != null) {
    		ListView view = (ListView) activity.findViewById(R.id.dialMenuList);
	
    		view.setAdapter(new DialMenuAdapter(activity));
    	
    		view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    			@Override
    			public void onItemClick(AdapterView<?> parent, View itemView, 
    				int position, long id) {
    				
    				MainActivity ma = owner.get();
    				if (ma != null) {
    					// Row 0 of the menu adds the typed number as a new contact, and any other
    					// row adds it to an existing contact.
    					if (position == 0) {
    						ma.addContact(PhoneDataManager.sharedManager().callNumber);
    					} else {
    						ma.updateContact(PhoneDataManager.sharedManager().callNumber);
    					}				
    				}
    			}
    		});
    	}
    }
    
    /**
     * The show methods cannot loop, because each sets its flag before hiding the others, and the
     * hide calls never show anything. For example, showDialMenu(true) calls showDialFind(false)
     * and showDialCR(false), and neither of those recurses.
     */
    private void showDialMenu(boolean show) {
    	if (dialMenuShowed != show) {
    		dialMenuShowed = show;
    		View v = owner.get().findViewById(R.id.dialMenuLayout);
    		if (show) {
    			v.setVisibility(View.VISIBLE);
    		} else {
    			v.setVisibility(View.GONE);
    		}
    		if (show) {
    			showDialFind(false);
    			showDialCR(false);
    		}
    	}
    }
    
    private void showDialFind(boolean show) {
    	if (dialFindShowed != show) {
    		dialFindShowed = show;
    		View v = owner.get().findViewById(R.id.dialFindListLayout);
    		if (show) {
    			v.setVisibility(View.VISIBLE);
    		} else {
    			v.setVisibility(View.GONE);
    		}
    		if (show) {
    			showDialMenu(false);
    			showDialCR(false);
    		}
    	}
    	
    }
    
    private void showDialCR(boolean show) {
    	if (dialCRShowed != show) {
    		dialCRShowed = show;
    		View v = owner.get().findViewById(R.id.dialCRLayout);
    		if (show) {
    			v.setVisibility(View.VISIBLE);
    		} else {
    			v.setVisibility(View.GONE);
    		}
    		if (show) {
    			showDialMenu(false);
    			showDialFind(false);
    		}
    	}
    }
    
    /**
     * When the match list is visible, matching is rebuilt from a cleared state using the current
     * number, so changed data is reflected and the view may switch to the menu.
     */
    @Override
    protected void listNeedUpdated() {
    	if (dialFindShowed) {
    		DialDisplayManager.sharedManager().clear();
    		DialDisplayManager.sharedManager().dialInput(PhoneDataManager.sharedManager().callNumber);
    		findAdapter.notifyDataSetChanged();
    		if (DialDisplayManager.sharedManager().isShowMenu()) {
    			showDialMenu(true);
    		} else {
    			showDialFind(true);
    		}
    	}
    }
    
    @Override
    public void dataRefreshed(byte dataType, Object obj, int status, boolean initialized) {
		// data type 0: call records
		if (dataType == 0) {
			if (!initialized) {
				// When the call-record notice arrives, the refresh header shown during the first
				// load is hidden whenever the notice's initialized flag is false.
				owner.get().findViewById(R.id.refreshheader).setVisibility(View.GONE);
			}
			adapter.notifyDataSetChanged();
		}
    }

	/**
	 * Handles the buttons of the clear-records dialog; only the positive button clears anything,
	 * and the cancel button just lets the dialog close.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
				CallRecordManager.sharedManager().clearAllRecord();
			break;
			
		default:
			break;
		}
	}
}
