package com.valtebex.yfhybus.host;

import android.app.TabActivity;
import org.robolectric.annotation.Implements;

/** Lets the platform's TabActivity find its own TabHost. */
@Implements(TabActivity.class)
public class ShadowRealTabActivity extends ShadowRealActivityGroup {
}
