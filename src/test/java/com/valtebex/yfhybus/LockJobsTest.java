/*
 * Drives the local lock screens through Robolectric: setting a number lock, checking it before a
 * purchase, locking out after repeated wrong entries, removing it, and the gesture lock from setup
 * through check to removal. Before each test the stub server starts and a fresh user logs in. The
 * helpers press and draw produce keyboard taps and finger gestures. storeLock and lockPrefs write
 * and read the LOCAL_PASSWORD preferences that the lock screens and the purchase screen consult.
 * broadcast scans the intents the application has sent, so the logout side effects can be checked.
 */
package com.valtebex.yfhybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valtebex.yfhybus.global.BusCommon;
import com.valtebex.yfhybus.lock.DeleteLockActivity;
import com.valtebex.yfhybus.lock.InputLockActivity;
import com.valtebex.yfhybus.lock.LockPatternView;
import com.valtebex.yfhybus.lock.LockSetupActivity;
import com.valtebex.yfhybus.lock.NumberLockActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The local lock jobs: the number lock set, checked before a purchase and removed; the gesture lock screens. */
@RunWith(RobolectricTestRunner.class)
public class LockJobsTest {

	/**
	 * The array is indexed by digit value, so KEYS[c - '0'] finds a digit's button; the ids must
	 * stay in order from zero to nine.
	 */
	private static final int[] KEYS = { R.id.btn_zero, R.id.btn_one, R.id.btn_two, R.id.btn_three, R.id.btn_four,
			R.id.btn_five, R.id.btn_six, R.id.btn_seven, R.id.btn_eight, R.id.btn_neigh };

	@Before
	public void server() throws Exception {
		AppHost.server();
		AppHost.logIn(AppHost.freshUser());
	}

	@After
	public void quiet() {
		AppHost.quiet();
	}

	@Test
	public void profileSetsANumberLock() {
		ProfileTab profile = Robolectric.buildActivity(ProfileTab.class).setup().get();
		profile.findViewById(R.id.pswlayout).performClick();
		// With no lock stored, pswlayout first offers a dialog; the gallery view in it leads to
		// number lock setup, which uses type 0.
		ShadowDialog.getLatestDialog().findViewById(R.id.gallery).performClick();
		NumberLockActivity lock = AppHost.next(profile, NumberLockActivity.class);
		assertEquals(0, lock.getIntent().getIntExtra("type", -1));
		// In setup the first four digits only record the code; a matching second entry confirms it
		// and finishes the activity.
		press(lock, "1357");
		assertFalse(lock.isFinishing());
		press(lock, "1357");
		assertTrue(lock.isFinishing());
		AppHost.result(profile, lock);

		assertEquals(profile.getString(R.string.delete_psw), text(profile, R.id.psw_hint));
		SharedPreferences prefs = lockPrefs();
		assertTrue(prefs.getBoolean("haslocalpassword", false));
		assertEquals("number", prefs.getString("passwordType", ""));
		assertEquals("1357", prefs.getString("locacpassword", ""));
	}

	@Test
	public void purchaseWaitsForTheNumberLock() throws Exception {
		storeLock("number", "2468");
		// The user holds shop 1's card, and shop 1 is nearest.
		assertEquals(0, BusCommon.getFimilarInfo().addOrCancelVip("1", "1").code);
		BusCommon.setCurrentLat(30.6575);
		BusCommon.setCurrentLng(104.0815);
		AddConsumeActivity consume = Robolectric.buildActivity(AddConsumeActivity.class).setup().get();
		consume.findViewById(R.id.shop_layout).performClick();
		AppHost.until("the shops", () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.lv_weibo) != null);
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_weibo)).performItemClick(null, 0, 0);
		AppHost.type(consume, R.id.integral, "12");
		consume.findViewById(R.id.save).performClick();

		IntentForResult started = shadowOf(consume).getNextStartedActivityForResult();
		// The lock is started for result with code 314, and the stored password travels in the
		// intent so the lock screen checks against it.
		assertEquals(314, started.requestCode);
		assertEquals(NumberLockActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(1, started.intent.getIntExtra("type", -1));
		assertEquals("2468", started.intent.getStringExtra("password"));
		NumberLockActivity lock = Robolectric.buildActivity(NumberLockActivity.class, started.intent).setup().get();
		press(lock, "2468");
		assertTrue(lock.isFinishing());
		AppHost.result(consume, lock);
		AppHost.until("the purchase", () -> consume.getString(R.string.submit_success).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void wrongDigitsShakeAndTheFifthLogsOut() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NumberLockActivity.class)
				.putExtra("password", "2468").putExtra("type", 1);
		NumberLockActivity lock = Robolectric.buildActivity(NumberLockActivity.class, intent).setup().get();
		press(lock, "1111");
		// One wrong entry leaves four tries and shakes ll_pass; four more make five wrong entries
		// in all, which logs the user out.
		assertEquals(lock.getString(R.string.number_lock_tries_left, 4), text(lock, R.id.tv_info));
		assertEquals(1, shadowOf((View) lock.findViewById(R.id.ll_pass)).getAnimations().size());
		for (int i = 0; i < 4; i++) {
			press(lock, "1111");
		}
		assertTrue(lock.isFinishing());
		// The lockout returns RESULT_CANCELED, clears the stored lock and sends both broadcasts
		// checked below.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(lock).getResultCode());
		assertFalse(BusCommon.isLogin(lock));
		assertFalse(lockPrefs().getBoolean("haslocalpassword", true));
		assertTrue(broadcast("com.valtebex.yfhybusshoper.intent.action.ACTION_LOGIN_OUT"));
		assertTrue(broadcast("com.account.intent.action.ACTION_FINISH"));
	}

	@Test
	public void profileRemovesTheNumberLock() {
		storeLock("number", "9053");
		ProfileTab profile = Robolectric.buildActivity(ProfileTab.class).setup().get();
		profile.findViewById(R.id.pswlayout).performClick();
		NumberLockActivity lock = AppHost.next(profile, NumberLockActivity.class);
		// With a lock already stored, pswlayout skips the dialog and opens the lock with type 3,
		// which removes the lock once the code matches.
		assertEquals(3, lock.getIntent().getIntExtra("type", -1));
		press(lock, "9053");
		assertTrue(lock.isFinishing());
		AppHost.result(profile, lock);

		assertEquals(profile.getString(R.string.create_psw), text(profile, R.id.psw_hint));
		assertFalse(lockPrefs().getBoolean("haslocalpassword", true));
	}

	@Test
	public void gestureLockIsSetCheckedAndRemoved() {
		LockSetupActivity setup = Robolectric.buildActivity(LockSetupActivity.class).setup().get();
		LockPatternView grid = (LockPatternView) setup.findViewById(R.id.lock_pattern);
		// A single cell, the centre cell 4, is too short a pattern and is refused with a toast.
		draw(grid, 4);
		assertEquals(setup.getString(R.string.lockpattern_recording_incorrect_too_short), ShadowToast.getTextOfLatestToast());
		// From 6 to 8 the finger passes over 7.
		draw(grid, 0, 3, 6, 8);
		assertEquals(setup.getString(R.string.please_input_localpassword_confirm), text(setup, R.id.show_set_info));
		draw(grid, 0, 3, 6, 8);
		assertTrue(setup.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
		assertEquals("gesture", lockPrefs().getString("passwordType", ""));
		// The stored pattern lists cells in the order they were crossed, including the passed-over
		// 7.
		assertEquals("03678", lockPrefs().getString("locacpassword", ""));

		Intent check = new Intent(setup, InputLockActivity.class).putExtra("password", "03678");
		InputLockActivity input = Robolectric.buildActivity(InputLockActivity.class, check).setup().get();
		grid = (LockPatternView) input.findViewById(R.id.lock_pattern);
		// This ends on 7 without reaching 8, so it fails; the error tip shows the remaining count.
		draw(grid, 0, 3, 6, 7);
		assertFalse(input.isFinishing());
		assertTrue(text(input, R.id.error_tip).contains("4"));
		draw(grid, 0, 3, 6, 7, 8);
		assertTrue(input.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(input).getResultCode());

		ProfileTab profile = Robolectric.buildActivity(ProfileTab.class).setup().get();
		profile.findViewById(R.id.pswlayout).performClick();
		DeleteLockActivity delete = AppHost.next(profile, DeleteLockActivity.class);
		draw((LockPatternView) delete.findViewById(R.id.lock_pattern), 0, 3, 6, 7, 8);
		assertTrue(delete.isFinishing());
		AppHost.result(profile, delete);
		assertFalse(lockPrefs().getBoolean("haslocalpassword", true));
		assertEquals(profile.getString(R.string.create_psw), text(profile, R.id.psw_hint));
	}

	/** Taps the digits on the lock's keyboard and waits for the check that follows the fourth. */
	private static void press(NumberLockActivity lock, String digits) {
		for (char c : digits.toCharArray()) {
			// Any character other than a digit would index outside KEYS and throw.
			lock.findViewById(KEYS[c - '0']).performClick();
		}
		TextView last = (TextView) lock.findViewById(R.id.et_pwd4);
		// The wait ends when the lock finishes, or when a check that did not finish has cleared
		// the fourth field.
		AppHost.until("the check", () -> lock.isFinishing() || last.getText().length() == 0);
	}

	/** Draws over the grid's cells (row * 3 + column) with one finger. */
	private static void draw(LockPatternView grid, int... cells) {
		// The grid must already be laid out; with zero width every touch would land on the
		// padding.
		assertTrue(grid.getWidth() > 0);
		// All events in the gesture share one down time, so the view treats them as a single
		// stroke.
		long down = SystemClock.uptimeMillis();
		for (int i = 0; i < cells.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			touch(grid, down, action, cells[i]);
		}
		// ACTION_UP at the last cell ends the pattern and starts its check.
		touch(grid, down, MotionEvent.ACTION_UP, cells[cells.length - 1]);
		AppHost.until("the pattern", () -> true);
	}

	private static void touch(LockPatternView grid, long down, int action, int cell) {
		// For example, a width of 300 with no padding gives cells 100 wide, so cell 5 (row 1,
		// column 2) is touched at x 250 and y 150.
		float width = (grid.getWidth() - grid.getPaddingLeft() - grid.getPaddingRight()) / 3f;
		float height = (grid.getHeight() - grid.getPaddingTop() - grid.getPaddingBottom()) / 3f;
		float x = grid.getPaddingLeft() + (cell % 3 + 0.5f) * width;
		float y = grid.getPaddingTop() + (cell / 3 + 0.5f) * height;
		MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		grid.dispatchTouchEvent(event);
		// MotionEvent.recycle returns the event to the platform's pool once it has been
		// dispatched.
		event.recycle();
	}

	private static void storeLock(String type, String password) {
		// commit writes synchronously, so activities built right afterwards read the stored lock.
		lockPrefs().edit().putBoolean("haslocalpassword", true).putString("passwordType", type)
				.putString("locacpassword", password).commit();
	}

	private static SharedPreferences lockPrefs() {
		// The application context opens the same LOCAL_PASSWORD file that the activities use.
		return RuntimeEnvironment.getApplication().getSharedPreferences("LOCAL_PASSWORD", Context.MODE_PRIVATE);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static boolean broadcast(String action) {
		// Every broadcast sent so far is searched, so a send from any earlier step counts.
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (action.equals(sent.getAction())) {
				return true;
			}
		}
		return false;
	}
}
