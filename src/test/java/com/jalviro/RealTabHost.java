package com.jalviro;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own ShadowTabHost keeps the tab specs in a list and never adds the tab views to the
 * TabWidget, and its ShadowTabActivity hands out a TabHost of its own that is not in the layout, so
 * MainActivity's tabs (getTabWidget().getChildAt(i)) would be missing. These shadows replace them
 * with nothing, and the platform's TabActivity, TabHost and TabSpec run as on a phone. Named in
 * robolectric.properties.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	@Implements(TabActivity.class)
	public static class Tabs extends ShadowActivityGroup {
	}
}
