/*
 * Shows one text/IM conversation with its compose bar, and the same screen also composes a new
 * message, forwards a stored one, or sends a recommendation text. The byte myStatus, chosen in
 * onCreate from intent extras, decides which views are visible and what the send buttons do.
 * Handlers change it later: a new message to one receiver becomes the conversation view, and
 * forwarding returns to it. Each send goes either through the platform SmsManager or through
 * G4PduManager or SmsPushManager for IM, as picked by sendUse or transferUse; those come from
 * whether the parsed receivers are JalviRo users. MySmsManager holds the shared conversation state
 * and calls dataRefreshed back to redraw the list, show receive progress or prompt after a failed
 * IM send. SmsAudioPlayer callbacks keep the per-message audio icons in step.
 */
package com.jalviro.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalviro.R;
import com.jalviro.data.JalviRoConfig;
import com.jalviro.data.CallManager;
import com.jalviro.data.DataNotification;
import com.jalviro.data.G4PduManager;
import com.jalviro.data.HttpManager;
import com.jalviro.data.HttpValue;
import com.jalviro.data.LogManager;
import com.jalviro.data.MyAudioManager;
import com.jalviro.data.MyInfoManager;
import com.jalviro.data.MySmsManager;
import com.jalviro.data.NetworkManager;
import com.jalviro.data.PhoneContact;
import com.jalviro.data.PhoneContactManager;
import com.jalviro.data.PhoneDataManager;
import com.jalviro.data.SmsAudioPlayer;
import com.jalviro.data.SmsAudioRecorder;
import com.jalviro.data.SmsMediaFile;
import com.jalviro.data.SmsPushManager;
import com.jalviro.data.TextSmsSpanner;
import com.jalviro.data.TipManager;
import com.jalviro.misc.AppUtils;
import com.jalviro.phone.PhoneService;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SmsDetailActivity extends Activity implements View.OnClickListener,View.OnTouchListener,DataNotification,SmsAudioPlayer.SmsPlayerIF,TextWatcher,View.OnKeyListener,View.OnLongClickListener,AbsListView.OnScrollListener,DialogInterface.OnClickListener{
    /**
     * Set in onCreate and cleared in onDestroy and destroySelf, so that destroySelf can finish
     * whichever instance is current from outside the activity.
     */
    private static SmsDetailActivity self = null;

	/**
	 * Values of myStatus. SEND shows an existing conversation, TRANSFER forwards transferContent,
	 * NEW sends to typed addresses, and RECOMMEND sends the recommend text. Only SEND starts with
	 * a loaded phoneSms and list adapter.
	 */
	private static final byte STATUS_IN_SEND = 0;
	private static final byte STATUS_IN_TRANSFER = 1;
	private static final byte STATUS_IN_NEW = 2;
	private static final byte STATUS_IN_RECOMMEND = 3;
	/**
	 * The conversation shown. It stays null in NEW and RECOMMEND until a send to exactly one
	 * receiver, or reinit, assigns it. It is recycled in onDestroy or when dataRefreshed replaces
	 * it.
	 */
	private MySmsManager.PhoneSms phoneSms;
	private String sendString = null;
	private ListView listView = null;
	/**
	 * Output path chosen before the camera is launched; onTakePicturResult sends this path because
	 * the result intent is not read.
	 */
	private String takeString = null;
	private SmsDetailAdapter adapter;
	//语音相关
	private SmsAudioRecorder recorder = null;
	//语音播放的对象
	private SmsAudioPlayer player = null;
	/**
	 * Request codes for onActivityResult, which tests CallManager's own request codes before these
	 * three.
	 */
	private static final int REQ_LOAD_IMAGE = 11;
	private static final int REQ_TAKE_IMAGE = 12;
	private static final int REQ_PICK_CONTACT_FOR_SMS = 13;
	/**
	 * onCreate makes this activity the click listener of each id. Only index 0, the send button,
	 * also gets a long click, which toggles sendUse, so it has to stay first.
	 */
	private static final int[] CLICK_IDS = new int[]{
		R.id.sendSMSBtn,R.id.layoutMoreFuncs,R.id.moreCameraBtn,
		R.id.moreIconsBtn,R.id.moreSpeakerBtn,R.id.morePicBtn,
		R.id.backToWordInputBtn,R.id.backToOwner,R.id.btnAddrFromContact,
	};
	public static int RESULT_ALL_READ = 0x1123;
	
	/**
	 * Values for sendUse and transferUse; sendCanUse and transferCanUse use the same two values to
	 * say whether IM is possible at all.
	 */
	public static final byte SEND_USE_SYS = 0;//系统
	public static final byte SEND_USE_SIP = 1;//IM
	//发送时，是否使用协议
	private byte sendUse;
	/**
	 * The send method used while forwarding. It is kept apart from sendUse so that leaving forward
	 * mode restores the conversation's own choice.
	 */
	private byte transferUse;
	//对于给定的联系人，是否具备使用IM的条件
	private byte sendCanUse;
	private byte transferCanUse;
	/**
	 * Means "not decided yet". Starting sendUse here makes the first setDefaultSendBy call differ
	 * from the target, so the button, hint and media bar are always drawn once.
	 */
	private static final byte SEND_USE_NONE = 100;//不能直接使用
	/**
	 * True when the current counterpart is a service contact. Such a contact stays on IM, the
	 * media bar stays hidden, and its text goes through SmsPushManager's queue.
	 */
	private boolean isJalviRoService;
	/**
	 * -1 means no fixed avatar. A service contact gets a drawable id here; other contacts use
	 * contactPhoto instead. Both are handed to SmsDetailAdapter.
	 */
	private int resId;
	//联系人的头像
	private Bitmap contactPhoto;
	//更多按钮关联的view
	private View moreFuncsPad;
	private View moreFuncsBtn;
	//发送信息的文本输入框
	private EditText sendContentView;
	//当前的状态
	private byte myStatus;
	//转发时的信息
	private MySmsManager.SmsContent transferContent;
	//创建信息时的地址
	EditText newSmsAddr;
	/**
	 * With 31 faces at 7 per line, createFacePad builds 5 lines: four full ones and a last one of
	 * 31 - 28 = 3.
	 */
	private static final int FACE_NUM_PER_LINE = 7;
	private static final int TOTAL_FACE_NUM = 31;
	/**
	 * Page size for phoneSms.load, used on first display and each time scrolling reaches the top.
	 */
	public static final int LOAD_MAX_PER_TIME = 15;
	private String recommend;
	/**
	 * A service contact gets a fixed drawable through resId. For any other counterpart the photo
	 * is requested from the contact lookup result, which is passed on even when no contact
	 * matched.
	 */
	private void prepareSmsPhoto(){
		if ( phoneSms != null ){
			PhoneContact contact = PhoneContactManager.sharedManager().findPhoneContact(phoneSms.phone,null) ;
			if ( contact != null && contact.isJalviRoServiceContact() ){
				resId = R.drawable.customer_service;
			}else{
				contactPhoto = PhoneContactManager.sharedManager().getContactPhoto(contact);
			}
		}
	}
	/**
	 * Shows the address bar and wires it so that each edit re-parses the addresses and re-decides
	 * whether IM is possible. The key listener makes the field phone-typed.
	 */
	private void prepareAddrText(){
		showNewAddrBar(true);
		newSmsAddr = (EditText)findViewById(R.id.txtSmsNewAddr);
		newSmsAddr.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) {
				// Each edit re-parses every entry, which also resets the parsed flags, so the send
				// mode follows the current text.
				setDefaultSendByUserInput();
			}
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,int arg2, int arg3) {
				
			}
			@Override
			public void afterTextChanged(Editable arg0) {
				
			}
		});
		
		newSmsAddr.setKeyListener(new KeyListener(){

			@Override
			public int getInputType() {
				return InputType.TYPE_CLASS_PHONE;
			}

			@Override
			public boolean onKeyDown(View arg0, Editable arg1, int arg2,
					KeyEvent arg3) {
				return false;
			}

			@Override
			public boolean onKeyUp(View view, Editable text, int keyCode,
					KeyEvent event) {
				// Only DEL is handled. It removes the selection plus the character before it and
				// returns true; every other key returns false and is left to default handling.
				boolean b = false;
				Log.i("CALL", "key up:" + keyCode + ",del:" + KeyEvent.KEYCODE_DEL);
				if ( keyCode == KeyEvent.KEYCODE_DEL ){
					// Example: selection 3..5 becomes a replace of 2..5 with nothing. At position
					// 0 there is nothing before the cursor, so no text changes, yet the key still
					// counts as handled.
					int start = newSmsAddr.getSelectionStart();
					if ( start != 0){
						--start;
						//end不变，start-1
						newSmsAddr.getEditableText().replace(start, newSmsAddr.getSelectionEnd(), "");
					}
					b = true;
				}
				return b;
			}

			@Override
			public boolean onKeyOther(View arg0, Editable arg1, KeyEvent arg2) {
				return false;
			}

			@Override
			public void clearMetaKeyState(View arg0, Editable arg1, int arg2) {}
		});
	}
	/**
	 * File-name key for camera and audio files when no conversation exists yet, as in NEW status.
	 */
	private static final String DEFAULT_PHONE = "11012345678";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		self = this;
		this.isJalviRoService = false;
		setContentView(R.layout.layout_sms_detailex);
		// The status starts as SEND. A recommend extra switches it to RECOMMEND, and setPhoneSms
		// may switch it to NEW when neither an index nor a phone was passed.
		this.myStatus = STATUS_IN_SEND;
		this.sendCanUse = SEND_USE_SYS;
		//不指定缺省的发送方式
		this.sendUse = SEND_USE_NONE;
		this.resId = -1;
		recommend = this.getIntent().getStringExtra("jalviro_recommend");
		if ( this.recommend != null )
			this.myStatus = STATUS_IN_RECOMMEND;
		if ( this.myStatus != STATUS_IN_RECOMMEND ){
			// allread marks the conversation chosen by setPhoneSms as read. It runs for NEW too,
			// when no conversation was selected.
			this.setPhoneSms();
			MySmsManager.sharedManager().allread();
		}
		// Every status other than SEND needs the address bar; RECOMMEND also swaps the compose
		// area for the read-only recommend text.
		if ( this.myStatus != STATUS_IN_SEND ){
			this.prepareAddrText();
			if ( this.myStatus == STATUS_IN_RECOMMEND )
				this.showRecommendView();
		}else{
			this.prepareSmsPhoto();
		}
		this.setDetailTitle();
		for(int i = 0;i < CLICK_IDS.length;++i){
			View v = this.findViewById(CLICK_IDS[i]);
			v.setOnClickListener(this);
			if ( i == 0 )
				v.setOnLongClickListener(this);
		}
		this.moreFuncsPad = this.findViewById(R.id.layoutMoreFuncsPad);
		this.moreFuncsBtn = this.findViewById(R.id.moreFuncs);
		// The input view has to be found before setDefaultSendByUserInput, because
		// showJalviRoIMBar sets its hint.
		sendContentView = (EditText)findViewById(R.id.editSendSmsContent);
		this.hideSendBar();
		this.setDefaultSendByUserInput();
		// The "send_by" extra can override the default. SYS is always applied, while SIP is
		// applied only when IM is possible; since the default already picks SIP whenever it is
		// possible, only a SYS request changes anything in practice.
		byte b = this.getIntent().getByteExtra("send_by", SEND_USE_NONE);
		if ( b == SEND_USE_SYS ){
			if ( this.sendUse != SEND_USE_SYS ){
				this.sendUse = SEND_USE_SYS;
				this.showJalviRoIMBar();
			}
		}else if ( b == SEND_USE_SIP ){
			if ( this.sendUse != SEND_USE_SIP && this.sendCanUse == SEND_USE_SIP ){
				this.sendUse = SEND_USE_SIP;
				this.showJalviRoIMBar();
			}
		}
		this.showOrHideInviteTip();
		View v = this.findViewById(R.id.pressTalkBtn);
		v.setOnTouchListener(this);
		this.createFacePad();
		sendContentView.addTextChangedListener(this);
		sendContentView.setOnKeyListener(this);
		MySmsManager.sharedManager().addListener(this);
		this.listView = (ListView)this.findViewById(R.id.smsContentList);
		this.listView.setOnScrollListener(this);
		this.setSmsListAdapter();
		// Must follow prepareAddrText, since it writes into newSmsAddr.
		this.recommendSetContact();
	}
	
    /**
     * Lets other screens close the open detail screen; the null check makes repeated calls
     * harmless.
     */
    public static void destroySelf(){
		if ( self != null ){
			self.finish();
			self = null;
		}
	}
	/**
	 * Only SEND has a conversation to list. Selecting size - 1 puts the newest message in view.
	 */
	private void setSmsListAdapter(){
		if ( this.myStatus == STATUS_IN_SEND ){
			adapter = new SmsDetailAdapter(this,phoneSms,contactPhoto,resId);
			this.listView.setAdapter(adapter);
			listView.setSelection(this.phoneSms.contents.size() - 1);
		}
	}
	private void showNewAddrBar(boolean show){
		View v = this.findViewById(R.id.layoutSmsAddr);
		if ( v != null ) v.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * The invite tip shows only in RECOMMEND and only when the stored title or content is
	 * non-empty. Each of the two views is then hidden on its own if its own text is empty.
	 */
	private void showOrHideInviteTip(){
		TextView tipTitleView = (TextView)this.findViewById(R.id.inviteTipTitle);
		TextView tipView = (TextView)this.findViewById(R.id.inviteTip);
		String title = TipManager.getLocalTipTitle(TipManager.TIP_OF_INVITE);
		String content = TipManager.getLocalTipContent(TipManager.TIP_OF_INVITE);
		LogManager.i("SMSX", "show or hide invite tip,status:%d,title:%s,content:%s",this.myStatus,title,content);
		if ( this.myStatus !=  STATUS_IN_RECOMMEND || (TextUtils.isEmpty(title) && TextUtils.isEmpty(content))){
			LogManager.d("SMSX", "hide invite tip");
			if ( tipTitleView != null ) tipTitleView.setVisibility(View.GONE);
			if ( tipView != null )  tipView.setVisibility(View.GONE);
		}else{
			LogManager.d("SMSX", "show invite tip");
			if ( tipTitleView != null ) {
				if ( TextUtils.isEmpty(title)){
					tipTitleView.setVisibility(View.GONE);
				}else{
					tipTitleView.setText(title);
					tipTitleView.setVisibility(View.VISIBLE);
				}
			}
			if ( tipView != null ) {
				if ( TextUtils.isEmpty(content) )
					tipView.setVisibility(View.GONE);
				else{
					tipView.setText(content);
					tipView.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	/**
	 * The media bar and its divider line are toggled together.
	 */
	private void showMediaBar(boolean show){
		int showValue = View.GONE;
		if ( show ) showValue = View.VISIBLE;
		View v = this.findViewById(R.id.layoutMoreFuncs);
		v.setVisibility(showValue);
		v = this.findViewById(R.id.layoutMoreFuncsLine);
		v.setVisibility(showValue);
	}
	/**
	 * For the phone "10010" the conversation's sip number is replaced by the user's own sip. The
	 * text input bar is hidden when there is neither a sip number nor a ready SIM, since neither
	 * IM nor a system message could be sent.
	 */
	private void hideSendBar(){
		if ( this.phoneSms != null ){
			if ( this.phoneSms.phone.equals("10010") ){
				//覆盖原有的sip
				this.phoneSms.sipNumber = MyInfoManager.sharedManager().sip;
			}
			boolean simIsReady = CallManager.isSimReady(PhoneService.getPhoneService());
			if ( !this.phoneSms.hasSipNumber() && ! simIsReady)
				this.showWordInputBar(false);
		}
	}
	private void setIsJalviRoService(String phone){
		this.isJalviRoService = false;
		if ( phone != null ){
			PhoneContact contact = PhoneContactManager.sharedManager().findPhoneContact(phone,null);
			if ( contact != null ){
				this.isJalviRoService = contact.isJalviRoServiceContact();
			}
		}
	}
	/**
	 * An index extra wins over a phone extra. showDetail selects the conversation inside
	 * MySmsManager, and the result is read back from detailPhoneSms, which may be null; when it is
	 * not, the first page is loaded.
	 */
	private void setPhoneSms(){
		if ( this.myStatus != STATUS_IN_RECOMMEND ){
			this.phoneSms = null;
			int index = this.getIntent().getIntExtra("phone_sms_index", -1);
			String phone = this.getIntent().getStringExtra("phone_sms_phone");
			if ( index < 0 && phone == null ){
				this.myStatus = STATUS_IN_NEW;
			}else{
				if ( index >= 0 ){
					MySmsManager.sharedManager().showDetail(index);
				}else if ( phone != null ){
					MySmsManager.sharedManager().showDetail(phone);
				}
				this.phoneSms = MySmsManager.sharedManager().detailPhoneSms;
				if ( this.phoneSms != null ){
					this.phoneSms.load(LOAD_MAX_PER_TIME);
					this.setIsJalviRoService(this.phoneSms.phone);
				}
			}
		}
	}
	/**
	 * A conversation with a name shows the name and, on a second line, the phone at 0.7 size;
	 * service contacts show only the name. For name "Ann" and phone "123" the text is "Ann\n<123>"
	 * (length 9), and the span covers 3..9.
	 */
	private void setDetailTitle(){
		TextView view = (TextView)this.findViewById(R.id.title_on_menu);
		if ( this.myStatus == STATUS_IN_NEW ){
			view.setText("新建信息");
		}else if ( this.myStatus == STATUS_IN_TRANSFER ){
			view.setText("转发信息");
		}else if ( this.myStatus == STATUS_IN_RECOMMEND ){
			view.setText(this.getResources().getString(R.string.recommend_jalviro));
		}else if ( this.phoneSms.hasName()){
			if ( !PhoneContactManager.sharedManager().isJalviRoServiceContact(this.phoneSms.phone)){
				SpannableStringBuilder ss = new SpannableStringBuilder(phoneSms.name);
				ss.append("\n<");
				ss.append(this.phoneSms.phone);
				ss.append(">");
				RelativeSizeSpan span = new RelativeSizeSpan(0.7f);
				ss.setSpan(span, this.phoneSms.name.length(), ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				view.setText(ss);
			}else{
				view.setText(this.phoneSms.name);
			}
		}else{
			view.setText(this.phoneSms.phone);
		}
	}
	/**
	 * The word bar and the talk bar are exclusive: showing one hides the other, and the talk bar
	 * also hides the keyboard.
	 */
	private void showWordInputBar(boolean show){
		View v = this.findViewById(R.id.layoutSendBar);
		v.setVisibility(show ? View.VISIBLE : View.GONE);
		if ( show )
			this.showTalkBar(false);
	}
	private void showTalkBar(boolean show){
		View v = this.findViewById(R.id.layoutTalkBar);
		v.setVisibility(show ? View.VISIBLE : View.GONE);
		if ( show ){
			this.showWordInputBar(false);
			InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.sendContentView.getWindowToken(),0);
		}
	}
	private void showMoreFuncsPad(boolean show){
		moreFuncsPad.setVisibility(show ? View.VISIBLE : View.GONE);
		this.moreFuncsBtn.setSelected(show);
	}
	/**
	 * Toggles the pad from the button's selected state, which showMoreFuncsPad keeps in step; the
	 * face pad is always closed first.
	 */
	private void onMoreFuncBtnClick(){
		
		this.showFacePad(false);
		this.showMoreFuncsPad(!this.moreFuncsBtn.isSelected());
	}
	private void onMoreSpeakerBtnClick(){
		this.showMoreFuncsPad(false);
		this.showTalkBar(true);
	}
	private void onMoreIconsBtnClick(){
		this.showMoreFuncsPad(false);
		this.showFacePad(true);
	}
	/**
	 * The output file is created from the phone, or DEFAULT_PHONE, before the camera starts, and
	 * passed as EXTRA_OUTPUT so the image lands at takeString.
	 */
	private void onMoreCameraBtnClick(){
		//set the takePic image
		takeString = SmsMediaFile.createOutImageFile(this.phoneSms == null ? DEFAULT_PHONE : this.phoneSms.phone);
		File file = new File(takeString);
		Uri uri = Uri.fromFile(file);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		this.startActivityForResult(intent, REQ_TAKE_IMAGE);
		this.showMoreFuncsPad(false);
	}
	private void onMorePicBtnClick(){
		Intent i = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		this.startActivityForResult(i, REQ_LOAD_IMAGE);
		this.showMoreFuncsPad(false);
	}
	
	/**
	 * The network is checked once for the whole list; when it is down nothing is sent and only the
	 * notice is shown.
	 */
	private void sendMedia(byte type,String path,int timeLength,List<SmsReceiver> receivers){
		if ( ! NetworkManager.isNetworkValid(this)){
			NetworkManager.showNetworkInvalid(this);
		}else{
			for(int i = 0;i < receivers.size();++i){
				sendMedia(type, path, timeLength, receivers.get(i));
			}
		}
	}
	private void sendMedia(byte type,String path,int timeLength,SmsReceiver receiver){
		// A receiver without a contact fails this check, so receiver.contact is non-null on the
		// branch that asks it for a sip number.
		if ( ! canUseJalviRoSendWithReceiver(receiver)){
			Toast.makeText(this, this.getResources().getString(R.string.im_only_to_jalviro),Toast.LENGTH_LONG).show();
		}else{
			this.sendMedia(type, path, timeLength, receiver.phone, receiver.contact.getSipNumber(receiver.phone));
		}
	}
	private void sendMedia(byte type,String path,int timeLength,String phone,String sipNumber){
		// When forwarding, the transfer capability decides instead of the conversation's. Media
		// needs IM, so SYS capability or a missing sip number only shows a toast.
		byte canUse = sendCanUse;
		if ( myStatus == STATUS_IN_TRANSFER )
			canUse = this.transferCanUse;
		if ( canUse  == SEND_USE_SYS || sipNumber == null){
			Toast.makeText(this, "不能发送多媒体信息",Toast.LENGTH_LONG).show();
			return;
		}
		MySmsManager.SmsContent content = new MySmsManager.SmsContent();
		content.content = path;
		content.setPhone(phone);
		content.setContentStatus((byte)1, (byte)1,(byte)1,(byte)1);
		content.smsTime = new Date().getTime();
		content.type = type;
		content.timeLength = timeLength;
		content.read = true;
		content.loadBitmap();
		// The message is sent over IM first, then added to MySmsManager and shown as read;
		// ALWAYS_SCROLL keeps the list pinned to the new bottom item.
		G4PduManager.sharedManager().sendContent(sipNumber, content);
		this.listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		MySmsManager.sharedManager().addSmsContent(content, true,false);
	}
	
	/**
	 * Type 3 is audio, 2 is image and 1 is text, matching the dispatch in sendContentBySysSMS and
	 * showTransferContent.
	 */
	private void sendAudio(String path,int timeLength){
		this.sendMedia((byte)3, path, timeLength, this.phoneSms.phone, this.phoneSms.sipNumber);
	}
	
	/**
	 * A receiver built from a bare mobile number has no contact, so it goes on with a null sip
	 * number and can be sent only by system message.
	 */
	private void sendText(String content,SmsReceiver receiver){
		String sipNumber = null;
		if ( receiver.contact != null )
			sipNumber = receiver.contact.getSipNumber(receiver.phone);
		this.sendText(content, receiver.phone,sipNumber);
	}
	private void sendText(String content,List<SmsReceiver> receivers){
		for(int i = 0;i < receivers.size();++ i){
			this.sendText(content, receivers.get(i));
		}
	}
	private boolean sendText(String content,String phone,String sipNumber){
		// RECOMMEND always uses system messages. TRANSFER uses transferUse, and any other status
		// uses sendUse.
		byte use = this.sendUse;
		if ( this.myStatus == STATUS_IN_TRANSFER )
			use = this.transferUse;
		else if ( this.myStatus == STATUS_IN_RECOMMEND)
			use = SEND_USE_SYS;
		// IM without a sip number is refused with a toast and false, before any record is stored.
		if ( sipNumber == null && use == SEND_USE_SIP ){
			Toast.makeText(this, "不能通过酷聊发送", Toast.LENGTH_LONG).show();
			return false;
		}
		MySmsManager.SmsContent smsContent = new MySmsManager.SmsContent();
		smsContent.content = content;
		//use by ctlak
		smsContent.setContentStatus((byte)1,use == SEND_USE_SYS ? (byte)0 : (byte)1,(byte)1,(byte)1);
		smsContent.type = 1;
		smsContent.smsTime = new Date().getTime();
		smsContent.read = true;
		smsContent.setPhone(phone);
		MySmsManager.sharedManager().addSmsContent(smsContent,true,false);
		//按UI上设置发送
		if ( use == SEND_USE_SYS ){
			this.sendTextContentBySysSMS(smsContent);
		}else{
			LogManager.i("SMSX", "send text to %s,isctalkservice:%s",smsContent.phone,this.isJalviRoService);
			// JalviRo service contacts go through the push manager's queue instead of the direct sip
			// send.
			if ( this.isJalviRoService )
			{
				SmsPushManager.sharedManager().putContent(smsContent);
				SmsPushManager.sharedManager().cacheSend(SmsPushManager.SMS_CONTINUE_SEND);
			}
			else
				G4PduManager.sharedManager().sendContent(sipNumber,smsContent);
		}
		this.listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		return true;
	}
	/**
	 * Sends over IM to the current conversation; sendMedia refuses it when only system messages
	 * are possible.
	 */
	private void sendImage(String path){
		this.sendMedia((byte)2, path, 0, this.phoneSms.phone, this.phoneSms.sipNumber);
	}
	/**
	 * createNewAddrByMedia has already shown why when it returns null. Several receivers are each
	 * sent to and the screen stays in NEW; exactly one turns the screen into that conversation.
	 */
	private void newSendMedia(byte type,String path,int timeLength){
		List<SmsReceiver> receivers = this.createNewAddrByMedia();
		if ( receivers == null ) return;
		if ( receivers.size() != 1){
			this.sendMedia(type, path, timeLength,receivers);
		}else{
			// addPhoneSms gets or creates the conversation. Making it the detail one and moving to
			// SEND before sending lets the screen continue as a normal conversation, with the
			// title and list rebuilt afterward.
			this.phoneSms = MySmsManager.sharedManager().addPhoneSms(receivers.get(0).phone,false);
			MySmsManager.sharedManager().detailPhoneSms = phoneSms;
			MySmsManager.sharedManager().allread();
			this.myStatus = STATUS_IN_SEND;
			this.setDetailTitle();
			this.showNewAddrBar(false);
			this.sendMedia(type, path, timeLength, this.phoneSms.phone, phoneSms.sipNumber);
			phoneSms.load(LOAD_MAX_PER_TIME);
			this.setSmsListAdapter();
		}
	}
	private void onTakePicturResult(int resultCode,Intent data){
		// Only NEW and SEND send the picture; in other statuses a taken picture is dropped.
		if ( resultCode == Activity.RESULT_OK ){
			//send it
			if ( this.myStatus == STATUS_IN_NEW ){
				this.newSendMedia((byte)2, this.takeString, 0);
			}else if ( this.myStatus == STATUS_IN_SEND ){
				this.sendImage(this.takeString);
			}
		}
	}
	/**
	 * The picked URI is resolved to a file path through the DATA column. An empty cursor returns
	 * early, any exception is printed and ignored, and the cursor is always closed.
	 */
	private void onPickPictureResult(int resultCode,Intent data){
		if ( resultCode ==  Activity.RESULT_OK && data != null ){
			Cursor cursor = null;
			try{
				Uri imageURI = data.getData();
				String[] columns = {MediaStore.Images.Media.DATA};
				cursor = this.getContentResolver().query(imageURI, columns, null, null, null);
				if ( !cursor.moveToFirst()){
					return;
				}
				int columnIndex = cursor.getColumnIndex(columns[0]);
				String filePath = cursor.getString(columnIndex);
				//如果是新信息，先创建一个新联系人
				if ( this.myStatus == STATUS_IN_NEW ){
					this.newSendMedia((byte)2, filePath, 0);
				}else if ( this.myStatus == STATUS_IN_SEND ){
					this.sendImage(filePath);
				}
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				if ( cursor != null ) cursor.close();
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//call type selected
		if ( CallManager.isCallTypeSelected(requestCode)){
			CallManager.callTypeSelected(this, resultCode);
		}else if ( CallManager.isCallResult(requestCode)){
			CallManager.onCallResult();
			if ( resultCode == CallActivity.CALL_NO_MONEY_CHARGE ||
					resultCode == CallActivity.CALL_NO_MONEY_QUERY){
				this.setResult(resultCode);
				finish();
			}
		}else if ( requestCode == REQ_LOAD_IMAGE ){
			onPickPictureResult(resultCode,data);
		}else if ( requestCode == REQ_TAKE_IMAGE ){
			this.onTakePicturResult(resultCode,data);
		}else if ( requestCode == REQ_PICK_CONTACT_FOR_SMS ){
			this.onPickContactResult(resultCode, data);
		}
	}
	/**
	 * Runs only in RECOMMEND. Without a contact id the invite phone, if any, is appended to the
	 * address field as typed. With an id, the phone comes from the extra or the contact's top
	 * phone and is fed to onPickContactResult as a one-item picker result.
	 */
	private void recommendSetContact(){
		LogManager.i("SMSX", "recommendSetContact");
		if ( this.myStatus != STATUS_IN_RECOMMEND ){
			LogManager.i("SMSX", "not recommend status");
			return;
		}
		long contactId = this.getIntent().getLongExtra("invite_contact_id", -1);
		String phone = this.getIntent().getStringExtra("invite_phone");
		LogManager.i("SMSX", "contactid:%d",contactId);
		if ( contactId < 0 ){
			if ( phone != null ){
				this.newSmsAddr.getEditableText().append(phone);
			}
			return;
		}
		PhoneContact contact = PhoneContactManager.sharedManager().findPhoneContact(contactId);
		if ( contact == null ){
			LogManager.i("SMSX", "contact not found");
			return;
		}
		if ( phone == null )phone = contact.topPhone();
		if ( phone == null ){
			LogManager.i("SMSX", "contact no phone");
			return;
		}
		String[] phones = new String[1];
		long[] ids = new long[1];
		phones[0] = phone;
		ids[0] = contactId;
		Intent data = new Intent();
		data.putExtra("selected_phones", phones);
		data.putExtra("selected_ids", ids);
		this.onPickContactResult(0, data);
	}
	/**
	 * Maps a contact name, as written into the address field, to the phones picked for it. The
	 * parsed flags let the same name appear several times and map to successive phones.
	 */
	private Map<String,List<ContactPhone>> selectDatas;
	/**
	 * Appends "name;" for each picked contact that still exists, adding a ';' first when the
	 * current text is non-empty and does not end in one. Example: "Bob" plus a pick of Ann gives
	 * "Bob;Ann;". Mismatched arrays are ignored.
	 */
	private void onPickContactResult(int resultCode,Intent data){
		// A picker left without a result hands back no data.
		if ( this.newSmsAddr != null && data != null ){
			String[] phones = data.getStringArrayExtra("selected_phones");
			long[] ids = data.getLongArrayExtra("selected_ids");
			if ( phones != null && ids != null && phones.length == ids.length ){
				if ( this.selectDatas == null )this.selectDatas = new HashMap<String,List<ContactPhone>>();
				List<ContactPhone> pickedPhones;
				StringBuffer buffer = new StringBuffer();
				String origString = this.newSmsAddr.getEditableText().toString();
				if ( !origString.isEmpty() && !origString.endsWith(";"))
					buffer.append(";");
				for(int i = 0;i < phones.length;++i){
					PhoneContact contact = PhoneContactManager.sharedManager().findPhoneContact(ids[i]);
					if ( contact == null ) continue;
					buffer.append(contact.name).append(";");
					pickedPhones = this.selectDatas.get(contact.name);
					if ( pickedPhones == null ){
						pickedPhones = new ArrayList<ContactPhone>();
						this.selectDatas.put(contact.name, pickedPhones);
					}
					ContactPhone pickedPhone = new ContactPhone();
					pickedPhone.id = ids[i];
					pickedPhone.phone = phones[i];
					pickedPhone.parsed = false;
					Log.i("IMList", "user select:" + pickedPhone.phone);
					pickedPhones.add(pickedPhone);
				}
				String addr = buffer.toString();
				this.newSmsAddr.getEditableText().append(addr);
				setDefaultSendByUserInput();
			}
		}
	}
	
	/**
	 * Does nothing when only system messages are possible. A service contact is kept on IM;
	 * otherwise the method toggles, and the bar is redrawn.
	 */
	private void switchSendUse(){
		if ( this.sendCanUse == SEND_USE_SYS ) return;
		if ( this.isJalviRoService )
			this.sendUse = SEND_USE_SIP;
		else
			this.sendUse = this.sendUse == SEND_USE_SYS ? SEND_USE_SIP : SEND_USE_SYS;
		this.showJalviRoIMBar();
	}
	//设置缺省的发送使用方式
	private void setDefaultSendBy(){
		if ( this.sendCanUse == SEND_USE_SYS ){
			if ( this.sendUse != SEND_USE_SYS ){
				this.sendUse = SEND_USE_SYS;
				this.showJalviRoIMBar();
			}
		}else{
			if ( this.sendUse != SEND_USE_SIP ){
				this.sendUse = SEND_USE_SIP;
				this.showJalviRoIMBar();
			}
		}
	}
	private void setDefaultTransferBy(){
		if ( this.transferCanUse== SEND_USE_SYS ){
			if ( this.transferUse != SEND_USE_SYS ){
				this.transferUse = SEND_USE_SYS;
				this.showTransferIMBar();
			}
		}else{
			if ( this.transferUse != SEND_USE_SIP ){
				this.transferUse = SEND_USE_SIP;
				this.showTransferIMBar();
			}
		}
	}
	/**
	 * SEND decides from the conversation's sip number, while NEW and TRANSFER parse the address
	 * field. RECOMMEND changes nothing, since sendText forces system messages there.
	 */
	private void setDefaultSendByUserInput(){
		if ( this.myStatus == STATUS_IN_SEND ){
			this.sendCanUse = (this.phoneSms == null || !this.phoneSms.hasSipNumber()) ? SEND_USE_SYS : SEND_USE_SIP;
			this.setDefaultSendBy();
		}else if ( this.myStatus == STATUS_IN_NEW ){
			this.sendCanUse = this.canUseJalviRoSendWithAddrInput() ? SEND_USE_SIP : SEND_USE_SYS;
			this.setDefaultSendBy();
		}else if ( this.myStatus == STATUS_IN_TRANSFER ){
			this.transferCanUse = this.canUseJalviRoSendWithAddrInput() ? SEND_USE_SIP : SEND_USE_SYS;
			this.setDefaultTransferBy();
		}
	}
	/**
	 * The send button caption and background follow the method: SIP gets the IM text and blue
	 * background, and anything else, including NONE, gets the system style.
	 */
	private void setSendBtnType(int type){
		Button btn = (Button)this.findViewById(R.id.sendSMSBtn);
		if ( btn != null ){
			int resId,bgRes;
			resId = type == SEND_USE_SIP ? R.string.send_sms_by_sip : R.string.send_sms_by_sys;
			bgRes = type == SEND_USE_SIP ? R.drawable.btn_bg_blue : R.drawable.send_sms_btn_bg;
			btn.setText(resId);
			AppUtils.changeViewBackground(btn, bgRes);
		}
	}
	/**
	 * The media bar shows only for IM to a non-service contact, since media can go only over IM.
	 */
	private void showJalviRoIMBar(){
		this.showMediaBar(this.sendUse == SmsDetailActivity.SEND_USE_SIP && !this.isJalviRoService);
		this.setSendBtnType(this.sendUse);
		if ( this.sendUse == SmsDetailActivity.SEND_USE_SIP ){
			this.sendContentView.setHint(R.string.hint_of_jalviro_sms);
		}else{
			this.sendContentView.setHint(R.string.input_sms_to_send);
		}
	}
	
	/**
	 * Only the caption changes; any value other than SIP counts as a system send.
	 */
	private void showTransferIMBar(){
		if ( this.transferUse != SEND_USE_SIP )
			this.setTranserButtonCaption(R.string.sms_transfer);
		else
			this.setTranserButtonCaption(R.string.jalviro_transfer);
	}
	
	/**
	 * Built from one address entry. contact and name stay null when the entry was a bare mobile
	 * number with no matching contact.
	 */
	public static class SmsReceiver{
		public String name = null;
		public PhoneContact contact = null;
		public String phone = null;
	}
	/**
	 * A null contact gives a null receiver. Without an explicit phone the contact's top phone is
	 * used.
	 */
	private static SmsReceiver createSmsReceiverWithContact(PhoneContact contact,String phone){
		SmsReceiver receiver;
		if ( contact == null ){
			receiver = null;
		}else{
			receiver = new SmsReceiver();
			receiver.name = contact.name;
			receiver.phone = phone == null ? contact.topPhone() : phone;
			receiver.contact = contact;
		}
		return receiver;
	}
	/**
	 * Only all-digit input is tried. A known contact is used as is; an unknown number is accepted
	 * only when it passes the mobile check, and anything else gives null.
	 */
	private static SmsReceiver createSmsReceiverByPhone(String userInput){
		SmsReceiver receiver = null;
		if ( TextUtils.isDigitsOnly(userInput)){
			PhoneContact contact = PhoneContactManager.sharedManager().findPhoneContact(userInput,null);
			if ( contact != null ){
				//contact exist
				receiver = SmsDetailActivity.createSmsReceiverWithContact(contact,null);
			}else if ( PhoneContact.PhoneNumberAndType.isMobilePhone(userInput)){
				//auto create an sms phone
				receiver = new SmsReceiver();
				receiver.phone = userInput;
			}
		}
		return receiver;
	}
	private static SmsReceiver createSmsReceiverByName(String userInput){
		PhoneContact contact = PhoneContactManager.sharedManager().findPhoneContactByName(userInput);
		return contact != null ? createSmsReceiverWithContact(contact,null) : null;
	}
	/**
	 * Called after each full parse so that the next parse hands out picked phones from the start
	 * again.
	 */
	private void setAllContactPhoneParsedStatus(boolean status){
		if ( this.selectDatas != null ){
			List<ContactPhone> l;
			Iterator<Map.Entry<String,List<ContactPhone>>> it = this.selectDatas.entrySet().iterator();
			while( it.hasNext()){
				l = it.next().getValue();
				for(int i = 0;i < l.size();++i){
					l.get(i).parsed = status;
				}
			}
		}
	}
	/**
	 * Returns the first picked phone for this name that has not been used in the current parse,
	 * and marks it used. Example: Ann picked with phones A then B, input "Ann;Ann;Ann;" gives A,
	 * then B, then null for the third entry, which createSmsReceiver then resolves by name.
	 */
	private SmsReceiver createSmsReceiverBySelect(String userInput){
		SmsReceiver receiver = null;
		Log.i("IMList","Create receiver by select with input:" + userInput);
		if ( this.selectDatas != null ){
			List<ContactPhone> l = this.selectDatas.get(userInput);
			if ( l  != null ){
				ContactPhone phone = null;
				for(int i = 0;i < l.size();++ i){
					phone = l.get(i);
					if ( !phone.parsed ) break;
				}
				// phone stays null only when the list is empty.
				if ( phone == null ) {
					Log.i("IMLIst","can't find phone by:" + userInput);
					return receiver;
				}
				// If the loop ended on a parsed phone, every phone for this name is already used.
				if ( phone.parsed ) {
					Log.i("IMList", "no more phone found by:" + userInput);
					return receiver;
				}
				Log.i("IMList", "get user phone:" + phone.phone);
				phone.parsed = true;
				PhoneContact contact = PhoneContactManager.sharedManager().findPhoneContact(phone.id);
				receiver = SmsDetailActivity.createSmsReceiverWithContact(contact, phone.phone);
			}else{
				Log.i("IMList", "user not select this");
			}
		}
		return receiver;
	}
	
	/**
	 * Lookup order is picked contacts, then the contact name, then digits; the first non-null
	 * result wins.
	 */
	private SmsReceiver createSmsReceiver(String input){
		Log.i("IMList","Create receiver with input:" + input);
		SmsReceiver r = this.createSmsReceiverBySelect(input);
		if ( r == null ){
			r = this.createSmsReceiverByName(input);
			r = r != null ? r : SmsDetailActivity.createSmsReceiverByPhone(input);
		}
		return r;
	}

	/**
	 * Splits the field on ';' and resolves each entry. Entries that fail go to errors, the rest to
	 * receivers. String.split drops trailing empty strings, so "Ann;Bob;" gives two entries, and
	 * an empty field returns with both lists untouched.
	 */
	private void createReceiversWithAddrInput(List<SmsReceiver> receivers,List<String> errors){
		EditText text = (EditText)findViewById(R.id.txtSmsNewAddr);
		String ss = text.getEditableText().toString();
		ss.trim();
		Log.i("CALL", "create receivers with input:" + ss);
		if ( ss.length() == 0 )return;
		String[] entries = ss.split(";");
		if ( entries.length == 0 ) return;
		SmsReceiver r;
		for(int i = 0;i < entries.length;++i){
			r = this.createSmsReceiver(entries[i]);
			if ( r == null ){
				errors.add(entries[i]);
			}else{
				receivers.add(r);
			}
		}
		// Reset at the end so the next parse, which runs on every edit, starts with all picked
		// phones unused.
		this.setAllContactPhoneParsedStatus(false);
	}
	/**
	 * Returns true when there were no errors. Otherwise it shows every bad entry wrapped in <> in
	 * one toast and returns false.
	 */
	private boolean showErrorAddress(List<String> errors){
		StringBuffer buffer = new StringBuffer();
		if ( errors.size() != 0 ){
			buffer.append("地址");
			for(int i = 0;i < errors.size();++i){
				buffer.append("<").append(errors.get(i)).append(">");
			}
			buffer.append("非法");
			Toast.makeText(this, buffer, Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}
	/**
	 * Returns null after showing a toast when media cannot be sent: IM not selected, a bad
	 * address, no receivers, or a non-JalviRo receiver.
	 */
	private List<SmsReceiver> createNewAddrByMedia(){
		List<SmsReceiver> receivers;
		if (this.sendUse != SEND_USE_SIP ){
			Toast.makeText(this, this.getResources().getString(R.string.im_only_to_jalviro),Toast.LENGTH_LONG).show();
			receivers = null;
		}else{
			receivers = new ArrayList<SmsReceiver>();
			List<String> erros = new ArrayList<String>();
			this.createReceiversWithAddrInput(receivers, erros);
			if ( !this.showErrorAddress(erros)){
				receivers = null;
			}else{
				if ( receivers.size() == 0 ){
					Toast.makeText(this, "没有收件人",Toast.LENGTH_LONG).show();
					receivers = null;
				}else if ( !this.canUseJalviRoSendWithSmsReceivers(receivers)){
					Toast.makeText(this,this.getResources().getString(R.string.im_only_to_jalviro),Toast.LENGTH_LONG).show();
					receivers = null;
				}
			}
		}
		return receivers;
	}
	/**
	 * Blank text only shows a toast. Otherwise the input is cleared and the keyboard hidden before
	 * any address check, so NEW receivers are validated after the text has already left the field.
	 */
	private void onSendSMSBtnClick(){
		String sends = this.sendContentView.getEditableText().toString();
		if ( sends.trim().length() == 0 ){
			Toast.makeText(this, "没有内容", Toast.LENGTH_SHORT).show();
			return;
		}
		this.sendContentView.getEditableText().clear();
		InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(this.sendContentView.getWindowToken(),0);
		if ( this.myStatus == STATUS_IN_SEND ){
			this.sendText(sends, this.phoneSms.phone,this.phoneSms.sipNumber);
		}else if ( this.myStatus == STATUS_IN_NEW ){
			List<SmsReceiver> receivers = new ArrayList<SmsReceiver>();
			List<String> erros = new ArrayList<String>();
			this.createReceiversWithAddrInput(receivers, erros);
			if ( !this.showErrorAddress(erros))return;
			if ( receivers.size() == 0 ){
				Toast.makeText(this, "没有收件人",Toast.LENGTH_LONG).show();
				return;
			}else if ( this.sendUse == SEND_USE_SIP && !this.canUseJalviRoSendWithSmsReceivers(receivers)){
				Toast.makeText(this, "某些联系人不是酷聊用户,请选择通过短信发送",Toast.LENGTH_LONG).show();
				return;
			}
			// One receiver turns this screen into that conversation, with service status, title
			// and list reset before sending. Several receivers are each sent the text, then the
			// screen closes.
			if ( receivers.size() == 1 ){
				this.phoneSms = MySmsManager.sharedManager().addPhoneSms(receivers.get(0).phone,false);
				MySmsManager.sharedManager().detailPhoneSms = phoneSms;
				MySmsManager.sharedManager().allread();
				this.myStatus = STATUS_IN_SEND;
				this.setIsJalviRoService(receivers.get(0).phone);
				this.setDetailTitle();
				this.showNewAddrBar(false);
				this.sendText(sends, this.phoneSms.phone,this.phoneSms.sipNumber);
				phoneSms.load(LOAD_MAX_PER_TIME);
				this.setSmsListAdapter();
			}else{
				this.sendText(sends, receivers);
				Toast.makeText(this, "信息已发送", Toast.LENGTH_LONG).show();
				finish();
			}
		}else{
			Toast.makeText(this, "为什么你可以点这里呢", Toast.LENGTH_LONG).show();
		}
	}
	@Override
	public void onPause() {
		LogManager.i("SMSX", "detail activity pause");
		super.onPause();

	}
	/**
	 * Skipped while there is no conversation or no loaded contents.
	 */
	private void reshow(){
		if ( this.phoneSms == null || this.phoneSms.contents == null ) return;
		this.adapter.reshow();
	}
	private void onBackToWordInputBtnClick(){
		this.showWordInputBar(true);
	}
	/**
	 * Before recording, NEW validates that the typed receivers can take IM media, and the other
	 * statuses need a conversation. The recorder is created once and reused.
	 */
	private void onPressToTalkTouched(){
		if ( this.myStatus == STATUS_IN_NEW ){
			List<SmsReceiver> receivers = this.createNewAddrByMedia();
			if ( receivers == null ) return;
		}else{
			if ( this.phoneSms == null ){
				Toast.makeText(this, "没有收件人", Toast.LENGTH_LONG).show();
				return;
			}
		}
		if ( this.recorder == null )
			this.recorder = new SmsAudioRecorder();
		// The audio file is named from the conversation phone, or DEFAULT_PHONE when there is none
		// yet.
		boolean ret = this.recorder.start(SmsMediaFile.createOutAudioFile(this.phoneSms==null?DEFAULT_PHONE:this.phoneSms.phone));
		if ( ret ){
			Toast.makeText(this, "请说话", Toast.LENGTH_LONG).show();
			MyAudioManager.sharedManager().vibrate(100);
		}else{
			Toast.makeText(this, "录音失败", Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * The file name is read before stop(), and the time length after it. A null file name means
	 * recording never produced a file.
	 */
	private void onPressToTalkReleased(){
		if ( this.recorder != null ){
			String fileName = this.recorder.fileName;
			this.recorder.stop();
			if ( fileName == null ){
				Toast.makeText(this, "录音失败", Toast.LENGTH_LONG).show();
			}else{
				if ( this.myStatus == STATUS_IN_NEW ){
					this.newSendMedia((byte)3,fileName,this.recorder.timeLength);
				}else if ( this.myStatus == STATUS_IN_SEND ){
					this.sendAudio(fileName,this.recorder.timeLength);
				}
			}
		}
	}
	
	/**
	 * Dispatches on type (1 text, 2 image, 3 audio); the message is marked read whichever branch
	 * runs.
	 */
	private void sendContentBySysSMS(MySmsManager.SmsContent content){
		content.read = true;
        switch (content.type) {
        case 1:
            this.sendTextContentBySysSMS(content);
            break;
        case 2:
            this.sendImageContentBySysSMS(content);
            break;
        case 3:
            this.sendAudioContentBySysSMS(content);
            break;
        default:
            break;
        }
	}
	/**
	 * divideMessage splits long text into parts, each sent as its own message without sent or
	 * delivery intents. The result is reported to MySmsManager with 0 right after queuing.
	 */
	private void sendTextContentBySysSMS(MySmsManager.SmsContent content){
		SmsManager manager = SmsManager.getDefault();
		List<String> msgs = manager.divideMessage(content.content);
		LogManager.i("SMSX", "send content:%s to phone:%s",content.content,content.phone);
        for(String msg:msgs)
            manager.sendTextMessage(content.phone, null, msg, null, null);
        MySmsManager.sharedManager().sendResult(content, 0);
	}
	
	private void sendImageContentBySysSMS(MySmsManager.SmsContent content){
		System.out.println("send image content");
	}
	
	private void sendAudioContentBySysSMS(MySmsManager.SmsContent content){
		return;
	}
	
	//use by C.Talk
	private void sendContentBySip(MySmsManager.SmsContent content){
		content.read = true;
		Log.i("JalviRoMedia", "content timeLen:" + content.timeLength);
		G4PduManager.sharedManager().sendContent(phoneSms.sipNumber, content);
	}
	
	/**
	 * When forwarding anything other than text, the picker is asked for JalviRo contacts only,
	 * since media can go only over IM.
	 */
	private void selectAddrFromContact(){
		Intent intent = new Intent(this,SmsContactActivity.class);
		// Non-text forwarding asks the picker for JalviRo contacts only.
		if ( this.myStatus == STATUS_IN_TRANSFER && transferContent.type != 1 )
		{
			intent.putExtra("jalviro", true);
		}
		this.startActivityForResult(intent, REQ_PICK_CONTACT_FOR_SMS);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.backToOwner:
			if ( myStatus == STATUS_IN_TRANSFER ){
				this.myStatus = STATUS_IN_SEND;
				this.restoreToNormalDetail();
			}else
				finish();
			break;
		case R.id.smsFaceBtn:
			this.onFaceBtnClick(v);
			break;
		case R.id.moreSpeakerBtn://用麦克风说话（语音发送）
			this.onMoreSpeakerBtnClick();
			break;
		case R.id.moreIconsBtn://表情
			this.onMoreIconsBtnClick();
			break;
		case R.id.moreCameraBtn:
			this.onMoreCameraBtnClick();
			break;
		case R.id.morePicBtn:
			this.onMorePicBtnClick();
			break;
		case R.id.layoutMoreFuncs:
			this.onMoreFuncBtnClick();
			break;
		case R.id.sendSMSBtn:
			this.onSendSMSBtnClick();
			break;
		case R.id.backToWordInputBtn:
			this.onBackToWordInputBtnClick();
			break;
		case R.id.btnAddrFromContact:
			this.selectAddrFromContact();
			break;
		case R.id.btnTransferSend:
			if ( this.myStatus == STATUS_IN_RECOMMEND ){
				this.recommendSend();
			}else if ( myStatus == STATUS_IN_TRANSFER )
				this.transferSend();
			break;
		}
	}
	/**
	 * sendText forces system messages in RECOMMEND, so every valid receiver gets the text.
	 * Afterward the user's phone and the invited phones are posted to the invite server, and the
	 * screen closes.
	 */
	private void recommendSend(){
		List<SmsReceiver> receivers = new ArrayList<SmsReceiver>();
		List<String> erros = new ArrayList<String>();
		this.createReceiversWithAddrInput(receivers, erros);
		if ( !this.showErrorAddress(erros))return;
		if ( receivers.size() == 0 ){
			Toast.makeText(this, "没有收件人", Toast.LENGTH_LONG).show();
		}else{
			Toast.makeText(this, "推荐信息已发送" + receivers.size() + "人", Toast.LENGTH_LONG).show();
			this.sendText(recommend, receivers);
			HttpValue value = new HttpValue();
			value.put("phone", MyInfoManager.sharedManager().phone);
			for(int i = 0 ;i < receivers.size();++i)
				value.put("invite_phone", receivers.get(i).phone);
			HttpManager manager = new HttpManager(JalviRoConfig.sharedConfig().getInviteInfoServer());
			manager.post(value);
			this.finish();
		}
	}
	/**
	 * Forwards transferContent to the parsed receivers and then returns to the conversation view.
	 * Invalid or missing receivers stop it before anything is sent.
	 */
	private void transferSend(){
		List<SmsReceiver> receivers = new ArrayList<SmsReceiver>();
		List<String> erros = new ArrayList<String>();
		this.createReceiversWithAddrInput(receivers, erros);
		if ( !this.showErrorAddress(erros))return;
		if ( receivers.size() == 0 ){
			Toast.makeText(this, "没有收件人", Toast.LENGTH_LONG).show();
		}else{
			// Forwarding by IM needs every receiver to be a JalviRo user. Forwarding by SMS allows
			// text only.
			if ( this.transferUse  == SEND_USE_SIP ){
				if ( !this.canUseJalviRoSendWithSmsReceivers(receivers)){
					Toast.makeText(this, "某些联系人不是酷聊用户", Toast.LENGTH_LONG).show();
					return;
				}
			}else if ( this.transferUse == SEND_USE_SYS){
				if ( this.transferContent.type != 1){
					Toast.makeText(this, "不能通过短信发送多媒体信息", Toast.LENGTH_LONG).show();
					return;
				}
			}
			// Text goes through sendText, which reads transferUse in this status; media goes
			// through the list sendMedia, which checks the network once.
			if ( this.transferContent.type == 1 )
				this.sendText(this.transferContent.content, receivers);
			else
				this.sendMedia(this.transferContent.type,this.transferContent.content,this.transferContent.timeLength, receivers);
			this.restoreToNormalDetail();
			Toast.makeText(this, "信息已经转发", Toast.LENGTH_LONG).show();
			boolean redirected = false;
			if ( this.phoneSms != null ){
				for(int i = 0;i < receivers.size();++i){
					if ( receivers.get(i).phone.equals(this.phoneSms.phone) ){
						redirected = true;
						break;
					}
				}
			}
		}
		
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if ( event.getAction() == MotionEvent.ACTION_DOWN ){
			this.onPressToTalkTouched();
		}else if ( event.getAction() == MotionEvent.ACTION_CANCEL ){
			this.onPressToTalkReleased();
		}else if ( event.getAction() == MotionEvent.ACTION_UP ){
			this.onPressToTalkReleased();
		}
		
		return false;
	}
	@Override
	protected void onDestroy() {
		LogManager.i("SMSX", "SmsDetail destroy");
		MySmsManager.sharedManager().rmvListener(this);
		MySmsManager.sharedManager().showDetail(-1);
		if ( this.phoneSms != null ){
			if (this.phoneSms.phone != null )
				MySmsManager.sharedManager().removeLastEmptyPhoneSms(this.phoneSms.phone);
			this.phoneSms.recycle();
		}
		if ( this.contactPhoto != null )
			this.contactPhoto.recycle();
		contactPhoto = null;
		self = null;
		super.onDestroy();
	}
	
	/**
	 * Picks the incoming or outgoing audio icon in the row by message direction. An unknown
	 * audioStatus (-1 from the helper) leaves the image unchanged.
	 */
	public static void setContentAudioImage(View view,MySmsManager.SmsContent content){
		if ( view instanceof ViewGroup){
			ViewGroup group = (ViewGroup)view;
			int id = R.id.smsInAudio;
			if ( content.isSmsOut() ) id = R.id.smsOutAudio;
			ImageView imageView = (ImageView)group.findViewById(id);
			if ( imageView != null ){
				int resId = getContentAudioImageRes(content);
				if ( resId >= 0 ){
					imageView.setImageResource(resId);
				}
			}
		}
	}
	
	/**
	 * 2 is playing (started or resumed), 1 is paused and 0 is stopped, matching the player
	 * callbacks.
	 */
	private static int getContentAudioImageRes(MySmsManager.SmsContent content){
		if ( content.audioStatus == 2 )
			return R.drawable.sound_broadcast_icon;
		if ( content.audioStatus == 1 )
			return R.drawable.sound_stop_icon;
		if ( content.audioStatus == 0 )
			return R.drawable.sound_icon;
		return -1;
	}
	
	/**
	 * Returns null for a negative or too large index and when nothing is loaded, so callers can
	 * pass unchecked positions.
	 */
	private MySmsManager.SmsContent getContentByIndex(int index){
		if ( index < 0 || this.phoneSms == null ||
				this.phoneSms.contents == null ||
				index >= this.phoneSms.contents.size()) return null;
		return this.phoneSms.contents.get(index);
	}
	
	/**
	 * The model value is always updated; the icon is redrawn only when the message's row is
	 * currently visible.
	 */
	private void setContentAudioStatus(int index,byte status){
		MySmsManager.SmsContent content = getContentByIndex(index);
		if ( content == null ) return;
		content.audioStatus = status;
		View view = this.findContentView(content);
		if ( view != null )
			setContentAudioImage(view, content);
	}
	@Override
	public void onPlayerStarted(int index) {
		Log.i("SMSM", "started");
		this.setContentAudioStatus(index, (byte)2);
	}
	
	@Override
	public void onPlayerStopped(int index,boolean completed) {
		Log.i("SMSM", "stopped");
		this.setContentAudioStatus(index, (byte)0);
	}
	
	@Override
	public void onPlayerResumed(int index) {
		Log.i("SMSM", "resumed");
		this.setContentAudioStatus(index, (byte)2);
	}

	@Override
	public void onPlayerPaused(int index) {
		Log.i("SMSM", "paused");
		this.setContentAudioStatus(index, (byte)1);
	}
	/**
	 * The player is created on first use with this activity as its callback; groupClicked gets
	 * both the list index and the file path stored in content.
	 */
	public void audioClicked(int index){
		MySmsManager.SmsContent content = this.getContentByIndex(index);
		if ( content == null ) return;
		if ( player == null )
			player = new SmsAudioPlayer(this);
		this.player.groupClicked(index, content.content);
	}
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		Log.i("SMSM", "KeyCode:" + keyCode + ",start:" + this.sendContentView.getSelectionStart() + ",end:" + this.sendContentView.getSelectionEnd());
		return false;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ( keyCode == KeyEvent.KEYCODE_BACK){
		    if ( this.myStatus == STATUS_IN_TRANSFER ){
		    	this.myStatus = STATUS_IN_SEND;
		    	this.restoreToNormalDetail();
		    }else
		    	return super.onKeyDown(keyCode, event);
		    return true ;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public void afterTextChanged(Editable s) {}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,int after) {
		Log.i("SMSM", "beforeTextChanged,"+ s + ",start:" + start + ",after:" + after + ",count:" + count);
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before,int count) {
		Log.i("SMSM", "TextChanged," + s.toString() + ",last:" + sendString);
	}
	private void showFacePad(boolean show){
		View v = this.findViewById(R.id.layoutFacePad);
		v.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	/**
	 * The button tag holds a face number from 1 to 31. It is written as a two-digit token, always
	 * 4 characters, and an ImageSpan covers those 4. Example: tag 7 inserts "[07]" at the cursor
	 * and spans ss..ss+4.
	 */
	private void onFaceBtnClick(View v){
		this.showFacePad(false);
		Integer x = (Integer)v.getTag();
		if ( x != null ){
			int ss = this.sendContentView.getSelectionStart();
			StringBuffer token = new StringBuffer();
			int index = x;
			token.append('[');
			if ( index < 10 ) token.append('0');
			token.append(x).append(']');
			this.sendContentView.getEditableText().insert(ss, token);
			ImageSpan span = TextSmsSpanner.createImageSpan(this,index);
			this.sendContentView.getEditableText().setSpan(span, ss, ss + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}
	private void createFacePad(){
		View view = this.findViewById(R.id.layoutFacePad);
		if ( view == null || ! ( view instanceof ViewGroup ))return;
		ViewGroup group = (ViewGroup)view;
		int lines = 5;
		for(int i = 0;i < lines ;++i){
			// The count is the smaller of 7 and the faces left. For i = 4 that is 31 - 28 = 3.
			View v = this.createFaceLine(i * FACE_NUM_PER_LINE, FACE_NUM_PER_LINE > (TOTAL_FACE_NUM - i * FACE_NUM_PER_LINE) ? (TOTAL_FACE_NUM - i * FACE_NUM_PER_LINE) : FACE_NUM_PER_LINE);
			if ( v != null )group.addView(v);
		}
	}
	private View createFaceLine(int base,int count){
		View view= this.getLayoutInflater().inflate(R.layout.layout_sms_face_pad_line, null);
		if (view == null || ! (view instanceof ViewGroup) ) return null;
		ViewGroup group = (ViewGroup)view;
		for(int i = 0;i < count;++i){
			View v = this.createFaceButton(base + i);
			if ( v != null ) group.addView(v);
		}
		return view;
	}
	/**
	 * The tag is index + 1, and the drawable is looked up by name, so index 0 gives "face_01" and
	 * index 30 gives "face_31".
	 */
	private View createFaceButton(int index){
		View view = this.getLayoutInflater().inflate(R.layout.layout_sms_face_btn, null);
		if ( view != null && view instanceof ImageButton){
			ImageButton button = (ImageButton)view;
			button.setTag(index +1);
			String name = "face_";
			if ( index + 1 < 10 ) name += "0";
			name += (index + 1);
			int iconId = this.getResources().getIdentifier(name, "drawable", this.getPackageName());
			button.setImageResource(iconId);
			button.setOnClickListener(this);
		}else
			view = null;
		return view;
	}
	
	/**
	 * Progress runs 0..100: x is total/100 and p = current/x. Example: total 2500, current 1000
	 * gives x = 25 and p = 40. Totals under 100 give x = 0, and the update is skipped to avoid
	 * dividing by zero.
	 */
	private void showRecvProgress(MySmsManager.SmsContent content){
		int max = 100;
		int x = content.total / max;
		if ( x == 0 ) return;
		View v = this.findContentView(content);
		if ( v == null || !( v instanceof ViewGroup))return;
		ViewGroup group = (ViewGroup)v;
		int p = content.current / x;
		//show it
		int id = R.id.smsInImageProgress;
		if ( content.type == 3 )
			id = R.id.smsInAudioProgress;
		View progress = group.findViewById(id);
		ProgressBar bar = (ProgressBar)progress;
		bar.setProgress(p);
	}
	/**
	 * Only visible rows are scanned, newest first, and matched to the message by identity through
	 * the adapter's item index.
	 */
	private View findContentView(MySmsManager.SmsContent content){
		View view = null;
		for(int i = this.listView.getChildCount() - 1;i >= 0;--i){
			view = this.listView.getChildAt(i);
			if ( getViewContent(view) == content ) return view;
		}
		return null;
	}
	
	private MySmsManager.SmsContent getViewContent(View view){
		MySmsManager.SmsContent content = null;
		if ( view != null && this.phoneSms != null && this.phoneSms.contents != null ){
			int index = SmsDetailAdapter.getItemIndex(view);
			if ( index >= 0 && index < this.phoneSms.contents.size())
				content = this.phoneSms.contents.get(index);
		}
		return content;
	}
	@Override
	public boolean onLongClick(View v) {
		if ( v.getId() == R.id.sendSMSBtn)
			this.switchSendUse();
		else if ( v.getId() == R.id.btnTransferSend )
			this.switchTransferUse();
		return true;
	}
	private boolean canUseJalviRoSendWithReceiver(SmsReceiver receiver){
		boolean jalviroUser;
		Log.i("CALL", "can use jalviro:" + receiver.contact);
		// A receiver without a contact never counts as a JalviRo user.
		if ( receiver.contact == null ){
			jalviroUser = false;
		}else{
			jalviroUser = receiver.contact.isJalviRoUser(receiver.phone);
			Log.i("CALL", "can use jalviro:" + receiver.contact.name + ",phone:" + receiver.phone + ",jalviro:" + jalviroUser);
		}
		return jalviroUser;
	}
	private boolean canUseJalviRoSendWithSmsReceivers(List<SmsReceiver> receivers){
		if ( receivers.size() == 0 ) return false;
		// With exactly one receiver, this also updates isJalviRoService as a side effect. That later
		// decides between push sending and direct sending.
		if ( receivers.size() == 1 ) this.setIsJalviRoService(receivers.get(0).phone);
		boolean b = false;
		// IM is usable only if every receiver is a JalviRo user. One failure stops the loop and
		// returns false.
		for(int i = 0;i < receivers.size();++i){
			b = this.canUseJalviRoSendWithReceiver(receivers.get(i));
			if ( !b ) break;
		}
		return b;
	}
	/**
	 * Any unresolved entry, or no entries at all, means IM cannot be used.
	 */
	private boolean canUseJalviRoSendWithAddrInput(){
		List<SmsReceiver> receivers = new ArrayList<SmsReceiver>();
		List<String> errors = new ArrayList<String>();
		this.createReceiversWithAddrInput(receivers, errors);
		if ( errors.size() != 0 )return false;
		return this.canUseJalviRoSendWithSmsReceivers(receivers);
	}
	
	/**
	 * Only text forwards can switch method, and only when every address is a JalviRo user. A service
	 * contact stays on IM.
	 */
	private void switchTransferUse(){
		if ( this.myStatus!= STATUS_IN_TRANSFER || this.transferContent.type != 1 )
			return;
		if ( !this.canUseJalviRoSendWithAddrInput() )
			return;
		if ( !this.isJalviRoService )
			this.transferUse = this.transferUse == SEND_USE_SIP ? SEND_USE_SYS : SEND_USE_SIP;
		else
			this.transferUse = SEND_USE_SIP;
		if ( this.transferUse == SEND_USE_SIP ){
			this.setTranserButtonCaption(R.string.jalviro_transfer);
		}else{
			this.setTranserButtonCaption(R.string.sms_transfer);
		}
	}
	@Override
	public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
		
	}
	
	/**
	 * load returns the position to select after older messages are added, so the view stays where
	 * the user was instead of jumping.
	 */
	private void loadNextSms(){
		int pos = this.phoneSms.load(LOAD_MAX_PER_TIME);
		this.adapter.loading = false;
		this.adapter.reshow();
		this.listView.setSelection(pos);
	}
	/**
	 * Offers call and message items when a phone span stored its number in the view's tag. The tag
	 * is cleared afterward so the next long press on that view falls back to the message menu.
	 */
	private boolean addSmsTelSpanMenu(ContextMenu menu,View v){
		boolean b = false;
		Object o = v.getTag(R.id.sms_text_tel_span_phone);
		if ( o != null && o instanceof  String ){
			String phone = (String)o;
			menu.setHeaderTitle(phone);
			Intent intent = new Intent();
			intent.putExtra("sms_phone", phone);
			menu.add(1,11,0,"拨打" + phone).setIntent(intent);
			menu.add(1,12,0,"发信息给" + phone).setIntent(intent);
			v.setTag(R.id.sms_text_tel_span_phone, null);
			b = true;
		}
		return b;
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		Log.i("CALL", "create pop menu");
		super.onCreateContextMenu(menu, v, menuInfo);
		if ( !this.addSmsTelSpanMenu(menu, v) ){
			Object o = v.getTag();
			if ( o != null && o instanceof Integer ){
				int index = (Integer)o;
				Log.i("CALL", "create pop menu of:" + index);
				MySmsManager.SmsContent content = getContentByIndex(index);
				Log.i("CALL", content.id + ",outgoing:" + content.isSmsOut() + ",recv:" + content.getStatus() + ",send:" + content.getStatus());
				// No menu for a message still in progress. Resend is offered only for an outgoing
				// message that is not in the system store and did not succeed; sending it as a
				// system message is offered only for text.
				if ( !content.isSmsStatusDoing()){
					menu.setHeaderTitle("信息");
					Intent intent = new Intent();
					intent.putExtra("position", index);
					menu.add(1,1,0,"删除").setIntent(intent);
					menu.add(1,2,0,"转发").setIntent(intent);
					if ( content.isSmsOut() && !content.isSmsInSysDB() && !content.isSmsStatusSuccess()){
						menu.add(1,3,0,"重发").setIntent(intent);
						if ( content.type == 1 )
							menu.add(1,4,0,"通过短信发送").setIntent(intent);
					}
				}
			}
		}
	}
	
	private void transferIM(int pos){
		MySmsManager.SmsContent content = getContentByIndex(pos);
		if ( content != null ){
			//转发，进入新信息选择界面
			this.showTransferView(content);
		}
	}
	/**
	 * An IM resend needs a sip number and shows the new status before sending. A system resend
	 * records the changed method with updateBy(0) first.
	 */
	public void resendIM(int pos,byte sendBy){
		MySmsManager.SmsContent content = getContentByIndex(pos);
		if ( content != null ){
			if ( sendBy == SEND_USE_SIP ){
				if ( this.phoneSms.hasSipNumber() ){
					content.updateStatus(1);
					this.adapter.reshow();
					this.sendContentBySip(content);
				}
			}else{
				content.updateBy(0);
				this.sendContentBySysSMS(content);
			}
		}
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent = item.getIntent();
		int pos = intent.getIntExtra("position", -1);
		String phone = intent.getStringExtra("sms_phone");
		switch (item.getItemId()) {
        case 1:
			if ( this.phoneSms != null){
				MySmsManager.sharedManager().delSmsContent(this.phoneSms.phone,pos);
				this.phoneSms.load(1);
				this.adapter.reshow();
				listView.setSelection(pos);
			}
            break;
        case 2:
        	this.transferIM(pos);
        	break;
        case 3:
        	this.resendIM(pos,SEND_USE_SIP);
        	break;
        case 4:
        	this.resendIM(pos, SEND_USE_SYS);
        	break;
        case 11:
        	this.call(phone);
        	break;
        case 12:
        	this.reinit(phone);
        	break;
        default:
            break;
		}
		Log.i("IMList", "menu:" + pos);
		item.setIntent(null);
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Service contacts are called directly and show the service hours when that fails. Other
	 * numbers are stored for CallManager and the call type chooser is opened.
	 */
	private void call(String phone){
		if ( phone != null ){
			if ( PhoneContactManager.sharedManager().isJalviRoServiceContact(phone)){
				if ( !CallManager.callJalviRoServiceContact(this,phone,false,false)){
					Toast.makeText(this, "客服工作时间为:" + CallManager.getJalviRoServiceTimeText(), Toast.LENGTH_LONG).show();
				}
			}else{
				PhoneDataManager.sharedManager().callNumber= phone;
				CallManager.selectCallType(this);
			}
		}
	}
	
	/**
	 * Switches this screen in place to the conversation with that phone: it loads the first page,
	 * makes it the read detail conversation, and points the adapter at the new data, photo and
	 * avatar id before redrawing.
	 */
	private void reinit(String phone){
		if ( phone != null ){
			this.phoneSms = MySmsManager.sharedManager().addPhoneSms(phone, false);
			LogManager.i("SMSX", "Reinit of phone:%s,phoneSms:%s",phone,this.phoneSms.toString());
			this.phoneSms.load(LOAD_MAX_PER_TIME);
			MySmsManager.sharedManager().detailPhoneSms = this.phoneSms;
			MySmsManager.sharedManager().allread();
			this.adapter.phoneSms = this.phoneSms;
			this.setDetailTitle();
			this.prepareSmsPhoto();
			this.adapter.photo = this.contactPhoto;
			this.adapter.resId = this.resId;
			this.setDefaultSendByUserInput();
			this.adapter.reshow();
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView arg0, int scrollState) {
		if ( this.listView == null ) return;
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            // Make sure the last item is visible
        	if ( this.phoneSms != null && this.phoneSms.contents != null ){
        		int pos = this.listView.getLastVisiblePosition();
        		Log.i("CALL", "pos:" + pos + ",total:" + this.phoneSms.contents.size());
        		if ( pos >= this.phoneSms.contents.size())
        			this.listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        		else
        			this.listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        	}
        }
        // Reaching the top with older messages still unloaded fetches the next page.
        if ( this.phoneSms.hasMore){
			int pos = this.listView.getFirstVisiblePosition();
			if ( pos == 0 ){
				this.adapter.loading = true;
				this.loadNextSms();
			}
		}
	}

	/**
	 * Shows exactly one of the text, image or audio previews for the forwarded message's type.
	 */
	private void showTransferContent(){
		View textView = this.findViewById(R.id.smsTransferText);
		View imageView = this.findViewById(R.id.smsTransferImage);
		View audioView = this.findViewById(R.id.smsTransferAudioLayout);
		switch(this.transferContent.type){
		case 1:
			imageView.setVisibility(View.GONE);
			audioView.setVisibility(View.GONE);
			textView.setVisibility(View.VISIBLE);
			this.showTransferText((TextView)textView,this.transferContent);
			break;
		case 2:
			textView.setVisibility(View.GONE);
			audioView.setVisibility(View.GONE);
			imageView.setVisibility(View.VISIBLE);
			this.showTransferImage((ImageView)imageView, this.transferContent);
			break;
		case 3:
			textView.setVisibility(View.GONE);
			imageView.setVisibility(View.GONE);
			audioView.setVisibility(View.VISIBLE);
			this.showTransferAudio((ViewGroup)audioView, this.transferContent);
			break;
		}
	}
	
	private void showTransferText(TextView view,MySmsManager.SmsContent content){
		view.setText(content.content);
	}
	private void showTransferImage(ImageView view,MySmsManager.SmsContent content){
		Bitmap bm = content.loadBitmap();
		view.setImageBitmap(bm);
	}
	private void showTransferAudio(ViewGroup group,MySmsManager.SmsContent content){
		TextView textView = (TextView)group.findViewById(R.id.smsTransferAudioTimeLength);
		textView.setText(content.getTimeLengthString());
	}
	
	private void showRecommendContent(){
		View textView = this.findViewById(R.id.smsTransferText);
		View imageView = this.findViewById(R.id.smsTransferImage);
		View audioView = this.findViewById(R.id.smsTransferAudioLayout);
		imageView.setVisibility(View.GONE);
		audioView.setVisibility(View.GONE);
		textView.setVisibility(View.VISIBLE);
		((TextView)textView).setText(this.recommend);
	}
	
	/**
	 * No long click is registered here, so the method cannot be switched; sendText forces system
	 * messages in this status anyway.
	 */
	private void showRecommendView(){
		View v = this.findViewById(R.id.layoutSmsSendContent);
		if ( v != null )v.setVisibility(View.GONE);
		v = this.findViewById(R.id.layoutSmsTransferContent);
		if ( v != null )v.setVisibility(View.VISIBLE);
		this.setTranserButtonCaption(R.string.jalviro_recommend);
		this.showRecommendContent();
		this.setDetailTitle();
		this.setTransferButtonListener(false);
	}
	private void showTransferView(MySmsManager.SmsContent content){
		// The status is set before the address field is cleared, so the edit listener recomputes
		// the transfer fields and not the conversation's.
		this.myStatus = STATUS_IN_TRANSFER;
		this.transferContent = content;
		//发送方式默认置为NONE，迫使在地址输入完成后重定位
		this.transferCanUse = SEND_USE_SYS;
		this.transferUse = SEND_USE_NONE;
		this.prepareAddrText();
		newSmsAddr.getEditableText().clear();
		View v = this.findViewById(R.id.layoutSmsSendContent);
		if ( v != null )v.setVisibility(View.GONE);
		v = this.findViewById(R.id.layoutSmsTransferContent);
		if ( v != null )v.setVisibility(View.VISIBLE);
		this.showTransferContent();
		this.setDetailTitle();
		// Media can only be forwarded over IM, so it starts on SIP; text starts on system messages
		// and can be switched by long click.
		if ( this.transferContent.type != 1 ){
			this.setTranserButtonCaption(R.string.jalviro_transfer);
			this.transferUse = SEND_USE_SIP;
		}else{
			this.setTranserButtonCaption(R.string.sms_transfer);
			this.transferUse = SEND_USE_SYS;
		}
		this.setTransferButtonListener(true);
	}
	
	private void setTranserButtonCaption(int resId){
		Button button = (Button)this.findViewById(R.id.btnTransferSend);
		if ( button != null ) button.setText(resId);
	}
	
	/**
	 * Long click is enabled only for forwarding, where switchTransferUse applies.
	 */
	private void setTransferButtonListener(boolean longClick){
		Button button = (Button)this.findViewById(R.id.btnTransferSend);
		if ( button != null ) {
			button.setOnClickListener(this);
			if ( longClick )button.setOnLongClickListener(this);
		}
	}
	
	/**
	 * Hides the address and forward views and shows the compose area again. transferContent is
	 * dropped, while sendUse is kept as it was.
	 */
	private void restoreToNormalDetail(){
		this.myStatus = STATUS_IN_SEND;
		this.transferContent = null;
		View v = this.findViewById(R.id.layoutSmsAddr);
		if ( v != null )v.setVisibility(View.GONE);
		v = this.findViewById(R.id.layoutSmsSendContent);
		if ( v != null )v.setVisibility(View.VISIBLE);
		v = this.findViewById(R.id.layoutSmsTransferContent);
		if ( v != null ) v.setVisibility(View.GONE);
		this.setDetailTitle();
	}
	
	/**
	 * True only for an IM send that failed; a failed system send gives no prompt.
	 */
	private static boolean isStatusSendFail(int status){
    	return MySmsManager.SmsContent.isStatusBySip(status) && MySmsManager.SmsContent.isStatusFail(status);
    }
	
	/**
	 * Only text is offered a retry. The message is queued in SmsPushManager first, then the
	 * dialog's buttons, routed to onClick(DialogInterface, int), choose to keep waiting or to send
	 * as a system message; Back marks the choice as unselected.
	 */
	private void promptSendFailed(MySmsManager.SmsContent content){
		if ( content.type == 1 ){
			SmsPushManager.sharedManager().putContent(content);
			Dialog dlg = new AlertDialog.Builder(this)
			.setTitle(R.string.sms_user_not_login)
			.setMessage(R.string.sms_user_not_login_message)
			.setIcon(R.drawable.status_level)
			.setPositiveButton(R.string.sms_continue_send, this)
			.setNegativeButton(R.string.sms_sys_send, this).create();
			dlg.setOnKeyListener(new DialogInterface.OnKeyListener(){
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if ( keyCode == KeyEvent.KEYCODE_BACK ){
						SmsPushManager.sharedManager().cacheSend(SmsPushManager.SMS_UNSELECT);
					}
					return false;
				}
			});
			dlg.show();
		}
	}
	
    @Override
    public void dataRefreshed(byte dataType, Object obj, int status,boolean initialized) {
    	if ( dataType == 2 ){
    		if ( obj == null ){
    			LogManager.i("SMSX", "SmsRefreshed,no content");
    			if ( this.phoneSms !=null ) this.phoneSms.recycle();
    			this.phoneSms = MySmsManager.sharedManager().detailPhoneSms;
    			this.adapter.phoneSms = this.phoneSms;
    			MySmsManager.sharedManager().allread();
    			this.reshow();
    		}else{
    			MySmsManager.SmsContent content = (MySmsManager.SmsContent)obj;
    			if ( this.phoneSms != null && content.phone.equals(this.phoneSms.phone)){
    				LogManager.i("SMSX", "SmsRefreshed,status:%08X,id:%s,thread:%s",status,content.id,Thread.currentThread());
    				if ( MySmsManager.SmsContent.isStatusRecving(status)){
    					this.showRecvProgress(content);
    				}else{
    					if (isStatusSendFail(status))
    						this.promptSendFailed(content);
    					LogManager.i("SMSX", "Data updated,reshow");
    					this.reshow();
    				}
    			}
    		}
		}
    }
    /**
     * One picked phone of a contact; parsed marks it as already given to an entry during the
     * current address parse.
     */
    private static class ContactPhone{
    	public long id;
    	public String phone;
    	public boolean parsed;
    }
	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch(which){
		case DialogInterface.BUTTON_POSITIVE:
			SmsPushManager.sharedManager().cacheSend(SmsPushManager.SMS_CONTINUE_SEND);
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			SmsPushManager.sharedManager().cacheSend(SmsPushManager.SMS_SEND_USE_SYS);
			break;
		}
	}
	
}
