/*
 * Gives the tests one stub server for the whole run and drives the app inside the host. server()
 * lets DBHelper's per-process instance go and starts the server once. until() and calm() take
 * turns letting the app's own threads finish and draining the main looper. next(), result() and
 * service() hand over started activities, results and services by reading what the shadows
 * recorded, and launch() chains them into a full start. Services built here are kept in a list
 * that quiet() destroys at each test's end, together with every open window, so nothing keeps
 * running into the next test.
 */
package com.valtebex.yfhybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.WindowManagerGlobal;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import stubserver.StubServer;

/** What the tests and the start share: the stub server, the host's clock and the hand-over between screens. */
final class AppHost {

	/**
	 * Null until the first server() call, then kept for the whole run, so every test talks to the
	 * same server and the users it stores.
	 */
	private static StubServer server;
	/**
	 * Controllers of the services built by service(); they stay here until quiet() destroys them
	 * and empties the list.
	 */
	private static final List<ServiceController<?>> services = new ArrayList<>();
	/**
	 * Counter behind freshPhone, seeded from the nanosecond clock reduced modulo 50,000,000 so
	 * that separate runs start at different numbers; each call takes the next value.
	 */
	private static final java.util.concurrent.atomic.AtomicLong phones = new java.util.concurrent.atomic.AtomicLong(System.nanoTime() % 50000000L);

	private AppHost() {
	}

	/**
	 * Starts the stub server once and points the app at it (BusInfo reads the property when it loads).
	 * Each test is a new start of the app: the host keeps static fields across tests, so the database
	 * helper that DBHelper keeps for its process, bound to the last test's files, is let go.
	 */
	static synchronized String server() throws Exception {
		// Clearing the static field by reflection makes DBHelper build a new helper on its next
		// use, one bound to the current test's database files.
		java.lang.reflect.Field helper = com.valtebex.yfhybus.DB.DBHelper.class.getDeclaredField("mInstance");
		helper.setAccessible(true);
		helper.set(null, null);
		// Only the first call starts the server and sets the property; later calls reuse both, and
		// the method's lock keeps two callers from starting two servers.
		if (server == null) {
			server = StubServer.start();
			System.setProperty("yfhybus.server", server.base());
		}
		return server.base();
	}

	/** Runs the main looper, letting the app's threads answer, until the condition holds. */
	static void until(String what, BooleanSupplier condition) {
		// The 20-second limit covers the whole wait. Each round lets the app's threads settle,
		// runs every task queued on the main looper, then checks.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			calm();
			shadowOf(Looper.getMainLooper()).idle();
			try {
				// Checked after the looper is idle, so whatever the app's threads posted has
				// already reached the views.
				if (condition.getAsBoolean()) {
					return;
				}
			} catch (IndexOutOfBoundsException | java.util.ConcurrentModificationException e) {
				// A list the app's worker thread is refilling right now: look again.
			}
			// Past the deadline fail throws an AssertionError, which ends the loop; otherwise a 20
			// ms sleep gives the app's threads time before the next round.
			if (System.currentTimeMillis() > end) {
				fail("waited in vain for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interruption becomes a test failure, so the loop cannot go on spinning.
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Waits, a few seconds at most, while one of the app's own threads is running: a load's fetch,
	 * or a screen that fills its list on a worker thread, where a layout pass of the host's main
	 * thread in the middle of that would read a list half refilled.
	 */
	static void calm() {
		// The 5-second cap stops an app thread that stays busy from hanging the caller, who then
		// goes on anyway. A thread sitting in native I/O also reports RUNNABLE.
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end && appAtWork()) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * A thread counts as the app at work when it is RUNNABLE and any frame of its stack is in the
	 * app's package. The calling thread is skipped so it never waits on itself, and sleeping or
	 * waiting threads, such as a timer between ticks, do not count.
	 */
	private static boolean appAtWork() {
		for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			if (thread.getKey() != Thread.currentThread() && thread.getKey().getState() == Thread.State.RUNNABLE) {
				for (StackTraceElement frame : thread.getValue()) {
					if (frame.getClassName().startsWith("com.valtebex.yfhybus.")) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * What `what` gives once the load that the last step started or queued on the main thread has
	 * fetched, before the main thread takes in what the fetch posted to it.
	 */
	static <T> T fetched(Supplier<T> what) {
		// Holds the value the posted task reads; a list lets the lambda hand it out, and until()
		// polls it for emptiness.
		List<T> seen = new ArrayList<T>();
		// Posted rather than run now, so it runs behind what the last step queued, which starts
		// the load. As a main-thread task itself, it reads before any task the fetch posts back,
		// because those wait behind it.
		new Handler(Looper.getMainLooper()).post(() -> {
			try {
				Thread.sleep(200); // the load's thread gets going
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			// Waits for the fetch thread to finish, so the value is read after a completed fetch
			// whose result is still only queued.
			calm();
			seen.add(what.get());
		});
		until("the fetch", () -> !seen.isEmpty());
		return seen.get(0);
	}

	/** Lets the host's clock run on, so the app's delayed posts (splash, timers) fire. */
	static void elapse(long millis) {
		// idleFor moves the host's clock on and runs every main-looper task that falls due within
		// the span. For example, elapse(5000) fires a post delayed by 3000 ms but not one delayed
		// by 6000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
	}

	/**
	 * The app's start from the given intent: the splash imports the bus data and goes on to
	 * MainActivity, then the first run's guide and the log-in of the seed user, and the tabs.
	 */
	static MainActivity launch(Intent intent) {
		// setup() runs the activity through create, start and resume and shows it, so the splash's
		// delayed post gets queued.
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
		until("the splash to go on", welcome::isFinishing);
		MainActivity main = next(welcome, MainActivity.class);
		GuideActivity guide = next(main, GuideActivity.class);
		// Each click moves the guide on; clicking until it finishes works whatever its number of
		// pages.
		while (!guide.isFinishing()) {
			guide.findViewById(R.id.guide_btn).performClick();
		}
		// The guide's result goes back to MainActivity before the log-in screen is looked for
		// among its started activities.
		result(main, guide);
		LoginActivity login = next(main, LoginActivity.class);
		// The seed user's phone, the same number that freshPhone's 139 prefix keeps clear of.
		type(login, R.id.username, "13800000000");
		type(login, R.id.password, "123456");
		login.findViewById(R.id.login_btn).performClick();
		until("the log-in", login::isFinishing);
		result(main, login);
		return main;
	}

	/** A phone number that no user of this run has (the server keeps its users for the whole run). */
	static String freshPhone() {
		// The counter's value padded to eight digits after 139; for example 1234 gives
		// 13900001234.
		return "139" + String.format("%08d", phones.incrementAndGet());
	}

	/** A new user with no points, registered through the app's own calls; gives its phone (password 123456). */
	static String freshUser() throws Exception {
		String phone = freshPhone();
		// Uses the app's own client, which reaches the stub server through the property set in
		// server(). The verify code is fetched first and passed straight to register.
		com.valtebex.yfhybus.net.BusInfo info = com.valtebex.yfhybus.global.BusCommon.getFimilarInfo();
		// A state code of 0 counts as success; any other code fails the test here.
		assertEquals(0, info.register(phone, info.getVerifyCode(phone).mVerifyCode, "123456", "1").mState.code);
		return phone;
	}

	/** Logs in through the app's log-in screen, as the user does; the seed users' password is 123456. */
	static void logIn(String phone) {
		// Built on its own, started by no other screen, so there is no result to hand back.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.username, phone);
		type(login, R.id.password, "123456");
		login.findViewById(R.id.login_btn).performClick();
		until("the log-in of " + phone, login::isFinishing);
	}

	/** Types into a field as a person does: it takes the focus first. */
	static void type(Activity activity, int id, String text) {
		EditText field = (EditText) activity.findViewById(id);
		field.requestFocus();
		// The host keeps the focused view apart from the view tree.
		shadowOf(activity).setCurrentFocus(field);
		field.setText(text);
	}

	/** Builds and shows the activity that `from` started, the way the system would. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		// Takes the intent out of the shadow's queue, so each started activity is built once; the
		// next call finds the following start, or null.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(type.getSimpleName() + " was not started", intent);
		// Compared by full class name, so a wrong screen fails here with both names shown.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Hands a finished child's result back to the screen that started it for a result. A tab's screen
	 * gets it itself: the host does not route results through the tab container.
	 */
	static void result(Activity parent, Activity child) {
		ShadowActivity shadow = shadowOf(child);
		// The child's own intent serves as the request, which lets the shadow match it to the
		// request code the parent used to start the child.
		shadowOf(parent).receiveResult(child.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
		// A condition that is already true makes until() do exactly one round: settle the app's
		// threads and run what the result's handling queued.
		until("the result is handled", () -> true);
	}

	/** Creates and starts the service that the app asked the system to start. */
	static <T extends Service> T service(Class<T> type) {
		// Takes the next start request from the application's shadow; the host does not create
		// services on its own.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertNotNull(type.getSimpleName() + " was not started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// create() and then one onStartCommand with flags 0 and start id 1, as a first start by
		// the system would give.
		ServiceController<T> service = Robolectric.buildService(type, intent).create().startCommand(0, 1);
		services.add(service);
		return service.get();
	}

	/**
	 * Ends a test as the end of the app's process would: its services stop and its windows close.
	 * The host keeps one main thread for all tests, so a timer of a screen still showing (the ad
	 * strip's scrolling, the service's polling) would otherwise lay out a dead window while the
	 * next test is being set up.
	 */
	static void quiet() {
		// Each service is destroyed so work it keeps on the shared main thread stops; the list is
		// then cleared for the next test.
		for (ServiceController<?> service : services) {
			service.destroy();
		}
		services.clear();
		// A null token closes the windows of every token.
		WindowManagerGlobal.getInstance().closeAll(null, null, null);
		// Runs whatever the destroying and closing queued, so it does not run during the next
		// test's setup.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Reports a GPS position, as the device would. */
	static void locate(double lat, double lng) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		// Accuracy, time and elapsed realtime are all filled in, because the platform treats a
		// Location without them as incomplete.
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setAccuracy(10);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// The shadow manager delivers the fix to the listeners registered for its provider.
		shadowOf(manager).simulateLocation(location);
	}
}
