/*
 * Static helpers with no state of their own, grouped by use: package version lookups, dp-to-pixel
 * rounding, date text in and out, distance and arrival-time text for bus display, input checks,
 * file and bitmap saving, PushService control, and foreground and wake checks. The date helpers
 * work in the default time zone and share the "yyyy-MM-dd" form, so text from showdate or
 * getBirthday can go back through getTimeStampOnlyDate or dateToAge. The service helpers keep
 * BusCommon.mServiceRunning in step with the last call made through them.
 */
package com.valtebex.yfhybus.global;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;

import com.valtebex.yfhybus.service.PushService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Static helpers: app version, units, dates, distances, files, bitmaps and the push service.
 */
public class FeatureFunction {

	private static final String DATE_FORMAT = "yyyy-MM-dd";
	private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Radius in metres that turns the central angle from getDistance into a length.
	 */
	private static final double EARTH_RADIUS = 6378137.0;
	/** Average bus speed in metres per minute (20 km/h), for the arrival estimate. */
	private static final double BUS_SPEED = 20000.0 / 60;

	/**
	 * versionCode of the installed package, or 0 when the package info cannot be found.
	 */
	public static int getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * versionName of the installed package, or empty text when the package info cannot be found.
	 */
	public static String getAppVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}

	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds to the nearest pixel. For example, 3 dp at density 1.5
		// is 4.5, plus 0.5 gives 5, where plain truncation would give 4.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Milliseconds to "yyyy-MM-dd", the form showdate gives and getTimeStampOnlyDate reads.
	 */
	public static String getBirthday(long time) {
		// Each call builds its own formatter, so calls from different threads share no formatter
		// state.
		return new SimpleDateFormat(DATE_FORMAT).format(new Date(time));
	}

	/**
	 * Same output as getBirthday: milliseconds formatted in the default time zone.
	 */
	public static String getDateOnly(long time) {
		return new SimpleDateFormat(DATE_FORMAT).format(new Date(time));
	}

	public static String getDateTime(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time));
	}

	/**
	 * Seconds since 1970 (as text) to "yyyy-MM-dd".
	 */
	public static String BirthTimeStamp2Date(String seconds) {
		// Multiplies by 1000 because getBirthday takes milliseconds. Text that is not a whole
		// number, such as "1.5", throws NumberFormatException.
		return getBirthday(Long.parseLong(seconds) * 1000L);
	}

	/**
	 * Full years from a "yyyy-MM-dd" date to today; 0 if the text is not such a date.
	 */
	public static int dateToAge(String date) {
		Calendar birth = Calendar.getInstance();
		try {
			// A parse failure returns 0, the same value as someone born less than a year ago, so
			// callers cannot tell the two apart.
			birth.setTime(new SimpleDateFormat(DATE_FORMAT).parse(date));
		} catch (ParseException e) {
			e.printStackTrace();
			return 0;
		}
		Calendar now = Calendar.getInstance();
		// Starts from the difference of the years and subtracts one when this year's birthday, by
		// month and then day, is still ahead. For example, a birth month of 6 with a current month
		// of 3 turns a year difference of 30 into 29.
		int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
		if (now.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
				|| (now.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
				&& now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
			age--;
		}
		return age;
	}

	/**
	 * A DatePicker date (month from 0) as "yyyy-MM-dd".
	 */
	public static String showdate(int year, int month, int day) {
		Calendar cal = Calendar.getInstance();
		// clear() drops the current time of day and other fields, so the result is midnight of the
		// chosen day. Month 0 formats as "01" and day 5 as "05".
		cal.clear();
		cal.set(year, month, day);
		return new SimpleDateFormat(DATE_FORMAT).format(cal.getTime());
	}

	/**
	 * "yyyy-MM-dd HH:mm:ss" to milliseconds; 0 if it does not parse.
	 */
	public static long getTimeStampByDateTime(String dateTime) {
		try {
			// Parsed in the default time zone, so the same text gives different milliseconds on
			// devices set to different zones.
			return new SimpleDateFormat(DATE_TIME_FORMAT).parse(dateTime).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * "yyyy-MM-dd" to milliseconds (local midnight); 0 if it does not parse.
	 */
	public static long getTimeStampOnlyDate(String date) {
		try {
			// The result is local midnight, which is not a whole number of UTC days unless the
			// zone offset is zero.
			return new SimpleDateFormat(DATE_FORMAT).parse(date).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * The "last updated" label of the pull-to-refresh lists.
	 */
	public static String getRefreshTime() {
		return "Last updated: " + new SimpleDateFormat("MM-dd HH:mm").format(new Date());
	}

	/**
	 * Posts a fetched page into a paged list's rows, so that they change on the handler's (main)
	 * thread, before the finishing message the load sends next: a load-more appends the page, any
	 * other load replaces the rows with it. A reply with no rows adds nothing.
	 */
	public static <T> void postPage(Handler handler, final List<T> rows, final List<? extends T> page,
			final boolean loadMore) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The clear and the add run in one Runnable, so nothing else on that thread sees
				// the rows empty between them.
				if (!loadMore && rows != null) {
					rows.clear();
				}
				if (page != null) {
					rows.addAll(page);
				}
			}
		});
	}

	/**
	 * Metres as display text: "850m" below 1 km, else "1.2km".
	 */
	public static String getDistance(double distance) {
		if (distance < 1000) {
			// The cast drops the fraction, so 999.9 shows as "999m".
			return (int) distance + "m";
		}
		// Rounds to one decimal in the default locale, so 1234 gives "1.2km". Some locales print a
		// comma instead of the point.
		return String.format("%.1fkm", distance / 1000);
	}

	/**
	 * Great-circle distance in metres between two points given in degrees.
	 */
	public static double getDistance(double lat1, double lng1, double lat2, double lng2) {
		double radLat1 = Math.toRadians(lat1);
		double radLat2 = Math.toRadians(lat2);
		double a = radLat1 - radLat2;
		double b = Math.toRadians(lng1) - Math.toRadians(lng2);
		// Haversine form: a and b are the latitude and longitude differences in radians, and s is
		// the central angle between the points. Identical points give 0.
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
		return s * EARTH_RADIUS;
	}

	/**
	 * The bus's distance in metres, as text put after the stop count ("3站 1.2km").
	 */
	public static String getBusDistance(double distance) {
		// The leading space separates the distance from the stop count it follows.
		return " " + getDistance(distance);
	}

	/**
	 * Minutes a bus needs for a distance in metres, as text ("5 min").
	 */
	public static String getBusArriveTime(double distance) {
		// BUS_SPEED is about 333.3 m per minute, and ceil rounds any part of a minute up: 500 m
		// gives 1.5, shown as "2 min", and 0 m gives "0 min".
		return (int) Math.ceil(distance / BUS_SPEED) + " min";
	}

	public static boolean isMobileNum(String phone) {
		// A 1 followed by exactly ten digits. matches() requires the whole text to fit, so spaces
		// or a leading + fail.
		return phone.matches("^1\\d{10}$");
	}

	/**
	 * Whether a file extension with its dot (".jpg") is a picture type.
	 */
	public static boolean isPic(String extension) {
		// The case is ignored, so ".JPG" counts. The dot is required, so "jpg" does not.
		String ext = extension.toLowerCase();
		return ext.equals(".jpg") || ext.equals(".jpeg") || ext.equals(".png")
				|| ext.equals(".bmp") || ext.equals(".gif");
	}

	/**
	 * Makes the folder with its parents; true when it exists afterwards.
	 */
	public static boolean newFolder(String path) {
		File file = new File(path);
		// mkdirs runs only when the path is missing; an existing path returns true without
		// creating anything.
		return file.exists() || file.mkdirs();
	}

	/**
	 * Saves the bitmap as a JPEG named fileName in the app folder (/Bus/ on external storage);
	 * returns its path, or "" if it could not be written.
	 */
	public static String saveTempBitmap(Bitmap bitmap, String fileName) {
		// The result of newFolder is not checked; if the folder is missing, the FileOutputStream
		// below throws and the method returns empty text.
		String dir = Environment.getExternalStorageDirectory() + "/Bus/";
		newFolder(dir);
		File file = new File(dir, fileName);
		try {
			FileOutputStream out = new FileOutputStream(file);
			// Quality 100 is the highest JPEG setting. An existing file with the same name is
			// replaced.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
		return file.getAbsolutePath();
	}

	public static void startService(Context context) {
		context.startService(new Intent(context, PushService.class));
		// Set as soon as the start is requested, not when the service has actually started.
		BusCommon.mServiceRunning = true;
	}

	public static void stopService(Context context) {
		context.stopService(new Intent(context, PushService.class));
		BusCommon.mServiceRunning = false;
	}

	/**
	 * Recycles every bitmap of an ImageLoader cache and empties it.
	 */
	public static void freeBitmap(HashMap<String, Bitmap> cache) {
		for (Bitmap bitmap : cache.values()) {
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
		// Recycling first and then clearing leaves no recycled bitmap in the map, so a later
		// ImageLoader.getBitmap for one of those urls downloads it again.
		cache.clear();
	}

	/**
	 * Whether this app's process is the foreground one.
	 */
	public static boolean isAppOnForeground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// getRunningAppProcesses can return null, which counts here as not being in the
		// foreground.
		List<RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes == null) {
			return false;
		}
		String packageName = context.getPackageName();
		for (RunningAppProcessInfo process : processes) {
			// Only the process named after the package, at foreground importance, counts.
			if (process.processName.equals(packageName)
					&& process.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Turns the screen on and lifts the keyguard (for the arrival alarm).
	 */
	@SuppressWarnings("deprecation")
	public static void wakeUpAndUnlock(Context context) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "yfhybus:bright");
		// The timeout releases the wake lock by itself after 10 seconds, so no release call
		// follows.
		wl.acquire(10 * 1000);
		KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		KeyguardManager.KeyguardLock kl = km.newKeyguardLock("unLock");
		kl.disableKeyguard();
	}
}
