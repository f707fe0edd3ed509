/*
 * Declares an activity that takes all of its behaviour from SettingsActivity, adding and
 * overriding nothing.
 */
package com.jalviro.ui;

public class AccountSetActivity extends SettingsActivity {
	
}
