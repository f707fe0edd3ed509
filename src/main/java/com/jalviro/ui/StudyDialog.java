/*
 * Shows an alert whose only button, the negative one, stays disabled while a WaitTimer counts down
 * from time seconds. Each second the button is relabelled, and at zero it shows caption and
 * becomes enabled. The dialog cannot be cancelled, so pressing that button is the way out; it
 * places a CALL_TYPE_NET_BACK call and drops every held reference.
 */
package com.jalviro.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Button;

import com.jalviro.R;
import com.jalviro.data.CallManager;

public class StudyDialog implements WaitTimer.WaitTimerListener, DialogInterface.OnClickListener {
    private Activity activity;
    private Dialog dlg;
    private WaitTimer waitTimer;
    private Button dialogButton;
    private int caption;


    public StudyDialog(Activity owner) {
        activity = owner;
    }

    private String getSecond(int time) {
        return activity.getResources().getString(R.string.second_, time);
    }

    public void show(int title, int message, int caption, int time) {
        this.caption = caption;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setIcon(R.drawable.logo);
        builder.setNegativeButton(getSecond(time), this);
        dlg = builder.create();
        dlg.show();
        dlg.setCancelable(false);
        // android.R.id.button2 is the AlertDialog's negative button, which can be found only after
        // show() has built the dialog's views.
        dialogButton = (Button) dlg.findViewById(android.R.id.button2);
        if (dialogButton != null) {
            dialogButton.setEnabled(false);
        }
        waitTimer = new WaitTimer(this);
        waitTimer.start(time);

    }


    @Override
    public void onSecond(int time) {

        if (time <= 0) {
            if (dialogButton != null) {
                dialogButton.setText(caption);
                dialogButton.setEnabled(true);
            }

        } else {
            if (dialogButton != null) {
                dialogButton.setText(getSecond(time));
            }

        }

    }


    private void call() {
        CallManager.call(activity, CallManager.CALL_TYPE_NET_BACK);
        activity = null;
        waitTimer = null;
        dlg = null;
        dialogButton = null;


    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                call();
                break;

        }
    }


}
