package com.valtebex.yfhybus;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valtebex.yfhybus.DB.DBHelper;
import com.valtebex.yfhybus.global.BusCommon;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Start-up, account and profile jobs, each from where its user starts it, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	@Before
	public void server() throws Exception {
		AppHost.server();
	}

	@Test
	public void splashImportsTheBusDataThenGoesOn() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		AppHost.until("the splash to go on", welcome::isFinishing);
		AppHost.next(welcome, MainActivity.class);
		assertFalse(welcome.getSharedPreferences("bus_line_version", 0).getString("bus_line_version", "").isEmpty());
		SQLiteDatabase db = DBHelper.getInstance(welcome).getReadableDatabase();
		try (Cursor lines = db.rawQuery("select count(*) from " + com.valtebex.yfhybus.DB.BusLineTable.TABLE_NAME, null)) {
			assertTrue(lines.moveToFirst() && lines.getInt(0) > 0);
		}
	}

	@Test
	public void logInStoresTheUserAndAWrongPasswordShowsTheServersMessage() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		AppHost.type(login, R.id.username, "13800000000");
		AppHost.type(login, R.id.password, "654321");
		login.findViewById(R.id.login_btn).performClick();
		AppHost.until("the refusal", () -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		assertFalse(BusCommon.isLogin(login));

		AppHost.type(login, R.id.password, "123456");
		login.findViewById(R.id.login_btn).performClick();
		AppHost.until("the log-in", login::isFinishing);
		assertTrue(BusCommon.isLogin(login));
		assertNotNull(BusCommon.getLoginResult(login));
	}
}
