/*
 * Sends three media messages from one SIP conversation with a number whose SIP account is saved
 * and online. The camera path reads the file path behind the EXTRA_OUTPUT Uri from the media
 * store, writes a 40 by 30 PNG there, and returns RESULT_OK with no data. The gallery path returns
 * the same Uri as data. Both must end as rows with the sent mark and as stored outgoing,
 * successful messages of type 2. A press on the talk button that is cancelled at once must still
 * add a third row, stored as type 3.
 */
package com.jalviro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.WELVIZA.phone.NativeInterface;
import com.jalviro.data.DBSipNumber;
import com.jalviro.data.DBSms;
import com.jalviro.data.MySmsManager.SmsContent;
import com.jalviro.phone.PhoneService;
import com.jalviro.ui.SmsDetailActivity;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A conversation's camera button takes a photo into the media store and sends it by IM through
 * the engine stand-in; the gallery button sends the picked image, found through the store; a voice
 * message is sent when the press to talk ends, even by a cancelled press.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageSendTest {

	/**
	 * Returns the resource id the status drawable was made from, or 0 when the row has no
	 * drawable, so waits can compare it with icon_sms_has_been_sent.
	 */
	private static int sentMark(ListView list, int position) {
		ImageView mark = (ImageView) list.getAdapter().getView(position, null, list).findViewById(R.id.smsOutImageSendStatusImg);
		return mark.getDrawable() == null ? 0 : shadowOf(mark.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void photoAndPickedImageAreSent() throws Exception {
		Phone.server();
		Phone.install();
		Robolectric.setupService(PhoneService.class);
		// The number gets a SIP account that is online before the conversation opens, so these
		// sends do not take the not-online path.
		DBSipNumber.sharedSipNumber().saveSipNumber("13900006666", "80000006");
		NativeInterface.online("80000006");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SmsDetailActivity.class)
				.putExtra("phone_sms_phone", "13900006666").putExtra("send_by", SmsDetailActivity.SEND_USE_SIP);
		SmsDetailActivity detail = Robolectric.buildActivity(SmsDetailActivity.class, intent).setup().get();
		ListView list = (ListView) detail.findViewById(R.id.smsContentList);

		// 拍照: the camera writes its photo to the file of the output it was given
		detail.findViewById(R.id.moreFuncs).performClick();
		detail.findViewById(R.id.moreCameraBtn).performClick();
		Intent camera = shadowOf(detail).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		String file;
		// The camera is handed a media store Uri rather than a file; its DATA column gives the
		// file path the photo must be written to.
		try (Cursor cursor = detail.getContentResolver().query(photo, new String[] { MediaStore.Images.Media.DATA }, null, null, null)) {
			cursor.moveToFirst();
			file = cursor.getString(0);
		}
		try (OutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The result carries no data intent, as from a camera that wrote to EXTRA_OUTPUT, so the
		// app must find the photo by the Uri it made.
		shadowOf(detail).receiveResult(camera, Activity.RESULT_OK, null);
		// Row count and sent mark are awaited together, because a row alone does not show that the
		// send finished.
		assertTrue("timed out", Phone.waitFor(1000, () -> list.getAdapter().getCount() == 1 && sentMark(list, 0) == R.drawable.icon_sms_has_been_sent));

		// 图片: the gallery hands back that photo
		detail.findViewById(R.id.moreFuncs).performClick();
		detail.findViewById(R.id.morePicBtn).performClick();
		Intent gallery = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		// The picked Uri is the photo's own, so the gallery path resolves the same media store
		// entry.
		shadowOf(detail).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(photo));
		assertTrue("timed out", Phone.waitFor(1000, () -> list.getAdapter().getCount() == 2 && sentMark(list, 1) == R.drawable.icon_sms_has_been_sent));

		List<SmsContent> stored = DBSms.sharedSMS().getSmsListByPhone("13900006666", 15, null);
		assertEquals(2, stored.size());
		for (SmsContent image : stored)
			assertTrue(image.type == 2 && image.isSmsOut() && image.isSmsStatusSuccess());

		// 按住说话, the press cancelled (the finger slid off): the recording ends and is sent
		View talk = detail.findViewById(R.id.pressTalkBtn);
		// The events use time 0 and point 0,0, since only their actions matter to this button.
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// ACTION_CANCEL, not ACTION_UP, ends the press here, and the recording must still be sent.
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
		Phone.waitFor(100, () -> list.getAdapter().getCount() == 3);
		assertEquals(3, list.getAdapter().getCount());
		// Type 3 marks the voice message among the stored rows, as type 2 did for the images
		// above.
		assertTrue(DBSms.sharedSMS().getSmsListByPhone("13900006666", 15, null).stream().anyMatch(c -> c.type == 3 && c.isSmsOut()));
	}
}
