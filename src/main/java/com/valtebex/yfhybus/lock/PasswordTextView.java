/*
 * Shows each text set through setTextContent briefly, then masks it. A background thread waits 150
 * ms and messages the handler, which replaces the display with a single mask character and passes
 * the stored content to the listener. Empty or null text clears the view at once and never reaches
 * the listener.
 */
package com.valtebex.yfhybus.lock;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

public class PasswordTextView extends TextView {
	/**替换用*/
	private final String mask = "*";
	private OnTextChangedListener onTextChangedListener;
	private String content = "";
	/**
	 * Bound, with no Looper argument, to the thread that builds the view, so setText runs there
	 * rather than on the worker thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Text cleared while the mask was pending stays empty.
			if (TextUtils.isEmpty(content)) {
				return;
			}
			setText(mask);
			if (onTextChangedListener != null) {
				onTextChangedListener.textChanged(content);
			}
		};
	};
	
	public PasswordTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setOnTextChangedListener(OnTextChangedListener listener) {
		this.onTextChangedListener = listener;
	}
	
	public void setTextContent(String text) {
		content = text;
		if (!TextUtils.isEmpty(text)) {
			setText(text);
			/**启动线程处理替换*/
			new Thread(new UpdateRunnable()).start();
		}else {
			setText("");
		}
	}
	
	public String getTextContent() {
		return content;
	}
	
	public interface OnTextChangedListener {
		public void textChanged(String text);
	}
	
	private class UpdateRunnable implements Runnable {
		@Override
		public void run() {
			try {
				Thread.sleep(150);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			handler.sendEmptyMessage(0);
		}
		
	}
}
