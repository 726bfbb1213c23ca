/*
 * Drives the member card and consumption screens through Robolectric, each test starting from the
 * screen where a user would begin. Before each test AppHost.server starts the stub server, and
 * after each test AppHost.quiet runs. Every test logs in, builds an activity and clicks its views.
 * It then waits with AppHost.until for the asynchronous replies. AppHost.next picks up the
 * activity a click started, and AppHost.result hands that activity's result back to its caller.
 * The helpers rows and position read the list adapters, so the assertions count and find data rows
 * rather than views.
 */
package com.valtebex.yfhybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valtebex.yfhybus.entity.BaseEntity;
import com.valtebex.yfhybus.entity.ConsumeRecord;
import com.valtebex.yfhybus.entity.DiscountShop;
import com.valtebex.yfhybus.global.BusCommon;
import com.valtebex.yfhybus.lock.NumberLockActivity;
import com.valtebex.yfhybus.widget.MyPullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** Member card and consumption jobs, each from where its user starts it, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class CardJobsTest {

	@Before
	public void server() throws Exception {
		AppHost.server();
	}

	@After
	public void quiet() {
		AppHost.quiet();
	}

	@Test
	public void cardTabListsMyCardShopsByCategoryAndFollowsJoining() throws Exception {
		// A fresh user holds no cards, so the first load ends on the empty notice rather than a
		// list.
		AppHost.logIn(AppHost.freshUser());
		CardTabActivity card = Robolectric.buildActivity(CardTabActivity.class).setup().get();
		TextView none = (TextView) card.findViewById(R.id.no_data);
		AppHost.until("the empty notice", () -> none.getVisibility() == View.VISIBLE);
		assertEquals("亲，你还没有加入任何商家会员哦", none.getText().toString());

		// Joining a shop on its page refreshes the tab.
		DiscountShop bookshop = new DiscountShop();
		bookshop.shopID = "3";
		bookshop.nickname = "太古里书店";
		bookshop.isMember = 0;
		// isMember is 0, so clicking collection_layout on this page joins shop 3 rather than
		// leaving it.
		ShopDiscountActivity page = Robolectric.buildActivity(ShopDiscountActivity.class,
				new Intent().putExtra("shop", bookshop)).setup().get();
		page.findViewById(R.id.collection_layout).performClick();
		// The card tab was built before the join and is not rebuilt, so the wait below passes only
		// if the tab refreshes itself after the join on the other page.
		ListView shops = ((MyPullToRefreshListView) card.findViewById(R.id.container)).getList();
		AppHost.until("the joined shop", () -> rows(shops) == 1);
		assertEquals(View.GONE, none.getVisibility());

		// With a second card, the category filter keeps the bookshop only.
		assertEquals(0, BusCommon.getFimilarInfo().addOrCancelVip("1", "1").code);
		((MyPullToRefreshListView) card.findViewById(R.id.container)).clickrefresh();
		// Right after the refresh request the list still holds the single earlier row; the second
		// row appears only once the reply has been handled.
		assertEquals(1, (int) AppHost.fetched(() -> rows(shops)));
		AppHost.until("both shops", () -> rows(shops) == 2);
		card.findViewById(R.id.left_text_btn).performClick();
		ChooseCategoryActivity choose = AppHost.next(card, ChooseCategoryActivity.class);
		ListView categories = (ListView) choose.findViewById(R.id.search_list);
		AppHost.until("the categories", () -> categories.getAdapter() != null);
		// The category is looked up by its shown name rather than a fixed index, so a change in
		// the server's category order does not break the click.
		categories.performItemClick(null, position(categories, "购物"), 0);
		AppHost.result(card, choose);
		AppHost.until("the filtered list", () -> rows(shops) == 1);
		// Shop 1 falls outside the chosen category and drops out, leaving shop 3 as the only data
		// row.
		assertEquals("3", ((DiscountShop) shops.getAdapter().getItem(0)).shopID);

		shops.performItemClick(null, 0, 0);
		ShopDiscountActivity opened = AppHost.next(card, ShopDiscountActivity.class);
		assertEquals("3", ((DiscountShop) opened.getIntent().getSerializableExtra("shop")).shopID);
	}

	@Test
	public void consumeListShowsThePickedRangeWithItsTotalsAndRefusesAnEndBeforeTheStart() {
		// This seeded account already has the purchase that the range check below depends on.
		AppHost.logIn("13800000000");
		CardTabActivity card = Robolectric.buildActivity(CardTabActivity.class).setup().get();
		View records = card.findViewById(R.id.right_text_btn);
		assertEquals(View.VISIBLE, records.getVisibility());
		records.performClick();
		CardConsumeListActivity list = AppHost.next(card, CardConsumeListActivity.class);
		ListView rows = ((MyPullToRefreshListView) list.findViewById(R.id.container)).getList();
		AppHost.until("the first load", () -> rows.getAdapter() != null);

		// The seed purchase (120 yuan at 老码头火锅) was three days ago.
		pickDate(list, R.id.endlayout, -2);
		assertEquals(list.getString(R.string.starttime_bigger_than_endtime), ShadowToast.getTextOfLatestToast());
		// A start four days back puts the range over the purchase made three days ago.
		pickDate(list, R.id.startlayout, -4);
		AppHost.until("the seed purchase", () -> rows(rows) == 1);
		// Adapter positions count header views first, so the first data row is at
		// getHeaderViewsCount().
		ConsumeRecord seed = (ConsumeRecord) rows.getAdapter().getItem(rows.getHeaderViewsCount());
		assertEquals("老码头火锅", seed.nickname);
		String header = ((TextView) list.findViewById(R.id.balance)).getText().toString();
		assertTrue(header, header.contains("120"));
	}

	@Test
	public void aPurchaseAtANearbyShopPassesTheLockAndShowsInTheConsumeList() throws Exception {
		AppHost.logIn(AppHost.freshUser());
		assertEquals(0, BusCommon.getFimilarInfo().addOrCancelVip("2", "1").code);
		// Setting the position here decides which shops the nearby dialog offers, including the
		// one picked below.
		BusCommon.setCurrentLat(30.6630);
		BusCommon.setCurrentLng(104.0735);
		AddConsumeActivity exchange = Robolectric.buildActivity(AddConsumeActivity.class).setup().get();
		// With no shop chosen, the shop check fails first, before the amount is looked at.
		exchange.findViewById(R.id.save).performClick();
		assertEquals(exchange.getString(R.string.please_select_beacon_device), ShadowToast.getTextOfLatestToast());

		exchange.findViewById(R.id.shop_layout).performClick();
		AppHost.until("the nearby shops", () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing());
		ListView nearby = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_weibo);
		nearby.performItemClick(null, position(nearby, "钟水饺"), 0);
		assertEquals("钟水饺", ((TextView) exchange.findViewById(R.id.shopname)).getText().toString());

		// An amount with a leading zero, such as "012", is refused as an illegal count.
		AppHost.type(exchange, R.id.integral, "012");
		exchange.findViewById(R.id.save).performClick();
		assertEquals(exchange.getString(R.string.please_input_legal_count), ShadowToast.getTextOfLatestToast());

		// A number lock is set: the lock screen checks it and hands back RESULT_OK.
		exchange.getSharedPreferences("LOCAL_PASSWORD", Activity.MODE_PRIVATE).edit().putBoolean("haslocalpassword", true)
				.putString("passwordType", "number").putString("locacpassword", "1234").commit();
		AppHost.type(exchange, R.id.integral, "12.5");
		exchange.findViewById(R.id.save).performClick();
		Intent lock = shadowOf(exchange).getNextStartedActivityForResult().intent;
		assertEquals(NumberLockActivity.class.getName(), lock.getComponent().getClassName());
		assertEquals(1, lock.getIntExtra("type", 0));
		// The lock activity is never built here; receiveResult stands in for it returning
		// RESULT_OK.
		shadowOf(exchange).receiveResult(lock, Activity.RESULT_OK, null);
		AppHost.until("the purchase", () -> exchange.getString(R.string.submit_success).equals(ShadowToast.getTextOfLatestToast()));
		// After a successful submission the form clears the chosen shop name.
		assertEquals("", ((TextView) exchange.findViewById(R.id.shopname)).getText().toString());

		ProfileTab profile = Robolectric.buildActivity(ProfileTab.class).setup().get();
		profile.findViewById(R.id.consume_layout).performClick();
		CardConsumeListActivity list = AppHost.next(profile, CardConsumeListActivity.class);
		ListView records = ((MyPullToRefreshListView) list.findViewById(R.id.container)).getList();
		AppHost.until("today's purchase", () -> rows(records) == 1);
		ConsumeRecord record = (ConsumeRecord) records.getAdapter().getItem(records.getHeaderViewsCount());
		// useMoney keeps the amount exactly as it was typed, "12.5".
		assertEquals("12.5", record.useMoney);
		String header = ((TextView) list.findViewById(R.id.balance)).getText().toString();
		assertTrue(header, header.contains("12.5"));

		// Twenty more make two pages: the first offers more, and a load-more asked twice brings the last row once.
		for (int i = 0; i < 20; i++)
			assertEquals(0, BusCommon.getFimilarInfo().addConsume("1", "2", "1").code);
		profile.findViewById(R.id.consume_layout).performClick();
		CardConsumeListActivity two = AppHost.next(profile, CardConsumeListActivity.class);
		ListView pages = ((MyPullToRefreshListView) two.findViewById(R.id.container)).getList();
		AppHost.until("the first page", () -> rows(pages) == 20);
		// The footer is taken from the adapter's last position, because the load-more text lives
		// in a row the adapter supplies.
		TextView footer = (TextView) pages.getAdapter().getView(pages.getCount() - 1, null, pages).findViewById(R.id.hometab_footer_text);
		assertEquals(two.getString(R.string.add_more), footer.getText().toString());
		// The list is scrolled to its last row and the looper is idled, so the scroll listener
		// sees the footer as visible.
		pages.setSelection(pages.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		// The idle state is fired twice in a row; if both fired a load-more, the second page would
		// be added twice.
		shadowOf(pages).getOnScrollListener().onScrollStateChanged(pages, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		shadowOf(pages).getOnScrollListener().onScrollStateChanged(pages, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// Just after the requests the list still shows only the first page of 20.
		assertEquals(20, (int) AppHost.fetched(() -> rows(pages)));
		AppHost.until("the second page", () -> two.getString(R.string.no_more_data).equals(footer.getText().toString()));
		// This drains any remaining replies, so a duplicate load would already have added its row
		// before the count of 21 is checked.
		AppHost.until("the replies", () -> true);
		assertEquals(21, rows(pages));
	}


	/** Opens the date row's picker, moves it the given days from today and sets it. */
	private static void pickDate(Activity activity, int row, int days) {
		// The date rows open a DatePickerDialog, which is then read back as the latest dialog.
		activity.findViewById(row).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar day = Calendar.getInstance();
		// Calendar.add rolls across months and years; for example, on 1 March of a non-leap year,
		// -2 gives 27 February.
		day.add(Calendar.DAY_OF_MONTH, days);
		// Calendar.MONTH is zero-based, which matches what DatePickerDialog.updateDate expects.
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// This waits on a condition that is always true, only to let the main looper run what the
		// positive click queued.
		AppHost.until("the pick", () -> true);
	}

	/**
	 * Returns -1 while no adapter is set, so a wait on a row count stays false until the first
	 * load. Otherwise it subtracts header and footer views; for example, 22 items with one header
	 * and one footer give 20 data rows.
	 */
	private static int rows(ListView list) {
		ListAdapter adapter = list.getAdapter();
		return adapter == null ? -1 : adapter.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The row of a pick list (BaseEntity rows) that shows the name. */
	private static int position(ListView list, String name) {
		// Each item is cast to BaseEntity, so this helper fits only lists of such rows; it throws
		// an AssertionError when no row carries the name.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (name.equals(((BaseEntity) list.getAdapter().getItem(i)).name))
				return i;
		throw new AssertionError(name + " is not offered");
	}
}
