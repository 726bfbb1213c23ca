/*
 * Shows the details of one bus payment passed in the intent as a Serializable BusPayRecord under
 * the key busPayRecord: line name, station, bus, time and a QR code image. Each field is filled
 * only when its value is present, so missing values keep the layout's defaults. The station name
 * is looked up in the local beacon table by the record's site ID. Both the back button and the OK
 * button just close the screen.
 */
package com.valtebex.yfhybus;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtebex.yfhybus.DB.BeaconTable;
import com.valtebex.yfhybus.DB.DBHelper;
import com.valtebex.yfhybus.entity.BusPayRecord;
import com.valtebex.yfhybus.entity.BusSite;
import com.valtebex.yfhybus.global.FeatureFunction;
import com.valtebex.yfhybus.global.ImageLoader;

public class BusPayResultActivity extends BaseActivity implements
		View.OnClickListener {
	
	private ImageLoader mImageLoader = new ImageLoader();  
	private ImageView mTwoCodeImageView;
	private TextView mLineTextView,mStation,mTimeTextView,mBusTextView,mPswTextView;		// 线路
	private Button mOkBtn;
	private BusPayRecord busPayRecord;
	private String lineName;
	private int type;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bus_pay_result);
		mContext = this;
		registerFinishReceiver();
		initComponent();
	}

	private void initComponent() {
		setRightText(R.drawable.back_btn, null, mContext.getString(R.string.bus_pay_result));
		mLeftBtn.setOnClickListener(this);
		mRightTextBtn.setOnClickListener(this);
		mTwoCodeImageView = (ImageView) findViewById(R.id.two_code);
		mLineTextView = (TextView) findViewById(R.id.line);
		mStation = (TextView) findViewById(R.id.station);
		mTimeTextView = (TextView) findViewById(R.id.time);
		mBusTextView = (TextView) findViewById(R.id.bus);
		mOkBtn = (Button) findViewById(R.id.ok);
		mOkBtn.setOnClickListener(this);
		setUiValue();
	}

	private void setUiValue() {
		// A missing extra leaves every view as the layout set it.
		busPayRecord = (BusPayRecord) getIntent().getSerializableExtra("busPayRecord");
		if(busPayRecord != null){
			if(!TextUtils.isEmpty(busPayRecord.lineName)){
				mLineTextView.setText(busPayRecord.lineName);
			}

			if(!TextUtils.isEmpty(busPayRecord.siteID)){
				// The query runs on the main thread against the readable database. If no row
				// matches the site, or its beacon name is empty, the station text is left
				// unchanged.
				SQLiteDatabase db = DBHelper.getInstance(mContext).getReadableDatabase();
				BeaconTable beaconTable = new BeaconTable(db);
				BusSite busSite = beaconTable.query(busPayRecord.siteID);
				if(busSite != null && !TextUtils.isEmpty(busSite.beaconName)){
					mStation.setText(busSite.beaconName);
				}
			}
			if(!TextUtils.isEmpty(busPayRecord.busName)){
				mBusTextView.setText(busPayRecord.busName);
			}
			// createtime is treated as seconds. Multiplying by 1000L converts it to milliseconds
			// in long arithmetic, so large values do not overflow int.
			if(!TextUtils.isEmpty(String.valueOf(busPayRecord.createtime))){
				// 创建时间
				mTimeTextView.setText(FeatureFunction.getDateTime(busPayRecord.createtime*1000L));
			}
			// ImageLoader fetches the QR code image from the record's qrcode value and draws it
			// into the view.
			if(!TextUtils.isEmpty(busPayRecord.qrcode)){
				// 二维码
				mImageLoader.getBitmap(mContext, mTwoCodeImageView, null,
						busPayRecord.qrcode, 0, false, false);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_btn:
			finish();
			break;
		case R.id.ok:
			finish();
			break;

		default:
			break;
		}
	}

}
