/*
 * Drives the message, location and help screens under Robolectric against the stub server, which
 * AppHost starts before each test and quiets after it. Tests log users in through AppHost and make
 * the server queue messages by purchases or help requests. They then either let PushService poll
 * those messages or insert rows straight into NotifyTable. The polling helper starts the service,
 * runs a job, stops the service, and then interrupts and joins the poll thread it left behind, so
 * no poller outlives its test. Small helpers build and store NotifyVo rows, read the unread count,
 * find the tab badge and tap rows of a showing pick list.
 */
package com.valtebex.yfhybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valtebex.yfhybus.DB.DBHelper;
import com.valtebex.yfhybus.DB.NotifyTable;
import com.valtebex.yfhybus.entity.BaseEntity;
import com.valtebex.yfhybus.entity.NotifyVo;
import com.valtebex.yfhybus.entity.User;
import com.valtebex.yfhybus.global.BusCommon;
import com.valtebex.yfhybus.global.FeatureFunction;
import com.valtebex.yfhybus.service.PushService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/** Message, location and help jobs, each from where its user starts it, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {

	/**
	 * Coordinates used both as the spot where a helper is last seen and as a stored message's
	 * location. The location screen is expected to print them with six decimals, as 30.663700,
	 * 104.072300.
	 */
	private static final double LAT = 30.6637, LNG = 104.0723;

	@Before
	public void server() throws Exception {
		AppHost.server();
	}

	@After
	public void quiet() {
		AppHost.quiet();
	}

	@Test
	public void pollingStoresANewMessageAndItsNotificationOpensTheList() throws Exception {
		// A fresh user has no earlier messages, so after one purchase the unread count that
		// polling must reach is exactly 1.
		String phone = AppHost.freshUser();
		AppHost.logIn(phone);
		purchase("10");
		ActivityController<MainActivity> main = openTabs();
		// The poll runs on PushService's own thread, so the row count is waited for rather than
		// read once. The service is stopped before the notification checks below.
		polling(() -> AppHost.until("the polled message", () -> unread() == 1));
		AppHost.until("the badge", () -> badge(main.get()).getVisibility() == View.VISIBLE);
		assertEquals("1", badge(main.get()).getText().toString());

		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification's content intent is the one the user would tap. Its saved Intent is
		// replayed into MainActivity, after clearing earlier starts so that AppHost.next finds the
		// list screen started from it.
		Notification notification = shadowOf(manager).getNotification(PushService.NOTIFICATION_ID);
		assertNotNull(notification);
		Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
		shadowOf((Activity) main.get()).clearNextStartedActivities();
		main.newIntent(opened);
		NotifyActivity list = AppHost.next(main.get(), NotifyActivity.class);
		// The list shows the one polled message, and opening it must then hide the badge on the
		// fifth tab.
		assertEquals(1, ((ListView) list.findViewById(R.id.notify_list)).getAdapter().getCount());
		AppHost.until("the badge to go", () -> badge(main.get()).getVisibility() == View.GONE);
	}

	@Test
	public void aPointsMessageRelabelsEveryTab() throws Exception {
		AppHost.logIn(AppHost.freshUser());
		ActivityController<MainActivity> main = openTabs();
		MainActivity tabs = main.get();
		// Each of tabs 1 to 3 is made current once so that its activity exists in the
		// LocalActivityManager. The loop below asserts that every tag has one.
		for (int tab = 1; tab < 4; tab++)
			tabs.getTabHost().setCurrentTab(tab);
		// An edit of the profile meanwhile (as EditProfileActivity saves it) is kept.
		User edited = BusCommon.getLoginResult(tabs);
		edited.nickname = "小张";
		BusCommon.saveLoginResult(tabs, edited);
		tabs.sendBroadcast(new Intent(ProfileTab.UPDATE_PROFILE_ACTION));

		// A spend of 23.5 is expected to appear as 23 points, both on every tab's label and in the
		// saved login result.
		purchase("23.5");
		String points = tabs.getString(R.string.integral) + "23";
		polling(() -> {
			for (String tag : new String[] { MainActivity.APPLICATION, MainActivity.DISCOUNT, MainActivity.EXCHANGE,
					MainActivity.CARD, MainActivity.PROFILE }) {
				Activity tab = tabs.getLocalActivityManager().getActivity(tag);
				assertNotNull(tag, tab);
				TextView label = (TextView) tab.findViewById(R.id.all_integral);
				AppHost.until("the points on " + tag, () -> points.equals(label.getText().toString()));
			}
		});
		assertEquals("23", BusCommon.getLoginResult(tabs).integral);
		// The nickname saved before the poll must survive, so the points update must not write
		// back an older login result.
		assertEquals("小张", BusCommon.getLoginResult(tabs).nickname);
	}

	@Test
	public void theListMarksReadDeletesOnALongPressAndShowsALocation() throws Exception {
		// Rows are inserted directly, without polling. Id 1 is a type-0 points message. Id 2 is a
		// type-3 help message that carries a location.
		AppHost.logIn("13800000000");
		store(message("1", 0, "积分变动", null));
		store(message("2", 3, "【求助】小王：我有危险", new double[] { LAT, LNG }));
		ProfileTab profile = Robolectric.buildActivity(ProfileTab.class).setup().get();
		TextView count = (TextView) profile.findViewById(R.id.notifycount);
		// The profile's badge counts both unread rows. Opening the list marks them read, so the
		// badge hides.
		assertEquals("2", count.getText().toString());
		profile.findViewById(R.id.notificationlayout).performClick();
		NotifyActivity notify = AppHost.next(profile, NotifyActivity.class);
		AppHost.until("the badge to go", () -> count.getVisibility() == View.GONE);
		ListView list = (ListView) notify.findViewById(R.id.notify_list);
		assertEquals(2, list.getAdapter().getCount());

		// The list's order is not assumed. The index of the type-0 points message is chosen (0 if
		// it is first, 1 otherwise), so the location message is the one left after the delete.
		int points = ((NotifyVo) list.getAdapter().getItem(0)).type == 0 ? 0 : 1;
		list.getOnItemLongClickListener().onItemLongClick(list, null, points, 0);
		// The long press shows a dialog. Its delete button removes the row from both the adapter
		// and NotifyTable.
		ShadowDialog.getLatestDialog().findViewById(R.id.deletebtn).performClick();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(1, new NotifyTable(DBHelper.getInstance(notify).getReadableDatabase()).query().size());

		// The remaining row, now at index 0, carries a location, so tapping it starts
		// LocationActivity with lat and lng extras.
		list.performItemClick(null, 0, 0);
		LocationActivity location = AppHost.next(notify, LocationActivity.class);
		assertEquals(LAT, location.getIntent().getDoubleExtra("lat", 0), 1e-9);
		assertEquals(LNG, location.getIntent().getDoubleExtra("lng", 0), 1e-9);
		// The host's geocoder knows no address, so the coordinates stay as the address text.
		TextView place = (TextView) location.findViewById(R.id.place);
		AppHost.until("the address lookup", () -> location.getString(R.string.unknown_addr).equals(place.getText().toString()));
		assertEquals("30.663700, 104.072300", ((TextView) location.findViewById(R.id.address)).getText().toString());
	}

	@Test
	public void aHelpRequestNearbyIsAnsweredFromTheList() throws Exception {
		// The helper was last seen near the place where user 1 then asks for help.
		String helper = helperSeenHere();
		// Code 0 is the server's success. Since the helper is a fresh user, this request becomes
		// the helper's only message.
		assertEquals(0, BusCommon.getFimilarInfo().searchForHelp("1", "会员卡丢了", "D0E1F2A3B4C5").code);
		AppHost.logIn(helper);
		// Stored as PushService stores a polled message.
		List<NotifyVo> polled = BusCommon.getFimilarInfo().getMessageList().mNotifyList;
		assertEquals(1, polled.size());
		store(polled.get(0));

		NotifyActivity notify = Robolectric.buildActivity(NotifyActivity.class).setup().get();
		ListView list = (ListView) notify.findViewById(R.id.notify_list);
		// The click gets a real row view from the adapter. For a help message the tap shows a
		// dialog, and that dialog's camera button sends the agreement.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Dialog answer = ShadowDialog.getLatestDialog();
		answer.findViewById(R.id.camera).performClick();
		AppHost.until("the answer", () -> notify.getString(R.string.operate_success).equals(ShadowToast.getTextOfLatestToast()));
		// The answer is also kept locally. The stored row's msgState becomes STATE_AGREE, and a
		// freshly built row view shows the agreed label.
		assertEquals(NotifyVo.STATE_AGREE,
				new NotifyTable(DBHelper.getInstance(notify).getReadableDatabase()).query().get(0).msgState);
		TextView state = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.read_state);
		assertEquals(notify.getString(R.string.notify_agreed), state.getText().toString());
	}

	@Test
	public void pushServiceKeepsThePosition() throws Exception {
		AppHost.logIn(AppHost.freshUser());
		// The position is zeroed first, so a positive latitude after the wait proves a new
		// position was stored.
		BusCommon.setCurrentLat(0);
		BusCommon.setCurrentLng(0);
		ActivityController<MainActivity> main = openTabs();
		polling(() -> {
			// The fix is delivered while PushService is running. The wait ends once BusCommon
			// holds a positive latitude.
			AppHost.locate(LAT, LNG);
			AppHost.until("the position", () -> BusCommon.getLat() > 0);
		});
		// Baidu's bd09ll lies a few hundred metres off the GPS fix.
		assertEquals(LAT, BusCommon.getLat(), 0.01);
		assertEquals(LNG, BusCommon.getLng(), 0.02);
		android.content.SharedPreferences shared = main.get().getSharedPreferences("location_shared", 0);
		// The kept position is also written to location_shared as String.valueOf of each double,
		// so the strings must match exactly.
		assertEquals(String.valueOf(BusCommon.getLat()), shared.getString("lat", ""));
		assertEquals(String.valueOf(BusCommon.getLng()), shared.getString("lng", ""));
	}

	@Test
	public void helpIsAskedFromTheProfileThroughMyCardBeacon() throws Exception {
		// A helper was last seen where the help is asked.
		String helper = helperSeenHere();
		ProfileTab profile = Robolectric.buildActivity(ProfileTab.class).setup().get();
		profile.findViewById(R.id.help_layout).performClick();
		SearchForHelpActivity help = AppHost.next(profile, SearchForHelpActivity.class);
		// The latest dialog right after opening is the loading dialog for the user's beacons. The
		// form is used only after it closes.
		Dialog loading = ShadowDialog.getLatestDialog();
		AppHost.until("my beacons", () -> !loading.isShowing());

		// Checks run in this order. Saving with no beacon is refused first. After the danger type
		// is chosen, the beacon is filled in and saving stops at the empty remark.
		help.findViewById(R.id.save).performClick();
		assertEquals(help.getString(R.string.please_select_beacon_device), ShadowToast.getTextOfLatestToast());
		help.findViewById(R.id.help_type_layout).performClick();
		pick("我有危险");
		// Danger picks the member-card beacon itself.
		help.findViewById(R.id.beacon_name_layout).performClick();
		assertEquals("我的会员卡", ((TextView) help.findViewById(R.id.beacon_name)).getText().toString());
		help.findViewById(R.id.save).performClick();
		assertEquals("请输入备注内容", ShadowToast.getTextOfLatestToast());

		// The other type with a remark is accepted: the screen finishes and the success toast
		// shows. The helper, logged in again, finds the request as its first message, with ext 3.
		help.findViewById(R.id.help_type_layout).performClick();
		pick("其他");
		AppHost.type(help, R.id.content, "在天府广场");
		help.findViewById(R.id.save).performClick();
		AppHost.until("the request", help::isFinishing);
		assertEquals(help.getString(R.string.send_message_success), ShadowToast.getTextOfLatestToast());
		AppHost.logIn(helper);
		assertEquals("3", BusCommon.getFimilarInfo().getMessageList().mNotifyList.get(0).ext);
	}

	/** A fresh user, last seen where user 1, logged in again, then asks for help. */
	private static String helperSeenHere() throws Exception {
		// The card-shop request is made while BusCommon holds LAT and LNG, which leaves the helper
		// last seen there. The requesting user is then logged in again.
		String helper = AppHost.freshUser();
		AppHost.logIn(helper);
		BusCommon.setCurrentLat(LAT);
		BusCommon.setCurrentLng(LNG);
		BusCommon.getFimilarInfo().getCardShoperList("0", 1);
		AppHost.logIn("13800000000");
		return helper;
	}

	/** A cash purchase by the logged-in user at 钟水饺, whose card it takes first: the server queues a points message. */
	private static void purchase(String money) throws Exception {
		// Joining the card of shop 2 comes first, then the consume of the given amount there. Both
		// calls must return code 0.
		assertEquals(0, BusCommon.getFimilarInfo().addOrCancelVip("2", "1").code);
		assertEquals(0, BusCommon.getFimilarInfo().addConsume(money, "2", "1").code);
	}

	private interface Job {
		void run() throws Exception;
	}

	/**
	 * Builds the PushService the app asked to start and runs the job; then stops it as the system
	 * would and waits out its poll thread, which wakes to poll once more (for whoever is logged in).
	 */
	private static void polling(Job job) throws Exception {
		// Threads alive before the service starts are remembered, so only threads born during the
		// job are candidates for the poller.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		AppHost.service(PushService.class);
		try {
			job.run();
		} finally {
			AppHost.quiet();
			// A new thread counts as the poller when any of its frames belongs to a class whose
			// name starts with PushService's name, which also covers nested and anonymous classes.
			// It is interrupted to end its wait and joined for at most 10 seconds.
			for (Thread poller : Thread.getAllStackTraces().keySet())
				if (!before.contains(poller) && Arrays.stream(poller.getStackTrace())
						.anyMatch(frame -> frame.getClassName().startsWith(PushService.class.getName()))) {
					poller.interrupt();
					poller.join(10000);
				}
		}
	}

	/** MainActivity past the guide, with its tabs open for the logged-in user. */
	private static ActivityController<MainActivity> openTabs() {
		Context app = RuntimeEnvironment.getApplication();
		// Storing the current app version under app_version in version_shared is what takes
		// MainActivity past its guide, straight to the tabs.
		app.getSharedPreferences("version_shared", 0).edit().putInt("app_version", FeatureFunction.getAppVersion(app)).commit();
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	private static TextView badge(MainActivity main) {
		// The count view in the fifth tab's indicator is the message badge.
		return (TextView) main.getTabHost().getTabWidget().getChildTabViewAt(4).findViewById(R.id.count);
	}

	private static int unread() {
		// Reads through a new NotifyTable on the shared DBHelper, the same database the service
		// and the screens write to.
		return new NotifyTable(DBHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()).queryUnread();
	}

	private static NotifyVo message(String id, int type, String content, double[] at) {
		NotifyVo vo = new NotifyVo();
		vo.messageId = id;
		vo.type = type;
		vo.content = content;
		// sendTime is in seconds and has the id subtracted, so a higher numeric id is older:
		// message 2 is one second older than message 1. The id must parse as an int.
		vo.sendTime = System.currentTimeMillis() / 1000 - Integer.parseInt(id);
		if (at != null) {
			vo.lat = at[0];
			vo.lng = at[1];
		}
		return vo;
	}

	private static void store(NotifyVo vo) {
		new NotifyTable(DBHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase()).insert(vo);
	}

	/** Picks the named row of the pick list that is showing. */
	private static void pick(String name) {
		// The latest dialog's lv_weibo list holds the choices. Rows are matched by BaseEntity name
		// and the first match is tapped. An absent name fails the test.
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_weibo);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (name.equals(((BaseEntity) list.getAdapter().getItem(i)).name)) {
				list.performItemClick(null, i, 0);
				return;
			}
		throw new AssertionError(name + " is not offered");
	}
}
