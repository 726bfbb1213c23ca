package stubserver;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * In-memory data of the stand-in for the app's server (used by the tests and the start command):
 * the seed of Seed.DATA and everything the requests add to it.
 */
final class Store {

	static class City { String id, name, type; }
	static class Site { String id, cityID, name; double lat, lng; }
	static class Line { String id, cityID, name, money, integral, startTime, overTime; List<Site> sites = new ArrayList<>(); }
	static class Bus { String id, lineID, name, driverID; int order; boolean at; }
	static class Type { String id, name; }
	static class Shop { String id, cityID, typeID, name, phone, address, shopTime, beaconMac, introduce; double lat, lng; int look; }
	static class Coupon { String id, shopID, word, newMoney, oldMoney, introduce; long time; }
	static class Goods { String id, shopID, name, money, introduce; long time; }
	static class Comment { String shopID, uid, content; int level; long time; }
	static class User {
		String uid, phone, password, nickname = "", headimg = "", interest = "", profession = "", idNumber = "",
				idUp = "", idDown = "";
		int sex;
		long birthday;
		BigDecimal integral = BigDecimal.ZERO;
	}
	static class Beacon { String id, uid, name, mac, type; long time; }
	static class Pay { String id, uid, lineID, siteID, siteName, busID, busName, driverID, integral; long time; byte[] qr; }
	static class Consume { String uid, shopID; BigDecimal money = BigDecimal.ZERO, points = BigDecimal.ZERO, gain = BigDecimal.ZERO; long time; }
	static class Message { String id, uid, loginID, content, ext = "", beaconMac = "", reply = ""; int type; double lat, lng; long time; boolean delivered; }
	static class Help { String uid, msgType, content, beaconMac; double lat, lng; long time; }
	static class Upload { String type; byte[] bytes; }

	final long start = System.currentTimeMillis() / 1000;
	String appVersion, appDescription, busVersion;
	final Map<String, City> cities = new LinkedHashMap<>();
	final Map<String, Site> sites = new LinkedHashMap<>();
	final Map<String, Line> lines = new LinkedHashMap<>();
	final List<Bus> buses = new ArrayList<>();
	final Map<String, Type> types = new LinkedHashMap<>();
	final Map<String, Shop> shops = new LinkedHashMap<>();
	final Map<String, Coupon> coupons = new LinkedHashMap<>();
	final List<Goods> goods = new ArrayList<>();
	final List<Comment> comments = new ArrayList<>();
	final Map<String, User> users = new LinkedHashMap<>();
	final Set<String> members = new HashSet<>();
	final List<Consume> consumes = new ArrayList<>();
	final List<Beacon> beacons = new ArrayList<>();
	final Map<String, List<String>> favourites = new HashMap<>();
	final List<Pay> pays = new ArrayList<>();
	final List<Message> messages = new ArrayList<>();
	final List<Help> helps = new ArrayList<>();
	final List<String[]> feedbacks = new ArrayList<>();
	final Map<String, String[]> verifyCodes = new HashMap<>();
	final Map<String, double[]> lastPlace = new HashMap<>();
	final Map<String, Upload> uploads = new HashMap<>();
	byte[] busZip;
	int nextUid;

	Store() {
		for (String row : Seed.DATA.split("\n")) {
			if (row.isBlank() || row.startsWith("#"))
				continue;
			String[] f = row.split("\\|", -1);
			switch (f[0]) {
			case "version" -> { appVersion = f[1]; appDescription = f[2]; }
			case "busversion" -> busVersion = f[1];
			case "city" -> { City c = new City(); c.id = f[1]; c.name = f[2]; c.type = f[3]; cities.put(c.id, c); }
			case "site" -> {
				Site s = new Site(); s.id = f[1]; s.cityID = f[2]; s.name = f[3];
				s.lat = Double.parseDouble(f[4]); s.lng = Double.parseDouble(f[5]);
				sites.put(s.id, s);
			}
			case "line" -> {
				Line l = new Line(); l.id = f[1]; l.cityID = f[2]; l.name = f[3]; l.money = f[4]; l.integral = f[5];
				l.startTime = f[6]; l.overTime = f[7];
				for (String id : f[8].split(","))
					l.sites.add(sites.get(id));
				lines.put(l.id, l);
			}
			case "bus" -> {
				Bus b = new Bus(); b.id = f[1]; b.lineID = f[2]; b.name = f[3]; b.driverID = f[4];
				b.order = Integer.parseInt(f[5]); b.at = f[6].equals("1");
				buses.add(b);
			}
			case "type" -> { Type t = new Type(); t.id = f[1]; t.name = f[2]; types.put(t.id, t); }
			case "shop" -> {
				Shop s = new Shop(); s.id = f[1]; s.cityID = f[2]; s.typeID = f[3]; s.name = f[4]; s.phone = f[5];
				s.address = f[6]; s.lat = Double.parseDouble(f[7]); s.lng = Double.parseDouble(f[8]);
				s.shopTime = f[9]; s.beaconMac = f[10]; s.introduce = f[11];
				shops.put(s.id, s);
			}
			case "coupon" -> {
				Coupon c = new Coupon(); c.id = f[1]; c.shopID = f[2]; c.word = f[3]; c.newMoney = f[4];
				c.oldMoney = f[5]; c.introduce = f[6]; c.time = ago(f[7]);
				coupons.put(c.id, c);
			}
			case "goods" -> {
				Goods g = new Goods(); g.id = f[1]; g.shopID = f[2]; g.name = f[3]; g.money = f[4];
				g.introduce = f[5]; g.time = ago(f[6]);
				goods.add(g);
			}
			case "user" -> {
				User u = new User(); u.uid = f[1]; u.phone = f[2]; u.password = md5(f[3]); u.nickname = f[4];
				u.integral = new BigDecimal(f[5]); u.sex = Integer.parseInt(f[6]);
				users.put(u.uid, u);
			}
			case "member" -> members.add(f[1] + "|" + f[2]);
			case "consume" -> {
				Consume c = new Consume(); c.uid = f[1]; c.shopID = f[2]; c.money = new BigDecimal(f[3]);
				c.gain = new BigDecimal(f[4]); c.time = ago(f[5]);
				consumes.add(c);
			}
			case "comment" -> {
				Comment c = new Comment(); c.shopID = f[1]; c.uid = f[2]; c.level = Integer.parseInt(f[3]);
				c.content = f[4]; c.time = ago(f[5]);
				comments.add(c);
			}
			case "beacon" -> {
				Beacon b = new Beacon(); b.id = f[1]; b.uid = f[2]; b.name = f[3]; b.mac = f[4]; b.type = f[5];
				b.time = start;
				beacons.add(b);
			}
			default -> throw new IllegalStateException("seed: " + row);
			}
		}
		for (String uid : users.keySet())
			nextUid = Math.max(nextUid, Integer.parseInt(uid));
		// One past the largest seeded uid: with users 1 and 2, the next is 3.
		nextUid++;
		busZip = zip(busVersion + ".txt", busData().getBytes(StandardCharsets.UTF_8));
	}

	private long ago(String days) {
		return start - Long.parseLong(days) * 86400;
	}

	/** The bus-data text that WelcomeActivity.readTxtFile reads into BusLineData. */
	String busData() {
		List<Object> site = new ArrayList<>(), lineSite = new ArrayList<>(), line = new ArrayList<>(), city = new ArrayList<>();
		for (Site s : sites.values())
			site.add(StubServer.obj("siteID", s.id, "cityID", s.cityID, "siteName", s.name, "siteLat", s.lat, "siteLng", s.lng));
		for (Line l : lines.values()) {
			for (int i = 0; i < l.sites.size(); i++)
				lineSite.add(StubServer.obj("id", String.valueOf(Integer.parseInt(l.id) * 100 + i + 1), "cityID", l.cityID, "siteID", l.sites.get(i).id,
						"siteOrder", String.valueOf(i + 1), "lineID", l.id));
			line.add(StubServer.obj("lineID", l.id, "cityID", l.cityID, "lineName", l.name, "lineMoney", l.money,
					"lineIntegral", l.integral, "startSiteName", first(l).name, "overSiteName", last(l).name,
					"startTime", l.startTime, "overTime", l.overTime, "isBoth", opposite(l) != null ? "1" : "0"));
		}
		for (City c : cities.values())
			city.add(StubServer.obj("cityID", c.id, "cityName", c.name, "cityType", c.type));
		return StubServer.json(StubServer.obj("bussite", site, "buslinesite", lineSite, "busline", line, "buscity", city));
	}

	static Site first(Line l) {
		return l.sites.get(0);
	}

	static Site last(Line l) {
		return l.sites.get(l.sites.size() - 1);
	}

	/**
	 * The first other line with the same name and city counts as the other direction, so 11 pairs
	 * with 12; a line alone under its name gives null and isBoth "0".
	 */
	Line opposite(Line l) {
		for (Line o : lines.values())
			if (o != l && o.name.equals(l.name) && o.cityID.equals(l.cityID))
				return o;
		return null;
	}

	/** The station of the line nearest to the place, or null when the place is unknown. */
	static Site nearest(Line l, double[] place) {
		if (place == null)
			return null;
		Site best = null;
		for (Site s : l.sites)
			if (best == null || metres(place[0], place[1], s.lat, s.lng) < metres(place[0], place[1], best.lat, best.lng))
				best = s;
		return best;
	}

	/** Where a bus is: at its station, or halfway to the next one. */
	static double[] place(Line l, Bus b) {
		Site s = l.sites.get(b.order - 1);
		if (b.at || b.order == l.sites.size())
			return new double[] { s.lat, s.lng };
		Site n = l.sites.get(b.order);
		// Multiplying the sum by 500000 halves it and scales it by 1e6, so the midpoint is rounded
		// to six decimals.
		return new double[] { Math.round((s.lat + n.lat) * 500000) / 1e6, Math.round((s.lng + n.lng) * 500000) / 1e6 };
	}

	/** Metres a bus still runs along its line to the station at order to (1-based), or -1 once it has passed it. */
	static double toStation(Line l, Bus b, int to) {
		// A bus at order 2 with at false, bound for station 4, counts half of leg 2 to 3 plus all
		// of leg 3 to 4; at order 4 with at false it has left station 4 and gives -1.
		if (b.order > to || b.order == to && !b.at)
			return -1;
		double d = 0;
		for (int i = b.order; i < to; i++) {
			Site s = l.sites.get(i - 1), n = l.sites.get(i);
			double seg = metres(s.lat, s.lng, n.lat, n.lng);
			d += i == b.order && !b.at ? seg / 2 : seg;
		}
		return d;
	}

	static double metres(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
				* Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	int commentCount(String shopID) {
		int n = 0;
		for (Comment c : comments)
			if (c.shopID.equals(shopID))
				n++;
		return n;
	}

	/** The shop's rating: the mean of its comments' levels, one decimal. */
	String shopLevel(String shopID) {
		int n = 0, sum = 0;
		for (Comment c : comments)
			if (c.shopID.equals(shopID)) {
				n++;
				sum += c.level;
			}
		// Levels 5 and 4 give 4.5 with halves rounded up; text strips trailing zeros, so a mean of
		// 5.0 reads "5".
		return n == 0 ? "0" : text(BigDecimal.valueOf(sum).divide(BigDecimal.valueOf(n), 1, RoundingMode.HALF_UP));
	}

	BigDecimal spent(String uid, String shopID) {
		BigDecimal sum = BigDecimal.ZERO;
		for (Consume c : consumes)
			if (c.uid.equals(uid) && c.shopID.equals(shopID))
				sum = sum.add(c.money);
		return sum;
	}

	boolean hasCoupon(String shopID) {
		for (Coupon c : coupons.values())
			if (c.shopID.equals(shopID))
				return true;
		return false;
	}

	Message message(String uid, String loginID, int type, String content, String ext) {
		Message m = new Message();
		m.id = String.valueOf(messages.size() + 1);
		m.uid = uid;
		m.loginID = loginID;
		m.type = type;
		m.content = content;
		m.ext = ext;
		m.time = System.currentTimeMillis() / 1000;
		messages.add(m);
		return m;
	}

	static String text(BigDecimal d) {
		return d.signum() == 0 ? "0" : d.stripTrailingZeros().toPlainString();
	}

	static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] zip(String name, byte[] content) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (ZipOutputStream z = new ZipOutputStream(out)) {
				z.putNextEntry(new ZipEntry(name));
				z.write(content);
				z.closeEntry();
			}
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A picture for a shop, a coupon or a goods item: a plain colour taken from its name, with a border. */
	static byte[] picture(String name, int w, int h) {
		int rgb = 0x404040 | (name.hashCode() & 0xbfbfbf);
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				img.setRGB(x, y, x < 4 || y < 4 || x >= w - 4 || y >= h - 4 ? 0xffffff : rgb);
		return png(img);
	}

	/** The fare ticket's QR code. */
	static byte[] qr(String content) {
		try {
			BitMatrix m = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 300, 300);
			BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < m.getHeight(); y++)
				for (int x = 0; x < m.getWidth(); x++)
					img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xffffff);
			return png(img);
		} catch (WriterException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] png(BufferedImage img) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
