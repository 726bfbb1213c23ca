// Part of the stand-in for the Baidu SDK, but not an SDK class: the coordinate conversions the
// stand-in needs, with the public formulas. GPS gives WGS84; GCJ-02 is China's offset of it
// (applied only inside China); BD-09 (bd09ll) is Baidu's offset of GCJ-02. Each method takes
// and returns { latitude, longitude } in degrees.
package com.baidu.location;

public final class CoordConverter {

	private static final double PI = Math.PI;
	private static final double X_PI = Math.PI * 3000.0 / 180.0;
	// Semi-major axis and eccentricity squared of the Krasovsky 1940 ellipsoid.
	private static final double A = 6378245.0;
	private static final double EE = 0.00669342162296594323;

	public static double[] wgs84ToGcj02(double lat, double lng) {
		if (outOfChina(lat, lng)) {
			return new double[] { lat, lng };
		}
		double[] d = offset(lat, lng);
		return new double[] { lat + d[0], lng + d[1] };
	}

	/** The inverse in one step, with the offset taken at the GCJ-02 point: off by a metre or two. */
	public static double[] gcj02ToWgs84(double lat, double lng) {
		if (outOfChina(lat, lng)) {
			return new double[] { lat, lng };
		}
		double[] d = offset(lat, lng);
		return new double[] { lat - d[0], lng - d[1] };
	}

	public static double[] gcj02ToBd09(double lat, double lng) {
		double z = Math.sqrt(lng * lng + lat * lat) + 0.00002 * Math.sin(lat * X_PI);
		double theta = Math.atan2(lat, lng) + 0.000003 * Math.cos(lng * X_PI);
		return new double[] { z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065 };
	}

	public static double[] bd09ToGcj02(double lat, double lng) {
		double x = lng - 0.0065;
		double y = lat - 0.006;
		double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
		double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
		return new double[] { z * Math.sin(theta), z * Math.cos(theta) };
	}

	private static double[] offset(double lat, double lng) {
		double x = lng - 105.0;
		double y = lat - 35.0;
		double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
				+ (20.0 * Math.sin(6.0 * x * PI) + 20.0 * Math.sin(2.0 * x * PI)) * 2.0 / 3.0
				+ (20.0 * Math.sin(y * PI) + 40.0 * Math.sin(y / 3.0 * PI)) * 2.0 / 3.0
				+ (160.0 * Math.sin(y / 12.0 * PI) + 320.0 * Math.sin(y / 30.0 * PI)) * 2.0 / 3.0;
		double dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
				+ (20.0 * Math.sin(6.0 * x * PI) + 20.0 * Math.sin(2.0 * x * PI)) * 2.0 / 3.0
				+ (20.0 * Math.sin(x * PI) + 40.0 * Math.sin(x / 3.0 * PI)) * 2.0 / 3.0
				+ (150.0 * Math.sin(x / 12.0 * PI) + 300.0 * Math.sin(x / 30.0 * PI)) * 2.0 / 3.0;
		double radLat = lat / 180.0 * PI;
		double magic = Math.sin(radLat);
		magic = 1 - EE * magic * magic;
		double sqrtMagic = Math.sqrt(magic);
		dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * PI);
		dLng = (dLng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * PI);
		return new double[] { dLat, dLng };
	}

	private static boolean outOfChina(double lat, double lng) {
		return lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271;
	}
}
