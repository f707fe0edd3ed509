/*
 * Shows the list of SMS conversations in a main-screen tab, backed by SmsAdapter and the
 * MySmsManager singleton, which reports changes back through dataRefreshed. initialize registers
 * this tab as a listener and starts SMS monitoring and push. Selecting the tab sets
 * SmsNotification.smsUISelected, cancels notifications and clears unread marks; unselecting clears
 * the flag. Item clicks, the create command and context menu item 1 all open SmsDetailActivity,
 * and every result returns to onResultCode, which reshows the list.
 */
package com.jalviro.ui;

import android.content.Intent;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.jalviro.R;
import com.jalviro.data.CallManager;
import com.jalviro.data.DataNotification;
import com.jalviro.data.MySmsManager;
import com.jalviro.data.MySmsManager.PhoneSms;
import com.jalviro.data.MySmsManager.SmsContent;
import com.jalviro.data.PhoneContactManager;
import com.jalviro.data.PhoneDataManager;
import com.jalviro.data.SmsNotification;
import com.jalviro.data.SmsPushManager;
import com.jalviro.data.Statistics;
import com.jalviro.phone.PhoneService;

public class SmsUI extends TabContentUI implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, DataNotification {
    private SmsAdapter adapter;

    public SmsUI(int id, MainActivity activtiy) {
        super(id, activtiy);
        setSmsAdapter();
    }

    @Override
    protected void initialize() {
        MySmsManager.sharedManager().addListener(this);
        MySmsManager.sharedManager().monitorSms();
        SmsPushManager.sharedManager().start();
        ViewGroup titleBar = showTitleBar(R.id.smsTitle, true);
        setTitle(titleBar, R.string.sms);
        showTopCommand(titleBar, true, R.string.create);
        showTopHelp(titleBar, true);
    }


    @Override
    protected void onTopCommand() {
        // Unlike showSmsDetail, no phone_sms_index extra is sent.
        Intent intent = new Intent(owner.get(), SmsDetailActivity.class);
        startActivityForResult(intent, getRequestCode(0));
    }


    @Override
    public void selected() {
        super.selected();
        Statistics.switchToSms(owner.get());
        SmsNotification.smsUISelected = true;
        SmsNotification.cancelNotify();
        MySmsManager.sharedManager().clearUnRead();

    }

    @Override
    public void unselected() {
        super.unselected();
        SmsNotification.smsUISelected = false;

    }


    private void setSmsAdapter() {
        adapter = new SmsAdapter(owner.get());
        ListView lv = (ListView) owner.get().findViewById(R.id.smsList);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);
        lv.setOnItemLongClickListener(this);
        // Registering the list for context menus is what the false result of onItemLongClick
        // relies on.
        owner.get().registerForContextMenu(lv);
        lv.setTag(Integer.toString(id));
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {

        Log.i("SMSM", "Sms item click:" + index);
        showSmsDetail(index);

    }

    private void showSmsDetail(int index) {
        Intent intent = new Intent(owner.get(), SmsDetailActivity.class);
        intent.putExtra("phone_sms_index", index);
        startActivityForResult(intent, getRequestCode(0));
    }

    /**
     * Opens details only when the manager returns a non-negative index; a negative result opens
     * nothing.
     */
    public void showSmsDetailWhenOnlyOne() {
        int index = MySmsManager.sharedManager().getUnReadPhoneOneIndex();
        if (index >= 0) {
            showSmsDetail(index);

        }
    }


    /**
     * Request and result codes are ignored, and every return reshows the list.
     */
    @Override
    public void onResultCode(int requestCode, int resultCode, Intent data) {
        adapter.reshow();

    }

    /**
     * The position comes from the ListView's menu info, and the group id is this tab's id. Items 4
     * and 5 (add or update a contact) are added only when the conversation has no name.
     */
    @Override
    public void createPopupMenu(ContextMenu menu,
                                ContextMenu.ContextMenuInfo menuInfo) {

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int pos = info.position;
        PhoneSms phoneSms = MySmsManager.sharedManager().getPhoneSms(pos);
        // A position with no conversation, or a conversation with no latest message, gets no menu.
        if (phoneSms == null || phoneSms.lastedSmsContent == null) {
            return;
        }
        SmsContent smsContent = phoneSms.lastedSmsContent;
        String title = smsContent.hasName() ? smsContent.name : smsContent.phone;
        menu.setHeaderTitle(title);

        menu.add(id, 1, 0, "查看短信");
        menu.add(id, 2, 0, "删除短信");
        menu.add(id, 3, 0, "呼叫");
        if (!phoneSms.hasName()) {
            menu.add(id, 4, 0, "添加联系人");
            menu.add(id, 5, 0, "更新到联系人");
        }
    }

    /**
     * Item ids match those added in createPopupMenu: 1 opens the detail screen, 2 deletes every
     * message of the conversation, 3 places a call, and 4 and 5 add or update a contact.
     */
    @Override
    public void menuItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int pos = info.position;
        PhoneSms phoneSms = MySmsManager.sharedManager().getPhoneSms(pos);
        if (phoneSms == null) {
            return;
        }
        MainActivity mainActivity = owner.get();
        if (mainActivity == null) {
            return;
        }
        switch (item.getItemId()) {

            case 1:
                Intent intent = new Intent(owner.get(), SmsDetailActivity.class);
                intent.putExtra("phone_sms_index", pos);
                startActivityForResult(intent, getRequestCode(0));
                break;
            case 2:
                MySmsManager.sharedManager().delPhoneSms(pos);
                adapter.reshow();
                Toast.makeText(PhoneService.getPhoneService(), "已删除该号码所有短信", Toast.LENGTH_LONG).show();
                break;
            case 3:
                // Service contacts are called directly. For other numbers, selectCallType takes no
                // number argument, so the number is placed in PhoneDataManager.callNumber first.
                if (PhoneContactManager.sharedManager().isJalviRoServiceContact(phoneSms.phone)) {
                    CallManager.callJalviRoServiceContact(owner.get(), phoneSms.phone, true, false);

                } else {
                    PhoneDataManager.sharedManager().callNumber = phoneSms.phone;
                    CallManager.selectCallType(owner.get());
                }
                break;
            case 4:
                mainActivity.addContact(phoneSms.phone);
                break;
            case 5:
                mainActivity.updateContact(phoneSms.phone);
            default:
                break;

        }

    }

    /**
     * Returning false leaves the long press unhandled, so the ListView goes on to open its context
     * menu.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        return false;
    }

    @Override
    public void dataRefreshed(byte type, Object obj, int status, boolean hasMore) {
        Log.i("IMList", "sms ui data refreshed,type:" + type);
        // Only type 2 notifications are handled. An update for a message still being received
        // (non-null obj with a receiving status) is skipped, and the refresh header is hidden once
        // hasMore is false.
        if (type == 2) {
            if (obj == null || !SmsContent.isStatusRecving(status)) {
                if (!hasMore) {
                    owner.get().findViewById(R.id.refreshheader_sms).setVisibility(View.GONE);

                }
                adapter.reshow();
            }
        }
    }
}
