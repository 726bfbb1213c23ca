/*
 * Runs the app's activities under Robolectric and drives them as a user would, by typing into
 * fields and clicking views. It then checks the outcome in shared preferences, the bus line
 * database, toasts, dialogs and the intents each screen starts. AppHost supplies the server and
 * the steps between screens. The private helpers at the end register users, mark the guide as
 * seen, fill the profile form and make test pictures. Several tests reuse newUser and signUp, so a
 * change to the register screen affects the profile, password and log-in tests alike.
 */
package com.valtebex.yfhybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valtebex.yfhybus.DB.DBHelper;
import com.valtebex.yfhybus.entity.User;
import com.valtebex.yfhybus.global.BusCommon;
import com.valtebex.yfhybus.global.FeatureFunction;
import com.valtebex.yfhybus.global.MD5;
import com.valtebex.yfhybus.service.PushService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** Start-up, account and profile jobs, each from where its user starts it, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	@Before
	public void server() throws Exception {
		AppHost.server();
	}

	@After
	public void quiet() {
		AppHost.quiet();
	}

	@Test
	public void splashImportsTheBusDataThenGoesOn() {
		// A first start with no stored version imports the data before the splash finishes.
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		AppHost.until("the splash to go on", welcome::isFinishing);
		AppHost.next(welcome, MainActivity.class);
		// The import stores a non-empty bus line version and at least one row in the bus line
		// table.
		assertFalse(welcome.getSharedPreferences("bus_line_version", 0).getString("bus_line_version", "").isEmpty());
		SQLiteDatabase db = DBHelper.getInstance(welcome).getReadableDatabase();
		try (Cursor lines = db.rawQuery("select count(*) from " + com.valtebex.yfhybus.DB.BusLineTable.TABLE_NAME, null)) {
			assertTrue(lines.moveToFirst() && lines.getInt(0) > 0);
		}

		// The next start finds the data current and goes straight on.
		WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		AppHost.until("the second start to go on", again::isFinishing);
		AppHost.next(again, MainActivity.class);

		// A start whose unpacked text file is gone keeps the data and leaves the version unsaved, to load again.
		String version = again.getSharedPreferences("bus_line_version", 0).getString("bus_line_version", "");
		// Blanking the stored version makes the next start load the data again.
		again.getSharedPreferences("bus_line_version", 0).edit().putString("bus_line_version", "").commit();
		List<Runnable> tasks = new ArrayList<>();
		// Async tasks are queued in tasks instead of being run, so each one runs by hand and the
		// test can act between them.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		WelcomeActivity third = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		AppHost.until("the download", () -> !tasks.isEmpty());
		// The first queued task runs here and the second just after; the text file named after the
		// version is deleted only then, so the import finds it gone.
		tasks.remove(0).run();
		AppHost.until("the unzipping", () -> !tasks.isEmpty());
		tasks.remove(0).run();
		assertTrue(new File(Environment.getExternalStorageDirectory(), "BusLineData/" + version + ".txt").delete());
		AppHost.elapse(2000);
		AppHost.until("the third start to go on", third::isFinishing);
		// The version stays blank, while the rows from the first import remain.
		assertEquals("", third.getSharedPreferences("bus_line_version", 0).getString("bus_line_version", ""));
		try (Cursor lines = db.rawQuery("select count(*) from " + com.valtebex.yfhybus.DB.BusLineTable.TABLE_NAME, null)) {
			assertTrue(lines.moveToFirst() && lines.getInt(0) > 0);
		}
	}

	@Test
	public void theGuideStoresTheVersionThenTheLogInFollows() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		GuideActivity guide = AppHost.next(main, GuideActivity.class);
		int pages = 0;
		// Each click turns a page, and the last click finishes the guide.
		while (!guide.isFinishing()) {
			guide.findViewById(R.id.guide_btn).performClick();
			pages++;
		}
		// Proves the guide had more than one page.
		assertTrue(pages > 1);
		// The guide records the current app version code under app_version, the same key guideSeen
		// writes.
		assertEquals(FeatureFunction.getAppVersion(guide),
				guide.getSharedPreferences("version_shared", 0).getInt("app_version", 0));
		AppHost.result(main, guide);
		// With no user logged in, the main screen goes on to the log-in after the guide.
		AppHost.next(main, LoginActivity.class);
	}

	@Test
	public void anOlderAppIsOfferedTheUpdate() throws Exception {
		AppHost.logIn("13800000000");
		guideSeen();
		// The installed app is older than the version the server holds.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "0.9";
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppHost.until("the update dialog", () -> updateDialog() != null);
		Dialog dialog = updateDialog();
		// The dialog shows the server's update log text.
		assertTrue(text(dialog.findViewById(R.id.updatelog)).startsWith("首个正式版本"));
		dialog.findViewById(R.id.okbtn).performClick();
		// One dialog only, and the tap closes it.
		assertNull(updateDialog());
		// Tapping OK opens the server's download path in a browser intent.
		Intent browser = shadowOf((Activity) main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// AppHost.server() is the base URL the download path is appended to.
		assertEquals(AppHost.server() + "Version/index/download", browser.getDataString());
	}

	@Test
	public void logInStoresTheUserAndAWrongPasswordShowsTheServersMessage() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// No field holds the focus yet: the check still runs.
		login.findViewById(R.id.login_btn).performClick();
		// Asserted with no waiting, so an empty username is refused on the device.
		assertEquals(login.getString(R.string.please_input_username), ShadowToast.getTextOfLatestToast());
		AppHost.type(login, R.id.username, "13800000000");
		AppHost.type(login, R.id.password, "654321");
		login.findViewById(R.id.login_btn).performClick();
		// The toast carries the server's own refusal text; the activity stays open and nothing is
		// stored.
		AppHost.until("the refusal", () -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		assertFalse(BusCommon.isLogin(login));

		AppHost.type(login, R.id.password, "123456");
		login.findViewById(R.id.login_btn).performClick();
		AppHost.until("the log-in", login::isFinishing);
		assertTrue(BusCommon.isLogin(login));
		assertNotNull(BusCommon.getLoginResult(login));
	}

	@Test
	public void registerFillsInTheSentCodeAndOpensTheProfileForm() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.register_btn).performClick();
		RegisterActivity register = AppHost.next(login, RegisterActivity.class);
		register.findViewById(R.id.register_item).performClick();
		UserProtocalActivity agreement = AppHost.next(register, UserProtocalActivity.class);
		// The agreement screen loads PROTOCAL_URL in its WebView.
		assertEquals(BusCommon.PROTOCAL_URL, shadowOf((WebView) agreement.findViewById(R.id.webview)).getLastLoadedUrl());

		CompleteActivity complete = signUp(register, AppHost.freshPhone());
		User user = BusCommon.getLoginResult(complete);
		// The profile form gets the same user that was stored at sign-up.
		assertEquals(user.uid, ((User) complete.getIntent().getSerializableExtra("user")).uid);
		// The stored password is the 32-character MD5 of the typed text, not the text itself.
		assertEquals(new MD5().get32MD5Str("abc123"), user.password);
	}

	@Test
	public void aForgottenPasswordIsResetWithTheSentCode() {
		String phone = newUser();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.forget_btn).performClick();
		ForgetPswActivity forget = AppHost.next(login, ForgetPswActivity.class);
		AppHost.type(forget, R.id.phone, phone);
		forget.findViewById(R.id.getcodebtn).performClick();
		EditText code = (EditText) forget.findViewById(R.id.verify_code);
		// Waits until the six-character code appears in the field.
		AppHost.until("the verify code", () -> code.length() == 6);
		AppHost.type(forget, R.id.password, "xyz789");
		AppHost.type(forget, R.id.confirmpwd, "xyz789");
		forget.findViewById(R.id.registerbtn).performClick();
		AppHost.until("the reset", () -> forget.getString(R.string.find_password_seccess).equals(ShadowToast.getTextOfLatestToast()));
		// The reset screen closes itself after its success toast.
		assertTrue(forget.isFinishing());

		// The same log-in screen, still open, now accepts the new password.
		AppHost.type(login, R.id.username, phone);
		AppHost.type(login, R.id.password, "xyz789");
		login.findViewById(R.id.login_btn).performClick();
		AppHost.until("the log-in with the new password", login::isFinishing);
	}

	@Test
	public void aNewUserCompletesTheProfileThenGetsTheTabs() throws Exception {
		newUser();
		guideSeen();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A new user has no profile yet, so MainActivity opens the profile form straight away.
		CompleteActivity complete = AppHost.next(main, CompleteActivity.class);
		// The form gets the stored user.
		assertEquals(BusCommon.getLoginResult(main).uid, ((User) complete.getIntent().getSerializableExtra("user")).uid);
		fillIn(complete, "阿青");

		// A gallery picture the media store holds no row for opens nothing.
		complete.findViewById(R.id.photo_front_layout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.gallery).performClick();
		// receiveResult answers the gallery intent that the dialog's gallery button started.
		shadowOf(complete).receiveResult(shadowOf(complete).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		// Nothing started means the rotate screen was never opened.
		assertNull(shadowOf(complete).getNextStartedActivity());

		// The ID card's front: picked from the gallery, turned a quarter, kept.
		complete.findViewById(R.id.photo_front_layout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.gallery).performClick();
		shadowOf(complete).receiveResult(shadowOf(complete).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picture("card.jpg", 400, 250))));
		RotateImageActivity rotate = AppHost.next(complete, RotateImageActivity.class);
		// One rotate-right click before confirming.
		rotate.findViewById(R.id.imageviewer_imageview_rotateright).performClick();
		rotate.findViewById(R.id.right_text_btn).performClick();
		AppHost.result(complete, rotate);
		// The confirmed picture is now shown in photo_front.
		assertNotNull(((ImageView) complete.findViewById(R.id.photo_front)).getDrawable());

		complete.findViewById(R.id.right_text_btn).performClick();
		AppHost.until("the profile to be saved", complete::isFinishing);
		User user = BusCommon.getLoginResult(main);
		assertEquals("阿青", user.nickname);
		// The second entry of the sex list, picked in fillIn, is stored as 2.
		assertEquals(2, user.sex);
		assertFalse(user.IDCardPictureup.isEmpty());
		// Back on the tabs, the profile is not asked for again.
		AppHost.result(main, complete);
		// Nothing started means main does not ask for the profile again.
		assertNull(shadowOf((Activity) main).getNextStartedActivity());
	}

	@Test
	public void editingTheProfileRefreshesTheProfileTabAndTheAvatarOpensFullScreen() throws Exception {
		newUser();
		ProfileTab profile = Robolectric.buildActivity(ProfileTab.class).setup().get();
		assertEquals("", text(profile.findViewById(R.id.years)));
		profile.findViewById(R.id.profileLayout).performClick();
		EditProfileActivity edit = AppHost.next(profile, EditProfileActivity.class);
		fillIn(edit, "阿青");

		// A new avatar: picked from the gallery, then cropped by the system.
		edit.findViewById(R.id.headerlayout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.gallery).performClick();
		shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picture("me.jpg", 300, 300))));
		Intent crop = shadowOf(edit).getNextStartedActivity();
		// After a gallery pick, this form starts the system crop action, not the rotate screen.
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop result carries the bitmap itself in the data extra.
		shadowOf(edit).receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(180, 180, Bitmap.Config.ARGB_8888)));

		edit.findViewById(R.id.right_text_btn).performClick();
		// The profile tab updates itself once the edit is saved.
		AppHost.until("the profile tab to show the change", () -> "阿青".equals(text(profile.findViewById(R.id.nickname))));
		assertTrue(edit.isFinishing());
		// With the 1990 birthday saved, an age is now shown.
		assertTrue(text(profile.findViewById(R.id.years)).length() > 0);

		String avatar = BusCommon.getLoginResult(profile).headimg;
		assertFalse(avatar.isEmpty());
		profile.findViewById(R.id.header).performClick();
		ShowImageActivity image = AppHost.next(profile, ShowImageActivity.class);
		// The full-screen viewer gets the stored avatar URL as imageurl.
		assertEquals(avatar, image.getIntent().getStringExtra("imageurl"));
	}

	@Test
	public void theProfileTabShowsTheUserAndOpensItsRows() {
		AppHost.logIn("13800000001");
		ProfileTab profile = Robolectric.buildActivity(ProfileTab.class).setup().get();
		assertEquals("小王", text(profile.findViewById(R.id.nickname)));
		// Checks the sex icon was set from the female_icon resource id.
		assertEquals(R.drawable.female_icon,
				shadowOf(((ImageView) profile.findViewById(R.id.sexicon)).getDrawable()).getCreatedFromResId());
		// The points total ends with the user's 20, after the label.
		assertTrue(text(profile.findViewById(R.id.all_integral)).endsWith("20"));
		// No birthday is known, so no age is shown.
		assertEquals("", text(profile.findViewById(R.id.years)));

		// rows[i] must open screens[i], so the two arrays keep the same order and length.
		int[] rows = { R.id.profileLayout, R.id.vip_layout, R.id.order_layout, R.id.pay_layout, R.id.consume_layout,
				R.id.notificationlayout, R.id.settinglayout };
		Class<?>[] screens = { EditProfileActivity.class, CardTabActivity.class, OrderLineDetailActivity.class,
				BusPayRecordActivity.class, CardConsumeListActivity.class, NotifyActivity.class, SettingActivity.class };
		for (int i = 0; i < rows.length; i++) {
			profile.findViewById(rows[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void settingsOpenPasswordFeedbackHelpAndCheckTheVersion() {
		AppHost.logIn("13800000000");
		ProfileTab profile = Robolectric.buildActivity(ProfileTab.class).setup().get();
		profile.findViewById(R.id.settinglayout).performClick();
		SettingActivity setting = AppHost.next(profile, SettingActivity.class);
		// The version row shows the installed version name.
		assertEquals(FeatureFunction.getAppVersionName(setting), text(setting.findViewById(R.id.version)));

		setting.findViewById(R.id.modifylayout).performClick();
		AppHost.next(setting, ModifyPwdActivity.class);
		setting.findViewById(R.id.feedbacklayout).performClick();
		AppHost.next(setting, FeedBackActivity.class);
		setting.findViewById(R.id.helplayout).performClick();
		UserProtocalActivity help = AppHost.next(setting, UserProtocalActivity.class);
		assertEquals(BusCommon.HELP_URL, shadowOf((WebView) help.findViewById(R.id.webview)).getLastLoadedUrl());

		// The server holds the app's own version.
		setting.findViewById(R.id.checkupgradelayout).performClick();
		// Unlike anOlderAppIsOfferedTheUpdate, the installed version is left as it is, so the
		// answer is the no_version toast.
		AppHost.until("the answer", () -> setting.getString(R.string.no_version).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void changingThePasswordChecksTheOldOneFirst() {
		String phone = newUser();
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		setting.findViewById(R.id.modifylayout).performClick();
		ModifyPwdActivity modify = AppHost.next(setting, ModifyPwdActivity.class);
		AppHost.type(modify, R.id.old_pwd, "abc124");
		AppHost.type(modify, R.id.password, "xyz789");
		AppHost.type(modify, R.id.confirmpwd, "xyz789");
		modify.findViewById(R.id.modifybtn).performClick();
		// The wrong old password gives input_old_pwd_fail straight after the click, with no wait.
		assertEquals(modify.getString(R.string.input_old_pwd_fail), ShadowToast.getTextOfLatestToast());

		AppHost.type(modify, R.id.old_pwd, "abc123");
		modify.findViewById(R.id.modifybtn).performClick();
		AppHost.until("the change", modify::isFinishing);
		// The stored user now holds the MD5 of the new password.
		assertEquals(new MD5().get32MD5Str("xyz789"), BusCommon.getLoginResult(modify).password);

		// A fresh log-in screen shows the new password is accepted.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		AppHost.type(login, R.id.username, phone);
		AppHost.type(login, R.id.password, "xyz789");
		login.findViewById(R.id.login_btn).performClick();
		AppHost.until("the log-in with the new password", login::isFinishing);
	}

	@Test
	public void feedbackIsSentButNotEmpty() {
		AppHost.logIn("13800000000");
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		setting.findViewById(R.id.feedbacklayout).performClick();
		FeedBackActivity feedback = AppHost.next(setting, FeedBackActivity.class);
		// An empty message is refused and the screen stays open.
		feedback.findViewById(R.id.sure).performClick();
		assertEquals(feedback.getString(R.string.input_feedback_content), ShadowToast.getTextOfLatestToast());
		assertFalse(feedback.isFinishing());

		AppHost.type(feedback, R.id.content, "晚上的车能再多一些吗");
		feedback.findViewById(R.id.sure).performClick();
		AppHost.until("the thanks", () -> feedback.getString(R.string.feedback_success).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(feedback.isFinishing());
	}

	@Test
	public void logOutInTheSettingsThenAnotherUserLogsInToFreshTabs() {
		AppHost.logIn("13800000000");
		guideSeen();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Showing tab 2 makes the tab host create the profile activity, so it can be fetched by
		// MainActivity.PROFILE.
		main.getTabHost().setCurrentTab(2);
		ProfileTab profile = (ProfileTab) main.getLocalActivityManager().getActivity(MainActivity.PROFILE);
		profile.findViewById(R.id.settinglayout).performClick();
		SettingActivity setting = AppHost.next(profile, SettingActivity.class);
		setting.findViewById(R.id.logout).performClick();
		// Log-out ends with main starting the next screen.
		AppHost.until("the log-in screen", () -> shadowOf((Activity) main).peekNextStartedActivity() != null);
		assertTrue(setting.isFinishing());
		assertFalse(BusCommon.isLogin(main));
		// Log-out also stops PushService.
		assertEquals(PushService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());

		LoginActivity login = AppHost.next(main, LoginActivity.class);
		AppHost.type(login, R.id.username, "13800000001");
		AppHost.type(login, R.id.password, "123456");
		login.findViewById(R.id.login_btn).performClick();
		AppHost.until("the log-in", login::isFinishing);
		// The log-in result goes back to main; the checks below show the tabs then hold the new
		// user's data.
		AppHost.result(main, login);
		main.getTabHost().setCurrentTab(2);
		AppHost.until("the new user's tabs", () -> "小王".equals(text(main.getLocalActivityManager()
				.getActivity(MainActivity.PROFILE).findViewById(R.id.nickname))));
		// The exchange tab shows the same points total as the profile tab, with the label first.
		assertEquals(main.getString(R.string.integral) + "20",
				text(main.getLocalActivityManager().getActivity(MainActivity.EXCHANGE).findViewById(R.id.all_integral)));
	}

	/** Registers a new user through the log-in and register screens; the user is then stored. Password abc123. */
	private static String newUser() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.register_btn).performClick();
		String phone = AppHost.freshPhone();
		signUp(AppHost.next(login, RegisterActivity.class), phone);
		return phone;
	}

	/** Asks the code (the app fills it in), types the password, agrees and registers; returns the profile form it opens. */
	private static CompleteActivity signUp(RegisterActivity register, String phone) {
		AppHost.type(register, R.id.phone, phone);
		// Not before the agreement is ticked.
		assertFalse(register.findViewById(R.id.registerbtn).isEnabled());
		register.findViewById(R.id.getcodebtn).performClick();
		EditText code = (EditText) register.findViewById(R.id.verify_code);
		AppHost.until("the verify code", () -> code.length() == 6);
		AppHost.type(register, R.id.password, "abc123");
		AppHost.type(register, R.id.confirmpwd, "abc123");
		// Ticking the agreement is what lets registerbtn work.
		register.findViewById(R.id.readregister).performClick();
		register.findViewById(R.id.registerbtn).performClick();
		// Registration is done when the register screen starts the profile form.
		AppHost.until("the registration", () -> shadowOf(register).peekNextStartedActivity() != null);
		return AppHost.next(register, CompleteActivity.class);
	}

	/** The guide was seen for this version, so MainActivity goes on without it. */
	private static void guideSeen() {
		// app_version holds the version code, as the guide stores it.
		RuntimeEnvironment.getApplication().getSharedPreferences("version_shared", 0).edit()
				.putInt("app_version", FeatureFunction.getAppVersion(RuntimeEnvironment.getApplication())).commit();
	}

	/** Types the nickname, picks the female sex and a birthday in 1990 on the profile form. */
	private static void fillIn(Activity form, String nickname) {
		AppHost.type(form, R.id.nickname, nickname);
		form.findViewById(R.id.sexlayout).performClick();
		ListView sexes = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		// Position 1 is the second sex in the list; the new-user test reads it back as sex 2.
		sexes.performItemClick(null, 1, 1);
		form.findViewById(R.id.birthdaylayout).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0, so 4 is May and the field reads 1990-05-01.
		picker.updateDate(1990, 4, 1);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.until("the birthday", () -> "1990-05-01".equals(text(form.findViewById(R.id.birthday))));
	}

	/** A JPEG in the pictures folder, as a gallery holds it. */
	private static File picture(String name, int width, int height) throws IOException {
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
		// Creates the pictures folder if it is missing; the result is ignored.
		file.getParentFile().mkdirs();
		// A plain black image of the given size, written with the JVM's ImageIO.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
		return file;
	}

	private static Dialog updateDialog() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Only a showing dialog counts, so this returns null once OK has dismissed it.
			if (dialog.isShowing() && dialog.findViewById(R.id.updatelog) != null) {
				return dialog;
			}
		}
		return null;
	}

	private static String text(View view) {
		// Throws ClassCastException for a view that is not a TextView.
		return ((TextView) view).getText().toString();
	}

	private static <T extends View> T find(View view, Class<T> type) {
		// Depth-first: the view itself first, then its children in order; the first match wins,
		// and null means none was found.
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
