/*
 * First-run guide that steps through the flipper's pages with one button. Past the last page, it
 * records the current app version and finishes with RESULT_OK.
 */
package com.valtebex.yfhybus;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ViewFlipper;

import com.valtebex.yfhybus.global.FeatureFunction;

/**
 * First-run guide: a few pages, then Start stores the app version so the guide is not shown
 * again until the next version.
 */
public class GuideActivity extends BaseActivity implements View.OnClickListener {

	private ViewFlipper mFlipper;
	private Button mGuideBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.guide);
		initComponent();
	}

	private void initComponent() {
		mFlipper = (ViewFlipper) findViewById(R.id.guide_flipper);
		mGuideBtn = (Button) findViewById(R.id.guide_btn);
		mGuideBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.guide_btn:
			// With three pages (indexes 0 to 2): at 0 the click shows page 1; at 1 it shows page
			// 2, which is the last, so the button turns to Start; at 2 the else branch saves and
			// finishes.
			if (mFlipper.getDisplayedChild() < mFlipper.getChildCount() - 1) {
				mFlipper.showNext();
				if (mFlipper.getDisplayedChild() == mFlipper.getChildCount() - 1) {
					mGuideBtn.setText(mContext.getString(R.string.guide_start));
				}
			} else {
				SharedPreferences sharePre = getSharedPreferences("version_shared", MODE_PRIVATE);
				SharedPreferences.Editor editor = sharePre.edit();
				editor.putInt("app_version", FeatureFunction.getAppVersion(mContext));
				// commit writes before it returns, so the version is already stored when the
				// caller receives RESULT_OK.
				editor.commit();
				setResult(RESULT_OK);
				finish();
			}
			break;
		}
	}

}
