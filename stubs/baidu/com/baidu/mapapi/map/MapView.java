// Stands in for the Baidu map SDK (not served by any registry): draws no tiles, only a plain
// ground with the centre point marked and its coordinates written under it.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.Locale;

public class MapView extends View {

	private MapController mController = new MapController(this);
	private GeoPoint mCenter;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float mDensity;

	/**
	 * Only the constructor used by layout inflation exists here; the SDK's MapView can also be
	 * built in code from a Context alone.
	 */
	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDensity = getResources().getDisplayMetrics().density;
	}

	public MapController getController() {
		return mController;
	}

	void setCenter(GeoPoint point) {
		mCenter = point;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(0xffeef0e6);
		if (mCenter == null) {
			return;
		}
		float x = getWidth() / 2f;
		float y = getHeight() / 2f;
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(0x40e53935);
		canvas.drawCircle(x, y, 24 * mDensity, mPaint);
		mPaint.setColor(0xffe53935);
		canvas.drawCircle(x, y, 8 * mDensity, mPaint);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(2 * mDensity);
		mPaint.setColor(0xffffffff);
		canvas.drawCircle(x, y, 8 * mDensity, mPaint);

		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(0xff333333);
		mPaint.setTextSize(14 * mDensity);
		mPaint.setTextAlign(Paint.Align.CENTER);
		String text = String.format(Locale.US, "%.6f, %.6f", mCenter.getLatitudeE6() / 1E6,
				mCenter.getLongitudeE6() / 1E6);
		canvas.drawText(text, x, y + 48 * mDensity, mPaint);
	}
}
