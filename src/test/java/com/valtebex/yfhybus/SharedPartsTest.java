package com.valtebex.yfhybus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpServer;
import com.valtebex.yfhybus.DB.BaseTable;
import com.valtebex.yfhybus.DB.BeaconTable;
import com.valtebex.yfhybus.DB.BusCityTable;
import com.valtebex.yfhybus.DB.BusLineTable;
import com.valtebex.yfhybus.DB.BusSiteTable;
import com.valtebex.yfhybus.DB.DBHelper;
import com.valtebex.yfhybus.DB.NotifyTable;
import com.valtebex.yfhybus.entity.BusCity;
import com.valtebex.yfhybus.entity.MorePicture;
import com.valtebex.yfhybus.entity.ShopDiscountList;
import com.valtebex.yfhybus.net.BusException;
import com.valtebex.yfhybus.net.Parameters;
import com.valtebex.yfhybus.net.Utility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The shared parts the jobs rest on: Utility's request bodies and error path, a paged reply, the tables. */
@RunWith(RobolectricTestRunner.class)
public class SharedPartsTest {

	private HttpServer server;
	private String url;
	private int status = 200;
	private String contentType;
	private byte[] body;

	/** A server on 127.0.0.1 that keeps what it receives and answers with the status set. */
	@Before
	public void receiver() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			body = exchange.getRequestBody().readAllBytes();
			byte[] reply = "{\"state\":{\"code\":0,\"msg\":\"好\"}}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/User/Api/login";
	}

	@After
	public void stop() {
		server.stop(0);
		AppHost.quiet();
	}

	@Test
	public void postsAFormOrAMultipartBodyAndReturnsTheReply() throws Exception {
		Parameters form = new Parameters();
		form.add("phone", "13800000000");
		form.add("content", "车 晚了&=?");
		form.add("empty", null);
		assertEquals("{\"state\":{\"code\":0,\"msg\":\"好\"}}", Utility.openUrl(url, "POST", form));
		assertTrue(contentType, contentType.startsWith("application/x-www-form-urlencoded"));
		assertEquals("phone=13800000000&content=%E8%BD%A6+%E6%99%9A%E4%BA%86%26%3D%3F&empty=",
				new String(body, StandardCharsets.UTF_8));

		// Two pictures attached by two calls: both go, each as its own part named by its key.
		File head = File.createTempFile("head", ".jpg");
		File card = File.createTempFile("card", ".jpg");
		Files.write(head.toPath(), new byte[] { 1, 2, 3 });
		Files.write(card.toPath(), new byte[] { 4, 5 });
		Parameters multipart = new Parameters();
		multipart.add("uid", "1");
		multipart.addPicture("pics", Arrays.asList(new MorePicture("headImg", head.getPath())));
		multipart.addPicture("pics", Arrays.asList(new MorePicture("cardImg", card.getPath())));
		Utility.openUrl(url, "POST", multipart);
		assertTrue(contentType, contentType.startsWith("multipart/form-data; boundary="));
		String boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
		String sent = new String(body, StandardCharsets.ISO_8859_1);
		String crlf = "\r\n";
		assertEquals("--" + boundary + crlf
				+ "Content-Disposition: form-data; name=\"uid\"" + crlf + crlf + "1" + crlf
				+ "--" + boundary + crlf
				+ "Content-Disposition: form-data; name=\"headImg\"; filename=\"" + head.getName() + "\"" + crlf
				+ "Content-Type: application/octet-stream" + crlf + crlf + "\u0001\u0002\u0003" + crlf
				+ "--" + boundary + crlf
				+ "Content-Disposition: form-data; name=\"cardImg\"; filename=\"" + card.getName() + "\"" + crlf
				+ "Content-Type: application/octet-stream" + crlf + crlf + "\u0004\u0005" + crlf
				+ "--" + boundary + "--" + crlf, sent);
	}

	@Test
	public void anAnswerOtherThan200OrARefusedConnectionIsABusException() throws Exception {
		status = 500;
		try {
			Utility.openUrl(url, "POST", new Parameters());
			fail("a 500 answer gave a body");
		} catch (BusException e) {
			assertEquals(500, e.getStatusCode());
		}

		int closed;
		try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			closed = socket.getLocalPort();
		}
		try {
			Utility.openUrl("http://127.0.0.1:" + closed + "/User/Api/login", "POST", new Parameters());
			fail("a refused connection gave a body");
		} catch (BusException expected) {
		}
	}

	@Test
	public void aPagedReplyGivesItsStatePageAndRowsAndAFailureItsMessage() {
		ShopDiscountList page = new ShopDiscountList("{\"state\":{\"code\":0,\"msg\":\"\",\"errorMsg\":\"\"},"
				+ "\"pageInfo\":{\"page\":2,\"pageCount\":3,\"total\":47,\"count\":20},"
				+ "\"data\":[{\"shopID\":\"7\",\"word\":\"满50减10\",\"newMoney\":\"40\",\"createtime\":1400000000},"
				+ "{\"shopID\":\"8\",\"word\":\"买一送一\"}]}");
		assertEquals(0, page.mState.code);
		assertArrayEquals(new int[] { 2, 3, 47, 20 }, new int[] { page.mPageInfo.currentPage,
				page.mPageInfo.totalPage, page.mPageInfo.totalCount, page.mPageInfo.pageSize });
		assertEquals(2, page.mShopDiscountList.size());
		assertEquals("满50减10", page.mShopDiscountList.get(0).word);
		assertEquals(Long.valueOf(1400000000L), page.mShopDiscountList.get(0).createtime);
		assertEquals("8", page.mShopDiscountList.get(1).shopID);

		// A refusal: the message comes from "msg", or from "errorMsg" when "msg" is empty.
		ShopDiscountList refused = new ShopDiscountList("{\"state\":{\"code\":1,\"msg\":\"店铺不存在\"}}");
		assertEquals(1, refused.mState.code);
		assertEquals("店铺不存在", refused.mState.errorMsg);
		assertNull(refused.mShopDiscountList);
		assertEquals("请先登录", new ShopDiscountList("{\"state\":{\"code\":2,\"msg\":\"\",\"errorMsg\":\"请先登录\"}}").mState.errorMsg);
	}

	@Test
	public void theHelperCreatesTheTablesKeyedAndAnUpgradeEmptiesThem() {
		DBHelper helper = new DBHelper(RuntimeEnvironment.getApplication(), "parts.db", null, DBHelper.DataBaseVersion);
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			List<String> tables = new ArrayList<String>();
			try (Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null)) {
				while (cursor.moveToNext()) {
					tables.add(cursor.getString(0));
				}
			}
			assertTrue(tables.toString(), tables.containsAll(Arrays.asList(BeaconTable.TABLE_NAME, BusCityTable.TABLE_NAME,
					BusLineTable.TABLE_NAME, BusSiteTable.TABLE_NAME, NotifyTable.TABLE_NAME)));

			// Two tables built on BaseTable each keep their own statement.
			BaseTable first = new BaseTable(), second = new BaseTable();
			first.init(db, "FirstTable", new String[] { "a" }, new HashMap<String, String>(Map.of("a", BaseTable.COLUMN_TEXT_TYPE)));
			second.init(db, "SecondTable", new String[0], new HashMap<String, String>(Map.of("b", BaseTable.COLUMN_INTEGER_TYPE)));
			assertEquals("CREATE TABLE IF NOT EXISTS FirstTable (a text, primary key(a))", first.getCreateTableSQLString());
			assertEquals("CREATE TABLE IF NOT EXISTS SecondTable (b integer)", second.getCreateTableSQLString());

			// Keyed by the pair cityId and cityName: a repeat of both is refused, another name is kept.
			BusCityTable cities = new BusCityTable(db);
			cities.insert(Arrays.asList(city("510100", "成都"), city("510100", "成都"), city("510100", "蓉城"),
					city("500000", "重庆")));
			List<String> names = new ArrayList<String>();
			for (BusCity city : cities.query()) {
				names.add(city.cityName);
			}
			assertEquals(Arrays.asList("重庆", "蓉城", "成都"), names);

			helper.onUpgrade(db, DBHelper.DataBaseVersion - 1, DBHelper.DataBaseVersion);
			assertNull(cities.query());
		} finally {
			helper.close();
		}
	}

	private static BusCity city(String id, String name) {
		BusCity city = new BusCity();
		city.cityID = id;
		city.cityName = name;
		city.cityType = "1";
		return city;
	}
}
