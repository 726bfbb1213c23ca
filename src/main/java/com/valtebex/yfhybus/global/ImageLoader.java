/*
 * getBitmap serves a url from the cache at once, or starts a single download for it on a shared
 * pool of three threads. Views that ask for the same url during that download are queued in
 * mWaiting instead of starting another download. When the download ends, a post to the main looper
 * empties the queue, caches the bitmap and sets it on the queued views. getBitmap reads and
 * changes mWaiting directly, so it must be called on the main thread, like the post that empties
 * it.
 */
package com.valtebex.yfhybus.global;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads remote images off the UI thread into an in-memory url -> Bitmap cache and shows them on
 * the requesting ImageView.
 */
public class ImageLoader {

	/**
	 * Entries are never removed in this class; FeatureFunction.freeBitmap recycles and empties the
	 * map through getImageBuffer.
	 */
	private HashMap<String, Bitmap> mImageBuffer = new HashMap<String, Bitmap>();
	/** Views waiting for a url that is being downloaded; touched on the UI thread only. */
	private HashMap<String, List<ImageView>> mWaiting = new HashMap<String, List<ImageView>>();
	/**
	 * Static, so every ImageLoader shares the same three download threads.
	 */
	private static ExecutorService sExecutor = Executors.newFixedThreadPool(3);
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public HashMap<String, Bitmap> getImageBuffer() {
		return mImageBuffer;
	}

	/**
	 * Shows the bitmap of url on view, from the cache at once or after downloading it. The view
	 * gets it only if its tag is still url (or it has no tag), so a recycled list row keeps the
	 * image of the row it shows now. The object, int and boolean arguments are not used.
	 */
	public void getBitmap(Context context, final ImageView view, Object unused, final String url,
			int type, boolean flag, boolean isHeader) {
		Bitmap bitmap = mImageBuffer.get(url);
		// A recycled bitmap counts as a miss and is downloaded again.
		if (bitmap != null && !bitmap.isRecycled()) {
			view.setImageBitmap(bitmap);
			return;
		}
		// A url already in mWaiting is being downloaded, so the view only joins its queue.
		List<ImageView> views = mWaiting.get(url);
		if (views != null) {
			views.add(view);
			return;
		}
		views = new ArrayList<ImageView>();
		views.add(view);
		mWaiting.put(url, views);
		sExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap loaded = download(url);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// The entry is removed even when the download failed, so the next request
						// for that url tries again. The views of a failed download keep whatever
						// they showed before.
						List<ImageView> waiting = mWaiting.remove(url);
						if (loaded == null) {
							return;
						}
						mImageBuffer.put(url, loaded);
						for (ImageView v : waiting) {
							Object tag = v.getTag();
							if (tag == null || url.equals(tag)) {
								v.setImageBitmap(loaded);
							}
						}
					}
				});
			}
		});
	}

	private static Bitmap download(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15 * 1000);
			conn.setReadTimeout(30 * 1000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			// decodeStream returns null for data that is not an image, which the poster treats as
			// a failed download.
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
