/*
 * Robolectric tests for the memo list screen: row order and age text, swiping rows open, delete
 * mode, search with its history, and the about screen. Helpers let the main looper run before
 * reading the list, build row views straight from the adapter, swipe with real touch events, and
 * run searches through the title bar buttons.
 */
package com.android.memo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.StrictMode;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import com.android.memo.DB.MemoDao;
import com.android.memo.common.Common;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class MemoListTest extends MemoTestBase {
	private MemoActivity activity;

	private ListView list() {
		idle();
		return (ListView) activity.findViewById(R.id.memo_list);
	}

	private View row(int position) {
		ListView list = list();
		// Builds a fresh view from the adapter, so the row can be read even if it is not laid out
		// on screen.
		return list.getAdapter().getView(position, null, list);
	}

	private void tapRow(int position) {
		ListView list = list();
		list.performItemClick(list.getChildAt(position), position, position);
		idle();
	}

	private int visibility(int id) {
		return activity.findViewById(id).getVisibility();
	}

	private boolean stored(int id) {
		return new MemoDao(context).getMemoData(id).moveToFirst();
	}

	/** Swipes a row to the left with touch events. */
	private void swipe(View row) {
		ListView list = list();
		float y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		// Moves from x 250 to 40 in 10 ms steps, 210 pixels leftward, then lifts. This is enough
		// to pass the slop and the half-open threshold.
		float[] xs = { 250, 200, 120, 40 };
		for (int i = 0; i < xs.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, action, xs[i], y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 40, y, 0));
		idle();
	}

	private void search(String term) {
		((AutoCompleteTextView) activity.findViewById(R.id.memo_search_auto)).setText(term);
		click(activity, R.id.memo_search_text);
	}

	/** Searches each term and leaves it, then opens search mode again on the history list. */
	private ListView searchAll(String... terms) {
		// Each term is searched and then left with back, so it is added to the history.
		for (String term : terms) {
			click(activity, R.id.memo_search_image);
			search(term);
			click(activity, R.id.memo_back);
		}
		click(activity, R.id.memo_search_image);
		return (ListView) activity.findViewById(R.id.memo_history_list);
	}

	@Test
	public void listShowsMemosNewestFirstWithAgeTextAndIcons() throws Exception {
		activity = launch().get();
		assertEquals(View.VISIBLE, visibility(R.id.memo_no_list));
		assertEquals(string(R.string.memo_no_list), text(activity.getWindow().getDecorView(), R.id.memo_no_list));

		seed(0, 3 * 24 * 60, "old", "old text", true);
		seed(1, 125, "hours", "h", false);
		seed(2, 30, "minutes", "m", false);
		seed(3, 1, "now", "n", false);
		// the minute tick refreshes the rows; a cursor of the whole memo table left open is
		// reported when it is collected
		final AtomicInteger leaks = new AtomicInteger();
		// Counts StrictMode reports of leaked cursors whose query reads the whole memo table
		// ordered, which the minute-tick refresh runs.
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects()
				.penaltyListener(Runnable::run, v -> {
					if (String.valueOf(v.getMessage()).contains("FROM table_memo ORDER BY")) {
						leaks.incrementAndGet();
					}
				}).build());
		context.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		idle();
		// Garbage collection and finalization force any cursor left open to be reported before the
		// policy is reset.
		System.gc();
		System.runFinalization();
		StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
		assertEquals(0, leaks.get());

		assertEquals(4, list().getCount());
		assertEquals(View.GONE, visibility(R.id.memo_no_list));
		assertEquals("now", text(row(0), R.id.memo_item_title));
		assertEquals(string(R.string.memo_now), text(row(0), R.id.memo_item_date));
		assertEquals(string(R.string.memo_minutes, 30), text(row(1), R.id.memo_item_date));
		assertEquals(string(R.string.memo_hours, 2), text(row(2), R.id.memo_item_date));
		String old = new SimpleDateFormat("MM-dd").format(
				new Date(System.currentTimeMillis() - 3 * 24 * 3600000L));
		assertEquals(string(R.string.memo_days, old.substring(0, 2), old.substring(3)),
				text(row(3), R.id.memo_item_date));
		assertEquals("old text", text(row(3), R.id.memo_item_content));
		assertEquals(View.VISIBLE, row(3).findViewById(R.id.memo_item_recording).getVisibility());
		assertEquals(View.VISIBLE, row(3).findViewById(R.id.memo_item_photo).getVisibility());
		assertEquals(View.GONE, row(0).findViewById(R.id.memo_item_not_text).getVisibility());
	}

	@Test
	public void swipeShowsEditAndDeleteAndDeleteRemovesMemo() throws Exception {
		seed(0, 10, "swiped", "text", true);
		activity = launch().get();
		View row = list().getChildAt(0);
		swipe(row);
		View delete = row.findViewById(R.id.memo_item_delete);
		assertEquals(row.findViewById(R.id.memo_item_edit).getWidth() + delete.getWidth(), row.getScrollX());

		delete.performClick();
		clickDialog(R.id.delete_ok);
		assertFalse(stored(0));
		assertFalse(new File(folder(), "0_TextName.txt").exists());
		assertFalse(new File(folder(), "0_0.jpg").exists());
		assertEquals(string(R.string.delete_memo_ok), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, visibility(R.id.memo_no_list));
	}

	@Test
	public void swipeBackClosesRowAndDeleteModeHasNoSwipe() throws Exception {
		seed(0, 10, "a", "a", false);
		activity = launch().get();
		View row = list().getChildAt(0);
		swipe(row);
		assertTrue(row.getScrollX() > 0);
		// a touch on the list closes the open row
		long now = SystemClock.uptimeMillis();
		// The press is 300 pixels below the single row's top, on no row, so the open row closes.
		list().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, row.getTop() + 300, 0));
		assertEquals(0, row.getScrollX());

		click(activity, R.id.memo_delete_image);
		row = list().getChildAt(0);
		// In delete mode sliding is turned off, so the same swipe leaves the row shut.
		swipe(row);
		assertEquals(0, row.getScrollX());
	}

	@Test
	public void deleteModeSelectsRowsAndDeletesThem() throws Exception {
		seed(0, 20, "first", "a", false);
		seed(1, 10, "second", "b", false);
		activity = launch().get();
		click(activity, R.id.memo_delete_image);
		assertEquals(View.VISIBLE, visibility(R.id.memo_delete_mode));
		assertEquals(View.VISIBLE, list().getChildAt(0).findViewById(R.id.memo_item_check).getVisibility());

		click(activity, R.id.memo_check_all);
		assertEquals(string(R.string.memo_delete_num, 2), text(activity.getWindow().getDecorView(), R.id.memo_delete));
		assertEquals(string(R.string.memo_check_all_not), text(activity.getWindow().getDecorView(), R.id.memo_check_all));
		click(activity, R.id.memo_check_all);
		assertEquals(string(R.string.memo_delete_num, 0), text(activity.getWindow().getDecorView(), R.id.memo_delete));

		tapRow(0);
		assertEquals(string(R.string.memo_delete_num, 1), text(activity.getWindow().getDecorView(), R.id.memo_delete));
		// the minute tick keeps the selection
		context.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		idle();
		assertEquals(string(R.string.memo_delete_num, 1), text(activity.getWindow().getDecorView(), R.id.memo_delete));
		assertTrue(((CheckBox) list().getChildAt(0).findViewById(R.id.memo_item_check)).isChecked());
		click(activity, R.id.memo_delete);
		assertEquals(string(R.string.memo_delete_dialog_messages, 1),
				text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.memo_delete_message));
		clickDialog(R.id.delete_ok);
		assertFalse(stored(1));
		assertTrue(stored(0));
		assertEquals(View.GONE, visibility(R.id.memo_delete_mode));
		assertEquals(1, list().getCount());
	}

	@Test
	public void deleteModeMistakesDoNothing() throws Exception {
		activity = launch().get();
		click(activity, R.id.memo_delete_image);
		assertEquals(View.GONE, visibility(R.id.memo_delete_mode));

		seed(0, 10, "kept", "a", false);
		// setLayout reloads the list so the memo seeded after launch appears.
		activity.setLayout();
		click(activity, R.id.memo_delete_image);
		click(activity, R.id.memo_delete);
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(stored(0));
	}

	@Test
	public void searchFiltersByTitleOrTextAndBackClearsIt() throws Exception {
		seed(0, 20, "apple", "red fruit", false);
		seed(1, 10, "banana", "yellow fruit", false);
		activity = launch().get();
		click(activity, R.id.memo_search_image);
		assertEquals(View.VISIBLE, visibility(R.id.memo_search_auto));

		// an empty term does nothing
		search("  ");
		assertEquals(View.VISIBLE, visibility(R.id.memo_search_auto));
		assertNull(Common.searchTitle);

		AutoCompleteTextView auto = (AutoCompleteTextView) activity.findViewById(R.id.memo_search_auto);
		auto.setText("yellow");
		auto.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idle();
		assertEquals(1, list().getCount());
		assertEquals("banana", text(row(0), R.id.memo_item_title));
		assertEquals("yellow", text(activity.getWindow().getDecorView(), R.id.memo_title));

		click(activity, R.id.memo_back);
		assertNull(Common.searchTitle);
		assertEquals(2, list().getCount());

		click(activity, R.id.memo_search_image);
		search("apple");
		assertEquals(1, list().getCount());
		assertEquals("apple", text(row(0), R.id.memo_item_title));
	}

	@Test
	public void searchHistoryIsNewestFirstWithoutRepeatsAndClears() throws Exception {
		seed(0, 20, "apple", "x", false);
		seed(1, 10, "banana", "y", false);
		activity = launch().get();
		ListView history = searchAll("apple", "banana", "apple");
		assertEquals(3, history.getCount()); // two entries and the clear button
		View first = history.getAdapter().getView(0, null, history);
		assertEquals("banana", text(first, R.id.memo_history));
		assertEquals("apple", text(history.getAdapter().getView(1, null, history), R.id.memo_history));
		AutoCompleteTextView auto = (AutoCompleteTextView) activity.findViewById(R.id.memo_search_auto);
		assertEquals(2, auto.getAdapter().getCount());

		history.performItemClick(first, 0, 0);
		idle();
		assertEquals("banana", Common.searchTitle);
		assertEquals(1, list().getCount());

		click(activity, R.id.memo_back);
		click(activity, R.id.memo_search_image);
		View clear = history.getAdapter().getView(2, null, history);
		clear.performClick();
		idle();
		assertEquals(1, history.getCount());
		assertEquals(string(R.string.memo_no_history), ((Button) clear).getText().toString());
		assertNull(auto.getAdapter());
	}

	@Test
	public void searchHistoryKeepsTermThatEndsAnotherEntry() throws Exception {
		seed(0, 20, "soymilk", "x", false);
		seed(1, 10, "milk", "y", false);
		activity = launch().get();
		ListView history = searchAll("soymilk", "milk");
		assertEquals(3, history.getCount()); // two entries and the clear button
		assertEquals("milk", text(history.getAdapter().getView(0, null, history), R.id.memo_history));
		assertEquals(2, ((AutoCompleteTextView) activity.findViewById(R.id.memo_search_auto)).getAdapter().getCount());
	}

	@Test
	public void aboutShowsVersionNameFromPlainListOnly() throws Exception {
		activity = launch().get();
		click(activity, R.id.title_goto_version);
		AboutUsActivity about = follow(activity, AboutUsActivity.class).get();
		assertEquals(string(R.string.about_us_version_name, "1.0"), text(about.getWindow().getDecorView(), R.id.version_up));
		click(about, R.id.about_us_back);
		assertTrue(about.isFinishing());

		Common.searchTitle = "x";
		activity.setLayout();
		click(activity, R.id.title_goto_version);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void aboutPhoneRowOpensDialer() {
		activity = launch().get();
		click(activity, R.id.title_goto_version);
		AboutUsActivity about = follow(activity, AboutUsActivity.class).get();
		click(about, R.id.phone_linear);
		Intent dial = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + string(R.string.about_us_phone_num), dial.getDataString());
	}
}
