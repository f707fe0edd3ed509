/*
 * Gives each tab pane of MainActivity shared behaviour: a weakly held owner, a selected flag,
 * empty hooks for menus, resume and activity results, and helpers for the pane's title bar.
 * Request codes carry the pane id in their upper 16 bits, so getUIId and getUIMyId can split a
 * returned code back into pane id and the pane's own code. The title bar helpers show or hide
 * views and register this object as their click listener. onClick then sends taps on the help and
 * command buttons to onTopHelp and onTopCommand, which subclasses can override.
 */
package com.jalviro.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jalviro.R;
import com.jalviro.data.LogManager;

import java.lang.ref.WeakReference;

/**
 * the base content ui class for each tab content
 *
 */
public class TabContentUI implements View.OnClickListener {
    /**
     * owner of this UI
     */
    protected WeakReference<MainActivity> owner;
    /**
     * if is selected
     */
    protected boolean selected;

    /**
     * the value to indicate UI, stored in the upper bits of request codes
     */
    protected int id;

    /**
     * only create ui object
     */
    public TabContentUI(int id, MainActivity owner) {
        // Held weakly so the pane does not keep the activity alive; owner.get() returns null once
        // the activity is collected.
        this.owner = new WeakReference<MainActivity>(owner);
        this.selected = false;
        this.id = id;
    }

    public void selected() {
        selected = true;
    }

    public void unselected() {
        selected = false;
    }

    public void resumed() {

    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * The menu, menu item and activity result hooks are empty here; a subclass overrides only the
     * ones it uses.
     */
    public void createPopupMenu(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo) {
    }

    public void menuItemSelected(MenuItem item) {
    }

    public void createOptionMenu(Menu menu) {
    }

    public void onResultCode(int requestCode, int resultCode, Intent data) {
    }

    public int getRequestCode(int myRequestCode) {
        // Example: pane id 3 and own code 5 give (3 << 16) | 5 = 0x30005 = 196613. myRequestCode
        // must fit in 16 bits (0 to 65535), or its high bits mix into the id.
        return id << 16 | myRequestCode;
    }

    public static int getRequestCode(int id, int myRequestCode) {
        return id << 16 | myRequestCode;
    }

    /**
     * Shifting right by 16 drops the pane's own code: 196613 >> 16 = 3.
     */
    public static int getUIId(int requestCode) {
        return requestCode >> 16;
    }

    public static int getUIMyId(int requestCode) {
        // The mask keeps the low 16 bits: 0x30005 & 0xFFFF = 5.
        return 0xFFFF & requestCode;
    }

    protected void startActivityForResult(Intent data, int myRequestCode) {
        // Does nothing when the owner is gone; otherwise the activity starts with the combined
        // code, not with myRequestCode alone.
        MainActivity ma = owner.get();
        if (ma != null) {
            ma.startActivityForResult(data, getRequestCode(myRequestCode));
        }
    }

    protected void initialize() {

    }

    protected void listNeedUpdated() {

    }

    protected void setTitle(ViewGroup titleBar, String title) {
        if (titleBar != null) {
            // Looks for the title text view inside the given bar only. A null bar or a missing
            // view leaves the title unchanged.
            View st = titleBar.findViewById(R.id.uiContentTitle);
            if (st != null) {
                TextView tv = (TextView) st;
                tv.setText(title);
            }
        }
    }

    protected void setTitle(ViewGroup titleBar, int titleResId) {
        setTitle(titleBar, owner.get().getResources().getString(titleResId));
    }

    protected void showTopCommand(ViewGroup titleBar, boolean show, String command) {
        if (titleBar != null) {
            // The command button and its right divider are shown or hidden together. The text and
            // click listener are set only when showing; hiding leaves the old listener attached.
            View cmd = titleBar.findViewById(R.id.topCommand);
            View cmdDivide = titleBar.findViewById(R.id.topCommandDivideRight);
            if (cmd != null) {
                cmd.setVisibility(show ? View.VISIBLE : View.GONE);
                if (show) {
                    Button cmdBtn = (Button) cmd;
                    cmdBtn.setText(command);
                    cmd.setOnClickListener(this);
                }
            }
            if (cmdDivide != null) {
                cmdDivide.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        }
    }

    protected void showTopCommand(ViewGroup titleBar, boolean show, int resId) {
        // A resId of 0 stands for no text and passes null instead of looking up a string.
        showTopCommand(titleBar, show, (resId == 0) ? null : owner.get().getResources().getString(resId));
    }

    protected void showTopHelp(ViewGroup titleBar, boolean show) {
        LogManager.i("MainUI", "show top help,titleView:%s", titleBar);
        if (titleBar != null) {
            // Works like showTopCommand, but for the help button and the left divider, and it sets
            // no text.
            View cmd = titleBar.findViewById(R.id.topHelp);
            View cmdDivide = titleBar.findViewById(R.id.topCommandDivideLeft);
            LogManager.i("MainUI", "help top view:%s", cmd);
            if (cmd != null) {
                cmd.setVisibility(show ? View.VISIBLE : View.GONE);
                if (show) {
                    cmd.setOnClickListener(this);
                }
            }
            if (cmdDivide != null) {
                cmdDivide.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * update title bar state.
     *
     * @param titleBarId   the id of title bar view
     * @param showTitleBar whether to show title bar
     * @return title bar view
     */
    protected ViewGroup showTitleBar(int titleBarId, boolean showTitleBar) {
        // findView yields null when the owner is gone or the id is absent, and the bar is then
        // returned as null. Any view found under this id must be a ViewGroup for the cast to
        // succeed.
        ViewGroup titleBarView = (ViewGroup) findView(titleBarId);
        if (titleBarView != null) {
            titleBarView.setVisibility(showTitleBar ? View.VISIBLE : View.GONE);
        }
        return titleBarView;
    }

    private View findView(int viewId) {
        Activity activity = owner.get();
        return activity == null ? null : activity.findViewById(viewId);
    }

    protected void onTopCommand() {

    }

    protected void onTopHelp() {
        Context ctx = owner.get();
        if (ctx != null) {
            // Passes this pane's id under "help_id" so the started activity knows which pane asked
            // for help.
            Intent it = new Intent(ctx, HelpActivity.class);
            it.putExtra("help_id", id);
            ctx.startActivity(it);
        }
    }

    @Override
    public void onClick(View v) {
        LogManager.i("MainUI", "ContentUI on click:%s", v);
        // Dispatches by view id. Only the two buttons registered by showTopHelp and showTopCommand
        // are handled; any other view is ignored.
        switch (v.getId()) {
            case R.id.topHelp:
                onTopHelp();
                break;
            case R.id.topCommand:
                onTopCommand();
                break;
        }
    }
}
