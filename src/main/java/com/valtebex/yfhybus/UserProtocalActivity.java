/*
 * Chooses the help page or the agreement page from the "type" extra, loads it into a WebView and
 * sets the title to match.
 */
package com.valtebex.yfhybus;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valtebex.yfhybus.global.BusCommon;

/**
 * Shows a server page in a WebView: the user agreement (extra "type" = "user_protocal"), or the
 * help page (type SettingActivity.HELP).
 */
public class UserProtocalActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.user_protocal);
		initComponent();
	}

	private void initComponent() {
		String type = getIntent().getStringExtra("type");
		WebView webView = (WebView) findViewById(R.id.webview);
		// With a WebViewClient set, links followed in the page load inside this WebView instead of
		// being handed to another app.
		webView.setWebViewClient(new WebViewClient());
		// Any other type, including a missing extra, gets the agreement page.
		if (SettingActivity.HELP.equals(type)) {
			setTitleContent(R.drawable.back_btn, 0, mContext.getString(R.string.help_center));
			webView.loadUrl(BusCommon.HELP_URL);
		} else {
			setTitleContent(R.drawable.back_btn, 0, mContext.getString(R.string.user_protocol));
			webView.loadUrl(BusCommon.PROTOCAL_URL);
		}
		mLeftBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_btn:
			finish();
			break;
		}
	}

}
