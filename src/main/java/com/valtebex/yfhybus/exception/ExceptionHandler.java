/*
 * Must be installed as the default uncaught-exception handler after it is constructed. The
 * constructor captures the handler that is the default at that moment, and uncaughtException calls
 * it at the end so the usual crash handling still runs. Each crash adds a line with the time and
 * thread name, followed by the stack trace.
 */
package com.valtebex.yfhybus.exception;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Crash handler: appends the trace of an uncaught exception to crash.log in the app's files dir,
 * then hands the exception on to the handler that was installed before.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

	private Context mContext;
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	public ExceptionHandler(Context context) {
		// The application context is kept instead of the caller's, so the handler does not hold on
		// to an activity.
		mContext = context.getApplicationContext();
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			// Opened in append mode, so earlier crashes stay in the log.
			PrintWriter writer = new PrintWriter(new FileWriter(new File(mContext.getFilesDir(), "crash.log"), true));
			writer.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + " " + thread.getName());
			ex.printStackTrace(writer);
			writer.close();
		} catch (Exception e) {
			// A failure while writing is only printed, and the previous handler is still called
			// below.
			e.printStackTrace();
		}
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
