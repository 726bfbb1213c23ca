/*
 * Runs whole user jobs of the app's bus part under Robolectric, each starting at the screen where
 * its user would, against the shared stub server. Every test resets the app through
 * AppHost.server(), clears the saved get-off reminder and ends with AppHost.quiet(). Most tests
 * first call importAndLogIn, which lets the splash import the bus data and logs a user in through
 * the log-in screen. Tests then click and type, wait with AppHost.until for what the app's threads
 * post, and use AppHost.fetched to show that a list changes only once the main thread takes a
 * reply in.
 */
package com.valtebex.yfhybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.CoordConverter;
import com.valtebex.yfhybus.entity.BaseEntity;
import com.valtebex.yfhybus.entity.BusCity;
import com.valtebex.yfhybus.entity.BusLine;
import com.valtebex.yfhybus.entity.BusLineNear;
import com.valtebex.yfhybus.entity.BusPayRecord;
import com.valtebex.yfhybus.global.BusCommon;
import com.valtebex.yfhybus.global.FeatureFunction;
import com.valtebex.yfhybus.service.PushService;
import com.valtebex.yfhybus.widget.MyPullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** Bus jobs, each from where its user starts it, against the stub server, with the bus data the splash imports. */
@RunWith(RobolectricTestRunner.class)
public class BusJobsTest {

	/** Stops of the seed data, in the Baidu coordinates the server keeps. */
	private static final double[] TIANFU = { 30.6637, 104.0723 }, CHUNXI = { 30.6580, 104.0810 },
			SHUANGQIAO = { 30.6440, 104.1070 }, SOUTH_STATION = { 30.6110, 104.0740 };

	/**
	 * Runs before each test. The two reminder values are emptied so that a reminder chosen in an
	 * earlier test cannot ring in this one.
	 */
	@Before
	public void server() throws Exception {
		AppHost.server();
		BusCommon.setStationNotify("");
		BusCommon.setPreSiteId("");
	}

	/**
	 * Ends each test so that timers of this test's screens and services do not run into the next
	 * test's setup.
	 */
	@After
	public void quiet() {
		AppHost.quiet();
	}

	@Test
	public void nearbyLinesFollowThePositionAndARowOpensItsDetail() {
		// Zero latitude and longitude stand for no position yet, the state the first wait below
		// relies on to see all 8 lines.
		BusCommon.setCurrentLat(0);
		BusCommon.setCurrentLng(0);
		// The bus tab lives in MainActivity's tab container, so it is fetched from the local
		// activity manager rather than built.
		BusTabActivity bus = (BusTabActivity) AppHost.launch(new Intent(Intent.ACTION_MAIN))
				.getLocalActivityManager().getActivity(MainActivity.APPLICATION);
		MyPullToRefreshListView container = (MyPullToRefreshListView) bus.findViewById(R.id.container);
		ListView lines = container.getList();
		AppHost.until("every line, with no position yet", () -> titles(lines).size() == 8);
		// PushService has to be running before the GPS fix is reported, so that the fix reaches
		// BusCommon.
		AppHost.service(PushService.class);
		at(SHUANGQIAO);
		// A latitude above zero means the fix has been taken in, so the refresh below asks for
		// lines near it.
		AppHost.until("a position", () -> BusCommon.getCurrentLat(bus) > 0);
		// Starts the load of the lines near the new position.
		container.clickrefresh();
		// The reply reaches the list on the main thread only.
		assertEquals(8, (int) AppHost.fetched(() -> titles(lines).size()));
		// Once the reply is taken in, only two rows remain, both showing 2路.
		AppHost.until("the lines near 双桥子", () -> titles(lines).equals(List.of("2路", "2路")));
		click(lines, 0);
		BusDetailActivity detail = AppHost.next(bus, BusDetailActivity.class);
		// The detail's title shows the bare line name, without the 路 the list adds.
		assertEquals("2", text(detail, R.id.title));
	}

	@Test
	public void anAdOfTheBusTabOpensItsCoupon() {
		importAndLogIn("13800000000");
		// 钟水饺 is the shop nearest 天府广场.
		place(TIANFU);
		// Built directly rather than through MainActivity, since the data and the log-in are
		// already in place.
		BusTabActivity bus = Robolectric.buildActivity(BusTabActivity.class).setup().get();
		RecyclerView ads = (RecyclerView) bus.findViewById(R.id.ad_near);
		// The strip counts as loaded once it is shown and has at least one ad laid out.
		AppHost.until("the ad strip", () -> ads.getVisibility() == View.VISIBLE && ads.getChildCount() > 0);
		ads.getChildAt(0).performClick();
		DiscountDetailActivity coupon = AppHost.next(bus, DiscountDetailActivity.class);
		// The coupon's name arrives from the server after setup, hence the wait.
		AppHost.until("the coupon of the ad", () -> "水饺第二份半价".equals(text(coupon, R.id.name)));
		// Taken out of its window, the strip ends its auto-scroll timer and its thread.
		long timers = timers();
		((ViewGroup) ads.getParent()).removeView(ads);
		// Compared with the count taken before the removal, so timer threads of other screens do
		// not affect the check.
		AppHost.until("the strip's timer to end", () -> timers() < timers);
	}

	@Test
	public void aCityPickedFromTheFilteredListIsSavedAndRelabelsTheBusTab() {
		importAndLogIn("13800000000");
		BusTabActivity bus = Robolectric.buildActivity(BusTabActivity.class).setup().get();
		// The left part of the title bar opens the city picker.
		bus.findViewById(R.id.leftlayout).performClick();
		BusCitySelect cities = AppHost.next(bus, BusCitySelect.class);
		ListView list = (ListView) cities.findViewById(R.id.lv_weibo);
		// The located city's header, then the cities; the filter keeps the second alone.
		BusCity second = (BusCity) list.getItemAtPosition(2);
		// Row 0 stays the located city's header, so the filtered list counts 2 and the match sits
		// at row 1.
		AppHost.type(cities, R.id.searchcontent, second.cityName);
		assertEquals(2, list.getCount());
		click(list, 1);
		// Picking a city closes the picker at once, with no wait.
		assertTrue(cities.isFinishing());
		// Waited for rather than asserted, as the tab may change its label only after further
		// main-thread work.
		AppHost.until("the bus tab to relabel", () -> second.cityName.equals(text(bus, R.id.left_text_btn)));
		// The city's ID, not its name, is saved under selected_city in selected_city_shared.
		assertEquals(second.cityID, bus.getSharedPreferences("selected_city_shared", 0).getString("selected_city", ""));
	}

	@Test
	public void aLineSearchedByNameOpensItsDetail() {
		importAndLogIn("13800000000");
		// Set before the bus tab is built, so the tab starts with city 1.
		pickedCity("1");
		BusTabActivity bus = Robolectric.buildActivity(BusTabActivity.class).setup().get();
		bus.findViewById(R.id.searchlayout).performClick();
		// The search is a dialog, not an activity, so it is read from the latest dialog shown.
		Dialog search = ShadowDialog.getLatestDialog();
		((EditText) search.findViewById(R.id.searchcontent)).setText("2");
		ListView found = (ListView) search.findViewById(R.id.contact_list);
		// Only one line of city 1 matches the typed 2.
		assertEquals(1, found.getCount());
		click(found, 0);
		// The click leads to the detail being started from one of the app's threads, so the start
		// is waited for before the screen is built.
		BusDetailActivity detail = nextFromThread(bus, BusDetailActivity.class);
		assertEquals("2", text(detail, R.id.title));
	}

	@Test
	public void theDetailAsksAgainForAStopTheOtherDirectionAndARefresh() {
		importAndLogIn("13800000000");
		place(TIANFU);
		// The detail is opened by line ID alone; for ID 11 the title shows line name 1.
		BusDetailActivity detail = detail("11");
		assertEquals("1", text(detail, R.id.title));
		assertEquals("火车北站→火车南站", text(detail, R.id.start_end_site));
		// The time row joins the first-bus, last-bus and price strings with their values,
		// separated by single spaces.
		assertEquals(detail.getString(R.string.first_bus) + "06:30 " + detail.getString(R.string.end_bus) + "22:30 "
				+ detail.getString(R.string.price) + "2" + detail.getString(R.string.yuan), text(detail, R.id.start_end_time));
		ListView stops = ((MyPullToRefreshListView) detail.findViewById(R.id.container)).getList();
		// The stop list is complete right after setup, with no wait, unlike the arrival rows
		// below.
		assertEquals(7, stops.getCount());
		// The buses coming to 天府广场, the stop nearest the user: one stop away, then two.
		AppHost.until("the buses to 天府广场", () -> text(detail, R.id.first_bus).startsWith("1站")
				&& text(detail, R.id.secend_bus).startsWith("2站") && text(detail, R.id.three_bus).equals("等待发车"));
		// Tapping a stop asks again for the buses coming to that stop; row 1 is the stop the next
		// wait names.
		click(stops, 1);
		AppHost.until("the bus at 人民北路", () -> text(detail, R.id.first_bus).equals("已到站台"));
		// change_dir switches to the other direction and asks for its buses.
		detail.findViewById(R.id.change_dir).performClick();
		AppHost.until("the bus of the other direction", () -> text(detail, R.id.start_end_site).equals("火车南站→火车北站")
				&& text(detail, R.id.first_bus).startsWith("3站"));
		// Moves the last position before the refresh, so the refresh goes by the stop nearest
		// 火车南站.
		place(SOUTH_STATION);
		detail.findViewById(R.id.refresh_layout).performClick();
		// Until the main thread takes the reply in, the list keeps its buses and its current stop.
		assertEquals("天府广场(当前站点)", AppHost.fetched(() -> currentStop(stops)));
		// Once the reply is taken in, the first bus row shows the bus as at the stop.
		AppHost.until("the bus at 火车南站", () -> text(detail, R.id.first_bus).equals("已到站台"));
	}

	@Test
	public void collectingInTheDetailIsFollowedByTheCollectionList() {
		importAndLogIn("13800000000");
		// Built first, so it is open when the detail collects and can follow the change.
		BusCollectionActivity collection = Robolectric.buildActivity(BusCollectionActivity.class).setup().get();
		ListView list = ((MyPullToRefreshListView) collection.findViewById(R.id.container)).getList();
		// An adapter means the first load has been taken in.
		AppHost.until("the collected lines", () -> list.getAdapter() != null);
		// The line must not be collected yet, or the checks below would prove nothing; ID 71 shows
		// as 7路.
		assertFalse(titles(list).contains("7路"));
		BusDetailActivity detail = detail("71");
		detail.findViewById(R.id.collection).performClick();
		// The collecting's reply is taken in task by task until its broadcast shows the list's refresh, whose load
		// is then queued: that load's reply reaches the list on the main thread only.
		View refreshing = collection.findViewById(R.id.pull_to_refresh_text);
		// Main-thread tasks run one at a time, with the app's threads settled before each, until
		// the refresh text shows. Idling the whole looper would also take in the refresh's reply
		// and hide the state asserted next.
		for (long end = System.currentTimeMillis() + 20000; !refreshing.isShown();) {
			assertTrue("waited in vain for the collecting", System.currentTimeMillis() < end);
			AppHost.calm();
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		// The tasks just run included the one that showed the success toast.
		assertEquals(detail.getString(R.string.add_favorite_success), ShadowToast.getTextOfLatestToast());
		// The refresh's fetch is done but not yet taken in, so the list still lacks 7路.
		assertFalse(AppHost.fetched(() -> titles(list).contains("7路")));
		AppHost.until("the line collected", () -> titles(list).contains("7路"));
		// A second tap on the same button removes the line again, and the list follows.
		detail.findViewById(R.id.collection).performClick();
		AppHost.until("the line un-collected", () -> !titles(list).contains("7路"));
	}

	@Test
	public void editModeDeletesACollectedLineAndARowOpensItsDetail() throws Exception {
		importAndLogIn("13800000000");
		// Two lines are collected through the app's client before any screen opens.
		BusCommon.getFimilarInfo().addFavorite("1", "12");
		BusCommon.getFimilarInfo().addFavorite("1", "51");
		BusTabActivity bus = Robolectric.buildActivity(BusTabActivity.class).setup().get();
		// The right title button of the bus tab opens the collection.
		bus.findViewById(R.id.right_btn).performClick();
		BusCollectionActivity collection = AppHost.next(bus, BusCollectionActivity.class);
		ListView list = ((MyPullToRefreshListView) collection.findViewById(R.id.container)).getList();
		AppHost.until("the collected lines", () -> titles(list).containsAll(List.of("1路", "5路")));
		// right_text_btn puts the list into edit mode, which shows the rows' delete buttons.
		collection.findViewById(R.id.right_text_btn).performClick();
		// A fresh row view for 5路 is built from the adapter, so it reflects edit mode without a
		// layout pass.
		View row = list.getAdapter().getView(titles(list).indexOf("5路"), null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.delete_btn).getVisibility());
		row.findViewById(R.id.delete_btn).performClick();
		AppHost.until("the line deleted", () -> !titles(list).contains("5路"));
		// The index is looked up again after the deletion, since the rows have moved up.
		click(list, titles(list).indexOf("1路"));
		BusDetailActivity detail = AppHost.next(collection, BusDetailActivity.class);
		// The detail opens in the direction that was collected.
		assertEquals("火车南站→火车北站", text(detail, R.id.start_end_site));
	}

	@Test
	public void theGetOffReminderTogglesAndRingsNearTheStopBefore() {
		importAndLogIn("13800000000");
		BusDetailActivity detail = detail("21");
		// notify opens the screen for choosing the stop to get off at.
		detail.findViewById(R.id.notify).performClick();
		SaveOffStationActivity off = AppHost.next(detail, SaveOffStationActivity.class);
		ListView stops = (ListView) off.findViewById(R.id.list);
		// 天府广场, 春熙路, 东门大桥...: getting off at 东门大桥 rings near 春熙路.
		click(stops, 2);
		// Row 2 stores its own stop ID and the ID of the stop before it.
		assertEquals("103", BusCommon.getStationNotify());
		assertEquals("102", BusCommon.getPreSiteId());
		// Tapping the same row again clears both, so the choice toggles.
		click(stops, 2);
		assertEquals("", BusCommon.getStationNotify());
		assertEquals("", BusCommon.getPreSiteId());
		// Chosen a third time, so it is set when the screen is left.
		click(stops, 2);
		// Leaving through the back button confirms the choice with a toast.
		off.findViewById(R.id.left_btn).performClick();
		assertEquals("选择站点成功,程序会提前一站提醒你", ShadowToast.getTextOfLatestToast());

		// The app coming to the front starts PushService, which follows the position.
		BusCommon.isApplicationActive = false;
		BusCommon.appOnResume(detail);
		AppHost.service(PushService.class);
		at(TIANFU);
		// A latitude within 0.001 degrees of 天府广场's shows that the converted fix has arrived.
		AppHost.until("a position", () -> Math.abs(BusCommon.getLat() - TIANFU[0]) < 0.001);
		// 天府广场 is not the stop before the chosen one, so the reminder stays set.
		assertEquals("103", BusCommon.getStationNotify());
		// The next fix comes one scan span later.
		AppHost.elapse(5000);
		at(CHUNXI);
		// Reaching 春熙路, the stop before 东门大桥, rings and clears the reminder.
		AppHost.until("the alarm", () -> BusCommon.getStationNotify().isEmpty());
		assertEquals("还有一站即将到达，请留意", text(ShadowDialog.getLatestDialog(), R.id.updatelog));
	}

	@Test
	public void theRideButtonOfTheDetailPaysWithPointsAndOpensTheTicket() {
		importAndLogIn("13800000000");
		BusLineNear near = new BusLineNear();
		near.lineID = "21";
		// The stop name the pay screen shows as the station.
		near.nowsiteName = "春熙路";
		BusDetailActivity detail = Robolectric.buildActivity(BusDetailActivity.class,
				new Intent().putExtra("busLineNear", near)).setup().get();
		// The detail's right title button serves as the ride button.
		TextView ride = (TextView) detail.findViewById(R.id.right_text_btn);
		assertEquals(View.VISIBLE, ride.getVisibility());
		assertEquals(detail.getString(R.string.ride), ride.getText().toString());
		ride.performClick();
		BusPayActivity pay = AppHost.next(detail, BusPayActivity.class);
		assertEquals("2路", text(pay, R.id.busline));
		assertEquals("春熙路", text(pay, R.id.busstation));
		pay.findViewById(R.id.pay).performClick();
		// The pay screen finishes once the server accepts the payment in points.
		AppHost.until("the payment", pay::isFinishing);
		BusPayResultActivity ticket = AppHost.next(pay, BusPayResultActivity.class);
		assertEquals("2", text(ticket, R.id.line));
	}

	@Test
	public void tooFewPointsAreRefusedWithTheServersMessage() throws Exception {
		// A fresh user has no points, so the server refuses the ride.
		importAndLogIn(AppHost.freshUser());
		BusDetailActivity detail = detail("11");
		detail.findViewById(R.id.right_text_btn).performClick();
		BusPayActivity pay = AppHost.next(detail, BusPayActivity.class);
		pay.findViewById(R.id.pay).performClick();
		// The toast shows the server's message word for word.
		AppHost.until("the refusal", () -> "积分不足：乘坐1路需要2积分，你有0积分".equals(ShadowToast.getTextOfLatestToast()));
		// The pay screen stays open after a refusal.
		assertFalse(pay.isFinishing());
		// A pay screen opened with no line asks for one.
		BusPayActivity none = Robolectric.buildActivity(BusPayActivity.class).setup().get();
		none.findViewById(R.id.pay).performClick();
		assertEquals(none.getString(R.string.please_input_busline_first), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theTicketShowsLineStationBusTimeAndQrCode() throws Exception {
		importAndLogIn("13800000000");
		// The server takes the ride from the stop nearest the user's last place, which the detail
		// posts: 春熙路, where 川A·20201 comes first.
		place(CHUNXI);
		BusCommon.getFimilarInfo().getBusDetail("21", "");
		// The record comes from the client directly, so the ticket screen is tested apart from the
		// pay screen.
		BusPayRecord record = BusCommon.getFimilarInfo().submitBusPay("21").mBusPayRecord;
		BusPayResultActivity ticket = Robolectric.buildActivity(BusPayResultActivity.class,
				new Intent().putExtra("busPayRecord", record)).setup().get();
		assertEquals("2", text(ticket, R.id.line));
		assertEquals("春熙路", text(ticket, R.id.station));
		assertEquals("川A·20201", text(ticket, R.id.bus));
		// createtime is in seconds; the ticket shows it converted to milliseconds and formatted.
		assertEquals(FeatureFunction.getDateTime(record.createtime * 1000L), text(ticket, R.id.time));
		ImageView qr = (ImageView) ticket.findViewById(R.id.two_code);
		// The QR image arrives after setup, hence the wait.
		AppHost.until("the QR code", () -> qr.getDrawable() != null);
	}

	@Test
	public void theFareRecordsComePagedAndARowOpensItsTicket() throws Exception {
		// 22 rides give one full page of 20 and two more.
		BusPayRecord paid = rides(22);
		ProfileTab profile = Robolectric.buildActivity(ProfileTab.class).setup().get();
		profile.findViewById(R.id.pay_layout).performClick();
		BusPayRecordActivity records = AppHost.next(profile, BusPayRecordActivity.class);
		ListView list = ((MyPullToRefreshListView) records.findViewById(R.id.container)).getList();
		twoPages(list);
		// The newest ride comes first: item 0 has the time of the last one paid.
		BusPayRecord newest = (BusPayRecord) list.getAdapter().getItem(0);
		assertEquals(paid.createtime, newest.createtime);
		assertEquals(paid.busName, text(list.getAdapter().getView(0, null, list), R.id.bus));
		click(list, 0);
		BusPayResultActivity ticket = AppHost.next(records, BusPayResultActivity.class);
		assertEquals(paid.busName, text(ticket, R.id.bus));
	}

	@Test
	public void theOrderRowOfTheProfileListsTheBookedRidesPaged() throws Exception {
		BusPayRecord paid = rides(22);
		ProfileTab profile = Robolectric.buildActivity(ProfileTab.class).setup().get();
		// The order row leads to a paged list of the same ride records, under the order title.
		profile.findViewById(R.id.order_layout).performClick();
		OrderLineDetailActivity orders = AppHost.next(profile, OrderLineDetailActivity.class);
		assertEquals(orders.getString(R.string.order_bus), text(orders, R.id.title));
		ListView list = ((MyPullToRefreshListView) orders.findViewById(R.id.container)).getList();
		twoPages(list);
		assertEquals(paid.createtime, ((BusPayRecord) list.getAdapter().getItem(0)).createtime);
	}

	@Test
	public void queryingAStationOfALineShowsTheBusesComingToIt() {
		importAndLogIn("13800000000");
		pickedCity("1");
		BusTabActivity bus = Robolectric.buildActivity(BusTabActivity.class).setup().get();
		bus.findViewById(R.id.searchlayout).performClick();
		View queryButton = ShadowDialog.getLatestDialog().findViewById(R.id.right_text_btn);
		assertEquals(View.VISIBLE, queryButton.getVisibility());
		queryButton.performClick();
		BusSearchActivity query = AppHost.next(bus, BusSearchActivity.class);
		query.findViewById(R.id.line_layout).performClick();
		pick(item -> ((BusLine) item).lineName.equals("1"));
		query.findViewById(R.id.dir_layout).performClick();
		pick(item -> ((BaseEntity) item).name.equals("火车北站→火车南站"));
		query.findViewById(R.id.station_layout).performClick();
		pick(item -> item.equals("天府广场"));
		query.findViewById(R.id.search).performClick();
		BusDetailActivity detail = nextFromThread(query, BusDetailActivity.class);
		assertEquals("1", text(detail, R.id.title));
		AppHost.until("the buses to 天府广场", () -> text(detail, R.id.first_bus).startsWith("1站")
				&& text(detail, R.id.secend_bus).startsWith("2站"));
	}

	/** The splash imports the bus data, as at every start (the screen it goes on to is left unbuilt); then the log-in. */
	private static void importAndLogIn(String phone) {
		// Built with no intent; only the splash's import matters here.
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		AppHost.until("the splash to import the bus data", welcome::isFinishing);
		// The splash must have started its next screen, even though that screen is not built.
		assertNotNull(shadowOf(welcome).getNextStartedActivity());
		AppHost.logIn(phone);
	}


	/** A new user who bought 50 points at a shop and paid n rides on line 1 with them; gives the last ticket. */
	private static BusPayRecord rides(int n) throws Exception {
		importAndLogIn(AppHost.freshUser());
		// Each of the two calls must answer code 0, first the shop membership and then the
		// purchase of 50 points.
		assertEquals(0, BusCommon.getFimilarInfo().addOrCancelVip("2", "1").code);
		assertEquals(0, BusCommon.getFimilarInfo().addConsume("50", "2", "1").code);
		BusPayRecord paid = null;
		for (int i = 0; i < n; i++) {
			// Each payment overwrites paid, so the last and newest record is returned; n of 0
			// gives null.
			paid = BusCommon.getFimilarInfo().submitBusPay("11").mBusPayRecord;
		}
		return paid;
	}

	/**
	 * A list of 22 rows, 20 a page: the first page offers more, and two taps on its footer bring the last two
	 * once, changing the list on the main thread only.
	 */
	private static void twoPages(ListView list) {
		String more = RuntimeEnvironment.getApplication().getString(R.string.add_more);
		String noMore = RuntimeEnvironment.getApplication().getString(R.string.no_more_data);
		// The first page is 20 rows, with the footer offering more.
		AppHost.until("the first page", () -> rows(list) == 20 && more.equals(footer(list)));
		// Position 20 is the footer, right after the first page's rows.
		click(list, 20);
		click(list, 20);
		// Still 20 after the fetch is done, since nothing reaches the list before the main thread
		// takes the reply in.
		assertEquals(20, (int) AppHost.fetched(() -> rows(list)));
		// At least 22 rather than exactly 22, so that a second load shows up at the check below
		// instead of as a timeout.
		AppHost.until("the last page", () -> rows(list) >= 22 && noMore.equals(footer(list)));
		// Everything still queued runs before the exact count, so a late second load would push it
		// past 22.
		AppHost.calm();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(22, rows(list));
	}

	private static long timers() {
		// java.util.Timer names its threads Timer- followed by a number, so counting them tracks
		// the live timers.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
	}

	private static int rows(ListView list) {
		// Footer views are counted by the adapter, so they are subtracted; with no adapter yet the
		// list has no rows.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	private static String footer(ListView list) {
		// The footer is the adapter's last item; a fresh view of it is built to read its text.
		return text(list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list), R.id.hometab_footer_text);
	}

	/** The city the user picked last time (BusCitySelect keeps it there). */
	private static void pickedCity(String cityID) {
		// commit writes at once, so the screen built next reads the value.
		RuntimeEnvironment.getApplication().getSharedPreferences("selected_city_shared", 0).edit()
				.putString("selected_city", cityID).commit();
	}

	/** The detail as the bus tab opens it for a line. */
	private static BusDetailActivity detail(String lineID) {
		BusLineNear line = new BusLineNear();
		line.lineID = lineID;
		// Only lineID is set; the detail fetches the rest itself.
		return Robolectric.buildActivity(BusDetailActivity.class,
				new Intent().putExtra("busLineNear", line)).setup().get();
	}

	/** The app's last position, for the jobs that read it without following it. */
	private static void place(double[] stop) {
		BusCommon.setCurrentLat(stop[0]);
		BusCommon.setCurrentLng(stop[1]);
	}

	/** The device's GPS at a stop: the WGS84 position that the Baidu stand-in turns into the stop's coordinates. */
	private static void at(double[] stop) {
		// Converts BD-09 to GCJ-02 and then GCJ-02 to WGS-84, in that order.
		double[] gcj = CoordConverter.bd09ToGcj02(stop[0], stop[1]);
		double[] gps = CoordConverter.gcj02ToWgs84(gcj[0], gcj[1]);
		AppHost.locate(gps[0], gps[1]);
	}

	/** Waits for a screen that the app starts from one of its threads, then builds it. */
	private static <T extends Activity> T nextFromThread(Activity from, Class<T> type) {
		// peek leaves the intent in place, so next() can still take and check it.
		AppHost.until(type.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
		return AppHost.next(from, type);
	}

	/** Taps the row of the latest bottom sheet that matches. */
	private static void pick(Predicate<Object> row) {
		// The sheet's list is read from the latest dialog, under the id lv_weibo.
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_weibo);
		for (int i = 0; i < list.getCount(); i++) {
			// Items are tested as the adapter holds them, whether entities or plain strings.
			if (row.test(list.getAdapter().getItem(i))) {
				click(list, i);
				return;
			}
		}
		// Fails when no row matches, rather than tapping nothing.
		throw new AssertionError("no such row");
	}

	private static void click(ListView list, int position) {
		// A fresh view is passed, since the row may not be laid out; the item id comes from the
		// adapter.
		list.performItemClick(list.getAdapter().getView(position, null, list), position,
				list.getAdapter().getItemId(position));
	}

	/** The line names the rows of a line list show. */
	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<>();
		// The adapter is checked on every round, since the app may set or swap it in the meantime.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			// Rows whose item is null are skipped, so only rows with an item give titles.
			if (list.getAdapter().getItem(i) != null) {
				titles.add(text(list.getAdapter().getView(i, null, list), R.id.title));
			}
		}
		return titles;
	}

	/** The stop the detail's list marks as the current one. */
	private static String currentStop(ListView stops) {
		// Gives the first stop whose name carries the current-stop suffix, or null if none does.
		for (int i = 0; i < stops.getAdapter().getCount(); i++) {
			String name = text(stops.getAdapter().getView(i, null, stops), R.id.bus_station_name);
			if (name.endsWith("(当前站点)")) {
				return name;
			}
		}
		return null;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
