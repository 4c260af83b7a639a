package com.draletix;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * TabHost in the host as on a device. Robolectric's own shadow keeps the tab specs to itself and
 * adds each tab's indicator straight into the TabHost, over the tabs' content and with no click
 * handler. These shadows implement nothing, so the framework's TabHost and TabSpec run: the
 * indicators form the TabWidget strip above the content, and a tap on one selects its tab.
 * robolectric.properties names both.
 */
@Implements(TabHost.class)
public class DeviceTabHost extends ShadowViewGroup {
	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
