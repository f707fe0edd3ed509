/*
 * Reloads the shared call record manager when the call log changes. A change is skipped when
 * doNotLoad is set, when it is a self change, or when it comes within 3000 ms of
 * lastOperationTime.
 */
package com.jalviro.data;

import android.database.ContentObserver;
import android.os.Handler;

import java.util.Date;

/**
 * observer on call record database change
 */
public class CallRecordObserver extends ContentObserver {

    private static CallRecordObserver observer = null;

    public static CallRecordObserver sharedCallRecordObserver() {
        if (observer == null) {
            observer = new CallRecordObserver(new Handler());
        }
        return observer;
    }

    public boolean doNotLoad = false;
    public Date lastOperationTime = new Date();

    public CallRecordObserver(Handler handler) {
        super(handler);
        doNotLoad = false;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        if (!doNotLoad) {
            Date nowDate = new Date();
            // Example: with lastOperationTime at 10000 ms, a change at 12500 ms gives 2500 < 3000,
            // so it is skipped.
            if (nowDate.getTime() - lastOperationTime.getTime() < 3000 || selfChange)
                return;
            CallRecordManager.sharedManager().reloadData();
        }
    }
}
