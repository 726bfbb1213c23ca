/*
 * Exercises the discount tab's coupon grid and shop list, along with search, coupon and goods
 * details, a shop's page, card joining and comments. Each test runs under Robolectric after
 * AppHost has started the stub server and logged the same user in. Screens are driven by clicks
 * and typed text, and results are awaited with AppHost.until, since replies arrive off the main
 * thread. AppHost.fetched checks that list contents do not change while a fetch is still running.
 * The rows, texts and click helpers read lists through their adapters, counting or including
 * header and footer views as each needs. One test adds a second page of coupons to the stub
 * server's coupon map by reflection, and its finally block removes them again.
 */
package com.valtebex.yfhybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.valtebex.yfhybus.adapter.DiscountAdapter;
import com.valtebex.yfhybus.entity.BaseEntity;
import com.valtebex.yfhybus.entity.DiscountShop;
import com.valtebex.yfhybus.entity.ShopCoupon;
import com.valtebex.yfhybus.global.BusCommon;
import com.valtebex.yfhybus.widget.MyPullToRefreshGridView;
import com.valtebex.yfhybus.widget.MyPullToRefreshListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Discount and shop jobs, each from where its user starts it, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ShopJobsTest {

	/**
	 * All tests act as one user, logged in before each.
	 */
	@Before
	public void server() throws Exception {
		AppHost.server();
		AppHost.logIn("13800000000");
	}

	@After
	public void quiet() {
		AppHost.quiet();
	}

	@Test
	public void couponsOfTheDiscountTabOpenTheirDetail() throws Exception {
		DiscountTab tab = Robolectric.buildActivity(DiscountTab.class).setup().get();
		// The tab hosts its coupon grid and its shop list as child activities under the ids
		// Discount and Shop.
		DiscountActivity coupons = (DiscountActivity) tab.getLocalActivityManager().getActivity("Discount");
		GridView grid = ((MyPullToRefreshGridView) coupons.findViewById(R.id.container)).getList();
		// The grid is waited on until its first load shows seven coupons.
		AppHost.until("the coupons", () -> rows(grid) == 7);
		// One cell recycled from a coupon with only its old price, to one with both, to one with neither.
		DiscountAdapter cells = new DiscountAdapter(coupons, Arrays.asList(new ShopCoupon(new JSONObject("{oldMoney:'30'}")),
				(ShopCoupon) grid.getAdapter().getItem(0), new ShopCoupon(new JSONObject())), null);
		View cell = cells.getView(1, cells.getView(0, null, grid), grid);
		// A cell first filled for a coupon with only an old price, then reused for one with both
		// prices, still shows the old price.
		assertEquals(View.VISIBLE, cell.findViewById(R.id.old_money).getVisibility());
		cell = cells.getView(2, cell, grid);
		// Reused again for a coupon with neither price, both texts are emptied rather than keeping
		// the previous coupon's values.
		assertEquals("", ((TextView) cell.findViewById(R.id.money)).getText().toString());
		assertEquals("", ((TextView) cell.findViewById(R.id.old_money)).getText().toString());
		// The coupon is read before the tap so that its word and adIntroduce can be matched
		// against the detail screen.
		ShopCoupon coupon = (ShopCoupon) grid.getAdapter().getItem(3);
		click(grid, 3);
		DiscountDetailActivity detail = AppHost.next(coupons, DiscountDetailActivity.class);
		assertEquals(coupon.word, text(detail, R.id.name));
		assertEquals(coupon.adIntroduce, text(detail, R.id.description));
	}

	@Test
	public void shopsOfTheDiscountTabOpenTheirPage() {
		DiscountTab tab = Robolectric.buildActivity(DiscountTab.class).setup().get();
		// The integral button switches the tab to its shop list, which then loads.
		tab.findViewById(R.id.integral).performClick();
		DiscountShopActivity shops = (DiscountShopActivity) tab.getLocalActivityManager().getActivity("Shop");
		ListView list = ((MyPullToRefreshListView) shops.findViewById(R.id.container)).getList();
		// One page holds them all: the footer says so.
		AppHost.until("the shops", () -> rows(list) == 8 && texts(list).contains(shops.getString(R.string.no_more_data)));
		// A pull's rows reach the list on the main thread, not while its fetch runs.
		Object first = list.getAdapter().getItem(0);
		((MyPullToRefreshListView) shops.findViewById(R.id.container)).refresh();
		// Read through AppHost.fetched, the first row must still be the same object as before the
		// pull. Only after that is it replaced by a new object, with the count still eight.
		assertSame(first, AppHost.fetched(() -> list.getAdapter().getItem(0)));
		AppHost.until("the pulled shops", () -> rows(list) == 8 && list.getAdapter().getItem(0) != first);
		// Row 1 is the shop whose page is then checked by name.
		click(list, 1);
		ShopDiscountActivity page = AppHost.next(shops, ShopDiscountActivity.class);
		assertEquals("钟水饺", text(page, R.id.shop_name));
	}

	@Test
	public void sortOrderAndCategoryReloadBothLists() {
		DiscountTab tab = Robolectric.buildActivity(DiscountTab.class).setup().get();
		GridView grid = ((MyPullToRefreshGridView) tab.getLocalActivityManager().getActivity("Discount")
				.findViewById(R.id.container)).getList();
		ListView shops = ((MyPullToRefreshListView) tab.getLocalActivityManager().getActivity("Shop")
				.findViewById(R.id.container)).getList();
		AppHost.until("both lists", () -> rows(grid) == 7 && rows(shops) == 8);

		// The right-hand button opens a sort sheet. Tapping its third row closes the sheet, shows
		// that order's label from discount_shop_order and reloads both lists.
		tab.findViewById(R.id.rightlayout).performClick();
		Dialog sheet = ShadowDialog.getLatestDialog();
		click((ListView) sheet.findViewById(R.id.lv_weibo), 2);
		assertFalse(sheet.isShowing());
		assertEquals(tab.getResources().getStringArray(R.array.discount_shop_order)[2], text(tab, R.id.right_text_btn));
		// "With discounts": the biggest saving first, and only shops that have coupons.
		AppHost.until("the lists in the new order", () -> rows(grid) == 7 && rows(shops) == 6
				&& "双人火锅套餐".equals(((ShopCoupon) grid.getAdapter().getItem(0)).word));

		tab.findViewById(R.id.integral).performClick();
		// After switching to the shop list, the category button is visible and opens
		// ChooseCategoryActivity.
		assertEquals(View.VISIBLE, tab.findViewById(R.id.left_text_btn).getVisibility());
		tab.findViewById(R.id.left_text_btn).performClick();
		ChooseCategoryActivity chooser = AppHost.next(tab, ChooseCategoryActivity.class);
		ListView types = (ListView) chooser.findViewById(R.id.search_list);
		AppHost.until("the categories", () -> rows(types) == 5);
		// The category's row is found by name rather than by a fixed index. food stays -1 if no
		// row has that name.
		int food = -1;
		for (int i = 0; i < rows(types); i++)
			if ("美食".equals(((BaseEntity) types.getAdapter().getItem(i)).name))
				food = i;
		click(types, food);
		// The chooser's pick is carried back to the tab through AppHost.result. Both lists then
		// reload for that one category (five coupons, four shops), keeping the sort order chosen
		// above.
		AppHost.result(tab, chooser);
		AppHost.until("the lists of one category", () -> rows(grid) == 5 && rows(shops) == 4);
		assertEquals("双人火锅套餐", ((ShopCoupon) grid.getAdapter().getItem(0)).word);
		assertEquals("西湖醋鱼尝鲜价", ((ShopCoupon) grid.getAdapter().getItem(1)).word);
	}

	@Test
	public void searchFindsShopsByKeywordAndRefusesAnEmptyOne() {
		DiscountTab tab = Robolectric.buildActivity(DiscountTab.class).setup().get();
		tab.findViewById(R.id.searchlayout).performClick();
		DiscountSearchShopActivity search = AppHost.next(tab, DiscountSearchShopActivity.class);
		// Searching while the keyword field is empty is refused with a toast.
		search.findViewById(R.id.right_text_btn).performClick();
		assertEquals(search.getString(R.string.please_input_keyword), ShadowToast.getTextOfLatestToast());

		AppHost.type(search, R.id.searchcontent, "火锅");
		search.findViewById(R.id.right_text_btn).performClick();
		ListView list = ((MyPullToRefreshListView) search.findViewById(R.id.container)).getList();
		// The keyword matches a single shop, and the footer says there is no more.
		AppHost.until("the shops found", () -> rows(list) == 1 && texts(list).contains(search.getString(R.string.no_more_data)));
		// The visit count is read before the page opens, because the pull below must show exactly
		// one more.
		int looks = Integer.parseInt(((DiscountShop) list.getAdapter().getItem(0)).lookALL);
		click(list, 0);
		ShopDiscountActivity page = AppHost.next(search, ShopDiscountActivity.class);
		assertEquals("老码头火锅", text(page, R.id.shop_name));
		// A pull fetches the found shops again, with this visit counted.
		((MyPullToRefreshListView) search.findViewById(R.id.container)).refresh();
		AppHost.until("the pulled shops", () -> Integer.parseInt(((DiscountShop) list.getAdapter().getItem(0)).lookALL) == looks + 1);

		// A new search's rows reach the list on the main thread, not while its fetch runs.
		AppHost.type(search, R.id.searchcontent, "锦江区");
		search.findViewById(R.id.right_text_btn).performClick();
		// While the new search's fetch runs, the list still holds the one row of the previous
		// search. Only afterwards does it show three.
		assertEquals(1, (int) AppHost.fetched(() -> rows(list)));
		AppHost.until("the shops of the new search", () -> rows(list) == 3);
	}

	@Test
	public void couponDetailByAdIdShowsItsPictureAndShop() {
		// As the bus tab's strip starts it.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DiscountDetailActivity.class).putExtra("couponID", "1");
		DiscountDetailActivity detail = Robolectric.buildActivity(DiscountDetailActivity.class, intent).setup().get();
		AppHost.until("the coupon", () -> "双人火锅套餐".equals(text(detail, R.id.name)));
		// Prices are shown after the price_icon string: 168 now and 228 before.
		String price = detail.getString(R.string.price_icon);
		assertEquals(price + "168", text(detail, R.id.money));
		assertEquals(price + "228", text(detail, R.id.old_money));
		assertEquals("老码头火锅", text(detail, R.id.shop_name));
		assertTrue(text(detail, R.id.description).startsWith("含锅底"));
		assertFalse(text(detail, R.id.time).isEmpty());

		// The header opens the picture viewer, which loads the large image. The wait ends when its
		// bitmap is 640 pixels wide.
		detail.findViewById(R.id.header).performClick();
		ShowImageActivity image = AppHost.next(detail, ShowImageActivity.class);
		ImageView picture = (ImageView) image.findViewById(R.id.imageview);
		AppHost.until("the large picture", () -> ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 640);

		detail.findViewById(R.id.shop_name_layout).performClick();
		// The shop row's tap does not start the shop page at once, so the wait for a started
		// activity comes before AppHost.next.
		AppHost.until("the shop", () -> shadowOf(detail).peekNextStartedActivity() != null);
		ShopDiscountActivity page = AppHost.next(detail, ShopDiscountActivity.class);
		assertEquals("老码头火锅", text(page, R.id.shop_name));

		// A coupon the server no longer has: the loading dialog goes with the error.
		Robolectric.buildActivity(DiscountDetailActivity.class, new Intent(intent).putExtra("couponID", "99")).setup();
		AppHost.until("the error", () -> "没有这条优惠".equals(ShadowToast.getTextOfLatestToast()));
		// The latest dialog is that screen's loading dialog, which must be closed once the error
		// shows.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aSecondPageOfCouponsComesOnceWhenAskedTwice() throws Exception {
		// Fourteen more coupons of shop 1 make the grid longer than its first page of 20, so a
		// second page exists.
		List<Object> added = publishCoupons(14);
		try {
			DiscountTab tab = Robolectric.buildActivity(DiscountTab.class).setup().get();
			GridView grid = ((MyPullToRefreshGridView) tab.getLocalActivityManager().getActivity("Discount")
					.findViewById(R.id.container)).getList();
			AppHost.until("the first page", () -> rows(grid) == 20);
			// The cell after the last one, tapped twice before the reply.
			grid.performItemClick(null, 20, 20);
			// A second tap before the reply must not ask again. Exactly 21 rows afterwards shows
			// that the second page came once.
			grid.performItemClick(null, 20, 20);
			// The reply changes the grid's list only on the main thread, before it ends the load.
			assertEquals(20, (int) AppHost.fetched(() -> rows(grid)));
			AppHost.until("the second page", () -> rows(grid) > 20);
			assertEquals(21, rows(grid));
		} finally {
			// The added coupons are removed from the server's map whatever the outcome, so later
			// tests see only the server's own coupons.
			coupons().values().removeAll(added);
		}
	}

	/** n more coupons of shop 1 on the stub server, older than the seed's, as its owner would publish them. */
	private static List<Object> publishCoupons(int n) throws Exception {
		// The stub server's nested Coupon class is built through its no-argument constructor,
		// opened with setAccessible.
		Constructor<?> make = Class.forName("stubserver.Store$Coupon").getDeclaredConstructor();
		make.setAccessible(true);
		List<Object> added = new ArrayList<Object>();
		for (int i = 0; i < n; i++) {
			Object coupon = make.newInstance();
			// values holds field names and values in pairs, read two at a time below. The ids run
			// p0, p1 and so on, all for shop 1, with prices 10 and 20.
			String[] values = { "id", "p" + i, "shopID", "1", "word", "特价" + i, "newMoney", "10", "oldMoney", "20", "introduce", "" };
			for (int k = 0; k < values.length; k += 2)
				field(coupon, values[k]).set(coupon, values[k + 1]);
			// Each coupon goes into the server's map under its own id, and is also kept in added
			// so the caller can remove exactly these.
			coupons().put("p" + i, coupon);
			added.add(coupon);
		}
		return added;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> coupons() throws Exception {
		// The static field is read with null as its owner. The chain runs from AppHost's server to
		// its store, then to the store's coupons map.
		Object server = field(AppHost.class, "server").get(null);
		Object store = field(server, "store").get(server);
		return (Map<String, Object>) field(store, "coupons").get(store);
	}

	private static Field field(Object owner, String name) throws Exception {
		// A Class owner means a static field of that class; any other owner means an instance
		// field of its runtime class. getDeclaredField finds only fields declared on that exact
		// class, not inherited ones.
		Field field = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	@Test
	public void shopPageListsItsCouponsCountsTheVisitAndShowsTheProfile() throws Exception {
		// The shop is fetched straight from the server so that its lookALL can be compared before
		// and after.
		DiscountShop shop = shop("2");
		int looks = Integer.parseInt(shop.lookALL);
		ShopDiscountActivity page = open(shop);
		ListView list = ((MyPullToRefreshListView) page.findViewById(R.id.container)).getList();
		// Shop 2 has one coupon, and the footer says there is no more.
		AppHost.until("the shop's coupons", () -> rows(list) == 1 && texts(list).contains(page.getString(R.string.no_more_data)));
		ShopCoupon first = (ShopCoupon) list.getAdapter().getItem(0);
		assertEquals("水饺第二份半价", first.word);
		// A pull's rows reach the list on the main thread, not while its fetch runs.
		((MyPullToRefreshListView) page.findViewById(R.id.container)).refresh();
		assertSame(first, AppHost.fetched(() -> list.getAdapter().getItem(0)));
		AppHost.until("the pulled coupons", () -> rows(list) == 1 && list.getAdapter().getItem(0) != first);
		// Between the two direct fetches, the shop's look count rose by exactly one.
		assertEquals(looks + 1, Integer.parseInt(shop("2").lookALL));
		click(list, 0);
		assertEquals("水饺第二份半价", text(AppHost.next(page, DiscountDetailActivity.class), R.id.name));

		// The header opens the shop's profile screen. The rating is checked to within half a star
		// of 4.
		page.findViewById(R.id.header).performClick();
		ShopUserInfoActivity profile = AppHost.next(page, ShopUserInfoActivity.class);
		assertEquals("钟水饺", text(profile, R.id.shop_name));
		assertEquals("028-86000002", text(profile, R.id.phone));
		assertEquals("青羊区人民南路一段12号", text(profile, R.id.address));
		assertEquals("08:00-21:00", text(profile, R.id.open_time));
		assertEquals("美食", text(profile, R.id.shop_type));
		assertEquals(4f, ((RatingBar) profile.findViewById(R.id.shop_ratingbar)).getRating(), 0.5f);

		// The introduction, from the goods page's "more" sheet.
		page.findViewById(R.id.right_text_btn).performClick();
		ShopGoodsActivity goods = AppHost.next(page, ShopGoodsActivity.class);
		// The goods page's right button shows a sheet, and that sheet's camera button opens the
		// introduction screen.
		goods.findViewById(R.id.right_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.camera).performClick();
		ShopInfoActivity info = AppHost.next(goods, ShopInfoActivity.class);
		AppHost.until("the introduction", () -> text(info, R.id.introduce).equals("百年老店，红油水饺、钟水饺甜水面。"));

		// Opened without a shop, the page's threads end without a crash and the failed load is said.
		List<Throwable> crashes = new ArrayList<Throwable>();
		// The default handler is swapped for one that collects uncaught throwables from any
		// thread, and it is restored in finally. A crash in the page's worker threads therefore
		// fails the assertion below instead of going unseen.
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			// No shop extra is passed, so the page's load fails and shows the server's error
			// toast.
			Robolectric.buildActivity(ShopDiscountActivity.class).setup();
			AppHost.until("the load error", () -> "没有这个商家".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		assertEquals(new ArrayList<Throwable>(), crashes);
	}

	@Test
	public void joinOnTheShopPageAndLeaveOnTheGoodsPage() throws Exception {
		DiscountTab tab = Robolectric.buildActivity(DiscountTab.class).setup().get();
		tab.findViewById(R.id.integral).performClick();
		DiscountShopActivity shops = (DiscountShopActivity) tab.getLocalActivityManager().getActivity("Shop");
		ListView list = ((MyPullToRefreshListView) shops.findViewById(R.id.container)).getList();
		AppHost.until("the shops", () -> rows(list) == 8);
		// Row 3's look count is read before opening so that the shop list's later refresh can be
		// checked for one more.
		int looks = Integer.parseInt(((DiscountShop) list.getAdapter().getItem(3)).lookALL);
		click(list, 3);
		ShopDiscountActivity page = AppHost.next(shops, ShopDiscountActivity.class);
		assertEquals("星光影院", text(page, R.id.shop_name));
		// After joining, shop 4 appears among the card shops, checked with a direct request.
		page.findViewById(R.id.collection_layout).performClick();
		AppHost.until("the card", () -> page.getString(R.string.add_favorite_success).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(cardShops().contains("4"));
		// The shop list follows, with this visit counted.
		AppHost.until("the shop list", () -> Integer.parseInt(((DiscountShop) list.getAdapter().getItem(3)).lookALL) == looks + 1);

		page.findViewById(R.id.right_text_btn).performClick();
		ShopGoodsActivity goods = AppHost.next(page, ShopGoodsActivity.class);
		// The goods page's own collection button leaves the card again.
		goods.findViewById(R.id.collection_layout).performClick();
		AppHost.until("leaving", () -> page.getString(R.string.cancel_favorite_success).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(cardShops().contains("4"));
	}

	@Test
	public void goodsOfAShopComePagedAndOpenTheirDetail() throws Exception {
		// Shop 7 has more goods than a page of 20 holds.
		ShopDiscountActivity page = open(shop("7"));
		page.findViewById(R.id.right_text_btn).performClick();
		ShopGoodsActivity goods = AppHost.next(page, ShopGoodsActivity.class);
		ListView list = ((MyPullToRefreshListView) goods.findViewById(R.id.container)).getList();
		AppHost.until("the first page", () -> rows(list) == 20 && texts(list).contains(goods.getString(R.string.add_more)));
		// The footer tapped twice before the reply asks once.
		click(list, 20);
		click(list, 20);
		// The next page's rows reach the list on the main thread, not while its fetch runs.
		assertEquals(20, (int) AppHost.fetched(() -> rows(list)));
		// The wait accepts 21 or more rows. The extra pass through until and the exact count of 21
		// then show that the second page arrived once.
		AppHost.until("the second page", () -> rows(list) >= 21 && texts(list).contains(goods.getString(R.string.no_more_data)));
		AppHost.until("the replies", () -> true);
		assertEquals(21, rows(list));

		// Once the second page is in, position 20 is the 21st good, not the footer.
		click(list, 20);
		GoodsDetailActivity detail = AppHost.next(goods, GoodsDetailActivity.class);
		assertEquals("龙井茶礼盒", text(detail, R.id.name));
		assertEquals(detail.getString(R.string.price_icon) + "388", text(detail, R.id.money));
		assertEquals("明前龙井二百五十克。", text(detail, R.id.description));
		assertFalse(text(detail, R.id.time).isEmpty());
		detail.findViewById(R.id.header).performClick();
		// The viewer is given the large picture's url, which ends in _l.png.
		assertTrue(AppHost.next(detail, ShowImageActivity.class).getIntent().getStringExtra("imageurl").endsWith("goods/30_l.png"));
	}

	@Test
	public void commentsPostTheRatingTheUserSetAndRefuseAnEmptyText() throws Exception {
		ShopDiscountActivity page = open(shop("1"));
		page.findViewById(R.id.comment_layout).performClick();
		CommentListActivity comments = AppHost.next(page, CommentListActivity.class);
		ListView list = ((MyPullToRefreshListView) comments.findViewById(R.id.container)).getList();
		AppHost.until("the comments", () -> rows(list) >= 2);
		// The count before sending is kept, since the shop's existing comments are not fixed by
		// this test.
		int before = rows(list);

		comments.findViewById(R.id.chat_box_btn_send).performClick();
		assertEquals(comments.getString(R.string.please_input_comment_content), ShadowToast.getTextOfLatestToast());

		// The user's bar, not one of the rows' bars of the same id; all five of its stars are shown.
		RatingBar mine = (RatingBar) outside(list, comments.getWindow().getDecorView(), R.id.comment_ratingbar);
		int shown = mine.getWidth();
		mine.measure(0, 0);
		// A laid-out width equal to the width measured at unspecified size means the bar is drawn
		// with all five stars, none cut off.
		assertEquals(mine.getMeasuredWidth(), shown);
		mine.setRating(3);
		AppHost.type(comments, R.id.chat_box_edit_keyword, "毛肚不错，服务一般。");
		comments.findViewById(R.id.chat_box_btn_send).performClick();
		// The new comment appears as one more row at the top, with the text and the rating of 3
		// the user set.
		AppHost.until("the new comment", () -> rows(list) == before + 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("毛肚不错，服务一般。", ((TextView) row.findViewById(R.id.content)).getText().toString());
		assertEquals(3f, ((RatingBar) row.findViewById(R.id.comment_ratingbar)).getRating(), 0f);
	}

	@Test
	public void moreThanAPageOfCommentsReachesTheLastOne() throws Exception {
		// 21 comments are published through the API first, one more than a page holds.
		for (int i = 1; i <= 21; i++) {
			assertEquals(0, BusCommon.getFimilarInfo().publishComment("3", "4", "第" + i + "条").code);
		}
		ShopDiscountActivity page = open(shop("3"));
		page.findViewById(R.id.comment_layout).performClick();
		CommentListActivity comments = AppHost.next(page, CommentListActivity.class);
		ListView list = ((MyPullToRefreshListView) comments.findViewById(R.id.container)).getList();
		AppHost.until("the first page", () -> rows(list) == 20 && texts(list).contains(comments.getString(R.string.add_more)));
		click(list, 20);
		click(list, 20);
		// The next page's rows reach the list on the main thread, not while its fetch runs.
		assertEquals(20, (int) AppHost.fetched(() -> rows(list)));
		// 第1条 was published first, so it lies on the second page. The rows and the footer texts
		// are waited on together.
		AppHost.until("the last comment", () -> rows(list) >= 21 && texts(list).contains("第1条"));
		AppHost.until("the replies", () -> true);
		assertEquals(21, rows(list));
	}

	/** The shop as the server gives it to the app's screens. */
	private static DiscountShop shop(String id) throws Exception {
		// Only the mDiscountShop part of the reply is kept.
		return BusCommon.getFimilarInfo().getDiscountShop(id).mDiscountShop;
	}

	/** A shop's page, as the shop list starts it. */
	private static ShopDiscountActivity open(DiscountShop shop) {
		// The shop object is handed to the page as the shop extra, as the shop list passes it.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShopDiscountActivity.class).putExtra("shop", shop);
		return Robolectric.buildActivity(ShopDiscountActivity.class, intent).setup().get();
	}

	/** The ids of the shops whose card the user holds, as the card tab lists them. */
	private static List<String> cardShops() throws Exception {
		List<String> ids = new ArrayList<String>();
		// Only the list returned by the single getCardShoperList("0", 1) call is read.
		for (DiscountShop s : BusCommon.getFimilarInfo().getCardShoperList("0", 1).mDiscountShopList)
			ids.add(s.shopID);
		return ids;
	}

	/** Rows of a list or grid, without its header and footer views. */
	private static int rows(AdapterView<?> list) {
		// Without an adapter the list has no rows. A ListView's adapter count includes its header
		// and footer views, so these are subtracted. A GridView's count is used as it is.
		if (list.getAdapter() == null)
			return 0;
		int count = list.getAdapter().getCount();
		if (list instanceof ListView)
			count -= ((ListView) list).getHeaderViewsCount() + ((ListView) list).getFooterViewsCount();
		return count;
	}

	/** Taps a row, as the user does. */
	private static void click(AdapterView<?> list, int position) {
		// The row view is built through the adapter, so the click listener gets a real view
		// together with that position's adapter id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
	}

	/** The view of that id under root but not in the list. */
	private static View outside(ListView list, View root, int id) {
		// Depth-first search that returns null at the list itself, so nothing inside the list is
		// searched. The root is tested before its children, and the first match in child order
		// wins.
		if (root == list)
			return null;
		if (root.getId() == id)
			return root;
		if (root instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
				View found = outside(list, ((android.view.ViewGroup) root).getChildAt(i), id);
				if (found != null)
					return found;
			}
		return null;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The texts of a list's rows and footer as they would show. */
	private static List<String> texts(ListView list) {
		// getView is called for every adapter position, including footers added to a ListView.
		// That is how the no_more_data and add_more texts are found.
		List<String> texts = new ArrayList<String>();
		if (list.getAdapter() == null)
			return texts;
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			collect(list.getAdapter().getView(i, null, list), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// Buttons and other TextView subclasses contribute their text too. Every ViewGroup is
		// walked through all of its children.
		if (view instanceof TextView)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
				collect(((android.view.ViewGroup) view).getChildAt(i), texts);
	}
}
