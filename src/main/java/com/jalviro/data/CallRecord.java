package com.jalviro.data;

import com.jalviro.R;

import java.lang.reflect.Field;
import java.util.UUID;

/**
 * call record
 */
public class CallRecord implements Comparable<CallRecord> {
    public final static byte CALL_SUCCESS = 1;
    public final static byte CALL_FAIL = 2;
    public String phoneNumber;
    public String sipNumber;
    public String userName; // user name
    public String totalpy;
    public String userLocation;
    /**
     * begin time
     */
    public long beginTime;
    /**
     * end time
     */
    public long endTime;
    /**
     * index
     */
    public String record_uuid;
    public String user_uid;

    /**
     * call type ${Call Direct}${VideoCall}${Call Type}${Call Success}
     * Call Direct,1:outgoing,2:incoming
     * Call Type,1:JalviRoCall,4:web back call,8:system call
     * Call Success,1:success,2:fail
     */
    public int callType;

    public CallRecord() {
        // init the string member
        try {
            // Reflection sets every public String field to "" so none starts null. Other field
            // types are left alone, and any reflection failure is swallowed.
            Field fields[] = this.getClass().getFields();
            for (Field f : fields) {
                if (f.getType() == String.class)
                    f.set(this, "");
            }
        } catch (Exception e) {
        }
        UUID uuid = UUID.randomUUID();
        // The prefix keeps app-made ids apart from system records, whose record_uuid is the
        // numeric call-log _ID.
        record_uuid = "jalviro-record-" + uuid.toString();
        callType = 0;
    }

    /**
     * if this call is system call
     *
     * @return
     */
    public boolean isSystemCall() {
        return getCallType() == CallManager.CALL_TYPE_SYS_CALL;
    }

    public boolean isOutCall() {
        int direct = callType / 1000 % 10;
        return direct == 1;
    }

    /**
     * check if the call is video call
     *
     * @return
     */
    public boolean isVideoCall() {
        int type = callType / 100 % 10;
        return type == 1;
    }

    private int getCallType() {
        return callType / 10 % 10;
    }

    /**
     * check if jalviro call
     *
     * @return
     */
    public boolean isJalviRoCall() {
        return getCallType() == CallManager.CALL_TYPE_JALVIRO;
    }

    /**
     * check if is webback call. web back call is call type is 4
     *
     * @return
     */
    public boolean isNetBackCall() {
        return getCallType() == CallManager.CALL_TYPE_NET_BACK;
    }

    /**
     * check if the call is success
     *
     * @return
     */
    public boolean isCallSuccess() {
        return callType % 10 == 1;
    }

    /**
     * make call type
     *
     * @param isOut
     * @param isvideo
     * @param type
     * @param success
     * @return
     */
    public static int makeCallType(byte isOut, byte isvideo, byte type, byte success) {
        // One decimal digit per part. For example makeCallType(1, 0, 8, 1) = 1081: outgoing,
        // system call, success. Each argument must be 0..9, or it spills into the next digit.
        return isOut * 1000 + isvideo * 100 + type * 10 + success;
    }

    /**
     * if is contact's call
     *
     * @return
     */
    public boolean isContactCall() {
        return userName != null && userName.length() > 0;
    }


    /**
     * compare two call record
     */


    @Override
    public int compareTo(CallRecord another) {
        // Newest records sort first. The long difference is reduced to its sign so it cannot
        // overflow an int.
        long cmp = another.beginTime - beginTime;
        return cmp > 0?1:cmp<0?-1:0;
    }

    /**
     * update phone records' data
     */
    public void updateData() {
        this.userLocation = UserLocationManager.sharedManager().parseLocation(this.phoneNumber);
        PhoneContact contact = PhoneContactManager.sharedManager().findPhoneContact(this.phoneNumber, null);
        if (contact != null) {
            this.userName = contact.name;
            this.user_uid = contact.lookup;
        }
        // update py
        String name = PhoneContact.replaceBlank(userName);
        totalpy = HanzToPinYin.getFullSpell(name);
    }

    /**
     * get time length
     *
     * @return
     */
    public String getTimeLengthString() {
        StringBuffer stringBuffer = new StringBuffer();
        // Durations are in milliseconds and are cut to whole seconds, e.g. 2500 ms shows as 2.
        Long timelength = endTime - beginTime;
        if (!isSystemCall()) {
            do {
                // A web back call shows only its label, with no duration.
                if (isNetBackCall()) {
                    stringBuffer.append("回拨");
                    break;
                }
                if (isCallSuccess()) stringBuffer.append("通话");
                else if (isOutCall()) {
                    stringBuffer.append("等待");
                } else stringBuffer.append("振铃");
                stringBuffer.append(timelength / 1000).append("秒");
            } while (false);
        } else {
            if (isCallSuccess()) {
                stringBuffer.append("通话").append(timelength / 1000).append("秒");
            } else stringBuffer.append("未接听");
        }
        return stringBuffer.toString();
    }

    public int getTypeImage() {
        int typeimage = 0;
        do {
            if (!isSystemCall()) {
                if (isOutCall()) typeimage = R.drawable.kuliao_icon_dial_call;
                else if (isCallSuccess())
                    typeimage = R.drawable.kuliao_icon_dial_come;
                else typeimage = R.drawable.kuliao_icon_dial_miss;
            } else {
                if (isOutCall()) typeimage = R.drawable.icon_dial_call;
                else if (isCallSuccess()) typeimage = R.drawable.icon_dial_come;
                else typeimage = R.drawable.icon_dial_miss;
            }
        } while (false);
        return typeimage;
    }
}
