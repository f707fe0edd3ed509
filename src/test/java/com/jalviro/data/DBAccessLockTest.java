/*
 * The test thread holds the writable database, and a reader thread blocks on it and is then
 * interrupted; the reader must still get nothing until the holder closes its handle.
 */
package com.jalviro.data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * One thread at a time holds the database: a caller whose wait ends while another still holds it
 * waits again.
 */
@RunWith(RobolectricTestRunner.class)
public class DBAccessLockTest {

	@Test
	public void waiterWokenWhileTheDatabaseIsHeldWaitsAgain() throws Exception {
		DBAccess.context = RuntimeEnvironment.getApplication();
		DBSipNumber numbers = DBSipNumber.sharedSipNumber();
		SQLiteDatabase held = numbers.getWritableDB();
		AtomicBoolean got = new AtomicBoolean();
		Thread reader = new Thread(() -> {
			SQLiteDatabase db = numbers.getReadableDB();
			got.set(true);
			numbers.closeDatabase(db);
		});
		reader.start();
		// Spins until the reader is parked, so the interrupt hits the wait itself.
		while (reader.getState() != Thread.State.WAITING)
			Thread.sleep(1);
		// its wait ends, as for a notify whose freed flag another thread took first
		reader.interrupt();
		// Half a second gives a reader that the interrupt let through time to set the flag.
		reader.join(500);
		assertFalse(got.get());
		numbers.closeDatabase(held);
		// An untimed join: it hangs if closing the held database never wakes the reader.
		reader.join();
		assertTrue(got.get());
	}
}
