/*
 * Extends the platform tab host in two ways. setup(LocalActivityManager) keeps the manager for
 * later lookups. addTab swaps each new platform indicator for an inflated tab_indicator, whose
 * badge setCount later fills. The swap reads the platform indicator's title and icon, so those
 * must exist when addTab runs.
 */
package com.valtebex.yfhybus.tab;

import android.app.LocalActivityManager;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.valtebex.yfhybus.R;

/**
 * Platform TabHost whose tab indicators (layout tab_indicator) carry an unread badge (setCount),
 * and which gives access to the LocalActivityManager hosting the tab activities.
 */
public class TabHost extends android.widget.TabHost {

	/**
	 * Null until setup(LocalActivityManager) runs; the no-argument setup leaves it unset.
	 */
	private LocalActivityManager mLocalActivityManager;

	public TabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setup(LocalActivityManager activityGroup) {
		super.setup(activityGroup);
		mLocalActivityManager = activityGroup;
	}

	public LocalActivityManager getLocalActivityManager() {
		return mLocalActivityManager;
	}

	/**
	 * The platform builds the label and icon indicator of setIndicator(label, icon); it is replaced
	 * here by tab_indicator showing the same label and icon, plus the badge.
	 */
	@Override
	public void addTab(TabSpec tabSpec) {
		super.addTab(tabSpec);
		TabWidget tabWidget = getTabWidget();
		// The tab just added is the last child, for example index 2 for the third tab.
		int index = tabWidget.getTabCount() - 1;
		View platformIndicator = tabWidget.getChildTabViewAt(index);
		// Title and icon are read before the view is removed; a spec whose indicator lacks these
		// ids, such as a custom View, yields null here.
		TextView platformTitle = (TextView) platformIndicator.findViewById(android.R.id.title);
		ImageView platformIcon = (ImageView) platformIndicator.findViewById(android.R.id.icon);

		// Inflated without attaching, so addView can put it in the removed view's place at the
		// same index.
		View indicator = LayoutInflater.from(getContext()).inflate(R.layout.tab_indicator, tabWidget, false);
		((TextView) indicator.findViewById(R.id.tab_title)).setText(platformTitle.getText());
		((ImageView) indicator.findViewById(R.id.tab_icon)).setImageDrawable(platformIcon.getDrawable());
		tabWidget.removeViewAt(index);
		tabWidget.addView(indicator);
		// The selected state was on the removed view, so it is set again, true only when this tab
		// is the current one.
		indicator.setSelected(index == getCurrentTab());
	}

	/**
	 * Shows count on the badge of tab number tab, or hides the badge when count is 0.
	 */
	public void setCount(int tab, int count) {
		// The tab index must exist; the badge is found by R.id.count inside the swapped-in
		// indicator.
		TextView countView = (TextView) getTabWidget().getChildTabViewAt(tab).findViewById(R.id.count);
		// Zero and negative counts both hide the badge.
		if (count > 0) {
			countView.setText(String.valueOf(count));
			countView.setVisibility(View.VISIBLE);
		} else {
			countView.setVisibility(View.GONE);
		}
	}
}
