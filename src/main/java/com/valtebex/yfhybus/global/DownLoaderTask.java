/*
 * Runs an HTTP GET on a background thread and streams the body into the output folder.
 * doInBackground returns true only when the server answered 200 and the whole body was copied; an
 * IOException or any other status gives false. onPostExecute picks the next step on the UI thread,
 * so the context must be a WelcomeActivity for anything to follow.
 */
package com.valtebex.yfhybus.global;

import android.content.Context;
import android.os.AsyncTask;

import com.valtebex.yfhybus.WelcomeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the bus-data package into a folder, named after the last segment of its URL, then has
 * WelcomeActivity unzip it.
 */
public class DownLoaderTask extends AsyncTask<Void, Integer, Boolean> {

	private String mUrl;
	private String mOutDir;
	private Context mContext;

	public DownLoaderTask(String url, String outDir, Context context) {
		mUrl = url;
		mOutDir = outDir;
		mContext = context;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		HttpURLConnection conn = null;
		try {
			File dir = new File(mOutDir);
			// mkdirs also makes missing parent folders. Its result is not checked, so a failure
			// only shows up when the file is opened.
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// The file name is the URL text after its last slash; for example, a URL ending in
			// "/data/bus.zip" gives bus.zip. An existing file with that name is overwritten.
			File file = new File(dir, mUrl.substring(mUrl.lastIndexOf("/") + 1));
			conn = (HttpURLConnection) new URL(mUrl).openConnection();
			conn.setConnectTimeout(15 * 1000);
			conn.setReadTimeout(30 * 1000);
			// A status other than 200 returns before anything is written, and the finally block
			// still disconnects.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int len;
			// Copies in 8 KB chunks until read returns -1 at the end of the stream.
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.close();
			in.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * On the UI thread: unzip on success; on failure go on to the main page.
	 */
	@Override
	protected void onPostExecute(Boolean result) {
		if (mContext instanceof WelcomeActivity) {
			if (result) {
				((WelcomeActivity) mContext).doZipExtractorWork();
			} else {
				((WelcomeActivity) mContext).showMainpage();
			}
		}
	}
}
