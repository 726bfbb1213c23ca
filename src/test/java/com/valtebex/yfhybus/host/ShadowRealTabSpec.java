package com.valtebex.yfhybus.host;

import android.widget.TabHost;
import org.robolectric.annotation.Implements;

/** Lets the platform's TabSpec run, so that a tab's Intent starts its activity. */
@Implements(TabHost.TabSpec.class)
public class ShadowRealTabSpec {
}
