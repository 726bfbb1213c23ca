/*
 * Exception that holds either a string resource id or a literal message, and can show whichever it
 * holds as a short toast on the thread of a given Handler.
 */
package com.valtebex.yfhybus.exception;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public class SPException extends Exception {

	private static final long serialVersionUID = -5333745547651166329L;

	int stringId = 0;
	String msg = null;
	
	public SPException (int id) {		
		this.stringId = id;		
	}
	
	public SPException (String msg) {
		super(msg);
		this.msg = msg;
	}
	
	public int getExceptionStringId() {
		return stringId;
	}
	
	public void showExceptionByToast(final Context context, Handler handler) {
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The literal message takes priority; only an exception built from an id resolves
				// that id through the context.
				String s = msg != null ? msg : context.getString(stringId);
				Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
			}
		});
		
	}

}
