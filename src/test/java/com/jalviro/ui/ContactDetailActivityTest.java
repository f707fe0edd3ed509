/*
 * Opens ContactDetailActivity, after Phone.install, for a contact_id that no contact has, and
 * checks that the invite layout is hidden.
 */
package com.jalviro.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import com.jalviro.Phone;
import com.jalviro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The contact detail screen of a contact that is not found offers no invite.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactDetailActivityTest {

	@Test
	public void contactNotFoundShowsNoInvite() {
		Phone.install();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactDetailActivity.class)
				.putExtra("contact_id", 4242L);
		// setup() runs create, start, resume and visible, so the layout is inflated and the
		// visibility checked below is settled.
		ContactDetailActivity detail = Robolectric.buildActivity(ContactDetailActivity.class, intent).setup().get();
		assertEquals(View.GONE, detail.findViewById(R.id.layoutInviteContact).getVisibility());
	}
}
