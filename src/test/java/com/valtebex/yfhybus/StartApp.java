/*
 * Drives one whole run of the app under Robolectric with native drawing: AppHost.launch takes a
 * launcher Intent and returns the MainActivity it reaches, and the test then waits, through
 * AppHost.until, for the bus tab's list to fill. A position is then given through PushService and
 * AppHost.locate, the list is refreshed by hand, and the test waits until the row count differs
 * from the count it had before any position. Last, the decor view is drawn into a PNG and walked
 * by collect for its visible texts. The only assertion is that some text was found.
 */
package com.valtebex.yfhybus;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.valtebex.yfhybus.global.BusCommon;
import com.valtebex.yfhybus.service.PushService;
import com.valtebex.yfhybus.widget.MyPullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start (README): the launcher opens WelcomeActivity against the stub server; it goes on into
 * MainActivity, the guide and the log-in, then the five tabs with the bus tab in front. Saves the
 * front window as target/start.png and prints the texts on it. Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		System.out.println("stub server at " + AppHost.server());
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.valtebex.yfhybus", WelcomeActivity.class.getName());
		MainActivity main = AppHost.launch(launcher);
		// The bus tab is a child activity kept by MainActivity's LocalActivityManager under
		// MainActivity.APPLICATION, so it can only be reached once the group and tab shadows let
		// the platform classes run.
		BusTabActivity bus = (BusTabActivity) main.getLocalActivityManager().getActivity(MainActivity.APPLICATION);
		MyPullToRefreshListView container = (MyPullToRefreshListView) bus.findViewById(R.id.container);
		ListView lines = container.getList();
		AppHost.until("the first list", () -> lines.getAdapter() != null && lines.getAdapter().getCount() > 0);
		// The row count before any position, kept so the later wait can tell the near-lines answer
		// from the first list; if both answers have the same count, that wait cannot see the
		// change.
		int unplaced = lines.getAdapter().getCount();
		// The position comes through PushService; then the user pulls the list down.
		AppHost.service(PushService.class);
		AppHost.locate(30.6637, 104.0723);
		// A latitude above zero counts as set, which holds for the 30.66 given above.
		AppHost.until("a position", () -> BusCommon.getCurrentLat(bus) > 0);
		container.clickrefresh();
		AppHost.until("the lines near the position", () -> lines.getAdapter().getCount() > 0 && lines.getAdapter().getCount() != unplaced);
		System.out.println(unplaced + " lines, then " + lines.getAdapter().getCount() + " near " + BusCommon.getCurrentLat(bus) + "," + BusCommon.getCurrentLng(bus));

		View window = main.getWindow().getDecorView();
		// After the waits the decor view has been laid out, so the bitmap takes the window's size;
		// a width or height of 0 would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		StringBuilder texts = new StringBuilder();
		collect(window, texts);
		System.out.println("front window (target/start.png):\n" + texts);
		assertTrue(texts.length() > 0);
		AppHost.quiet();
	}

	/**
	 * Depth-first walk that appends the text of each TextView with a non-empty text, indented two
	 * spaces, one per line; a view that is not VISIBLE is skipped together with all its children,
	 * so the texts of hidden tabs stay out, and buttons count too, being TextViews.
	 */
	private static void collect(View view, StringBuilder texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append("  ").append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
