/*
 * Replaces Robolectric's tab shadows with three of its own. RealTabHost and Spec declare no
 * implementations, so calls on TabHost and TabSpec reach the platform code. Tabs answers
 * getTabHost by looking up android.R.id.tabhost in the activity's own layout, and getTabWidget
 * goes through that host. Both therefore return views that are part of the layout.
 */
package com.jalviro;

import android.app.TabActivity;
import android.widget.TabHost;
import android.widget.TabWidget;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTabActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own ShadowTabHost keeps the tab specs in a list and never adds the tab views to the
 * TabWidget, and its ShadowTabActivity hands out a TabHost of its own that is not in the layout, so
 * MainActivity's tabs (getTabWidget().getChildAt(i)) would be missing. These shadows let the
 * platform's TabHost and TabSpec run as on a phone, and TabActivity hand out the TabHost of its
 * layout. Named in robolectric.properties.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	/**
	 * With no methods, this shadow takes the place of Robolectric's TabSpec shadow without
	 * changing any call.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	@Implements(TabActivity.class)
	public static class Tabs extends ShadowTabActivity {
		@RealObject
		private TabActivity realActivity;

		@Implementation
		protected TabHost getTabHost() {
			// The host is looked up on every call rather than kept, so it always reflects the
			// layout the activity currently holds.
			return (TabHost) realActivity.findViewById(android.R.id.tabhost);
		}

		@Implementation
		protected TabWidget getTabWidget() {
			return getTabHost().getTabWidget();
		}
	}
}
