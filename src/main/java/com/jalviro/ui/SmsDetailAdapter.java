/*
 * Feeds a ListView with the messages of one conversation (phoneSms.contents), with a header row
 * first when phoneSms.hasMore is set. Each row inflates one layout that holds six item
 * sub-layouts: incoming and outgoing versions of text, image and audio. getIndexOfReuseView picks
 * which sub-layout is visible, and the three static id tables are kept aligned by that same index.
 * getView fills the row through setItemViewData and registers the visible bubble for the owning
 * activity's context menu. Clicks on audio bubbles and failed-send icons come back to onClick,
 * which uses the Integer view tag as the index into phoneSms.contents; the failed-send dialog then
 * resends or deletes that message.
 */
package com.jalviro.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalviro.R;
import com.jalviro.data.LogManager;
import com.jalviro.data.MySmsManager;
import com.jalviro.data.MySmsManager.PhoneSms;
import com.jalviro.data.MySmsManager.SmsContent;
import com.jalviro.data.PhoneContactManager;
import com.jalviro.data.TextSmsSpanner;
import com.jalviro.misc.AppUtils;

import java.lang.ref.WeakReference;

/**
 * Serves as its own click listener for row views and for the failed-send dialog, and as the
 * TextSmsSpanner.ContextMenuOpenner handed to text spans.
 */
public class SmsDetailAdapter extends BaseAdapter implements View.OnClickListener, DialogInterface.OnClickListener,
        TextSmsSpanner.ContextMenuOpenner {
    /**
     * Entries follow getIndexOfReuseView's order: 0-2 are incoming text, image and audio, and 3-5
     * are the outgoing ones; each is the view registered for the context menu in that sub-layout.
     */
    private static int[] MENU_VIEW_IDS = {
            R.id.smsInText,
            R.id.smsInImage,
            R.id.smsInAudioLayout,
            R.id.smsOutText,
            R.id.smsOutImage,
            R.id.smsOutAudioLayout
    };
    /**
     * Same order as MENU_VIEW_IDS; showItemLayouts makes only the entry at the content's index
     * visible.
     */
    private static int[] ITEM_IDS = {
            R.id.layoutSmsContent0,
            R.id.layoutSmsContent1,
            R.id.layoutSmsContent2,
            R.id.layoutSmsContent3,
            R.id.layoutSmsContent4,
            R.id.layoutSmsContent5
    };

    /**
     * Same order again; setItemTime shows or hides the time label at that index.
     */
    private static int[] TIME_IDS = {
            R.id.smsInTextTime,
            R.id.smsInImageTime,
            R.id.smsInAudioTime,
            R.id.smsOutTextTime,
            R.id.smsOutImageTime,
            R.id.smsOutAudioTime
    };

    /**
     * Held through a WeakReference, so the adapter does not keep the activity reachable by itself.
     */
    private WeakReference<SmsDetailActivity> owner;
    public PhoneSms phoneSms;
    /**
     * Cached row count, recomputed in getCount only while reshowed is set, so changes to
     * phoneSms.contents appear only after reshow(); for example, 20 messages with hasMore give 21
     * rows.
     */
    public int count;
    public Bitmap photo;

    public boolean loading;
    /**
     * Drawable resource used as the incoming avatar when photo is null; a value of 0 or less means
     * no fallback.
     */
    public int resId;
    public boolean reshowed;

    public Bitmap selfPhoto;
    /**
     * Index into phoneSms.contents of the failed message whose dialog was opened last; stays -1
     * until a failed icon is clicked.
     */
    private int failStatusIndex = -1;

    /**
     * reshowed starts true so the first getCount computes count; selfPhoto is read once here and
     * used for every outgoing avatar.
     */
    public SmsDetailAdapter(SmsDetailActivity activity, PhoneSms phoneSms, Bitmap photo, int resId) {
        super();
        this.owner = new WeakReference<SmsDetailActivity>(activity);
        this.phoneSms = phoneSms;
        this.photo = photo;
        loading = false;
        this.resId = resId;
        reshowed = true;
        selfPhoto = PhoneContactManager.sharedManager().getLocalUserBitmap();
    }


    // Incoming items use layouts 0-2, outgoing 3-5, ordered by content type
    private int getIndexOfReuseView(SmsContent smsContent) {
        // Example: an outgoing image (type 2) gives 1*3 + (2-1) = 4, which selects
        // layoutSmsContent4, smsOutImage and smsOutImageTime; type is expected to be 1, 2 or 3,
        // matching setItemViewData's switch.
        return (smsContent.isSmsOut() ? 1 : 0) * 3 + (smsContent.type - 1);
    }

    /**
     * Reads the Integer tag set on a row or bubble view; returns -1 when the tag is absent or of
     * another type.
     */
    public static int getItemIndex(View v) {
        Object tag = v.getTag();
        if (tag == null) {
            return -1;
        }
        if (tag instanceof Integer) {
            return (Integer) tag;
        } else {
            return -1;
        }
    }


    @Override
    public int getCount() {
        if (reshowed) {
            count = phoneSms.contents.size() + (phoneSms.hasMore ? 1 : 0);
            reshowed = false;
        }
        LogManager.i("SMSX", "Sms Detail,Get Count:%d of phone:%s,phoneSms:%s", count, phoneSms.phone, phoneSms.toString());
        return count;
    }

    /**
     * Sets the flag that makes getCount recompute count, then asks the list to redraw; call it
     * after phoneSms.contents changes.
     */
    public void reshow() {
        reshowed = true;
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {


        // Items are identified by position alone; getView reads the actual data from phoneSms.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Position 0 is the header row when hasMore is set, and message positions then shift by one:
     * with hasMore, position 3 shows contents.get(2). A position beyond contents yields a bare
     * View instead of a row layout.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LogManager.i("SMSX", "SmsDetail Get View of:" + position);
        View view = convertView;
        boolean viewCreated = false;
        // A recycled bare row (see below) cannot hold the item layouts, so it is replaced too.
        if (!(view instanceof ViewGroup)) {


            view = owner.get().getLayoutInflater().inflate(R.layout.layout_sms_detail_item, null);
            viewCreated = true;
        }
        if (position == 0 && phoneSms.hasMore) {
            showHeader(view, true);

        } else {
            int thisIndex = position - (phoneSms.hasMore ? 1 : 0);
            SmsContent smsContent = null;
            if (thisIndex < phoneSms.contents.size()) {
                smsContent = phoneSms.contents.get(thisIndex);
            }
            if (smsContent == null) {
                view = new View(owner.get());

            } else {
                showHeader(view, false);
                // The row's tag records the content index; getOldContent reads it back when
                // registerContextMenu runs on this row.
                view.setTag(Integer.valueOf(thisIndex));
                showItemLayouts(view, smsContent);
                setItemViewData(view, thisIndex, smsContent);
                // viewCreated tells registerContextMenu whether the row may still carry a
                // registration from an earlier use.
                registerContextMenu(view, thisIndex, smsContent, viewCreated);
            }
        }

        return view;
    }

    /**
     * Returns the content at the row's Integer tag, or null when the tag is missing, negative or
     * past the current list.
     */
    private SmsContent getOldContent(View view) {

        SmsContent oldContent = null;
        if (phoneSms != null) {
            int tag = getItemIndex(view);
            if (tag >= 0 && phoneSms.contents != null && tag < phoneSms.contents.size()) {
                oldContent = phoneSms.contents.get(tag);
            }

        }
        return oldContent;

    }

    /**
     * Unregisters the menu view that matches the content found through the row's tag; does nothing
     * when getOldContent returns null.
     */
    private void unregisterContextMenu(View view) {
        SmsContent oldContent = getOldContent(view);
        if (oldContent != null) {
            int index = getIndexOfReuseView(oldContent);
            ViewGroup layout = (ViewGroup) view;
            View v = layout.findViewById(MENU_VIEW_IDS[index]);
            owner.get().unregisterForContextMenu(v);
        }
    }

    /**
     * A freshly inflated row has nothing registered, so the unregister step is skipped; the menu
     * view is tagged with the content index before it is registered with the activity.
     */
    private void registerContextMenu(View view, int position, SmsContent smsContent, boolean viewCreated) {
        if (!viewCreated) {
            unregisterContextMenu(view);
        }
        int index = getIndexOfReuseView(smsContent);
        ViewGroup layout = (ViewGroup) view;
        View v = layout.findViewById(MENU_VIEW_IDS[index]);
        v.setTag(position);
        owner.get().registerForContextMenu(v);
    }

    /**
     * The header is looked up by id and skipped if absent; showing it hides all six item layouts,
     * while hiding it leaves their visibility to showItemLayouts.
     */
    private void showHeader(View view, boolean show) {
        ViewGroup layout = (ViewGroup) view;
        View v = layout.findViewById(R.id.layoutHeader);
        if (v != null) {
            v.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (show) {
            for (int i = 0; i < ITEM_IDS.length; i++) {
                v = layout.findViewById(ITEM_IDS[i]);
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Only the sub-layout at getIndexOfReuseView stays visible, so a recycled row never shows a
     * bubble left over from its previous content.
     */
    private void showItemLayouts(View view, SmsContent smsContent) {
        ViewGroup layout = (ViewGroup) view;
        int index = getIndexOfReuseView(smsContent);
        for (int i = 0; i < ITEM_IDS.length; i++) {
            View v = layout.findViewById(ITEM_IDS[i]);
            if (index == i) {
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Fills avatar and time first, then the bubble for the content type, then the send status; a
     * type other than 1, 2 or 3 gets only avatar, time and status.
     */
    public void setItemViewData(View view, int index, SmsContent smsContent) {
        Log.i("LLL", "Set item data:" + smsContent.id + ",status:" + smsContent.getStatus() + ",content total:" + smsContent.total);
        setPersonImage(view, smsContent);
        setItemTime(index, view, smsContent);
        switch (smsContent.type) {
            case 1:
                setTextItem(view, smsContent);
                break;
            case 2:
                setImageItem(view, smsContent);
                break;
            case 3:
                setAudioItem(view, index, smsContent);
                break;
        }
        setSendStatus(view, index, smsContent);
    }

    /**
     * The progress and bubble ids depend only on the type: audio (3) uses the audio pair, and
     * every other type uses the image pair.
     */
    private void showMediaProgress(View view, SmsContent smsContent) {
        int pgId = R.id.smsInImageProgress;
        int noPgId = R.id.smsInImage;
        if (smsContent.type == 3) {
            pgId = R.id.smsInAudioProgress;
            noPgId = R.id.smsInAudioLayout;
        }
        ViewGroup layout = (ViewGroup) view;
        View vPg = layout.findViewById(pgId);
        View vNoPg = layout.findViewById(noPgId);
        if (!smsContent.isSmsRecving()) {
            vPg.setVisibility(View.GONE);
            vNoPg.setVisibility(View.VISIBLE);
        } else {
            vNoPg.setVisibility(View.GONE);
            vPg.setVisibility(View.VISIBLE);
            ProgressBar pg = (ProgressBar) vPg;
            // Progress is current as a whole-number percentage of total: total 1000 gives m = 10,
            // and current 250 then gives 25. With total below 100, m is 0 and the bar keeps its
            // previous value, which also avoids dividing by zero.
            int m = smsContent.total / 100;
            if (m != 0) {
                int curr = smsContent.current / m;
                pg.setProgress(curr);
            }

        }
    }

    /**
     * Outgoing rows use selfPhoto and incoming rows use photo; the ImageView id follows direction
     * and type, as in the other setters.
     */
    private void setPersonImage(View view, SmsContent smsContent) {
        ViewGroup layout = (ViewGroup) view;
        Bitmap thisBitmap = photo;
        int resourceId;
        if (smsContent.isSmsOut()) {
            thisBitmap = selfPhoto;
            resourceId = R.id.smsOutTextPersonImage;
            if (smsContent.type == 2) {
                resourceId = R.id.smsOutPicPersonImage;
            } else if (smsContent.type == 3) {
                resourceId = R.id.smsOutAudioPersonImage;
            }
        } else {
            resourceId = R.id.smsInTextPersonImage;
            if (smsContent.type == 2) {
                resourceId = R.id.smsInPicPersonImage;
            } else if (smsContent.type == 3) {
                resourceId = R.id.smsInAudioPersonImage;
            }
        }
        View v = layout.findViewById(resourceId);
        if (v != null && v instanceof ImageView) {
            ImageView iv = (ImageView) v;
            // With no bitmap, only an incoming row with resId above 0 gets the fallback resource;
            // otherwise the ImageView keeps whatever image it already shows.
            if (thisBitmap == null) {
                if (resId > 0 && smsContent.isSmsIn()) {
                    iv.setImageResource(resId);
                }
            } else
                iv.setImageBitmap(thisBitmap);
        }

    }

    /**
     * Shows the visible sub-layout's time label only when needDispalyTime is set, formatted by
     * getSmsTime(true); otherwise the label is hidden.
     */
    private void setItemTime(int index, View view, SmsContent smsContent) {
        Log.i("SMSM", "set sms item time:" + smsContent.content + ",type:" + smsContent.type + ",index:" + index + ",time" + smsContent.smsTime);
        ViewGroup layout = (ViewGroup) view;
        int i = getIndexOfReuseView(smsContent);
        if (i < TIME_IDS.length) {
            TextView tv = (TextView) layout.findViewById(TIME_IDS[i]);
            if (tv != null) {
                if (!smsContent.needDispalyTime) {
                    tv.setVisibility(View.GONE);
                } else {
                    tv.setVisibility(View.VISIBLE);
                    String time = smsContent.getSmsTime(true);

                    tv.setText(time);

                }
            }
        }
    }

    /**
     * Outgoing bubbles get a background chosen by isSmsBySys; incoming ones keep the layout's own
     * background.
     */
    private void setTextItem(View view, SmsContent smsContent) {
        ViewGroup layout = (ViewGroup) view;
        int id = R.id.smsInText;
        if (smsContent.isSmsOut()) {
            id = R.id.smsOutText;
        }
        TextView txt = (TextView) layout.findViewById(id);
        if (txt == null) {
            return;
        }
        // This adapter is passed as the ContextMenuOpenner, so span interactions reach openMenu;
        // the LinkMovementMethod set next is what lets clickable spans receive touches.
        SpannableString spannableString = TextSmsSpanner.createSpnnableString(owner.get(), smsContent.content, this);
        txt.setMovementMethod(LinkMovementMethod.getInstance());
        txt.setText(spannableString);
        txt.setMaxWidth(SmsContent.maxBitmapWidth);
        if (smsContent.isSmsOut()) {
            if (smsContent.isSmsBySys()) {
                AppUtils.changeViewBackground(txt, R.drawable.bg_green_bubble);

            } else {
                AppUtils.changeViewBackground(txt, R.drawable.sms_out_audio_bg);
            }
        }
    }

    /**
     * Type 1, and any type other than 2 or 3, falls back to the text status icon.
     */
    private ImageView findSendStatusImageView(ViewGroup layout, SmsContent smsContent) {
        int resourceId = R.id.smsOutTextSendStatusImg;
        if (smsContent.type == 2) {
            resourceId = R.id.smsOutImageSendStatusImg;
        } else if (smsContent.type == 3) {
            resourceId = R.id.smsOutAudioSendStatusImg;
        }
        return (ImageView) layout.findViewById(resourceId);
    }

    /**
     * Incoming items have no send status. The click handler and index tag are attached only in the
     * failed states; other states drop the handler a recycled row may still hold.
     */
    private void setSendStatus(View view, int index, SmsContent smsContent) {
        if (smsContent.isSmsIn()) {
            return;
        }
        ViewGroup layout = (ViewGroup) view;
        ImageView iv = findSendStatusImageView(layout, smsContent);
        if (iv != null) {
            iv.setVisibility(View.VISIBLE);
            iv.setOnClickListener(null);
            if (smsContent.isSmsStatusSuccess()) {
                iv.setImageResource(R.drawable.icon_sms_has_been_sent);
            } else if (smsContent.isSmsStatusDoing()) {
                iv.setImageResource(R.drawable.icon_sms_sending);
            } else {
                if (!smsContent.isSmsFailRemote()) {
                    iv.setImageResource(R.drawable.failed_send_icon);
                } else {
                    iv.setImageResource(R.drawable.icon_sms_unsent);
                }
                // The tag is the content index that onClick reads back; the listener is attached
                // only here, for the failed states.
                iv.setTag(index);
                iv.setOnClickListener(this);
            }
        }
    }

    /**
     * While the content is still being received, only the progress bar shows and the bitmap is not
     * loaded.
     */
    private void setImageItem(View view, SmsContent smsContent) {
        showMediaProgress(view, smsContent);
        if (smsContent.isSmsRecving()) {
            return;
        }
        ViewGroup layout = (ViewGroup) view;
        int resourceId = R.id.smsInImage;
        if (smsContent.isSmsOut()) {
            resourceId = R.id.smsOutImage;
        }
        ImageView iv = (ImageView) layout.findViewById(resourceId);

        if (iv == null) {
            return;
        }
        Bitmap bm = smsContent.loadBitmap();

        if (bm != null) {
            ViewGroup.LayoutParams params = iv.getLayoutParams();
            // bmNeedsScale pins the width to SmsContent.maxBitmapWidth and lets adjustViewBounds
            // derive the height from the aspect ratio; otherwise the view wraps the bitmap's own
            // width. Either branch overwrites any width left by a recycled row, and a null bitmap
            // leaves the view unchanged.
            if (smsContent.bmNeedsScale) {
                params.width = SmsContent.maxBitmapWidth;
                iv.setLayoutParams(params);
                iv.setAdjustViewBounds(true);
            } else {
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                iv.setLayoutParams(params);
                iv.setAdjustViewBounds(false);
            }

            iv.setImageBitmap(bm);
            if (smsContent.isSmsOut()) {
                if (smsContent.isSmsBySys()) {
                    AppUtils.changeViewBackground(iv, R.drawable.bg_green_bubble);

                } else {
                    AppUtils.changeViewBackground(iv, R.drawable.sms_out_audio_bg);
                }
            }
        }

    }

    /**
     * Applies the same receiving check as setImageItem; once received, the bubble gets the
     * listener and index tag that onClick turns into audioClicked(index), plus the duration text
     * and the outgoing background.
     */
    private void setAudioItem(View view, int index, SmsContent smsContent) {
        showMediaProgress(view, smsContent);
        if (smsContent.isSmsRecving()) {
            return;
        }
        ViewGroup layout = (ViewGroup) view;
        int resourceId = R.id.smsInAudioLayout;
        int lengthId = R.id.smsInAudioTimeLength;
        if (smsContent.isSmsOut()) {
            resourceId = R.id.smsOutAudioLayout;
            lengthId = R.id.smsOutAudioTimeLength;
        }
        View audioLayout = layout.findViewById(resourceId);
        if (audioLayout != null) {
            audioLayout.setOnClickListener(this);
            audioLayout.setTag(index);
        }
        TextView tv = (TextView) layout.findViewById(lengthId);
        if (tv != null) {
            tv.setText(smsContent.getTimeLengthString());
        }
        // The play-state image is set by a static helper on the activity, which receives the whole
        // row view.
        SmsDetailActivity.setContentAudioImage(view, smsContent);
        if (smsContent.isSmsOut()) {
            if (smsContent.isSmsBySys()) {
                AppUtils.changeViewBackground(audioLayout, R.drawable.bg_green_bubble);

            } else {
                AppUtils.changeViewBackground(audioLayout, R.drawable.sms_out_audio_bg);
            }
        }

    }

    /**
     * onClick dispatches on view id, so this check and isFailSendStatusView decide which kind of
     * tagged view was clicked.
     */
    private boolean isAudioView(View v) {
        int resourceId = v.getId();
        return resourceId == R.id.smsInAudioLayout || resourceId == R.id.smsOutAudioLayout;
    }

    private boolean isFailSendStatusView(View v) {
        int resourceId = v.getId();
        return resourceId == R.id.smsOutAudioSendStatusImg ||
                resourceId == R.id.smsOutImageSendStatusImg ||
                resourceId == R.id.smsOutTextSendStatusImg;
    }

    private void onAudioViewClick(int index) {
        SmsDetailActivity activity = owner.get();
        if (activity != null) {
            activity.audioClicked(index);
        }
    }

    /**
     * Nothing is shown when index is past phoneSms.contents. A remote failure of a non-text
     * message selects the media title and message strings, and both buttons are routed to
     * onClick(DialogInterface, int).
     */
    private void onFailSendStatusViewClick(int index) {
        // Kept so the dialog button callback, which receives no index, knows which message to
        // resend or delete.
        failStatusIndex = index;
        if (index < phoneSms.contents.size()) {
            SmsContent smsContent = phoneSms.contents.get(index);
            int titleId = R.string.sms_send_status_failed;
            int messageId = R.string.sms_send_failed_message;
            if (smsContent.isSmsFailRemote() && smsContent.type != 1) {
                titleId = R.string.sms_send_status_failed_media;
                messageId = R.string.sms_send_failed_message_media;
            }
            Dialog dlg = new AlertDialog.Builder(owner.get()).
                    setTitle(titleId)
                    .setMessage(messageId)
                    .setIcon(R.drawable.status_level)
                    .setPositiveButton(R.string.sms_resend, this)
                    .setNegativeButton(R.string.sms_del, this).
                    create();
            dlg.show();
        }
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        // Views without an Integer tag are ignored.
        if (tag != null && tag instanceof Integer) {
            int index = (Integer) tag;
            if (isAudioView(v)) {
                onAudioViewClick(index);
            } else if (isFailSendStatusView(v)) {
                onFailSendStatusViewClick(index);
            }

        }
    }

    /**
     * Acts on failStatusIndex, which was stored when the dialog was opened.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                owner.get().resendIM(failStatusIndex, SmsDetailActivity.SEND_USE_SIP);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                // Deleted as the conversation's 删除 menu item deletes it.
                MySmsManager.sharedManager().delSmsContent(phoneSms.phone, failStatusIndex);
                // After the deletion, the conversation is reloaded with load(1) and reshow()
                // recomputes count, so the list drops the removed row.
                phoneSms.load(1);
                reshow();
                break;
        }
    }

    /**
     * Called through the ContextMenuOpenner interface by spans built in setTextItem; the activity
     * opens its context menu for the given view.
     */
    @Override
    public void openMenu(View v) {
        owner.get().openContextMenu(v);
    }


}
