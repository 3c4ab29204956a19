/*
 * Drives the app through Robolectric as a user would: it launches from the launcher intent, types
 * into the search box, clicks buttons and list rows, and then follows each started activity by
 * resolving its intent through the manifest. Searches and the list-all button run a background
 * load behind a progress dialog. awaitLoad polls that dialog and idles the main looper so the
 * load's result gets bound to the list. The web screen tests feed events straight to the WebView's
 * shadow clients to check back navigation, error toasts and window progress.
 */
package com.evrevex.devpocket.php;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/**
	 * Base URL of the pages shipped under assets/html; expected URLs append a page file name to
	 * it.
	 */
	private static final String PAGES = "file:///android_asset/html/";

	/** Starts the activity that the manifest resolves for the intent, as Android would. */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> T start(Intent intent) throws Exception
	{
		// Resolving through the package manager makes a test fail when the manifest declares no
		// activity for the intent, instead of building the class directly.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		assertNotNull("no activity answers " + intent, info);
		Class<T> type = (Class<T>) Class.forName(info.activityInfo.name);
		// setup() takes the activity through create, start and resume, so its views exist and
		// accept clicks.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static MainActivity launch() throws Exception
	{
		return start(RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.evrevex.devpocket.php"));
	}

	/** Follows the intent that the activity started last. */
	private static <T extends Activity> T follow(Activity from) throws Exception
	{
		// Reading the next started intent consumes it from the shadow's queue, so each call
		// follows the next unread start.
		return start(shadowOf(from).getNextStartedActivity());
	}

	/** Waits for the background load behind the progress dialog, then runs its result on the main thread. */
	private static void awaitLoad() throws InterruptedException
	{
		// The most recent dialog is the progress dialog opened by the load that was just
		// triggered.
		Dialog dialog = ShadowDialog.getLatestDialog();
		// This polls up to 1000 times at 10 ms, about ten seconds; each idle runs whatever the
		// background work has posted, which is what dismisses the dialog.
		for (int i = 0; i < 1000 && dialog.isShowing(); i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(dialog.isShowing());
	}

	private static void search(MainActivity main, String query) throws InterruptedException
	{
		main.<EditText>findViewById(R.id.search_box).setText(query);
		main.findViewById(R.id.search).performClick();
		awaitLoad();
	}

	private static List<String> rows(MainActivity main)
	{
		ListView list = main.getListView();
		ListAdapter adapter = list.getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			names.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.item_name)).getText().toString());
		return names;
	}

	private static String total(MainActivity main)
	{
		return main.<TextView>findViewById(R.id.tot_rec).getText().toString();
	}

	private static String asset(Activity activity, String path) throws Exception
	{
		try (InputStream in = activity.getAssets().open(path))
		{
			// The "\\A" delimiter matches only at the start of input, so next() returns the whole
			// asset as one token; an empty asset throws NoSuchElementException.
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}

	private static WebViewEngine openContents() throws Exception
	{
		MainActivity main = launch();
		main.findViewById(R.id.content_btn).performClick();
		return follow(main);
	}

	private static boolean enter(MainActivity main)
	{
		// The return value says whether the box consumed the key, which the tests assert.
		return main.findViewById(R.id.search_box).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	@Test
	public void launcherStartsTheMainScreen() throws Exception
	{
		MainActivity main = launch();
		for (int id : new int[] {R.id.search_box, R.id.search, R.id.content_btn, R.id.alldat_btn, R.id.about_btn, R.id.tot_rec, android.R.id.list})
			assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
	}

	@Test
	public void searchButtonListsMatchingLinesCaseInsensitivelyAndReplacesTheList() throws Exception
	{
		MainActivity main = launch();
		search(main, "array");
		assertEquals(List.of("array_push", "in_array"), rows(main));
		assertEquals("Total found: 2", total(main));

		// the bound rows stay as they are until the next run's result comes back to the main thread
		main.<EditText>findViewById(R.id.search_box).setText("date");
		main.findViewById(R.id.search).performClick();
		// The sleep never idles the main looper, so no posted result can have run however far the
		// background work got.
		Thread.sleep(1500);
		assertEquals(List.of("array_push", "in_array"), rows(main));
		awaitLoad();
		assertEquals(List.of("date"), rows(main));

		// "str-replace" stands only in the url part of its line
		search(main, "STR-REPLACE");
		assertEquals(List.of("str_replace"), rows(main));
		assertEquals("Total found: 1", total(main));
	}

	@Test
	public void enterSearchesAndIsConsumed() throws Exception
	{
		MainActivity main = launch();
		main.<EditText>findViewById(R.id.search_box).setText("date");
		assertTrue(enter(main));
		awaitLoad();
		assertEquals(List.of("date"), rows(main));
	}

	@Test
	public void emptyQueryShowsAToastAndLoadsNothing() throws Exception
	{
		MainActivity main = launch();
		main.findViewById(R.id.search).performClick();
		assertEquals("Please insert value to search...", ShadowToast.getTextOfLatestToast());
		assertTrue(enter(main));
		// Enter on an empty box shows a second toast. No dialog and no adapter prove that neither
		// path started a load.
		assertEquals(2, ShadowToast.shownToastCount());
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(main.getListAdapter());
	}

	@Test
	public void allListsEveryLineAndTheNextSearchFiltersAgain() throws Exception
	{
		MainActivity main = launch();
		EditText box = main.findViewById(R.id.search_box);
		box.setText("str");
		main.findViewById(R.id.alldat_btn).performClick();
		awaitLoad();
		// List-all clears the box and lists all 6 data lines, whatever the box held.
		assertEquals("", box.getText().toString());
		assertEquals(6, rows(main).size());
		assertEquals("Total found: 6", total(main));

		// After list-all, a new search filters the full data again and does not filter the 6 shown
		// rows.
		search(main, "str");
		assertEquals(List.of("strlen", "str_replace"), rows(main));
	}

	@Test
	public void rowOpensItsShippedPage() throws Exception
	{
		MainActivity main = launch();
		search(main, "explode");
		// Row 0 is clicked with no view and id 0; only the position matters to the handler.
		main.getListView().performItemClick(null, 0, 0);
		WebViewEngine engine = follow(main);
		assertEquals(PAGES + "function.explode.html", shadowOf(engine.webview).getLastLoadedUrl());
		// The URL alone proves nothing about the file, so its shipped content is checked too.
		assertTrue(asset(engine, "html/function.explode.html").contains("explode"));
	}

	@Test
	public void contentsOpensTheIndexThatLinksEveryPage() throws Exception
	{
		WebViewEngine engine = openContents();
		assertEquals(PAGES + "index.html", shadowOf(engine.webview).getLastLoadedUrl());
		String index = asset(engine, "html/index.html");
		Scanner lines = new Scanner(engine.getResources().openRawResource(R.raw.temp_laklkjasdiwqkdsjlakxdjflcofujlslajerflfjkshdlfjreh), "UTF-8");
		while (lines.hasNextLine())
		{
			// The second "_RRR_"-separated field of each raw line names a page. The index must
			// link it, and asset() throws when the file is missing, so every listed page must
			// ship.
			String page = lines.nextLine().split("_RRR_")[1] + ".html";
			assertTrue(page, index.contains("href=\"" + page + "\""));
			asset(engine, "html/" + page);
		}
	}

	@Test
	public void aboutOpensTheAboutScreen() throws Exception
	{
		MainActivity main = launch();
		main.findViewById(R.id.about_btn).performClick();
		Activity about = follow(main);
		assertTrue(about instanceof About);
	}

	private static void back(Activity activity)
	{
		// A full press, down then up, as a hardware key sends it.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backWalksThePageHistoryThenCloses() throws Exception
	{
		WebViewEngine engine = openContents();
		WebView web = engine.webview;
		// the pages a real WebView records as the index loads and a link on it is followed
		shadowOf(web).pushEntryToHistory(PAGES + "index.html");
		shadowOf(web).pushEntryToHistory(PAGES + "function.date.html");
		// With an earlier entry in history, the first back only steps to the index. With none
		// left, the second back closes the activity.
		back(engine);
		assertEquals(PAGES + "index.html", web.getUrl());
		assertFalse(engine.isFinishing());
		back(engine);
		assertTrue(engine.isFinishing());
	}

	@Test
	public void loadErrorShowsItsDescriptionAndStays() throws Exception
	{
		WebViewEngine engine = openContents();
		// Only the description is expected in the toast, after the "Sorry..! " prefix; the code
		// and URL do not appear.
		shadowOf(engine.webview).getWebViewClient().onReceivedError(engine.webview, -1, "net::ERR_FAILED", PAGES + "x.html");
		assertEquals("Sorry..! net::ERR_FAILED", ShadowToast.getTextOfLatestToast());
		assertFalse(engine.isFinishing());
	}

	@Test
	public void pageProgressDrivesTheWindowProgressBar() throws Exception
	{
		WebViewEngine engine = openContents();
		shadowOf(engine.webview).getWebChromeClient().onProgressChanged(engine.webview, 42);
		// The framework's horizontal progress bar sits in the window decor under this internal id
		// name.
		int id = Resources.getSystem().getIdentifier("progress_horizontal", "id", "android");
		// Window progress runs from 0 to 10000, so page progress from 0 to 100 is scaled by 100:
		// 42 × 100 = 4200.
		assertEquals(4200, engine.getWindow().getDecorView().<ProgressBar>findViewById(id).getProgress());
	}
}
