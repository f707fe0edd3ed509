/*
 * Backs up and restores phone contacts as a vCard file with a companion MD5 file, doing all the
 * work on background threads. doImport checks the vCard file against the stored MD5 and then
 * parses and adds one contact at a time. While it does so, the contact, call-record and SMS
 * observers have doNotLoad set. Afterwards it deletes both files and reports to
 * ContactRestoreActivity through the main looper. doExport queries contact ids, writes each
 * contact as a vCard, stores the file's MD5 next to it and passes the directory to
 * ContactRestoreActivity.uploadFiles. File names are joined to path by plain string concatenation,
 * so path must already end with a separator.
 */
package com.jalviro.vcard;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.jalviro.data.CallRecordObserver;
import com.jalviro.data.ContactObserver;
import com.jalviro.data.MD5Util;
import com.jalviro.data.PhoneContactManager;
import com.jalviro.data.SmsObserver;
import com.jalviro.ui.ContactRestoreActivity;
import com.jalviro.ui.MainLooperHandler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public class VCardIO {
    private Context context;

    public VCardIO(Context context) {
        this.context = context;
    }

    public void doImport(final String path, final boolean replace,
            final ContactRestoreActivity settingsUI) {

        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    String filename = path
                            + ContactRestoreActivity.getOrigFileName();
                    String md5FileName = path
                            + ContactRestoreActivity.getMd5FileName();
                    // Becomes false only when parsing throws; it then picks the format-error
                    // message (通讯录格式错误) over the success message.
                    boolean contactValid = true;
                    // 本地文件的MD5
                    String localFileMd5 = MD5Util.getFileMD5String(new File(
                            filename));
                    // 远程的MD5
                    if (!TextUtils.isEmpty(localFileMd5)) {

                        // Reached only when the local MD5 is non-empty. Otherwise the thread ends
                        // without any message and without deleting files.
                        StringBuilder sb = new StringBuilder("");
                        // MD5文件不存在时抛出 IOException
                        InputStreamReader inputStreamReader = new InputStreamReader(
                                new FileInputStream(md5FileName));
                        BufferedReader reader = new BufferedReader(
                                inputStreamReader);
                        String line = "";
                        // readLine drops line breaks, so a one-line MD5 file compares as its bare
                        // text; the text of several lines would be joined with no separator.
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                        reader.close();
                        // Comparison is exact and case-sensitive: a stored "AB12" does not match a
                        // computed "ab12".
                        boolean md5Matches = sb.toString()
                                .equals(localFileMd5); // 简单比较两者是否相等
                        if (md5Matches) {
                            BufferedReader vcfBuffer = new BufferedReader(
                                    new FileReader(filename));
                            // 禁止更新联系人
                            ContactObserver.sharedContactObserver().doNotLoad = true;
                            // The flags are raised before the first insert and cleared in finally,
                            // so they are reset even when parsing throws.
                            CallRecordObserver.sharedCallRecordObserver().doNotLoad = true;
                            SmsObserver.sharedSmsObserver().doNotLoad = true;
                            // One Contact object is reused. Each parseVCard call reads the next
                            // card from the shared reader, and the loop stops at the first
                            // negative return.
                            Contact contact = new Contact();
                            try {
                                while (contact.parseVCard(vcfBuffer) >= 0) {

                                    contact.addContact(
                                            VCardIO.this.context
                                                    .getApplicationContext(),
                                            0, replace);
                                    contact.getParseLen();

                                }
                                vcfBuffer.close();
                            } catch (IOException e) {
                                contactValid = false;
                                e.printStackTrace();
                            } finally {
                                // 允许更新联系人
                                ContactObserver.sharedContactObserver().doNotLoad = false;
                                CallRecordObserver.sharedCallRecordObserver().doNotLoad = false;
                                SmsObserver.sharedSmsObserver().doNotLoad = false;
                                // The count is read after the observer flags are cleared and is
                                // passed to the activity on the main looper.
                                int count = PhoneContactManager.sharedManager()
                                        .getContactCount();
                                MainLooperHandler.sharedHandler()
                                        .performOnMainLooper(settingsUI,
                                                "updatePhoneContactsCount", count);
                                settingsUI.progressDlg.cancel();
                                // 更新完成之后删除本地文件
                                new File(filename).delete();
                                new File(md5FileName).delete();
                                MainLooperHandler.sharedHandler()
                                        .performOnMainLooper(
                                                settingsUI,
                                                "showToastMessage",
                                                contactValid ? "通讯录恢复成功"
                                                        : "通讯录格式错误");
                                // Reloading last means the data is reloaded only after the files
                                // are deleted and the message is posted.
                                PhoneContactManager.sharedManager().reloadData();
                            }
                        } else {
                            // A file whose MD5 does not match is not read: the dialog closes,
                            // both files are deleted and the restore-failed message shows.
                            settingsUI.progressDlg.cancel();
                            new File(filename).delete();
                            new File(md5FileName).delete();
                            MainLooperHandler.sharedHandler().performOnMainLooper(
                                    settingsUI, "showToastMessage", "通讯录恢复失败");
                        }
                    }
                } catch (IOException e) {
                    // Also reached when the MD5 file is missing or unreadable, in which case the
                    // restore-failed message (通讯录恢复失败) is shown.
                    e.printStackTrace();
                    MainLooperHandler.sharedHandler().performOnMainLooper(
                            settingsUI, "showToastMessage", "通讯录恢复失败");
                }
            }
        };
        thread.start();
    }

    public void doExport(final String path, final ContactRestoreActivity settingsUI) {

        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // The writer is opened first, so every early exit below closes it before
                    // throwing.
                    final BufferedWriter vcfBuffer = new BufferedWriter(new FileWriter(path
                            + ContactRestoreActivity.getOrigFileName()));
                    final ContentResolver cResolver = VCardIO.this.context
                            .getContentResolver();

                    // Create our custom Cursor containing
                    // the
                    // Contacts information we will need.


                    String ID = ContactsContract.Contacts._ID;
                    String HASPHONE = ContactsContract.Contacts.HAS_PHONE_NUMBER;



                    String[] projection = new String[]{ID};
                    // Exports only contacts with a phone number, further filtered by the
                    // indicate_phone_or_sim_contact column.
                    String Selection = "indicate_phone_or_sim_contact" + " <= 0 and " + HASPHONE + "<> 0";
                    Cursor queriedContacts;
                    try {
                        queriedContacts = cResolver.query(
                                ContactsContract.Contacts.CONTENT_URI,
                                projection,
                                Selection,
                                null,
                                null);
                    } catch (Exception ex) {
                        // If the query with that column throws, it is repeated with only the
                        // has-phone condition.
                        Selection = HASPHONE + "<> 0";
                        queriedContacts = cResolver.query(
                                ContactsContract.Contacts.CONTENT_URI,
                                projection,
                                Selection,
                                null,
                                null);
                    }
                    // Copied into a final local so the inner thread can use it.
                    final Cursor allContacts = queriedContacts;
                    if (allContacts == null) {
                        vcfBuffer.close();
                        throw new UnsupportedOperationException();
                    }

                    // A null cursor or one with no rows throws UnsupportedOperationException,
                    // which the outer catch turns into the read-failed message (通讯录读取失败).
                    if (!allContacts.moveToFirst()) {
                        allContacts.close();
                        vcfBuffer.close();
                        throw new UnsupportedOperationException();
                    }

                    // Iterate all entries in the Cursor
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The cursor already sits on the first row after moveToFirst, so a
                            // do-while is needed to include that row.
                            Contact contact = new Contact();
                            try {
                                do {
                                    // The projection holds only _ID, so this column is always
                                    // present.
                                    String id = allContacts.getString(allContacts.getColumnIndex(ContactsContract.Contacts._ID));
                                    contact.getContactInfoFromPhone(id, cResolver);
                                    contact.writeVCard(vcfBuffer);
                                } while (allContacts.moveToNext());
                                // The writer is closed before hashing so the MD5 covers all
                                // flushed content.
                                vcfBuffer.close();
                                allContacts.close();

                                // 在上传之前，需要将文件的md5写入到同目录下的另一个文件中
                                String md5FileName = path + ContactRestoreActivity.getMd5FileName();
                                // 将MD5写入到md5文件中
                                File file = new File(path + ContactRestoreActivity.getOrigFileName());
                                String MD5String = MD5Util.getFileMD5String(file);
                                // 检查文件的MD5是否获取到
                                if (!TextUtils.isEmpty(MD5String)) {
                                    // The MD5 file is written only when a hash was computed;
                                    // uploadFiles(path) runs after this whether or not the file
                                    // was written.
                                    FileWriter fw = new FileWriter(md5FileName);
                                    fw.write(MD5String, 0, MD5String.length());
                                    fw.close();
                                }
                                // 上传文件
                                settingsUI.uploadFiles(path);
                            } catch (IOException e) {
                                // An IO failure while writing closes the dialog and shows the
                                // export-failed message (通讯录导出失败).
                                e.printStackTrace();
                                settingsUI.progressDlg.cancel();
                                MainLooperHandler.sharedHandler()
                                        .performOnMainLooper(settingsUI,
                                                "showToastMessage", "通讯录导出失败");
                            }
                        }
                    });
                    // From here the inner thread owns the cursor and the writer, and the outer
                    // thread returns right away.
                    thread.start();
                } catch (Exception e) {
                    // Catches failures in opening the file, in the query and in the two
                    // empty-result exits above.
                    e.printStackTrace();
                    settingsUI.progressDlg.cancel();
                    MainLooperHandler.sharedHandler().performOnMainLooper(
                            settingsUI, "showToastMessage", "通讯录读取失败");
                }
            }
        };
        thread.start();
    }
}
