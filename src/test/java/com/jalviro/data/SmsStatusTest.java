/*
 * Each SmsContent gets its status from the four-field setContentStatus and has one part changed
 * through updateStatus or updateBy. It is then checked by its instance getters and by the static
 * tests on the packed int.
 */
package com.jalviro.data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalviro.data.MySmsManager.SmsContent;

import org.junit.Test;

/**
 * The packed status of a message: its parts change one at a time and survive the int that DBSms
 * stores, and the tests the screens make on it.
 */
public class SmsStatusTest {

	@Test
	public void imSendFailureSurvivesStorageAndAServerResend() {
		SmsContent sms = new SmsContent();
		sms.setContentStatus(1, 1, 1, 1);
		sms.updateStatus(3);
		SmsContent stored = new SmsContent();
		// Only the int from getStatus goes into a fresh object through the long overload, so
		// whatever is not packed into it is lost, as in a database read.
		stored.setContentStatus((long) sms.getStatus());
		assertTrue(SmsContent.isStatusBySip(stored.getStatus()) && SmsContent.isStatusFail(stored.getStatus()));
		assertTrue(stored.isSmsOut() && stored.isSmsFailRemote() && !stored.isSmsInSysDB());

		stored.updateBy(2);
		stored.updateStatus(0);
		assertTrue(stored.isSmsOut() && stored.isSmsStatusSuccess() && !stored.isSmsBySys());
		assertFalse(SmsContent.isStatusBySip(stored.getStatus()));
	}

	@Test
	public void onlyLaterPartsOfAnIncomingMessageCountAsReceiving() {
		SmsContent in = new SmsContent();
		in.setContentStatus(0, 1, 1, 7);
		assertTrue(in.isSmsRecving() && in.isSmsStatusDoing());
		// Passes only after updateStatus(1), though the getters above already call the message
		// receiving.
		assertFalse(SmsContent.isStatusRecving(in.getStatus()));
		in.updateStatus(1);
		assertTrue(SmsContent.isStatusRecving(in.getStatus()));

		SmsContent out = new SmsContent();
		out.setContentStatus(1, 0, 1, 1);
		assertTrue(out.isSmsStatusDoing());
		assertFalse(out.isSmsRecving() || SmsContent.isStatusRecving(out.getStatus()));
	}
}
