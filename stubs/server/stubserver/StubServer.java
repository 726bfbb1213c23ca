package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A stand-in for the app's server, for the tests and the start command. It listens on 127.0.0.1 with
 * the real server's path shape (base() + "User/Api/login" ...), takes form or multipart POSTs and
 * answers with the JSON envelope the app parses, working on the data of Store.
 */
public final class StubServer {

	private static final String ROOT = "/gongjiao/index.php/";
	/** Metres: lines with a station this near count as nearby; shops and users for ads and help requests. */
	private static final double NEAR_LINE = 1500, NEAR_SHOP = 10000, NEAR_USER = 5000;
	/** Seconds a verify code stays good. */
	private static final long CODE_TIME = 180;

	private final HttpServer server;
	private final ExecutorService pool;
	private final String base;
	/**
	 * All state lives in this one Store, in memory, and is gone once the process ends. A PHP
	 * server answering under index.php, as the real one does, keeps nothing in memory between
	 * requests, so it must hold its data elsewhere.
	 */
	private final Store store = new Store();
	private final Random random = new Random();

	private StubServer(HttpServer server, ExecutorService pool) {
		this.server = server;
		this.pool = pool;
		this.base = "http://127.0.0.1:" + server.getAddress().getPort() + ROOT;
	}

	/** Starts a server on a free port of 127.0.0.1. */
	public static StubServer start() throws IOException {
		// Bound to loopback on a port the system picks, so only this machine can reach it, while
		// the app on a phone reaches the real server over the network. Callers must take the port
		// from base().
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		ExecutorService pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		});
		StubServer stub = new StubServer(server, pool);
		server.createContext("/", stub::handle);
		server.setExecutor(pool);
		server.start();
		return stub;
	}

	/** The value for BusInfo.SERVER: "http://127.0.0.1:PORT/gongjiao/index.php/". */
	public String base() {
		return base;
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) throws Exception {
		System.out.println(start().base());
		Thread.currentThread().join();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Object[] reply = null;
			if (path.startsWith(ROOT)) {
				Req r = new Req(ex);
				synchronized (store) {
					try {
						if (!r.uid().equals("0") && r.place() != null)
							store.lastPlace.put(r.uid(), r.place());
						reply = route(path.substring(ROOT.length()), r);
					} catch (IllegalArgumentException e) {
						reply = json(fail("参数错误"));
					}
				}
			}
			if (reply == null) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			byte[] body = (byte[]) reply[1];
			ex.getResponseHeaders().set("Content-Type", (String) reply[0]);
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		} finally {
			ex.close();
		}
	}

	/** The reply for a path as {content type, bytes}, or null when there is none. */
	private Object[] route(String path, Req r) {
		String reply = switch (path) {
		case "User/Api/login" -> login(r);
		case "User/Api/getVerify" -> getVerify(r);
		case "User/Api/addUserInfo" -> addUserInfo(r);
		case "User/Api/editUserInfo" -> editUserInfo(r);
		case "User/Api/editPassword" -> editPassword(r);
		case "User/Api/addFeedback" -> addFeedback(r);
		case "User/Api/checkBusDatas" -> checkBusDatas(r);
		case "User/Api/checkLinefavoritesInfo" -> checkLinefavoritesInfo(r);
		case "User/Api/getMylinefavorites" -> getMylinefavorites(r);
		case "User/Api/setLinefavoritesInfo" -> setLinefavoritesInfo(r);
		case "User/Api/replyMessage" -> replyMessage(r);
		case "User/Api/getBeaconList" -> getBeaconList(r);
		case "Version/Api/update" -> update(r);
		case "Bus/Api/getNearbyLine" -> getNearbyLine(r);
		case "Bus/Api/getNearbyLine_busdetailed" -> getNearbyLineBusdetailed(r);
		case "Bus/Api/addBusIntegrallogForuser_new" -> addBusIntegrallog(r);
		case "Bus/Api/selectBusIntegrallogForuser" -> selectBusIntegrallog(r);
		case "Card/Api/getCardForuser" -> getCardForuser(r);
		case "Card/Api/setShopclubcard" -> setShopclubcard(r);
		case "Card/Api/getClubcardlogForuser", "Card/Api/getClubcardlogForusertime" -> getClubcardlog(r);
		case "Message/Api/getMessageList" -> getMessageList(r);
		case "Message/Api/addConsumeMoneyforuser" -> addConsumeMoney(r);
		case "Message/Api/addMessageInfo" -> addMessageInfo(r);
		case "Shop/Api/selectShopList" -> selectShopList(r);
		case "Shop/Api/getShopList" -> getShopList(r);
		case "Shop/Api/seekShopList" -> seekShopList(r);
		case "Shop/Api/seekShopInfo" -> seekShopInfo(r);
		case "Shop/Api/plusShop_lookALL" -> plusShopLook(r);
		case "Shop/Api/getShopgoods" -> getShopgoods(r);
		case "Shop/Api/getShopcomment" -> getShopcomment(r);
		case "Shop/Api/addShopcomment" -> addShopcomment(r);
		case "Coupon/Api/getShoptype" -> getShoptype();
		case "Ad/Api/getAdList" -> getAdList(r);
		case "Ad/Api/getAdListForShopID" -> getAdListForShopID(r);
		case "Ad/Api/getAdInfoForadID" -> getAdInfoForadID(r);
		default -> null;
		};
		if (reply != null)
			return json(reply);
		switch (path) {
		case "User/index/help_app":
			return html("使用帮助", "<h3>实时公交</h3><p>公交页列出你附近的线路，点一条线路可看它的站点和正在驶来的公交；"
					+ "点一个站点，只看驶向这一站的车。</p><h3>积分乘车</h3><p>在线路页点“乘坐”，用积分支付车费，"
					+ "出示生成的二维码车票即可上车。积分不足时不能支付。</p><h3>会员卡与积分</h3><p>加入商家会员卡后，"
					+ "在“兑换”页登记在该商家的消费，每消费1元得1积分。</p><h3>求助</h3><p>通过你的Mbeacon设备发出求助，"
					+ "附近的用户会收到带位置的消息。</p>");
		case "User/index/regist_content":
			return html("用户协议", "<p>1. 注册时请使用本人手机号，验证码只用于确认手机号归你所有。</p>"
					+ "<p>2. 积分只能用于乘车和在会员商家消费，不能转让或兑换现金。</p>"
					+ "<p>3. 请妥善保管你的密码；因泄露密码造成的损失由你自己承担。</p>"
					+ "<p>4. 求助功能只用于真实的求助，请勿发布虚假信息。</p>");
		case "Version/index/download":
			return html("下载新版本", "<p>最新版本 " + store.appVersion + "</p><p>" + store.appDescription + "</p>");
		}
		return file(path);
	}

	// ---- accounts

	private String login(Req r) {
		String phone = r.p("phone"), password = r.p("password");
		if (phone.isEmpty() || password.isEmpty())
			return fail("请输入手机号和密码");
		Store.User u = byPhone(phone);
		if (u == null)
			return fail("该手机号还没有注册");
		if (!u.password.equals(Store.md5(password)))
			return fail("密码错误");
		return ok(user(u), "登录成功");
	}

	private String getVerify(Req r) {
		String phone = r.p("phone");
		if (!phone.matches("1\\d{10}"))
			return fail("请输入正确的手机号");
		String code = String.format("%06d", random.nextInt(1000000));
		store.verifyCodes.put(phone, new String[] { code, String.valueOf(now()) });
		// No text message goes out here, although the reply says the code was sent. The code
		// itself comes back in the reply's data.
		return ok(obj("verify", code), "验证码已发送");
	}

	/** type 1 registers a new phone, type 2 sets a new password for a registered one. */
	private String addUserInfo(Req r) {
		String phone = r.p("phone"), password = r.p("password");
		String[] code = store.verifyCodes.get(phone);
		if (code == null || !code[0].equals(r.p("verify")) || now() - Long.parseLong(code[1]) > CODE_TIME)
			return fail("验证码错误或已过期");
		if (password.length() < 6 || password.length() > 20)
			return fail("密码须为6到20位");
		Store.User u = byPhone(phone);
		if (r.p("type").equals("2")) {
			if (u == null)
				return fail("该手机号还没有注册");
		} else {
			if (u != null)
				return fail("该手机号已注册");
			u = new Store.User();
			u.uid = String.valueOf(store.nextUid++);
			u.phone = phone;
			store.users.put(u.uid, u);
		}
		u.password = Store.md5(password);
		store.verifyCodes.remove(phone);
		return ok(user(u), r.p("type").equals("2") ? "密码已重置" : "注册成功");
	}

	private String editUserInfo(Req r) {
		Store.User u = user(r);
		if (u == null)
			return fail("请先登录");
		if (!r.p("nickname").isEmpty())
			u.nickname = r.p("nickname");
		if (!r.p("IDCardNumber").isEmpty())
			u.idNumber = r.p("IDCardNumber");
		if (!r.p("profession").isEmpty())
			u.profession = r.p("profession");
		if (!r.p("interest").isEmpty())
			u.interest = r.p("interest");
		if (!r.p("sex").isEmpty())
			u.sex = Integer.parseInt(r.p("sex"));
		if (!r.p("birthday").isEmpty())
			u.birthday = Long.parseLong(r.p("birthday"));
		if (r.files.containsKey("head"))
			u.headimg = keep(u.uid + "_head", r.files.get("head"));
		if (r.files.containsKey("IDCardPictureup"))
			u.idUp = keep(u.uid + "_up", r.files.get("IDCardPictureup"));
		if (r.files.containsKey("IDCardPicturedown"))
			u.idDown = keep(u.uid + "_down", r.files.get("IDCardPicturedown"));
		return ok(user(u), "资料已保存");
	}

	/** Keeps an uploaded picture and gives the URL it is served at. */
	private String keep(String name, Store.Upload f) {
		name += "_" + (store.uploads.size() + 1) + (f.type.equals("image/png") ? ".png" : ".jpg");
		store.uploads.put(name, f);
		return base + "file/upload/" + name;
	}

	private String editPassword(Req r) {
		Store.User u = user(r);
		if (u == null)
			return fail("请先登录");
		if (!u.password.equals(Store.md5(r.p("oldpassword"))))
			return fail("原密码错误");
		if (r.p("password").length() < 6 || r.p("password").length() > 20)
			return fail("密码须为6到20位");
		u.password = Store.md5(r.p("password"));
		return ok(null, "密码已修改");
	}

	private String addFeedback(Req r) {
		if (r.p("content").isEmpty())
			return fail("请输入反馈内容");
		store.feedbacks.add(new String[] { r.uid(), r.p("content"), String.valueOf(now()) });
		return ok(null, "感谢你的反馈");
	}

	private String update(Req r) {
		boolean newer = older(r.p("version"), store.appVersion);
		return ok(obj("version", store.appVersion, "hasNewVersion", newer ? 1 : 0, "description", store.appDescription,
				"downloadUrl", newer ? base + "Version/index/download" : "", "updateType", 0, "updateTime", store.start));
	}

	/** Whether version a is older than b, comparing the dotted numbers. */
	private static boolean older(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length && x[i].matches("\\d+") ? Integer.parseInt(x[i]) : 0;
			int q = i < y.length && y[i].matches("\\d+") ? Integer.parseInt(y[i]) : 0;
			if (p != q)
				return p < q;
		}
		return false;
	}

	// ---- bus

	private String checkBusDatas(Req r) {
		String url = r.p("versions").equals(store.busVersion) ? "" : base + "file/busdata_" + store.busVersion + ".zip";
		return ok(obj("version", store.busVersion, "downloadUrl", url));
	}

	/** Lines with a station near the posted place, nearest first, each with that station; all lines when the place is unknown; the posted page of them. */
	private String getNearbyLine(Req r) {
		double[] at = r.place();
		List<Object[]> near = new ArrayList<>();
		for (Store.Line l : store.lines.values()) {
			Store.Site s = Store.nearest(l, at);
			Double d = s == null ? null : Store.metres(at[0], at[1], s.lat, s.lng);
			if (d == null || d <= NEAR_LINE)
				near.add(new Object[] { l, s, d });
		}
		if (at != null)
			near.sort(Comparator.comparingDouble(o -> (Double) o[2]));
		List<Object> rows = new ArrayList<>();
		for (Object[] o : near)
			rows.add(lineNear((Store.Line) o[0], (Store.Site) o[1], (Double) o[2], r.uid()));
		return paged(rows, r);
	}

	/** The buses of a line coming to a station: the posted one, else the one nearest the posted place, else the terminus. */
	private String getNearbyLineBusdetailed(Req r) {
		Store.Line l = store.lines.get(r.p("lineID"));
		if (l == null)
			return fail("没有这条线路");
		int to = 0;
		for (int i = 0; i < l.sites.size(); i++)
			if (l.sites.get(i).id.equals(r.p("siteID")))
				to = i + 1;
		if (to == 0) {
			Store.Site s = Store.nearest(l, r.place());
			to = s == null ? l.sites.size() : l.sites.indexOf(s) + 1;
		}
		Store.Site site = l.sites.get(to - 1);
		List<Object[]> coming = new ArrayList<>();
		for (Store.Bus b : store.buses)
			if (b.lineID.equals(l.id) && Store.toStation(l, b, to) >= 0)
				coming.add(new Object[] { b, Store.toStation(l, b, to) });
		coming.sort(Comparator.comparingDouble(o -> (Double) o[1]));
		List<Object> rows = new ArrayList<>();
		for (Object[] o : coming) {
			Store.Bus b = (Store.Bus) o[0];
			double[] p = Store.place(l, b);
			Map<String, Object> row = lineNear(l, site, (Double) o[1], r.uid());
			row.putAll(obj("busID", b.id, "busName", b.name, "busLat", p[0], "busLng", p[1],
					"siteID", l.sites.get(b.order - 1).id, "isequally", b.at ? 1 : 0));
			rows.add(row);
		}
		return paged(rows, 1, Math.max(1, rows.size()));
	}

	private String checkLinefavoritesInfo(Req r) {
		Store.Line l = store.lines.get(r.p("lineID"));
		if (l == null)
			return fail("没有这条线路");
		return ok(lineNearUser(l, r.uid()));
	}

	private String getMylinefavorites(Req r) {
		if (user(r) == null)
			return fail("请先登录");
		List<String> ids = new ArrayList<>(favourites(r.uid()));
		List<Object> rows = new ArrayList<>();
		for (int i = ids.size() - 1; i >= 0; i--)
			rows.add(lineNearUser(store.lines.get(ids.get(i)), r.uid()));
		return paged(rows, r);
	}

	private String setLinefavoritesInfo(Req r) {
		if (user(r) == null)
			return fail("请先登录");
		Store.Line l = store.lines.get(r.p("lineID"));
		if (l == null)
			return fail("没有这条线路");
		List<String> ids = favourites(r.uid());
		ids.remove(l.id);
		if (r.p("type").equals("1")) {
			ids.add(l.id);
			return ok(null, "已收藏");
		}
		if (r.p("type").equals("2"))
			return ok(null, "已取消收藏");
		return fail("参数错误");
	}

	private List<String> favourites(String uid) {
		return store.favourites.computeIfAbsent(uid, k -> new ArrayList<>());
	}

	/** A fare paid with points, for the station nearest the user's last place (else the first) and the bus coming to it first. */
	private String addBusIntegrallog(Req r) {
		Store.User u = user(r);
		if (u == null)
			return fail("请先登录");
		Store.Line l = store.lines.get(r.p("lineID"));
		if (l == null)
			return fail("没有这条线路");
		BigDecimal cost = new BigDecimal(l.integral);
		if (u.integral.compareTo(cost) < 0)
			return fail("积分不足：乘坐" + l.name + "路需要" + l.integral + "积分，你有" + Store.text(u.integral) + "积分");
		Store.Site site = Store.nearest(l, store.lastPlace.get(u.uid));
		if (site == null)
			site = Store.first(l);
		int to = l.sites.indexOf(site) + 1;
		Store.Bus bus = null;
		double best = 0;
		for (Store.Bus b : store.buses)
			if (b.lineID.equals(l.id)) {
				double d = Store.toStation(l, b, to) < 0 ? Double.MAX_VALUE : Store.toStation(l, b, to);
				if (bus == null || d < best) {
					bus = b;
					best = d;
				}
			}
		u.integral = u.integral.subtract(cost);
		Store.Pay p = new Store.Pay();
		p.id = String.valueOf(store.pays.size() + 1);
		p.uid = u.uid;
		p.lineID = l.id;
		p.siteID = site.id;
		p.siteName = site.name;
		p.busID = bus == null ? "" : bus.id;
		p.busName = bus == null ? "" : bus.name;
		p.driverID = bus == null ? "" : bus.driverID;
		p.integral = l.integral;
		p.time = now();
		p.qr = Store.qr("BUS-TICKET:" + p.id + ":" + p.uid + ":" + p.lineID + ":" + p.busID + ":" + p.time);
		store.pays.add(p);
		store.message(u.uid, u.uid, 0, "乘坐" + l.name + "路支付" + l.integral + "积分，剩余" + Store.text(u.integral) + "积分",
				Store.text(u.integral));
		return ok(pay(p), "支付成功");
	}

	private String selectBusIntegrallog(Req r) {
		if (user(r) == null)
			return fail("请先登录");
		List<Object> rows = new ArrayList<>();
		for (int i = store.pays.size() - 1; i >= 0; i--)
			if (store.pays.get(i).uid.equals(r.uid()))
				rows.add(pay(store.pays.get(i)));
		return paged(rows, r);
	}

	// ---- shops, cards and consumption

	private String getCardForuser(Req r) {
		if (user(r) == null)
			return fail("请先登录");
		List<Store.Shop> list = new ArrayList<>();
		for (Store.Shop s : store.shops.values())
			if (store.members.contains(r.uid() + "|" + s.id) && all(r.p("typeID"), s.typeID))
				list.add(s);
		return paged(shops(list, r.place(), true, r.uid()), r);
	}

	private String setShopclubcard(Req r) {
		if (user(r) == null)
			return fail("请先登录");
		Store.Shop s = store.shops.get(r.p("shopID"));
		if (s == null)
			return fail("没有这个商家");
		if (r.p("type").equals("1")) {
			store.members.add(r.uid() + "|" + s.id);
			return ok(null, "已加入" + s.name + "的会员卡");
		}
		if (r.p("type").equals("0")) {
			store.members.remove(r.uid() + "|" + s.id);
			return ok(null, "已退出" + s.name + "的会员卡");
		}
		return fail("参数错误");
	}

	/** The user's consumption, newest first, at shopID and between startTime and overTime when posted, with its totals. */
	private String getClubcardlog(Req r) {
		if (user(r) == null)
			return fail("请先登录");
		long from = r.p("startTime").isEmpty() ? Long.MIN_VALUE : Long.parseLong(r.p("startTime"));
		long to = r.p("overTime").isEmpty() ? Long.MAX_VALUE : Long.parseLong(r.p("overTime"));
		BigDecimal money = BigDecimal.ZERO, points = BigDecimal.ZERO;
		List<Object> rows = new ArrayList<>();
		for (int i = store.consumes.size() - 1; i >= 0; i--) {
			Store.Consume c = store.consumes.get(i);
			if (c.uid.equals(r.uid()) && (r.p("shopID").isEmpty() || c.shopID.equals(r.p("shopID"))) && c.time >= from
					&& c.time <= to) {
				money = money.add(c.money);
				points = points.add(c.points);
				rows.add(consume(c));
			}
		}
		Map<String, Object> reply = page(rows, r.num("page", 1), r.num("pageSize", 20));
		reply.put("data", obj("useMoneyALL", Store.text(money), "useIntegralALL", Store.text(points), "logData", reply.get("data")));
		return json(reply);
	}

	/** A purchase at a shop whose card the user holds: type 1 cash (1 point for each whole yuan), type 2 points. */
	private String addConsumeMoney(Req r) {
		Store.User u = user(r);
		if (u == null)
			return fail("请先登录");
		Store.Shop s = store.shops.get(r.p("shopID"));
		if (s == null)
			return fail("请选择商家");
		if (!store.members.contains(u.uid + "|" + s.id))
			return fail("你还不是" + s.name + "的会员，请先加入会员卡");
		BigDecimal money = new BigDecimal(r.p("money"));
		if (money.signum() <= 0 || money.stripTrailingZeros().scale() > 2)
			return fail("请输入正确的金额");
		Store.Consume c = new Store.Consume();
		c.uid = u.uid;
		c.shopID = s.id;
		c.time = now();
		String content;
		if (r.p("type").equals("2")) {
			if (u.integral.compareTo(money) < 0)
				return fail("积分不足，你有" + Store.text(u.integral) + "积分");
			c.points = money;
			u.integral = u.integral.subtract(money);
			content = "在" + s.name + "使用" + Store.text(money) + "积分，剩余" + Store.text(u.integral) + "积分";
		} else if (r.p("type").equals("1")) {
			c.money = money;
			c.gain = money.setScale(0, RoundingMode.DOWN);
			u.integral = u.integral.add(c.gain);
			content = "在" + s.name + "消费" + Store.text(money) + "元，获得" + Store.text(c.gain) + "积分，共有"
					+ Store.text(u.integral) + "积分";
		} else {
			return fail("参数错误");
		}
		store.consumes.add(c);
		if (c.points.signum() != 0 || c.gain.signum() != 0)
			store.message(u.uid, u.uid, 0, content, Store.text(u.integral));
		return ok(null, "提交成功");
	}

	/** Shops owning the posted beacons (MACs split by ","), else those near the posted place. */
	private String selectShopList(Req r) {
		Set<String> macs = new HashSet<>();
		for (String m : r.p("beaconMac").split(","))
			if (!m.isBlank())
				macs.add(m.replace(":", "").trim().toUpperCase());
		double[] at = r.place();
		List<Store.Shop> list = new ArrayList<>();
		for (Store.Shop s : store.shops.values())
			if (macs.isEmpty() ? at == null || Store.metres(at[0], at[1], s.lat, s.lng) <= NEAR_SHOP : macs.contains(s.beaconMac))
				list.add(s);
		sortByDistance(list, at);
		List<Object> rows = new ArrayList<>();
		for (Store.Shop s : list)
			rows.add(obj("shopID", s.id, "nickname", s.name, "beaconName", s.name, "beaconMac", s.beaconMac));
		return ok(rows);
	}

	private String getShoptype() {
		List<Object> rows = new ArrayList<>();
		for (Store.Type t : store.types.values())
			rows.add(obj("typeID", t.id, "typeName", t.name, "ID", "", "StoreName", ""));
		return ok(rows);
	}

	/**
	 * type 0: shops, type 1: coupons; of the posted city and category ("0" or none for all). orderType 1 is
	 * nearest first, 2 is shops with coupons (biggest saving first for coupons), else the seed order (newest
	 * first for coupons).
	 */
	private String getShopList(Req r) {
		double[] at = r.place();
		String order = r.p("orderType");
		List<Store.Shop> list = new ArrayList<>();
		for (Store.Shop s : store.shops.values())
			if (all(r.p("cityID"), s.cityID) && all(r.p("typeID"), s.typeID)
					&& (!order.equals("2") || r.p("type").equals("1") || store.hasCoupon(s.id)))
				list.add(s);
		if (order.equals("1"))
			sortByDistance(list, at);
		if (!r.p("type").equals("1"))
			return paged(shops(list, at, false, r.uid()), r);
		List<Store.Coupon> coupons = new ArrayList<>();
		for (Store.Shop s : list)
			for (Store.Coupon c : store.coupons.values())
				if (c.shopID.equals(s.id))
					coupons.add(c);
		if (order.equals("2"))
			coupons.sort(Comparator.comparing((Store.Coupon c) -> new BigDecimal(c.oldMoney).subtract(new BigDecimal(c.newMoney))).reversed());
		else if (!order.equals("1") || at == null)
			coupons.sort(Comparator.comparingLong((Store.Coupon c) -> c.time).reversed());
		List<Object> rows = new ArrayList<>();
		for (Store.Coupon c : coupons)
			rows.add(coupon(c));
		return paged(rows, r);
	}

	private String seekShopList(Req r) {
		String key = r.p("keyword");
		if (key.isEmpty())
			return fail("请输入关键字");
		List<Store.Shop> list = new ArrayList<>();
		for (Store.Shop s : store.shops.values())
			if (s.name.contains(key) || s.address.contains(key) || store.types.get(s.typeID).name.contains(key))
				list.add(s);
		return paged(shops(list, null, false, r.uid()), r);
	}

	private String seekShopInfo(Req r) {
		Store.Shop s = store.shops.get(r.p("shopID"));
		if (s == null)
			return fail("没有这个商家");
		return ok(shop(s, r.place(), r.uid()));
	}

	private String plusShopLook(Req r) {
		Store.Shop s = store.shops.get(r.p("shopID"));
		if (s == null)
			return fail("没有这个商家");
		s.look++;
		return ok(null);
	}

	private String getShopgoods(Req r) {
		if (!store.shops.containsKey(r.p("shopID")))
			return fail("没有这个商家");
		List<Object> rows = new ArrayList<>();
		for (Store.Goods g : store.goods)
			if (g.shopID.equals(r.p("shopID")))
				rows.add(obj("goodsID", g.id, "shopID", g.shopID, "goodsName", g.name, "goodsMoney", g.money,
						"goodsIntroduce", g.introduce, "urlsmall", base + "file/goods/" + g.id + "_s.png",
						"urllarge", base + "file/goods/" + g.id + "_l.png", "createtime", g.time));
		return paged(rows, r);
	}

	private String getShopcomment(Req r) {
		if (!store.shops.containsKey(r.p("shopID")))
			return fail("没有这个商家");
		List<Store.Comment> list = new ArrayList<>();
		for (Store.Comment c : store.comments)
			if (c.shopID.equals(r.p("shopID")))
				list.add(c);
		list.sort(Comparator.comparingLong((Store.Comment c) -> c.time).reversed());
		List<Object> rows = new ArrayList<>();
		for (Store.Comment c : list) {
			Store.User u = store.users.get(c.uid);
			rows.add(obj("uid", c.uid, "nickname", u.nickname, "headsmall", u.headimg, "content", c.content,
					"level", String.valueOf(c.level), "createtime", String.valueOf(c.time)));
		}
		return paged(rows, r);
	}

	private String addShopcomment(Req r) {
		if (user(r) == null)
			return fail("请先登录");
		if (!store.shops.containsKey(r.p("shopID")))
			return fail("没有这个商家");
		if (r.p("content").isEmpty())
			return fail("请输入评论内容");
		int level = (int) Math.round(Double.parseDouble(r.p("level").isEmpty() ? "0" : r.p("level")));
		if (level < 1 || level > 5)
			return fail("请给出1到5星的评分");
		Store.Comment c = new Store.Comment();
		c.shopID = r.p("shopID");
		c.uid = r.uid();
		c.content = r.p("content");
		c.level = level;
		c.time = now();
		store.comments.add(c);
		return ok(null, "评论成功");
	}

	// ---- ads and coupons

	/** nearList: coupons of the shops near the posted place, nearest first (all, newest first, when unknown); vipList: of the user's card shops. */
	private String getAdList(Req r) {
		double[] at = r.place();
		List<Store.Shop> list = new ArrayList<>();
		for (Store.Shop s : store.shops.values())
			if (at == null || Store.metres(at[0], at[1], s.lat, s.lng) <= NEAR_SHOP)
				list.add(s);
		sortByDistance(list, at);
		List<Store.Coupon> near = new ArrayList<>();
		for (Store.Shop s : list)
			for (Store.Coupon c : store.coupons.values())
				if (c.shopID.equals(s.id))
					near.add(c);
		if (at == null)
			near.sort(Comparator.comparingLong((Store.Coupon c) -> c.time).reversed());
		List<Object> nearList = new ArrayList<>(), vipList = new ArrayList<>();
		for (Store.Coupon c : near)
			nearList.add(adCoupon(c));
		for (Store.Coupon c : store.coupons.values())
			if (store.members.contains(r.uid() + "|" + c.shopID))
				vipList.add(adCoupon(c));
		return ok(obj("nearList", nearList, "vipList", vipList));
	}

	private String getAdListForShopID(Req r) {
		if (!store.shops.containsKey(r.p("shopID")))
			return fail("没有这个商家");
		List<Store.Coupon> list = new ArrayList<>();
		for (Store.Coupon c : store.coupons.values())
			if (c.shopID.equals(r.p("shopID")))
				list.add(c);
		list.sort(Comparator.comparingLong((Store.Coupon c) -> c.time).reversed());
		List<Object> rows = new ArrayList<>();
		for (Store.Coupon c : list)
			rows.add(coupon(c));
		return paged(rows, r);
	}

	private String getAdInfoForadID(Req r) {
		Store.Coupon c = store.coupons.get(r.p("adID"));
		if (c == null)
			return fail("没有这条优惠");
		return ok(coupon(c));
	}

	// ---- messages and help

	/** The user's messages not yet handed out; each is handed out once. */
	private String getMessageList(Req r) {
		List<Object> rows = new ArrayList<>();
		for (Store.Message m : store.messages)
			if (m.uid.equals(r.uid()) && !m.delivered) {
				m.delivered = true;
				rows.add(obj("msgID", m.id, "msgType", m.type, "content", m.content, "ext", m.ext, "loginID", m.loginID,
						"beaconMac", m.beaconMac, "lat", m.lat, "lng", m.lng, "createtime", m.time));
			}
		return ok(rows);
	}

	private String replyMessage(Req r) {
		for (Store.Message m : store.messages)
			if (m.id.equals(r.p("msgID")) && m.uid.equals(r.p("loginID"))) {
				m.reply = r.p("processtype").equals("1") ? "1" : "2";
				return ok(null, "已回复");
			}
		return fail("没有这条消息");
	}

	/** A help request through one of the user's beacons: a location message to the other users last seen near the posted place. */
	private String addMessageInfo(Req r) {
		Store.User u = user(r);
		if (u == null)
			return fail("请先登录");
		if (r.p("msgType").isEmpty())
			return fail("请选择求助类型");
		if (r.p("content").isEmpty())
			return fail("请输入求助内容");
		String mac = r.p("beaconMac");
		boolean mine = mac.isEmpty();
		for (Store.Beacon b : store.beacons)
			mine |= b.uid.equals(u.uid) && b.mac.equals(mac);
		if (!mine)
			return fail("这不是你的Mbeacon设备");
		double[] at = r.place() != null ? r.place() : store.lastPlace.get(u.uid);
		Store.Help h = new Store.Help();
		h.uid = u.uid;
		h.msgType = r.p("msgType");
		h.content = r.p("content");
		h.beaconMac = mac;
		h.lat = at == null ? 0 : at[0];
		h.lng = at == null ? 0 : at[1];
		h.time = now();
		store.helps.add(h);
		int sent = 0;
		for (Map.Entry<String, double[]> e : store.lastPlace.entrySet())
			if (at != null && !e.getKey().equals(u.uid) && store.users.containsKey(e.getKey())
					&& Store.metres(at[0], at[1], e.getValue()[0], e.getValue()[1]) <= NEAR_USER) {
				Store.Message m = store.message(e.getKey(), u.uid, 3, (h.msgType.equals("2") ? "【我有危险】" : "【求助】")
						+ u.nickname + "：" + h.content, h.msgType);
				m.beaconMac = mac;
				m.lat = h.lat;
				m.lng = h.lng;
				sent++;
			}
		return ok(null, "求助已发出，已通知附近" + sent + "位用户");
	}

	private String getBeaconList(Req r) {
		if (user(r) == null)
			return fail("请先登录");
		List<Object> rows = new ArrayList<>();
		for (Store.Beacon b : store.beacons)
			if (b.uid.equals(r.uid()))
				rows.add(obj("beaconID", b.id, "uid", b.uid, "beaconName", b.name, "beaconMac", b.mac, "beaconType", b.type,
						"JieGuo", "", "createtime", String.valueOf(b.time)));
		return ok(rows);
	}

	// ---- files

	private Object[] file(String path) {
		if (path.equals("file/busdata_" + store.busVersion + ".zip"))
			return new Object[] { "application/zip", store.busZip };
		if (path.startsWith("file/upload/") && store.uploads.containsKey(path.substring(12))) {
			Store.Upload f = store.uploads.get(path.substring(12));
			return new Object[] { f.type, f.bytes };
		}
		String[] p = path.split("/");
		if (p.length != 3 || !p[0].equals("file") || !p[2].endsWith(".png"))
			return null;
		String name = p[2].substring(0, p[2].length() - 4);
		if (p[1].equals("qr")) {
			for (Store.Pay pay : store.pays)
				if (pay.id.equals(name))
					return new Object[] { "image/png", pay.qr };
			return null;
		}
		boolean small = name.endsWith("_s");
		if (!small && !name.endsWith("_l"))
			return null;
		String id = name.substring(0, name.length() - 2);
		String of = switch (p[1]) {
		case "shop" -> store.shops.containsKey(id) ? store.shops.get(id).name : null;
		case "ad" -> store.coupons.containsKey(id) ? store.coupons.get(id).word : null;
		case "goods" -> store.goods.stream().filter(g -> g.id.equals(id)).map(g -> g.name).findFirst().orElse(null);
		default -> null;
		};
		if (of == null)
			return null;
		return new Object[] { "image/png", small ? Store.picture(of, 160, 120) : Store.picture(of, 640, 480) };
	}

	private static Object[] html(String title, String body) {
		return new Object[] { "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
				+ "</title></head><body><h2>" + title + "</h2>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8) };
	}

	// ---- rows

	private Store.User byPhone(String phone) {
		for (Store.User u : store.users.values())
			if (u.phone.equals(phone))
				return u;
		return null;
	}

	private Store.User user(Req r) {
		return store.users.get(r.uid());
	}

	/** Whether a posted filter ("0" or none for all) lets the value through. */
	private static boolean all(String filter, String value) {
		return filter.isEmpty() || filter.equals("0") || filter.equals(value);
	}

	private static void sortByDistance(List<Store.Shop> list, double[] at) {
		if (at != null)
			list.sort(Comparator.comparingDouble(s -> Store.metres(at[0], at[1], s.lat, s.lng)));
	}

	private Map<String, Object> user(Store.User u) {
		return obj("uid", u.uid, "phone", u.phone, "roleid", 2, "nickname", u.nickname, "headimg", u.headimg, "headsmall",
				u.headimg, "sex", u.sex, "birthday", u.birthday, "interest", u.interest, "profession", u.profession,
				"IDCardNumber", u.idNumber, "IDCardPictureup", u.idUp, "IDCardPicturedown", u.idDown, "integral",
				Store.text(u.integral), "password", u.password);
	}

	private Map<String, Object> lineNear(Store.Line l, Store.Site s, Double distance, String uid) {
		return obj("lineID", l.id, "cityID", l.cityID, "nowsiteID", s == null ? null : s.id, "nowsiteName",
				s == null ? null : s.name, "distance", distance == null ? null : Math.round(distance), "isFavorite",
				store.favourites.getOrDefault(uid, List.of()).contains(l.id) ? "1" : "0", "busDirection", "0", "startSiteName", Store.first(l).name,
				"overSiteName", Store.last(l).name, "lineIntegral", l.integral);
	}

	/** A line with its station nearest the user's last place (else its first station). */
	private Map<String, Object> lineNearUser(Store.Line l, String uid) {
		double[] at = store.lastPlace.get(uid);
		Store.Site s = Store.nearest(l, at);
		return s == null ? lineNear(l, Store.first(l), null, uid) : lineNear(l, s, Store.metres(at[0], at[1], s.lat, s.lng), uid);
	}

	private List<Object> shops(List<Store.Shop> list, double[] at, boolean byDistance, String uid) {
		if (byDistance)
			sortByDistance(list, at);
		List<Object> rows = new ArrayList<>();
		for (Store.Shop s : list)
			rows.add(shop(s, at, uid));
		return rows;
	}

	private Map<String, Object> shop(Store.Shop s, double[] at, String uid) {
		return obj("shopID", s.id, "cityID", s.cityID, "typeID", s.typeID, "nickname", s.name, "headsmall",
				base + "file/shop/" + s.id + "_s.png", "headlarge", base + "file/shop/" + s.id + "_l.png", "shopPhone",
				s.phone, "shopAddress", s.address, "typeName", store.types.get(s.typeID).name, "introduce", s.introduce,
				"shopTime", s.shopTime, "shoplevel", store.shopLevel(s.id), "lookALL", String.valueOf(s.look), "moneyALL",
				Store.text(store.spent(uid, s.id)), "commentALL", store.commentCount(s.id), "distance",
				at == null ? null : Math.round(Store.metres(at[0], at[1], s.lat, s.lng)), "isMember",
				store.members.contains(uid + "|" + s.id) ? 1 : 0);
	}

	private Map<String, Object> coupon(Store.Coupon c) {
		return obj("adID", c.id, "couponID", c.id, "shopID", c.shopID, "word", c.word, "nickname",
				store.shops.get(c.shopID).name, "newMoney", c.newMoney, "oldMoney", c.oldMoney, "adIntroduce", c.introduce,
				"urlsmall", base + "file/ad/" + c.id + "_s.png", "urllarge", base + "file/ad/" + c.id + "_l.png",
				"createtime", c.time);
	}

	private Map<String, Object> adCoupon(Store.Coupon c) {
		return obj("adID", c.id, "couponID", c.id, "shopID", c.shopID, "urlsmall", base + "file/ad/" + c.id + "_s.png",
				"urllarge", base + "file/ad/" + c.id + "_l.png");
	}

	private Map<String, Object> pay(Store.Pay p) {
		return obj("lineID", p.lineID, "siteID", p.siteID, "qrcode", base + "file/qr/" + p.id + ".png", "lineName",
				store.lines.get(p.lineID).name, "integral", p.integral, "beaconName", p.siteName, "busName", p.busName,
				"driverID", p.driverID, "busID", p.busID, "createtime", String.valueOf(p.time));
	}

	private Map<String, Object> consume(Store.Consume c) {
		Store.Shop s = store.shops.get(c.shopID);
		return obj("uid", c.uid, "shopID", c.shopID, "nickname", s.name, "headsmall", base + "file/shop/" + s.id + "_s.png",
				"useMoney", Store.text(c.money), "useIntegral", Store.text(c.points), "gainIntegral", Store.text(c.gain),
				"createtime", String.valueOf(c.time));
	}

	// ---- envelope and JSON

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private static Map<String, Object> state(int code, String msg) {
		return obj("code", code, "msg", msg, "errorMsg", msg);
	}

	private static String ok(Object data) {
		return ok(data, "成功");
	}

	private static String ok(Object data, String msg) {
		Map<String, Object> reply = obj("state", state(0, msg));
		if (data != null)
			reply.put("data", data);
		return json(reply);
	}

	private static String fail(String msg) {
		return json(obj("state", state(1, msg)));
	}

	private static String paged(List<Object> rows, Req r) {
		return json(page(rows, r.num("page", 1), r.num("pageSize", 20)));
	}

	private static String paged(List<Object> rows, int page, int size) {
		return json(page(rows, page, size));
	}

	/** The envelope of one page of rows: state, pageInfo, data and hasMore (0 while more pages follow). */
	private static Map<String, Object> page(List<Object> rows, int page, int size) {
		page = Math.max(1, page);
		size = size < 1 ? 20 : size;
		int count = (rows.size() + size - 1) / size;
		int from = Math.min(rows.size(), (page - 1) * size);
		return obj("state", state(0, "成功"), "pageInfo", obj("page", page, "pageCount", count, "total", rows.size(), "count",
				size), "data", new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + size))), "hasMore",
				page < count ? 0 : 1);
	}

	private static Object[] json(String text) {
		return new Object[] { "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8) };
	}

	static Map<String, Object> obj(Object... keysAndValues) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return m;
	}

	static String json(Object value) {
		StringBuilder sb = new StringBuilder();
		write(sb, value);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object v) {
		if (v == null || v instanceof Number || v instanceof Boolean) {
			sb.append(v);
		} else if (v instanceof Map<?, ?> m) {
			sb.append('{');
			for (Map.Entry<?, ?> e : m.entrySet()) {
				if (sb.charAt(sb.length() - 1) != '{')
					sb.append(',');
				write(sb, e.getKey());
				sb.append(':');
				write(sb, e.getValue());
			}
			sb.append('}');
		} else if (v instanceof List<?> l) {
			sb.append('[');
			for (int i = 0; i < l.size(); i++) {
				if (i > 0)
					sb.append(',');
				write(sb, l.get(i));
			}
			sb.append(']');
		} else {
			sb.append('"');
			for (char c : v.toString().toCharArray()) {
				if (c == '"' || c == '\\')
					sb.append('\\').append(c);
				else if (c < 0x20)
					sb.append(String.format("\\u%04x", (int) c));
				else
					sb.append(c);
			}
			sb.append('"');
		}
	}

	// ---- requests

	/** A request's parameters from its query and its form or multipart body; uploaded files by part name. */
	private static final class Req {
		final Map<String, String> params = new HashMap<>();
		final Map<String, Store.Upload> files = new HashMap<>();

		Req(HttpExchange ex) throws IOException {
			if (ex.getRequestURI().getRawQuery() != null)
				form(ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.toLowerCase().startsWith("multipart/form-data") && type.contains("boundary="))
				multipart(body, type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim());
			else if (body.length > 0)
				form(new String(body, StandardCharsets.UTF_8));
		}

		String p(String name) {
			String v = params.get(name);
			return v == null ? "" : v.trim();
		}

		int num(String name, int otherwise) {
			return p(name).isEmpty() ? otherwise : Integer.parseInt(p(name));
		}

		/** The logged-in user, "0" for nobody. */
		String uid() {
			return p("uid").isEmpty() ? "0" : p("uid");
		}

		/** The posted lat and lng, or null when unknown (absent or 0). */
		double[] place() {
			if (p("lat").isEmpty() || p("lng").isEmpty())
				return null;
			double lat = Double.parseDouble(p("lat")), lng = Double.parseDouble(p("lng"));
			return lat == 0 && lng == 0 ? null : new double[] { lat, lng };
		}

		private void form(String text) {
			for (String pair : text.split("&")) {
				if (pair.isEmpty())
					continue;
				int eq = pair.indexOf('=');
				String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
				try {
					params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
				} catch (IllegalArgumentException e) {
					params.put(k, v);
				}
			}
		}

		private void multipart(byte[] body, String boundary) {
			byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			int at = indexOf(body, delimiter, 0);
			while (at >= 0) {
				int start = at + delimiter.length;
				if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
					break;
				start += 2;
				int next = indexOf(body, delimiter, start);
				int head = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
				if (next < 0 || head < 0 || head > next)
					break;
				String headers = new String(body, start, head - start, StandardCharsets.UTF_8);
				byte[] content = Arrays.copyOfRange(body, head + 4, Math.max(head + 4, next - 2));
				String name = attribute(headers, "name"), filename = attribute(headers, "filename");
				if (filename == null) {
					params.put(name, new String(content, StandardCharsets.UTF_8));
				} else {
					Store.Upload f = new Store.Upload();
					f.type = null;
					for (String line : headers.split("\r\n"))
						if (line.toLowerCase().startsWith("content-type:"))
							f.type = line.substring(13).trim();
					if (f.type == null || !f.type.startsWith("image/"))
						f.type = URLConnection.guessContentTypeFromName(filename);
					if (f.type == null || !f.type.startsWith("image/"))
						f.type = "image/jpeg";
					f.bytes = content;
					files.put(name, f);
				}
				at = next;
			}
		}

		private static String attribute(String headers, String key) {
			for (String part : headers.split(";")) {
				part = part.trim();
				if (part.startsWith(key + "=\""))
					return part.substring(key.length() + 2, part.indexOf('"', key.length() + 2));
			}
			return null;
		}

		private static int indexOf(byte[] data, byte[] what, int from) {
			for (int i = Math.max(0, from); i <= data.length - what.length; i++) {
				int j = 0;
				while (j < what.length && data[i + j] == what[j])
					j++;
				if (j == what.length)
					return i;
			}
			return -1;
		}
	}
}
