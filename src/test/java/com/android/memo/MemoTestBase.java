/*
 * Gives Robolectric tests a shared start: each test begins with storage reported as mounted and
 * the static search title cleared. launch opens MemoActivity from the launcher intent, and follow
 * opens the activity an earlier screen started after checking its class. The click helpers drain
 * the main looper after each press. seed writes a memo's files into folder() and records them
 * through MemoDao.
 */
package com.android.memo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.memo.DB.MemoDao;
import com.android.memo.common.Common;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Shared steps: an SD card is mounted, the app starts from its launcher, screens follow intents. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class MemoTestBase {
	protected Context context;

	@Before
	public void mountSdCard() {
		context = RuntimeEnvironment.getApplication();
		// Reports external storage as mounted to any code that checks its state during the test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// searchTitle is static, so it outlives a test; clearing it keeps a value set by one test
		// from changing the next.
		Common.searchTitle = null;
	}

	protected String folder() {
		// Joins the SD path and Common.FolderName with a slash; seed writes here and UpdateTest
		// expects the downloaded APK here.
		return Common.getSDPath() + "/" + Common.FolderName;
	}

	/** Starts the app as the launcher does. */
	protected ActivityController<MemoActivity> launch() {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.android.memo");
		// setup() takes the activity through create, start, resume and visible, so its views exist
		// on return.
		return Robolectric.buildActivity(MemoActivity.class, intent).setup();
	}

	/** Opens the screen that from last started, checking that it asked for cls. */
	protected <T extends Activity> ActivityController<T> follow(Activity from, Class<T> cls) {
		// getNextStartedActivity removes the intent it returns, so a second follow for the same
		// start finds nothing.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup();
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Drains the main looper so work the click posted has run before the caller checks
		// anything.
		idle();
	}

	/** Clicks a view of the dialog shown last. */
	protected static void clickDialog(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(id).performClick();
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected String string(int id, Object... args) {
		return context.getString(id, args);
	}

	/** Stores a memo with its files as the edit screen does, minutesAgo old. */
	protected void seed(int id, int minutesAgo, String title, String message, boolean media) throws Exception {
		// Example: minutesAgo 5 subtracts 5 × 60000 = 300000 ms from now; the L makes the product
		// long, so large minute counts cannot overflow int.
		String date = new SimpleDateFormat("yyyy-MM-dd HH: mm: ss")
				.format(new Date(System.currentTimeMillis() - minutesAgo * 60000L));
		MemoDao dao = new MemoDao(context);
		Common.isFolderExists(folder());
		// For id 7 the files are 7_TextName.txt and, with media, 7_PlayName.amr and 7_0.jpg.
		Common.writeFileSdcard(folder() + "/" + id + "_TextName.txt", message);
		if (media) {
			Common.writeFileSdcard(folder() + "/" + id + "_PlayName.amr", "voice");
			Common.saveFile(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), id + "_0.jpg", folder());
			dao.insertPhoto(id, id + "_0.jpg", id + "_0.jpg");
		}
		// The row is written only after its files exist, with paths relative to folder() that
		// begin with a slash.
		dao.insertMemo(id, date, title, true, "/" + id + "_TextName.txt", true,
				media, "/" + id + "_PlayName.amr", media, media ? 3 : 0);
	}
}
