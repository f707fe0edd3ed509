/*
 * Backs up the device's contacts to a server and restores them from it, showing progress in one
 * shared dialog. For backup, the contacts are exported to a vCard file through VCardIO.
 * uploadFiles then zips and encrypts that file and starts a chain of two uploads on worker
 * threads: first the encrypted file, then the md5 file. Each result comes back to uploadOK on the
 * main looper. Restore runs the same two-step chain through download and downloadOK, then decrypts
 * the archive and hands the extracted file to VCardIO for import. The fields remote, local, path
 * and fileCompleted carry state between the steps of a chain, and every new transfer overwrites
 * remote and local.
 */
package com.jalviro.ui;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;

import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jalviro.R;
import com.jalviro.data.JalviRoConfig;
import com.jalviro.data.HttpsFile;
import com.jalviro.data.MyInfoManager;
import com.jalviro.data.NetworkManager;
import com.jalviro.data.PhoneContactManager;
import com.jalviro.data.Statistics;
import com.jalviro.phone.PhoneManager;
import com.jalviro.vcard.VCardIO;
import com.jalviro.zip_pwd.AesZipFileDecrypter;
import com.jalviro.zip_pwd.AesZipFileEncrypter;
import com.jalviro.zip_pwd.impl.ExtZipEntry;

import java.io.File;
import java.io.IOException;
import java.util.zip.DataFormatException;

public class ContactRestoreActivity extends BackActivity implements View.OnClickListener, HttpsFile.FileProgress{

	/**
	 * Views wired to onClick in onCreate; any id not found in the layout is skipped.
	 */
	private static int ids[] = { 
		R.id.backContacts, 
		R.id.restoreContacts, 
		R.id.backRestoreRecordQuery 
	};
	/**
	 * Remote file name of the transfer in progress; createFileData reads it on the worker thread.
	 */
	private String remote;
	private String local;
	/**
	 * Directory ending in "/", set by setPath before each flow; every file name below is appended
	 * to it.
	 */
	String path = null;
	public void updatePhoneContactsCount(int count){
		setPhoneContactsCount(count);
	}

	/**
	 * Not cancelable, so the user cannot dismiss it mid-transfer; each flow switches it to a
	 * spinner and cancels it on finish or failure.
	 */
	public ProgressDialog progressDlg =null;
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_contacts_back_and_restore);
		super.onInitialize();
		for (int i = 0; i < ContactRestoreActivity.ids.length; i++) {
			View v = findViewById(ContactRestoreActivity.ids[i]);
			if (v != null) {
				v.setOnClickListener(this);
			}
		}
		TextView title = (TextView) findViewById(R.id.title_on_menu);
		if (title != null) {
			title.setText(R.string.contacts_restore);
		}
		int size = PhoneContactManager.sharedManager().getContactCount();
		updatePhoneContactsCount(size);

		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Defaults to 0 on first run; setBackedContactsCount writes the value back to preferences
		// and displays it.
		long count = sp.getLong("backedContacts", 0);
		setBackedContactsCount(count);
		progressDlg = new ProgressDialog(this);
		progressDlg.setCancelable(false);
		progressDlg.setCanceledOnTouchOutside(false);
		progressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDlg.setMax(100);
		progressDlg.setProgress(0);
		vcardIO = new VCardIO(this);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backContacts:
			backContacts();
			break;
		case R.id.backRestoreRecordQuery:
			queryBackRestoreRecord();
			break;
		case R.id.restoreContacts:
			restoreContacts();
			break;
		default:
			break;
		}
	}

	/**
	 * A null message keeps the message already shown and only moves the bar.
	 */
	public void showProgress(String message, int progress) {
		if(message != null)
			progressDlg.setMessage(message);
		progressDlg.setProgress(progress);

	}

	/**
	 * Uses the "vcard" folder under the app's files directory. If that folder still does not exist
	 * after a second mkdirs, it falls back to the files directory itself.
	 */
	private void setPath() {
		File vcardDir = new File(getFilesDir(), "vcard");
		vcardDir.mkdirs();
		if (!vcardDir.exists()) {
			boolean ret = vcardDir.mkdirs();
			if (!ret) {
				path = getFilesDir().getPath() + "/";
			} else {
				path = vcardDir.getPath() + "/";
			}
		} else {
			path = vcardDir.getPath() + "/";
		}

	}
	/**
	 * Deletes any local encrypted and md5 files first, so a failed download cannot leave an old
	 * copy to be imported. Then it downloads the encrypted file; downloadOK starts the md5
	 * download next.
	 */
	private void restoreContactFromWeb(){
		progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDlg.setTitle("导入通讯录");
		progressDlg.show();
		showProgress("正在恢复数据",0);
		setPath();
		// download file
		fileCompleted = 0;
		upload = false;
		File file = new File(path + getEncryptedFileName()); //ctlk中的文件
		file.delete();
		File md5File = new File(path + getMd5FileName());
		md5File.delete();//删除md5文件
		download(getEncryptedFileName(), path
				+ getEncryptedFileName());
	}
	/**
	 * All three names come from the user's phone number; for phone 123 they are 123.ccc, 123.data1
	 * and 123.md5.
	 */
	public static String getEncryptedFileName(){
		return MyInfoManager.sharedManager().phone+".ccc";
	}
	public static String getOrigFileName(){
		return MyInfoManager.sharedManager().phone+".data1";
	}
	public static String getMd5FileName(){
		return MyInfoManager.sharedManager().phone+".md5";
	}
	/**
	 * Deletes the previous vCard file so the export writes a fresh one, then starts the export
	 * with the directory and this activity.
	 */
	private void exportContactToWeb(){
		setPath();//all files in vcard
		File origFile = new File(path + getOrigFileName());//vcf文件
		origFile.delete();
		vcardIO.doExport(path,this);
		upload = true;
		progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDlg.setTitle("备份通讯录");
		showProgress("正在导出数据",0);
		progressDlg.show();

	}
	/**
	 * Counts successful transfers in the current chain: at 1 the md5 file is started, at 2 the
	 * chain finishes. It is reset to 0 before each chain.
	 */
	int fileCompleted = 0;
	boolean upload = false;

	/**
	 * Encrypts the plain vCard file into the .ccc archive using the key from
	 * AesZipFileEncrypter.initialize(). It then deletes the plain file before uploading the
	 * archive.
	 */
	public void uploadFiles(String path) {
		try{
			AesZipFileEncrypter.zipAndEncrypt(new File(path
					+ getOrigFileName()),
					new File(path
							+ getEncryptedFileName()), AesZipFileEncrypter.initialize());
			fileCompleted = 0;
			upload = true;
			new File(path + getOrigFileName()).delete();
			upload(getEncryptedFileName(), path+getEncryptedFileName());
		}catch(IOException e){
			e.printStackTrace();
			// Runs on the export thread, as the export's own failures do.
			progressDlg.cancel();
			MainLooperHandler.sharedHandler().performOnMainLooper(this,
					"showToastMessage", "通讯录导出失败");
		}
	}

	private void backContacts() {
		// The backup is recorded in statistics even when the network check then fails; restore
		// records it only after the check passes.
		Statistics.backContacts(this, 0);
		if (!NetworkManager.isNetworkValid(this)) {
			NetworkManager.showNetworkInvalid(this);
		} else {
			exportContactToWeb();
			Log.i("Main", "back contacts");
		}
	}

	private void restoreContacts() {
		if (!NetworkManager.isNetworkValid(this)) {
			NetworkManager.showNetworkInvalid(this);
		} else {
			Statistics.restoreContacts(this, 0);
			restoreContactFromWeb();
			Log.i("Main", "restore contacts");
		}
	}

	private void queryBackRestoreRecord() {
		Log.i("Main", "backrestore record query");
	}
	private void setPhoneContactsCount(int count) {
		TextView view = (TextView) findViewById(R.id.phoneContactsNum);
		if (view != null) {
			view.setText(Integer.toString(count));
		}
	}

	/**
	 * Commits synchronously so the next onCreate shows the same count.
	 */
	private void setBackedContactsCount(long count) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = sp.edit();
		edit.putLong("backedContacts", count);
		edit.commit();

		TextView view = (TextView) findViewById(R.id.backedContactsNum);
		if (view != null) {
			view.setText(Long.toString(count));
		}
	}
	VCardIO vcardIO= null;



	/**
	 * Builds the request header JSON and Base64-encodes it with DEFAULT flags, which add line
	 * breaks; for example {"phone":"123","token":"t","filename":"123.ccc"}.
	 */
	private String createFileData() {
		StringBuffer sb = new StringBuffer();
		sb.append("{\"phone\":\"").append(MyInfoManager.sharedManager().phone)
				.append("\",\"token\":\"")
				.append(PhoneManager.sharedManager().authenToken)
				.append("\",\"filename\":\"").append(remote).append("\"}");
		return Base64.encodeToString(sb.toString().getBytes(),
				Base64.DEFAULT);
	}
	public void upload(String remote, String local) {
		this.remote = remote;
		this.local = local;
		// The thread reads local and remote from the fields, so a later upload call before it
		// starts would change what it sends.
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				File f = new File(ContactRestoreActivity.this.local);

				String url = JalviRoConfig.sharedConfig().getBackContactsServer();
				HttpsFile https = new HttpsFile();
				https.setProgress(ContactRestoreActivity.this);
				String responseMessage = https.upload(url, createFileData(), f);
				Log.i("upload", "upload:" + responseMessage);
				// send msg to self.

				if(responseMessage == null){
					// A null response is replaced by the marker "O", which uploadOK treats as a
					// network failure instead of calling equals on null.
					responseMessage = "O";
				}
				// Posts the response to uploadOK by method name so the UI is touched only on the
				// main thread.
				MainLooperHandler.sharedHandler().performOnMainLooper(
						ContactRestoreActivity.this, "uploadOK",
						responseMessage);
			}
		});
		th.start();
	}

	private void download(String remote, String local) {
		this.remote = remote;
		this.local = local;
		Thread th = new Thread(new Runnable() {

			@Override
			public void run() {
				String url = JalviRoConfig.sharedConfig()
						.getRestoreContactsServer();
				HttpsFile https = new HttpsFile();
				https.setProgress(ContactRestoreActivity.this);
				boolean ret = https.download(url, createFileData(),
						ContactRestoreActivity.this.local);
				Log.i("Http", "down load:" + ContactRestoreActivity.this.remote + ",ret:" + ret);
				MainLooperHandler.sharedHandler().performOnMainLooper(ContactRestoreActivity.this,
						"downloadOK", ret);
			}
		});
		th.start();

	}

	/**
	 * Only "success" advances the chain: after the archive the counter is 1 and the md5 upload
	 * starts, after the md5 it is 2 and the backed-up count is saved. Any other text ends the
	 * backup with a failure toast.
	 */
	public void uploadOK(String response) {
		if(response.equals("O")){
			NetworkManager.showNetworkInvalid(this);
			progressDlg.cancel();
		}else{

			boolean succeeded = response.equals("success");
			if(!succeeded){
				Toast.makeText(this, "上传通讯录失败", Toast.LENGTH_LONG).show();
				progressDlg.cancel();
			} else{
				// continue do next job.
				fileCompleted++;
				if (fileCompleted == 1) {
					upload(getMd5FileName(), path + getMd5FileName());
				} else if (fileCompleted >= 2) {
					// finish.
					progressDlg.cancel();
					if(succeeded){
						Toast.makeText(this, "通讯录备份完成", Toast.LENGTH_LONG).show();
						int size = PhoneContactManager.sharedManager().getContactCount();
						setBackedContactsCount(size);
					}
				}
			}
		}
	}
	/**
	 * false ends the restore with the network dialog. The first success downloads the md5 file,
	 * and the second runs decryption and import on the main thread.
	 */
	public void downloadOK(boolean ok){
		Log.i("Http", "downloadOK:"+ok);
		if(!ok){
			NetworkManager.showNetworkInvalid(this);
			progressDlg.cancel();
		} else{
			fileCompleted++;
			if (fileCompleted == 1) {
				download(getMd5FileName(),
						path + getMd5FileName());
			} else if (fileCompleted >= 2) {
				// finish.
				showProgress("正在导入数据",0);
				restoreContactsEx();
			}
		}
	}
	private void restoreContactsEx(){

		AesZipFileDecrypter zipFile;
		try {
			// Extracts the entry named after the plain vCard file with the same key used for
			// encryption. The archive is deleted only after extraction succeeds, so it stays on
			// disk if extraction fails.
			zipFile = new AesZipFileDecrypter(new File(path + getEncryptedFileName()));
			ExtZipEntry entry = zipFile.getEntry(getOrigFileName());
			zipFile.extractEntryWithTmpFile(entry, new File(path + getOrigFileName()), AesZipFileEncrypter.initialize());
			new File(path + getEncryptedFileName()).delete();
			vcardIO.doImport(path, true,this);
		} catch (IOException e) {
			e.printStackTrace();
			progressDlg.cancel();
			showToastMessage("通讯录恢复失败");
		} catch (DataFormatException e) {
			e.printStackTrace();
			progressDlg.cancel();
			showToastMessage("通讯录恢复失败");
		}
	}
	public void showToastMessage(String str){
		Toast.makeText(this, str, Toast.LENGTH_LONG).show();
	}

	@Override
	public void progress(byte type, byte act, long total, long current) {
		// Skipped when total is 0 to avoid dividing by zero; for example, current 512 of total
		// 2048 gives 25.0, shown as 25. A type of 0 selects the upload message, and any other
		// value selects the download message.
		if (total!=0) {
			double value = (double)current / total * 100;
			if (type == 0) {
				showProgress("正在上传数据", Double.valueOf(value).intValue());
			} else {
				showProgress("正在下载数据", Double.valueOf(value).intValue());
			}
		}
	}
}
