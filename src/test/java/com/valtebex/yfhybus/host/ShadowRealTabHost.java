package com.valtebex.yfhybus.host;

import android.widget.TabHost;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Lets the platform's TabHost run, where Robolectric's own shadow only records the tabs. */
@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {
}
