/*
 * Sets the app's tab layout on create and narrows getTabHost to this package's TabHost, so the
 * layout's host must be that class or the cast throws ClassCastException.
 */
package com.valtebex.yfhybus.tab;

import android.os.Bundle;

import com.valtebex.yfhybus.R;

/**
 * Platform TabActivity with the app's tab layout (tabs at the bottom) and its TabHost.
 */
public class TabActivity extends android.app.TabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabactivity);
	}

	@Override
	public TabHost getTabHost() {
		return (TabHost) super.getTabHost();
	}
}
