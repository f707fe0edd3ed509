/*
 * Checks the packed call type and a call record's round trip through the app's call record table.
 * A record is saved, renamed through updateCallRecordUserName, and then looked up by its
 * record_uuid.
 */
package com.jalviro.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A call record's packed type, and its row in the app's call record table.
 */
@RunWith(RobolectricTestRunner.class)
public class CallRecordTest {

	@Test
	public void videoDigitMarksVideoCall() {
		CallRecord record = new CallRecord();
		// The packing (1,1,1,1) must read as a video call and (2,0,8,1) must not.
		record.callType = CallRecord.makeCallType((byte) 1, (byte) 1, (byte) 1, (byte) 1);
		assertTrue(record.isVideoCall());
		record.callType = CallRecord.makeCallType((byte) 2, (byte) 0, (byte) 8, (byte) 1);
		assertFalse(record.isVideoCall());
	}

	@Test
	public void renamedRecordIsFoundByItsIdWithItsNewName() {
		// DBAccess needs a context before the shared table can open its database.
		DBAccess.context = RuntimeEnvironment.getApplication();
		DBContactCallRecord table = DBContactCallRecord.sharedContactRecord();
		CallRecord record = new CallRecord();
		record.phoneNumber = "13900007777";
		record.beginTime = 1000;
		record.endTime = 2000;
		record.callType = CallRecord.makeCallType((byte) 1, (byte) 0, (byte) 1, (byte) 1);
		table.saveCallRecord(record);
		record.userName = "王五";
		table.updateCallRecordUserName(record);

		// The lookup uses the record's record_uuid as it stands after saving. The single row found
		// must carry the new name.
		List<CallRecord> found = table.getCallRecordsById(record.record_uuid);
		assertEquals(1, found.size());
		assertEquals("王五", found.get(0).userName);
	}
}
