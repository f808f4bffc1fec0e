package com.belrinex.kantech2in1;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Takes the place of Robolectric's TabHost shadow, which only records the tabs, so that the main
 * screen's TabHost builds its real tab views (robolectric.properties registers it).
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	/**
	 * TabSpec gets its own empty shadow as well, so the real TabSpec code builds the tab
	 * indicators.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
