/*
 * Sends an MMS through the operator matching the SIM's IMSI prefix, chosen from a fixed table of
 * MMSC URLs and proxies. The public sendMMS builds a SendReq PDU from optional text, image and
 * audio parts. It then makes a proxied APN the preferred one and posts the PDU from a background
 * thread. The static origApnId and sendingCount, changed only inside synchronized methods, let
 * overlapping sends switch the APN once and restore it when the last one ends.
 */
package com.jalviro.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.jalviro.phone.PhoneService;
import com.google.android.mms.pdu.CharacterSets;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduComposer;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.SendReq;

import java.io.File;
import java.net.URI;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class MMSSender {

	private static final String MMS_URL_CT = "http://mmsc.vnet.mobi";
	private static final String MMS_URL_CM = "http://mmsc.monternet.com";
	private static final String MMS_URL_UNI = "http://mmsc.vnet.mobi";

	private static final String MMS_PROXY_CT = "10.0.0.200";
	private static final String MMS_PROXY_CM = "10.0.0.172";
	private static final String MMS_PROXY_UNI = "10.0.0.172";

	private static final String MMS_CONTENT_TYPE = "application/vnd.wap.mms-message";
	private static final String HDR_VALUE_ACCEPT = "*/*, application/vnd.wap.mms-message, application/vnd.wap.sic";
	private static final String HDR_VALUE_ACCEPT_LANGUAGE = "";
	private static final String HDR_KEY_ACCEPT = "Accept";
	private static final String HDR_KEY_ACCEPT_LANGUAGE = "Accept-Language";

	private static final String WAP_APN_URL = "content://telephony/carriers";
	private static final String CURRENT_APN_URL = "content://telephony/carriers/preferapn";

	/**
	 * These two arrays are indexed by the value getSimType returns, so their order must match
	 * IMS_PREFIXS.
	 */
	private static final String[] MMS_URLS = { MMS_URL_CT, MMS_URL_CM,
			MMS_URL_UNI };
	private static final String[] MMS_PROXYS = { MMS_PROXY_CT, MMS_PROXY_CM,
			MMS_PROXY_UNI };

	/**
	 * Id of the preferred APN before the switch to the MMS APN; null when no switch is pending
	 * restore.
	 */
	private static String origApnId = null;
	// Sends that switched to or found the MMS APN and have not ended yet.
	private static int sendingCount = 0;

	/**
	 * 20 is outside the valid index range 0..2, so it cannot be mistaken for a table index.
	 */
	private static final byte SIM_UNKNOWN = 20;

	// IMSI prefixes: mobile country code (3) and network code (2)
	private static final String[] IMSI_CM_PREFIX = { "46000", "46002" };
	private static final String[] IMSI_CT_PREFIX = { "46001" };
	private static final String[] IMSI_UNI_PREFIX = { "46003" };

	/**
	 * The outer index is the SIM type: an IMSI starting "46002" matches the second row, so index 1
	 * selects MMS_URLS[1] and MMS_PROXYS[1].
	 */
	private static final String[][] IMS_PREFIXS = { IMSI_CT_PREFIX,
			IMSI_CM_PREFIX, IMSI_UNI_PREFIX };
	/**
	 * Used only in log output.
	 */
	private static final String[] IMS_NAME = { "ChinaTelecomm", "ChinaMobile",
			"ChinaUnionComm" };

	/**
	 * 获取当前SIM卡类型
	 * 
	 */
	private static byte getSimType() {
		// Checks the IMSI against each prefix row in order and returns the first matching row
		// index; a null IMSI or no match gives SIM_UNKNOWN.
		TelephonyManager telManager = (TelephonyManager) PhoneService
				.getPhoneService().getSystemService(Context.TELEPHONY_SERVICE);
		String imsi = telManager.getSubscriberId();
		Log.i("MMS", "Get SimType,imsi:" + imsi);
		if (imsi != null) {
			for (byte index = 0; index < IMS_PREFIXS.length; index++) {
				String[] prefix_array = IMS_PREFIXS[index];
				for (int j = 0; j < prefix_array.length; j++) {
					Log.i("MMS", "get sim, current prefix:" + prefix_array[j]);
					if (imsi.startsWith(prefix_array[j])) {
						Log.i("MMS", "Get SimType is[" + index + "]:"
								+ IMS_NAME[index]);
						return index;
					}
				}
			}
			return SIM_UNKNOWN;

		} else {
			Log.i("MMS", "Get SimType,imsi is null");
			return SIM_UNKNOWN;
		}
	}

	/**
	 * 获取当前apn
	 * 
	 */
	private static String getCurrentApn() {
		// Returns the _id of the first preferred-APN row, or null when the query gives no cursor
		// or no rows.
		ContentResolver resoler = PhoneService.getPhoneService()
				.getContentResolver();
		String[] projection = new String[] { "_id", };
		Uri url = Uri.parse(CURRENT_APN_URL);
		Cursor c = resoler.query(url, projection, null, null, null);
		String id = null;
		if ((c != null) && c.moveToFirst()) {
			id = c.getString(c.getColumnIndex("_id"));
			Log.i("MMS", "Current APN is:" + id);
		} else {
			Log.i("MMS", "Get CurrentAPN,no data found");
		}
		return id;
	}

	/**
	 * 获取彩信apn
	 * 
	 */
	private static String getWapApn() {
		// Among rows with current=1, the first one with a non-empty proxy column is treated as the
		// MMS APN; null if none has a proxy.
		ContentResolver resoler = PhoneService.getPhoneService()
				.getContentResolver();
		String[] projection = new String[] { "_id", // apn_id
				"proxy" };
		Uri url = Uri.parse(WAP_APN_URL);
		String selection = "current=1";
		Cursor c = resoler.query(url, projection, selection, null, null);
		if ((c != null) && c.moveToFirst()) {
			int apnIdIndex = c.getColumnIndex("_id");
			int apnProxyIndex = c.getColumnIndex("proxy");
			String id = null;
			do {
				id = c.getString(apnIdIndex);
				String proxy = c.getString(apnProxyIndex);
				if (!TextUtils.isEmpty(proxy)) {
					Log.i("MMS", "Wap APN is:" + id);
					return id;
				}
			} while (c.moveToNext());

			Log.i("MMS", "no valid wap apn");
		} else {
			Log.i("MMS", "Get WapAPN,no data found");
		}
		return null;
	}

	/**
	 * 设置APN
	 * 
	 */
	private static boolean setApn(String apnId) {
		// Writes the new id into the preferred-APN URI; the update count is ignored, so the result
		// is always true.
		Log.i("MMS", "Set APN to:" + apnId);
		Uri uri = Uri.parse(CURRENT_APN_URL);
		ContentResolver resolver = PhoneService.getPhoneService()
				.getContentResolver();

		ContentValues values = new ContentValues();
		values.put("apn_id", apnId);
		resolver.update(uri, values, null, null);

		return true;
	}

	/**
	 * 设置当前APN为彩信
	 * 
	 */
	private static synchronized boolean setApnToWap() {
		// Both lookups happen before sendingCount changes, so on a false return the caller must
		// not call setApnToOrig.
		String wapApn = getWapApn();
		String currentApn = getCurrentApn();
		if ((wapApn == null) || (currentApn == null)) {
			Log.i("MMS", "Set apn to wap failed");
			return false;
		}
		// A send that finds the MMS APN already current, the user's own or switched by a send
		// still running, keeps the recorded original; the last send to end restores it.
		sendingCount++;
		if (wapApn.equals(currentApn)) { // 当前已是彩信
			Log.i("MMS", "Current apn is wap");
			return true;
		} else {
			// Recorded only when a real switch happens, so setApnToOrig knows which APN to return
			// to.
			origApnId = currentApn;
			return setApn(wapApn);

		}
	}

	/**
	 * 设置当前APN为旧APN
	 * 
	 */
	private static synchronized boolean setApnToOrig() {
		// Restored only when the last running send ends. Null means no switch was recorded, so
		// there is nothing to restore; once restored, the id is cleared.
		if ((--sendingCount > 0) || (origApnId == null)) {
			// Example: two overlapping sends raise the count to 2; the first to end drops it to 1
			// and returns here, and the second drops it to 0 and restores.
			return true;
		} else {
			String apnId = origApnId;
			origApnId = null;
			return setApn(apnId);
		}
	}

	/**
	 * Adds a text/plain part named mms_text.txt and tagged UTF-8; null or empty text adds nothing.
	 */
	private static void addText(PduBody pduBody, String text) {

		if (!TextUtils.isEmpty((text))) {
			PduPart part = new PduPart();
			part.setCharset(CharacterSets.UTF_8);
			part.setName("mms_text.txt".getBytes());
			part.setContentType("text/plain".getBytes());

			part.setData(text.getBytes());
			pduBody.addPart(part);
		}
	}

	/**
	 * The content type is fixed at image/png whatever the file holds; an empty path adds no part.
	 */
	private static void addImage(PduBody pduBody, String imagePath) {
		if (!TextUtils.isEmpty((imagePath))) {
			addMedia(pduBody, imagePath, "image/png");
		}

	}

	/**
	 * The content type is fixed at audio/amr; an empty path adds no part.
	 */
	private static void addAudio(PduBody pduBody, String audioPath) {
		if (!TextUtils.isEmpty((audioPath))) {
			addMedia(pduBody, audioPath, "audio/amr");
		}
	}

	/**
	 * The part name is the file's last path component, and the part carries a file Uri instead of
	 * the file's bytes.
	 */
	private static void addMedia(PduBody pduBody, String mediaPath,
			String contentType) {
		PduPart part = new PduPart();
		part.setCharset(CharacterSets.UTF_8);

		File file = new File(mediaPath);
		part.setName(file.getName().getBytes());
		part.setContentType(contentType.getBytes());

		part.setDataUri(Uri.fromFile(file));
		pduBody.addPart(part);
	}

	/**
	 * Body parts are added in the order text, image, audio, each only when given. The result may
	 * be null when the composer produces nothing.
	 */
	private static byte[] createMMSPdu(String phone, String text,
			String imagePath, String audioPath) {
		SendReq sendReq = new SendReq();
		// The subject comes from an empty string and is set only if extract returns a value.
		EncodedStringValue[] subjects = EncodedStringValue.extract("");
		if ((subjects != null) && (subjects.length > 0)) {
			sendReq.setSubject(subjects[0]);
		}

		// Only the first value extract returns becomes the recipient.
		EncodedStringValue[] phones = EncodedStringValue.extract(phone);
		if ((phones != null) && (phones.length > 0)) {
			sendReq.addTo(phones[0]);
		}

		PduBody pduBody = new PduBody();
		addText(pduBody, text);
		addImage(pduBody, imagePath);
		addAudio(pduBody, audioPath);

		sendReq.setBody(pduBody);

		PduComposer composer = new PduComposer(PhoneService.getPhoneService(),
				sendReq);
		byte[] pdu = composer.make();
		Log.i("MMS", "composer size:" + (pdu == null ? 0 : pdu.length));
		return pdu;
	}

	/**
	 * 发送彩信
	 * 
	 */
	private static boolean sendMMS(byte sim, byte[] pdu) {
		// SIM_UNKNOWN must be rejected here because it would index past the end of MMS_URLS.
		if (sim == SIM_UNKNOWN) {
			return false;
		}
		if (pdu == null) {
			return false;
		}
		String mmsURL = MMS_URLS[sim];
		String mmsProxy = MMS_PROXYS[sim];
		try {
			URI hostURL;
			// The URL has no explicit port, so getPort gives -1 and HttpHost falls back to the
			// scheme's default port.
			hostURL = new URI(mmsURL);
			HttpHost httpHost = new HttpHost(hostURL.getHost(),
					hostURL.getPort(), "http");

			HttpClient httpClient = AndroidHttpClient
					.newInstance("Android-Mms/2.0");
			HttpPost post = new HttpPost(mmsURL);

			ByteArrayEntity entity = new ByteArrayEntity(pdu);
			entity.setContentType(MMS_CONTENT_TYPE);
			post.setEntity(entity);
			post.addHeader(HDR_KEY_ACCEPT, HDR_VALUE_ACCEPT);
			post.addHeader(HDR_KEY_ACCEPT_LANGUAGE, HDR_VALUE_ACCEPT_LANGUAGE);

			HttpParams params = httpClient.getParams();
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			// The request is routed through the proxy for the same SIM index, always on port 80.
			ConnRouteParams.setDefaultProxy(params, new HttpHost(mmsProxy, 80));

			Log.i("MMS", "httppost:" + httpHost.getHostName());

			HttpResponse response = httpClient.execute(httpHost, post);
			Log.i("MMS", "response:" + response.toString());
			StatusLine status = response.getStatusLine();
			Log.i("MMS", "status:" + status.getStatusCode());
			// Only status 200 counts as accepted; any other status or any exception gives false.
			if (status.getStatusCode() == 200) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * 发送彩信
	 * 
	 * @param phone
	 *            收件人号码
	 * @param text
	 *            文本内容
	 * @param imagePath
	 *            图片路径
	 * @param audioPath
	 *            音频路径 @return boolean true-提交成功
	 */
	public static boolean sendMMS(String phone, String text, String imagePath,
			String audioPath) {
		// SIM type is checked first, so an unknown operator returns false before any PDU work or
		// APN change.
		final byte sim = getSimType();
		if (sim == SIM_UNKNOWN) {
			return false;
		}
		// The PDU is built before the APN switch, so a composition failure leaves the APN
		// untouched.
		final byte[] pdu = createMMSPdu(phone, text, imagePath, audioPath);
		if (pdu != null) {
			if (!setApnToWap()) {
				Log.i("MMS", "Set apn to wap failed");
				return false;
			} else {

				// Up to five attempts, with a 10-second pause after each failed one, including the
				// fifth.
				new Thread(new Runnable() {

					@Override
					public void run() {
						boolean result = false;
						for (int i = 0; i < 5; i++) {
							Log.d("MMS", "try：" + (i + 1));
							try {
								result = sendMMS(sim, pdu);
								if (!result) {
									Thread.sleep(10000);
								}
							} catch (Exception e) {
								e.printStackTrace();
								Log.i("MMS", "send MMS failed:" + e.getMessage());
								result = false;
							}
							// A success on the fifth attempt ends the loop anyway, so the i < 4
							// test only matters on earlier attempts.
							if ((i < 4) && result) {
								break;
							}
						}
						// Runs whatever the outcome, balancing the sendingCount increment made by
						// the successful setApnToWap.
						setApnToOrig();
					}
				}).start();

				// True means the sending thread started, not that the MMS was delivered.
				return true;
			}

		}
		// Reached when the composer returned no PDU.
		return false;
	}
}
