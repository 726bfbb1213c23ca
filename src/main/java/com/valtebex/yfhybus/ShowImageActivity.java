/*
 * Loads one picture from the url in extra "imageurl" into a full-screen view through an
 * ImageLoader. On destroy it clears the view and frees the loader's buffer.
 */
package com.valtebex.yfhybus;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.valtebex.yfhybus.global.FeatureFunction;
import com.valtebex.yfhybus.global.ImageLoader;

/**
 * Shows one remote picture (extra "imageurl") over the whole screen.
 */
public class ShowImageActivity extends BaseActivity implements View.OnClickListener {

	private ImageView mImageView;
	private ImageLoader mImageLoader = new ImageLoader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_image);
		mContext = this;
		initComponent();
	}

	private void initComponent() {
		setTitleContent(R.drawable.back_btn, 0, mContext.getString(R.string.preview_picture));
		mImageView = (ImageView) findViewById(R.id.imageview);
		String url = getIntent().getStringExtra("imageurl");
		// A missing or empty url leaves the view blank.
		if (!TextUtils.isEmpty(url)) {
			mImageView.setTag(url);
			mImageLoader.getBitmap(mContext, mImageView, null, url, 0, false, false);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_btn:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The view drops the picture before the loader's buffer is passed to freeBitmap.
		mImageView.setImageBitmap(null);
		FeatureFunction.freeBitmap(mImageLoader.getImageBuffer());
	}
}
