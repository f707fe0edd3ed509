/*
 * Lets the user pick mobile numbers from the phone's contacts and hands them back to the caller.
 * onCreate reads the "jalviro" extra and builds the adapter, which fills its rows from the contact
 * manager at once. Each change to the search text rebuilds the rows, either as the full list or
 * through the shared matcher. A tap toggles a number in the selection. The back key and the OK
 * button both pack the selected numbers and their contact ids into the result intent. The activity
 * also listens for contact data refreshes and re-applies the current filter when one arrives.
 */
package com.jalviro.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalviro.R;
import com.jalviro.data.DataNotification;
import com.jalviro.data.PhoneContact;
import com.jalviro.data.PhoneContactManager;
import com.jalviro.data.PhoneNumberMatch;
import com.jalviro.data.PhoneNumberMatch.MatchedResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class SmsContactActivity extends Activity implements AdapterView.OnItemClickListener, OnClickListener, DataNotification {

    /**
     * Owns the visible rows and the selection. The selection is keyed by phone number string and
     * prepare never clears it, so picks survive when the filter changes and are still shown once
     * their rows reappear.
     */
    private static class SmsContactAdapter extends BaseAdapter {
        /**
         * Weak reference to the activity, used to inflate rows and to read highlight colors.
         */
        private WeakReference<SmsContactActivity> owner;
        private List<PhoneNumberMatch.MatchedResult> contacts;
        /**
         * Selected number mapped to the id of the contact it came from. Because the key is the
         * number, the same number listed under two contacts counts as a single selection.
         */
        private Map<String, Long> selectPhones;
        // only JalviRo users are listed and a single contact can be selected
        private boolean jalviro;

        public SmsContactAdapter(SmsContactActivity activity, boolean jalviro) {
            owner = new WeakReference<SmsContactActivity>(activity);
            contacts = new ArrayList<PhoneNumberMatch.MatchedResult>();
            selectPhones = new HashMap<String, Long>();
            this.jalviro = jalviro;
            // Rows are filled here so that getCount is already correct when onCreate builds the
            // hint text.
            prepareAll();
        }
        public int getSelectCount() {
            return selectPhones.size();
        }
        /**
         * Copies the map into two parallel arrays, so phones[i] belongs to ids[i]. The order is
         * the HashMap iteration order, not the order of selection. An empty selection gives two
         * zero-length arrays.
         */
        public SelectPhone getSelectPhones() {
            Set<Entry<String, Long>> set = selectPhones.entrySet();
            Iterator<Entry<String, Long>> it = set.iterator();

            SelectPhone selectPhone = new SelectPhone();

            selectPhone.phones = new String[set.size()];
            selectPhone.ids = new long[set.size()];

            int i = 0;
            while(it.hasNext()) {
                Entry<String, Long> entry = it.next();
                selectPhone.phones[i] = entry.getKey();
                selectPhone.ids[i] = entry.getValue();

                i++;
            }

            return selectPhone;
        }
        public void prepare(String userInput) {
            // Null or empty text shows every qualifying number. Any other text runs a matcher
            // query.
            if (!TextUtils.isEmpty(userInput)) {
                prepareQuery(userInput);
            } else {
                prepareAll();
            }
            this.notifyDataSetChanged();
        }
        /**
         * One row per qualifying mobile number, so a contact with two mobile numbers shows two
         * rows. In jalviro mode a number also needs a non-empty sipNumber.
         */
        private void prepareAll() {
            // Cleared first so each call replaces the rows rather than appending to them.
            contacts.clear();
            List<PhoneContact> list = PhoneContactManager.sharedManager().getPhoneContactList();
            // A null list from the manager leaves the adapter with zero rows.
            if (list != null) {
                for(PhoneContact contact : list) {
                    for(int i = 0; i<contact.phoneNumbers.size(); i++) {
                        PhoneContact.PhoneNumberAndType numberAndType = contact.phoneNumbers.get(i);
                        if (numberAndType.isMobilePhone() && (!jalviro || !TextUtils.isEmpty(numberAndType.sipNumber))) {
                            PhoneNumberMatch.MatchedResult result = new PhoneNumberMatch.MatchedResult();
                            result.isCallRecord = false;
                            result.matchedPhone = numberAndType.phoneNumber;
                            result.phoneContact = contact;

                            contacts.add(result);
                        }
                    }
                }
            }
        }
        private void prepareQuery(String userInput) {
            contacts.clear();

            // The matcher is a shared singleton, so its mask is set, queried and then cleared at
            // the end of this method. Skipping the clear would leave this mask behind for the next
            // query.
            PhoneNumberMatch.sharedMatch().addExactMask(userInput);
            List<PhoneNumberMatch.MatchedResult> list = PhoneNumberMatch.sharedMatch().queryContactsOnly();
            if (list != null) {
                for (PhoneNumberMatch.MatchedResult result : list) {
                    // Call-record results and results with no contact are dropped.
                    if(result.isCallRecord == false && result.phoneContact != null) {
                        // When the match carries a specific number, that number alone becomes one
                        // row. It must be mobile and, in jalviro mode, belong to a JalviRo user.
                        if (!TextUtils.isEmpty(result.matchedPhone)) {
                            if (PhoneContact.PhoneNumberAndType.isMobilePhone(result.matchedPhone)
                                    && (!jalviro || result.phoneContact.isJalviRoUser(result.matchedPhone))) {
                                contacts.add(result);
                            }
                        } else {
                            // A match with no number, such as a name match, expands into one row
                            // per qualifying mobile number. Each row copies the match type and
                            // highlight indexes, so the name highlighting appears on every row of
                            // that contact.
                            for(int i = 0; i<result.phoneContact.phoneNumbers.size(); i++) {
                                PhoneContact.PhoneNumberAndType numberAndType = result.phoneContact.phoneNumbers.get(i);
                                if (numberAndType.isMobilePhone() && (!jalviro || !TextUtils.isEmpty(numberAndType.sipNumber))) {
                                    PhoneNumberMatch.MatchedResult newResult = new PhoneNumberMatch.MatchedResult();
                                    newResult.isCallRecord = false;
                                    newResult.matchedPhone = numberAndType.phoneNumber;
                                    newResult.phoneContact = result.phoneContact;
                                    newResult.matchedType = result.matchedType;
                                    newResult.highlightIndexesForName = result.highlightIndexesForName;
                                    newResult.highlightIndexesForNumberOrPinyin = result.highlightIndexesForNumberOrPinyin;

                                    contacts.add(newResult);
                                }
                            }
                        }
                    }
                }
            }
            PhoneNumberMatch.sharedMatch().clear();
        }

        public void unselectAll() {
            selectPhones.clear();
        }

        /**
         * Toggles the row's number. Returns true only when it becomes selected. Out-of-range
         * positions change nothing. In jalviro mode a new pick clears the others first, so at most
         * one stays selected.
         */
        public boolean selectContact(int position) {
            boolean select = false;
            // Positions at or past the row count leave the selection untouched and return false.
            if (position < contacts.size()) {
                MatchedResult result = contacts.get(position);
                // Looked up by number, so a row counts as selected even when the number was picked
                // on a different row or under an earlier filter.
                Long selectedId = selectPhones.get(result.matchedPhone);
                if (selectedId == null) {
                    if (jalviro) {
                        unselectAll();
                    }
                    // Stores the contact id of this row, which is later returned beside the
                    // number.
                    selectPhones.put(result.matchedPhone, result.phoneContact.id);
                    select = true;
                } else {
                    selectPhones.remove(result.matchedPhone);
                }
            }
            return select;
        }
        @Override
        public int getCount() {
            return contacts.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are reached only by position through contacts; getItem and getItemId return
            // placeholders, and onItemClick never reads the id.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView==null) {
                // Recycled views are reused as they are; setItemData rewrites the name, number,
                // photo and selection icon, so no state from another row stays visible.
                convertView = owner.get().getLayoutInflater().inflate(R.layout.layout_sms_contact_item, null);
            }
            setItemData(position, (ViewGroup)convertView);
            return convertView;
        }
        private void setItemData(int position, ViewGroup convertView) {
            MatchedResult result = contacts.get(position);
            if (result != null) {
                // Tag is the contact id and the number joined by a dash; contact 7 with number
                // "555" gives "7-555".
                convertView.setTag(result.phoneContact.id + "-" + result.matchedPhone);
                setItemImage(result, convertView);
                setUserName(result,convertView, result.highlightIndexesForName);
                // Number highlighting is applied only when matchedType is 2. Every other type
                // passes null, so the number is shown plain while the name may still be
                // highlighted.
                if (result.matchedType == 2) {
                    setUserPhone(result.matchedPhone, convertView, result.highlightIndexesForNumberOrPinyin);
                } else {
                    setUserPhone(result.matchedPhone, convertView, null);
                }
                setSelectImage(result, convertView);
            }
        }
        private void setSelectImage(MatchedResult result, ViewGroup v) {
            ImageView iv = (ImageView) v.findViewById(R.id.newSmsContactSelect);
            Long selectedId = selectPhones.get(result.matchedPhone);
            if (selectedId==null) {
                iv.setImageResource(R.drawable.choose_a_good_icon);
            } else {
                iv.setImageResource(R.drawable.choose_a_good_icon_on);
            }
        }
        private void setItemImage(MatchedResult result, ViewGroup v) {
            Bitmap bitmap = PhoneContactManager.sharedManager().getContactPhoto(result.phoneContact);
            final ImageView imageView = (ImageView) v.findViewById(R.id.contactImage);
            // The bitmap shown before is kept in the view's tag. It is recycled before the new one
            // is set.
            Bitmap bitmapOld = (Bitmap) imageView.getTag();
            if (bitmapOld != null) {
                bitmapOld.recycle();
            }
            // The tag is cleared before the branch, so a row that falls back to the placeholder
            // image holds no bitmap to recycle the next time it is reused.
            imageView.setTag(null);
            if (bitmap == null) {
                imageView.setImageResource(R.drawable.icon_single_photo);
            } else {
                imageView.setTag(bitmap);
                imageView.setImageBitmap(bitmap);
            }
        }
        /**
         * Colors the whole string with the non-matching color, then covers each highlighted index
         * with the matching color for that one character. For "Anna" with highlights [0, 2], "A"
         * and the second "n" get the matching color. Indexes at or past the length are skipped.
         * Nothing is colored if the list is null or the activity is gone.
         */
        private void setSpanStringHighlighted(SpannableString ss, List<Integer> highlights) {
            if (highlights != null) {
                final Activity activity = owner.get();
                if (activity != null) {
                    ss.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.dial_contact_unfit)), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    for(int h : highlights) {
                        if (h<ss.length()) {
                            ss.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.dial_contact_fit)), h, h+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }
            }
        }
        private void setUserName(MatchedResult result , ViewGroup v, List<Integer> highLight) {
            final TextView tv = (TextView) v.findViewById(R.id.contactUserName);
            // An empty highlight list is treated like null, and the name is shown as plain text.
            if (highLight != null && highLight.size()!=0) {
                SpannableString ss = new SpannableString(result.phoneContact.name);
                setSpanStringHighlighted(ss, highLight);
                tv.setText(ss);
            } else {
                tv.setText(result.phoneContact.name);
            }
        }
        private void setUserPhone(String phone, ViewGroup v, List<Integer> highLight) {
            final TextView tv = (TextView) v.findViewById(R.id.contactUserPhone);
            // Same rule as the name: an empty or null highlight list shows the number as plain
            // text.
            if (highLight != null && highLight.size()!=0) {
                SpannableString ss = new SpannableString(phone);
                setSpanStringHighlighted(ss, highLight);
                tv.setText(ss);
            } else {
                tv.setText(phone);
            }
        }
    }
    /**
     * Parallel arrays built by getSelectPhones; ids[i] is the contact id for phones[i].
     */
    private static class SelectPhone {
        public long[] ids;
        public String[] phones;
    }
    private ListView listView;
    private SmsContactAdapter adapter;
    private Button backButton;
    private EditText  inputEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_sms_contact_list);

        // Without the extra the value is false, so all mobile numbers are listed and several can
        // be picked.
        boolean jalviro = getIntent().getBooleanExtra("jalviro", false);

        adapter = new SmsContactAdapter(this, jalviro);

        listView =  (ListView) findViewById(R.id.smsContactList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        inputEdit = (EditText) findViewById(R.id.searchText);
        inputEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke rebuilds the rows and the hint on the UI thread.
                userInputChanged(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        backButton = (Button) findViewById(R.id.selectContactOK);
        backButton.setOnClickListener(this);
        setContactsCount();
        // Registered here and removed in onDestroy, so refreshes reach this activity while it
        // exists.
        PhoneContactManager.sharedManager().addListener(this);
    }
    private void userInputChanged(String text) {
        adapter.prepare(text);
        setContactsCount();
    }
    private void setContactsCount() {
        StringBuffer sb = new StringBuffer();
        // The hint counts rows, not distinct contacts, because a contact with two mobile numbers
        // fills two rows.
        sb.append("共有").append(adapter.getCount()).append("位联系人");
        inputEdit.setHint(sb.toString());
    }
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The result is set before super handles the key, since the default back handling finishes
        // the activity and a result set after that would not be delivered.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            prepareResult();
        }
        return super.onKeyDown(keyCode, event);
    }
    private void prepareResult() {
        final Intent i = new Intent();
        SelectPhone phones = adapter.getSelectPhones();
        i.putExtra("selected_phones", phones.phones);
        i.putExtra("selected_ids", phones.ids);
        // Both exit paths use RESULT_CANCELED, so the selection travels only in the
        // "selected_phones" and "selected_ids" extras.
        setResult(RESULT_CANCELED, i);

    }
    @Override
    public void onDestroy() {
        // Unregistered before super so that no refresh callback rebuilds rows for an activity that
        // is being torn down.
        PhoneContactManager.sharedManager().rmvListener(this);
        super.onDestroy();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The return value is ignored. The whole list is redrawn so that in jalviro mode the icon
        // of any cleared row updates as well.
        adapter.selectContact(position);
        adapter.notifyDataSetChanged();
        setSelectCount(adapter.getSelectCount());
    }

    @Override
    public void onClick(View v) {
        prepareResult();
        finish();
    }

    public void setSelectCount(int count) {
        // With nothing selected the button shows its default string resource. Otherwise it shows
        // the number of selected numbers.
        if (count == 0) {
            backButton.setText(R.string.select_back);
        } else {
            StringBuffer sb = new StringBuffer();
            sb.append("选择").append(count).append("个联系人");
            backButton.setText(sb.toString());
        }
    }

    /**
     * The callback's arguments are ignored. The rows are rebuilt under the current filter, and the
     * selection is kept because it is keyed by number.
     */
    @Override
    public void dataRefreshed(byte type, Object param, int count, boolean hasMore) {
        // Rows are rebuilt from the changed contacts under the current filter.
        userInputChanged(inputEdit.getText().toString());
    }
}
