/*
 * On a background thread, opens the zip, walks its entries and writes each one into the output
 * folder under the entry's own path, creating folders as needed. doInBackground returns true only
 * when every entry was handled without an IOException; an error partway through keeps the files
 * already written. onPostExecute then tells WelcomeActivity to read the data or go on to the main
 * page, so the context must be a WelcomeActivity for anything to follow.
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
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unzips the downloaded bus-data package into a folder, then has WelcomeActivity read it.
 */
public class ZipExtractorTask extends AsyncTask<Void, Integer, Boolean> {

	private File mInput;
	private File mOutput;
	private Context mContext;
	private boolean mReplaceAll;

	/**
	 * @param replaceAll true overwrites files already in the folder; false keeps them
	 */
	public ZipExtractorTask(String in, String out, Context context, boolean replaceAll) {
		mInput = new File(in);
		mOutput = new File(out);
		mContext = context;
		mReplaceAll = replaceAll;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		ZipFile zip = null;
		try {
			if (!mOutput.exists()) {
				mOutput.mkdirs();
			}
			zip = new ZipFile(mInput);
			Enumeration<? extends ZipEntry> entries = zip.entries();
			// One buffer is reused for every entry.
			byte[] buffer = new byte[8192];
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File file = new File(mOutput, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// With replaceAll false, an existing file is left as it is, even if the archive
				// holds different content for it.
				if (file.exists() && !mReplaceAll) {
					continue;
				}
				// An archive may list a file without an entry for its folder, so the parent folder
				// is made before writing.
				if (!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}
				InputStream in = zip.getInputStream(entry);
				OutputStream out = new FileOutputStream(file);
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
				out.close();
				in.close();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			// The archive is closed on success and on failure alike; a failure to close is only
			// printed.
			if (zip != null) {
				try {
					zip.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * On the UI thread: read the unpacked data on success; on failure go on to the main page.
	 */
	@Override
	protected void onPostExecute(Boolean result) {
		if (mContext instanceof WelcomeActivity) {
			if (result) {
				((WelcomeActivity) mContext).readTxtFile();
			} else {
				((WelcomeActivity) mContext).showMainpage();
			}
		}
	}
}
