/*
 * Fetches a shop's introduction text on a worker thread and shows it, with a progress dialog while
 * it loads. The thread stores the text in mIntroduce and posts a code to mHandler. mHandler runs
 * on the main thread and turns each code into the dialog, the text or a toast.
 */
package com.valtebex.yfhybus;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.valtebex.yfhybus.global.BusCommon;
import com.valtebex.yfhybus.net.BusException;

/**
 * A shop's introduction (extra "shopID"), loaded from the server.
 */
public class ShopInfoActivity extends BaseActivity implements View.OnClickListener {

	private static final int GET_SHOP_INFO_SUCCESS = 0x0142;

	private TextView mIntroduceView;
	/**
	 * A missing extra leaves this empty, and the request is still sent with "".
	 */
	private String shopID = "";
	private String mIntroduce;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_info);
		mContext = this;
		initComponent();
	}

	private void initComponent() {
		if (getIntent().getStringExtra("shopID") != null)
			shopID = getIntent().getStringExtra("shopID");
		setTitleContent(R.drawable.back_btn, 0, mContext.getString(R.string.shop_introduce));
		mIntroduceView = (TextView) findViewById(R.id.introduce);
		getShopInfo();
	}

	private void getShopInfo() {
		if (!BusCommon.verifyNetwork(mContext)) {
			// The handler turns this into a network-error toast; no dialog is showing yet, so that
			// case hides none.
			mHandler.sendEmptyMessage(11306);
			return;
		}
		Message message = new Message();
		message.obj = mContext.getString(R.string.add_more_loading);
		// The handler shows the progress dialog with msg.obj as its text.
		message.what = 11112;
		mHandler.sendMessage(message);
		new Thread() {
			@Override
			public void run() {
				try {
					// Written here and read in the handler only after GET_SHOP_INFO_SUCCESS is
					// posted.
					mIntroduce = BusCommon.getFimilarInfo().getShopInfo(shopID);
					if (mIntroduce != null) {
						mHandler.sendEmptyMessage(GET_SHOP_INFO_SUCCESS);
					} else {
						// A null introduction becomes the load-error toast.
						mHandler.sendEmptyMessage(11818);
					}
				} catch (BusException e) {
					e.printStackTrace();
					Message msg = new Message();
					// The timeout text travels in msg.obj and is shown as the toast.
					msg.what = 11307;
					msg.obj = mContext.getString(R.string.timeout);
					mHandler.sendMessage(msg);
				}
			}
		}.start();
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

	/**
	 * It appears after its first use in the code, but as a field initializer it is built when the
	 * activity is constructed, before onCreate posts to it.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_SHOP_INFO_SUCCESS:
				hideProgressDialog();
				mIntroduceView.setText(mIntroduce);
				break;
			case 11112:
				showProgressDialog((String) msg.obj);
				break;
			case 11818:
				hideProgressDialog();
				Toast.makeText(mContext, R.string.load_error, Toast.LENGTH_LONG).show();
				break;
			case 11306:
				Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_LONG).show();
				break;
			case 11307:
				hideProgressDialog();
				Toast.makeText(mContext, (String) msg.obj, Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
	};
}
