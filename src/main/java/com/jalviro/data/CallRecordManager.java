/*
 * Keeps one in-memory, newest-first list of call records that merges the app's own database with
 * the system call log, and keeps that list in step with both stores. loadData builds the list. The
 * add and remove methods change the backing store and the list together, and each ends with
 * dataUpdated so listeners refresh. monitorCallRecord registers an observer that reloads the list
 * when the system log changes. Contact changes arrive through dataRefreshed, which re-resolves
 * names on every record.
 */
package com.jalviro.data;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Build;
import android.provider.CallLog;
import android.provider.CallLog.Calls;

import com.jalviro.phone.PhoneService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * call record manager
 */
public class CallRecordManager extends DataManager implements DataNotification {

    private static CallRecordManager manager = null;
    /**
     * Set once the observer is registered, so repeated calls do not register it a second time.
     */
    private boolean bMonitorRecord = false;

    /**
     * callog query projection
     */
    private static final String[] CALLLOG_PROJECTION = new String[]{
            Calls.NUMBER,
            Calls.DATE,
            Calls.DURATION,
            Calls._ID,
            Calls.TYPE,
            Calls.CACHED_NAME
    };

    private CallRecordManager() {
        super(DATA_CALL_RECORD);
        initialized = false;
        callRecords = new ArrayList<CallRecord>();
        // Registering with the contact manager is what makes dataRefreshed run on contact changes,
        // keeping record names and locations current.
        PhoneContactManager.sharedManager().addListener(this);
    }

    public List<CallRecord> getCallRecords() {
        return callRecords;
    }

    public static synchronized CallRecordManager sharedManager() {
        if (manager == null) {
            manager = new CallRecordManager();
        }
        return manager;
    }

    /**
     * monitor changes of the system call log
     */
    public void monitorCallRecord() {
        // Does nothing while the phone service is absent and leaves the flag unset, so a later
        // call can still register. The true argument also reports changes under child URIs of the
        // call log URI.
        if (!bMonitorRecord && PhoneService.getPhoneService() != null) {
            ContentResolver cr = PhoneService.getPhoneService().getContentResolver();
            cr.registerContentObserver(Calls.CONTENT_URI, true, CallRecordObserver.sharedCallRecordObserver());
            bMonitorRecord = true;
        }
    }

    @Override
    protected void loadData() {
        // read call records
        List<CallRecord> callRecords = DBContactCallRecord.sharedContactRecord().getCallRecords();
        // System entries are appended to the database records and the whole list is sorted
        // afterwards. compareTo subtracts this record's begin time from the other's, so later
        // calls come first: begin times 1000 and 2000 sort as 2000, 1000.
        callRecords.addAll(getSystemCallRecords());
        // sort call record
        Collections.sort(callRecords);
        // The field is assigned only after merging and sorting are done.
        this.callRecords = callRecords;
    }

    public CallRecord getCallRecord(int idx) {
        // An index past the end yields null instead of throwing.
        return idx >= callRecords.size() ? null : callRecords.get(idx);
    }

    /**
     * the call records
     */
    private List<CallRecord> callRecords = null;

    public int getCallRecordCount() {
        // Reports zero while the list is null.
        return callRecords == null ? 0 : callRecords.size();
    }

    /**
     * add call records to database
     *
     * @param callRecord
     */
    public void addCallRecord(CallRecord callRecord) {
        DBContactCallRecord.sharedContactRecord().saveCallRecord(callRecord);
        LogManager.i("CALL_RECORD", "add call record:%s", callRecord.phoneNumber);
        // Inserting at the head places the new record where the newest-first order puts the latest
        // call, without re-sorting.
        if (callRecords != null) callRecords.add(0, callRecord);
        dataUpdated(null, 0, false);
    }

    /**
     * remove the call record in index
     *
     * @param idx
     */
    public void removeCallRecord(int idx) {
        // An out-of-range index is ignored and no notification is sent.
        if (idx < callRecords.size()) {
            CallRecord record = callRecords.get(idx);
            removeCallRecord(record);
            dataUpdated(null, 0, false);
        }
    }

    /**
     * remove the call record
     *
     * @param callRecord
     */
    private void removeCallRecord(CallRecord callRecord) {
        // System-log entries are deleted from the platform call log by row id, and the app's own
        // entries from its database. In both cases the in-memory copy is removed afterwards.
        if (callRecord.isSystemCall()) {
            removeSystemCallRecord(callRecord);
        } else {
            DBContactCallRecord.sharedContactRecord().removeCallRecord(callRecord);
        }
        if (callRecords != null) callRecords.remove(callRecord);
    }

    /**
     * find call records that match the phone
     *
     * @param phone
     * @return list of records match the phone
     */
    private List<CallRecord> findCallRecordByPhone(String phone) {
        // Matches use exact string equality on the stored number, so "+86123" and "123" are
        // different keys.
        List<CallRecord> matches = new ArrayList<CallRecord>();
        for (CallRecord c : callRecords) {
            if (c.phoneNumber.equals(phone)) matches.add(c);
        }
        return matches;
    }

    /**
     * remove call record by phone
     *
     * @param phone phone to the  records to removed
     */
    public void removeRecordsByPhone(String phone) {
        // Matches are collected into a separate list first, because removing from callRecords
        // while iterating it would throw ConcurrentModificationException. One notification follows
        // all the removals.
        List<CallRecord> rmv = findCallRecordByPhone(phone);
        for (CallRecord c : rmv) {
            removeCallRecord(c);
        }
        dataUpdated(null, 0, false);
    }

    /**
     * get system call records
     *
     * @return list of system call records
     */
    private List<CallRecord> getSystemCallRecords() {
        List<CallRecord> records = new ArrayList<CallRecord>();
        ContentResolver resolver = PhoneService.getPhoneService().getContentResolver();
        String manufacture = Build.MANUFACTURER;
        Cursor cursor;
        // For one manufacturer, the query adds a selection on a logtype column. If that query
        // throws, the unfiltered query runs instead.
        if (manufacture.equalsIgnoreCase("samsung")) {
            try {
                cursor = resolver.query(Calls.CONTENT_URI, CALLLOG_PROJECTION, "logtype=100 OR logtype=500", null, null);
            } catch (Exception e) {
                cursor = resolver.query(Calls.CONTENT_URI, CALLLOG_PROJECTION, null, null, null);
            }
        } else
            cursor = resolver.query(Calls.CONTENT_URI, CALLLOG_PROJECTION, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                CallRecord callRecord = new CallRecord();
                int idx = cursor.getColumnIndex(Calls.NUMBER);
                // The placeholder stays when the number column is missing. Numbers starting with
                // "-" are also replaced by it.
                callRecord.phoneNumber = "未显示号码";
                if (idx >= 0) callRecord.phoneNumber = cursor.getString(idx);
                if (callRecord.phoneNumber.startsWith("-")) callRecord.phoneNumber = "未显示号码";
                // A leading +86 is stripped, so "+86123" becomes "123".
                if (callRecord.phoneNumber.startsWith("+86"))
                    callRecord.phoneNumber = callRecord.phoneNumber.substring(3);
                callRecord.beginTime = Long.parseLong(cursor.getString(cursor.getColumnIndex(Calls.DATE)));
                long duration = Long.parseLong(cursor.getString(cursor.getColumnIndex(Calls.DURATION)));
                // The log's DATE is in milliseconds and DURATION in seconds, so duration is
                // scaled: begin 5000 with duration 12 gives end 17000.
                callRecord.endTime = callRecord.beginTime + duration * 1000;
                // The system row id is kept as the record id; removeSystemCallRecord later uses it
                // to delete the same row.
                callRecord.record_uuid = String.format("%d", cursor.getInt(cursor.getColumnIndex(Calls._ID)));
                int direct = cursor.getInt(cursor.getColumnIndex(Calls.TYPE));
                LogManager.i("JALVIRO_CALL", "callrecord,number:%s,begin:%d,duration:%d,type:%d", callRecord.phoneNumber, callRecord.beginTime, duration, direct);
                // Zero duration counts as a failed call, and any positive duration as a successful
                // one.
                int success = duration > 0 ? CallRecord.CALL_SUCCESS : CallRecord.CALL_FAIL;
                // Packs the fields into decimal digits. For example, incoming (2), no video (0)
                // and success (1) give 2000 + 10 × the system type value + 1.
                callRecord.callType = CallRecord.makeCallType(getSystemCallDirect(direct), (byte) 0, (byte) CallManager.CALL_TYPE_SYS_CALL, (byte) success);
                callRecord.userName = cursor.getString(cursor.getColumnIndex(Calls.CACHED_NAME));
                // updateData fills in the location and, when a contact matches the number,
                // replaces the cached name with the contact's name.
                callRecord.updateData();
                records.add(callRecord);
            }
            cursor.close();
        }
        return records;
    }

    /**
     * get system call direct
     *
     * @param direct system direct
     * @return direct to CallRecord
     */
    private static byte getSystemCallDirect(int direct) {
        // MISSED and INCOMING map to 2 and OUTGOING to 1; any other system type also falls back to
        // 1, so it counts as outgoing.
        byte dir = 1;
        switch (direct) {
            case CallLog.Calls.MISSED_TYPE:
            case CallLog.Calls.INCOMING_TYPE:
                dir = 2;
                break;
            case Calls.OUTGOING_TYPE:
                dir = 1;
        }
        return dir;
    }

    /**
     * remove system call record
     *
     * @param callRecord
     */
    private void removeSystemCallRecord(CallRecord callRecord) {
        if (PhoneService.getPhoneService() != null) {
            ContentResolver resolver = PhoneService.getPhoneService().getContentResolver();
            // Deletes the row whose _ID equals record_uuid. Without a phone service nothing is
            // deleted from the system log, though the caller still drops the record from memory.
            resolver.delete(CallLog.Calls.CONTENT_URI, String.format("%s = %s", Calls._ID, callRecord.record_uuid), null);
        }
    }

    /**
     * remove all call records
     */
    public void clearAllRecord() {
        // The in-memory list is emptied and listeners are told before either store is touched. If
        // the phone service is absent, neither the system log nor the app database is cleared.
        callRecords.clear();
        dataUpdated(null, 0, false);
        if (PhoneService.getPhoneService() != null) {
            ContentResolver resolver = PhoneService.getPhoneService().getContentResolver();
            resolver.delete(CallLog.Calls.CONTENT_URI, null, null);
            DBContactCallRecord.sharedContactRecord().removeAllCallRecord();
        }
    }

    /**
     * call back when data is refreshed
     *
     * @param dataType    phone data
     * @param data        data
     * @param status      status
     * @param initialized initialized
     */
    @Override
    public void dataRefreshed(byte dataType, Object data, int status, boolean initialized) {
        // 1: phone contacts changed
        if (dataType == DATA_CONTACTS) {
            // Only contact changes matter here: every record re-resolves its name and location,
            // then one notification is sent.
            updateCallRecordData();
            dataUpdated(null, 0, false);
        }
    }

    private void updateCallRecordData() {
        for (CallRecord c : callRecords) {
            c.updateData();
        }
    }
}
