/*
 * Loads the picture at a reduced size and keeps one current bitmap, which each quarter turn
 * replaces. On Complete it hands that bitmap to FeatureFunction.saveTempBitmap and returns the
 * path it gets back. The activity owns the bitmap: each rotation recycles the old one, and
 * onDestroy recycles the last one.
 */
package com.valtebex.yfhybus;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.valtebex.yfhybus.global.FeatureFunction;

/**
 * Shows the picture at extra "path", lets the user turn it by quarter turns, and on Complete saves
 * it and returns RESULT_OK with the saved file in extra "path".
 */
public class RotateImageActivity extends BaseActivity implements View.OnClickListener {

	/** A camera photo is scaled down to about this many pixels on its longer side. */
	private static final int MAX_SIDE = 1280;

	private ImageView mImageView;
	private Bitmap mBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.rotate_image);
		initComponent();
	}

	private void initComponent() {
		setRightText(R.drawable.back_btn, mContext.getString(R.string.complete),
				mContext.getString(R.string.rotate_image));
		mLeftBtn.setOnClickListener(this);
		mRightTextBtn.setOnClickListener(this);

		mImageView = (ImageView) findViewById(R.id.imageviewer_imageview);
		Button rotateLeftBtn = (Button) findViewById(R.id.imageviewer_imageview_rotateleft);
		rotateLeftBtn.setOnClickListener(this);
		Button rotateRightBtn = (Button) findViewById(R.id.imageviewer_imageview_rotateright);
		rotateRightBtn.setOnClickListener(this);

		mBitmap = loadBitmap(getIntent().getStringExtra("path"));
		mImageView.setImageBitmap(mBitmap);
	}

	private Bitmap loadBitmap(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, only the size is read and no pixels are allocated.
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// The sample doubles until the longer side fits: for a 4000x3000 photo the longer side
		// goes 4000, 2000, 1000, so sample is 4 and the image decodes at about 1000x750. An
		// unreadable path leaves both sizes at -1, so sample stays 1 and the second decode returns
		// null.
		while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	private void rotate(float degrees) {
		// A failed load leaves mBitmap null, so the rotate buttons then do nothing.
		if (mBitmap == null) {
			return;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		Bitmap rotated = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(),
				mBitmap.getHeight(), matrix, true);
		// The view switches to the new bitmap before the old one is recycled, so it never draws a
		// recycled bitmap.
		mImageView.setImageBitmap(rotated);
		mBitmap.recycle();
		mBitmap = rotated;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_btn:
			finish();
			break;
		case R.id.imageviewer_imageview_rotateleft:
			rotate(-90);
			break;
		case R.id.imageviewer_imageview_rotateright:
			rotate(90);
			break;
		case R.id.right_text_btn:
			Intent data = new Intent();
			// With no bitmap, the result carries no path extra.
			if (mBitmap != null) {
				data.putExtra("path", FeatureFunction.saveTempBitmap(mBitmap, "rotate_image.jpg"));
			}
			setResult(RESULT_OK, data);
			finish();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// The view is cleared first for the same reason as in rotate.
		mImageView.setImageBitmap(null);
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
			mBitmap = null;
		}
		super.onDestroy();
	}

}
