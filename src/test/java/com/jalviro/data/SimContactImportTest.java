/*
 * Robolectric registers Sim for the icc authority, and the TelephonyManager shadow reports a ready
 * SIM. The shared SimContactManager then imports twice, and the second import must still hold one
 * contact, not one per import.
 */
package com.jalviro.data;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Importing the SIM card's contacts through SimContactManager.
 */
@RunWith(RobolectricTestRunner.class)
public class SimContactImportTest {

	/** The SIM's contacts as content://icc/adn gives them: one entry. */
	public static class Sim extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		/**
		 * Gives a new one-row cursor on every call, whatever the uri, projection or selection, so
		 * both imports see the same single entry.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "name", "number" });
			cursor.addRow(new Object[] { "张三", "13900001111" });
			return cursor;
		}

		/**
		 * The remaining provider methods change nothing and return null or 0.
		 */
		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	@Test
	public void secondImportGivesEachSimEntryOnce() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
		Robolectric.setupContentProvider(Sim.class, "icc");
		// The first result is dropped; only the second import's count is checked.
		SimContactManager.sharedManager().readContacts(app);
		assertEquals(1, SimContactManager.sharedManager().readContacts(app).size());
	}
}
