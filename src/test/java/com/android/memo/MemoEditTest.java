/*
 * Robolectric tests for creating, showing, editing and deleting memos, driven from the list screen
 * into the edit and show screens. Helpers open the edit screen for a new memo or a stored row,
 * return photos as camera bitmaps or content URIs, and check stored photo rows, thumbnail colours
 * and files in the memo folder. Memo 0's files are 0_TextName.txt, 0_PlayName.amr and 0_<n>.jpg,
 * and each test checks that these files and the database rows change together.
 */
package com.android.memo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.memo.DB.MemoDao;
import com.android.memo.DB.MemoHelper;
import com.android.memo.common.Common;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.TimeUnit;

public class MemoEditTest extends MemoTestBase {
	private ActivityController<MemoActivity> list;
	private MemoEditActivity edit;

	/** The list's add button opens the edit screen. */
	private void openAdd() {
		list = launch();
		click(list.get(), R.id.memo_add_image);
		// The add button only starts an Intent, so follow builds the edit activity from the intent
		// that the list started.
		edit = follow(list.get(), MemoEditActivity.class).get();
	}

	/** A row's Edit opens the edit screen for a stored memo. */
	private void openEdit(int position) {
		list = launch();
		// Lets the list load its rows before a row's edit view is clicked.
		idle();
		ListView rows = (ListView) list.get().findViewById(R.id.memo_list);
		rows.getChildAt(position).findViewById(R.id.memo_item_edit).performClick();
		edit = follow(list.get(), MemoEditActivity.class).get();
	}

	/** Tapping the first row opens the show screen. */
	private MemoShowActivity openShow() {
		list = launch();
		idle();
		ListView rows = (ListView) list.get().findViewById(R.id.memo_list);
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		return follow(list.get(), MemoShowActivity.class).get();
	}

	private void type(int id, String text) {
		((EditText) edit.findViewById(id)).setText(text);
	}

	private Cursor row(int id) {
		Cursor cursor = new MemoDao(context).getMemoData(id);
		// Returns null when memo id has no row, so assertNull(row(id)) checks that the memo was
		// not stored or was deleted.
		return cursor.moveToFirst() ? cursor : null;
	}

	/** Checks that memo 0's stored photo rows name these files, in this order. */
	private void assertPhotoRows(String... names) {
		Cursor photo = new MemoDao(context).getAllPhotoData(0);
		for (String name : names) {
			// Checks each expected name in order, then requires that no extra photo row follows.
			assertTrue(photo.moveToNext());
			assertEquals(name, photo.getString(MemoHelper.COLUMN_PHOTO_PATH_NUM));
		}
		assertFalse(photo.moveToNext());
	}

	/** Checks that a thumbnail shows this colour, give or take the JPEG's loss. */
	private static void assertShows(int color, View thumbnail) {
		// Reads the centre pixel of the 8x8 bitmap kept in the thumbnail's tag. The summed channel
		// error must stay under 30, which allows for JPEG loss.
		int shown = ((Bitmap) thumbnail.findViewById(R.id.photo).getTag()).getPixel(4, 4);
		assertTrue(Math.abs(Color.red(shown) - Color.red(color)) + Math.abs(Color.green(shown) - Color.green(color))
				+ Math.abs(Color.blue(shown) - Color.blue(color)) < 30);
	}

	private LinearLayout photos() {
		return (LinearLayout) edit.findViewById(R.id.memo_photo_linear_list);
	}

	/** The camera hands back a "data" bitmap. */
	private void cameraPhoto() {
		click(edit, R.id.add_photo);
		clickDialog(R.id.add_photo_camera);
		Intent request = shadowOf(edit).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
		// The camera result carries the picture as an 8x8 bitmap in the "data" extra, not as a
		// URI.
		Intent data = new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		shadowOf(edit).receiveResult(request, Activity.RESULT_OK, data);
	}

	private static byte[] jpeg(int color) {
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// Produces real JPEG bytes that BitmapFactory can decode, filled with one colour so
		// thumbnails can be told apart later.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		return jpeg.toByteArray();
	}

	/** The gallery hands back a content URI whose stream holds bytes. */
	private void galleryPhoto(byte[] bytes) {
		uriPhoto(R.id.add_photo_gallery, Intent.ACTION_PICK, bytes);
	}

	/** The dialog's button starts action, which hands back a content URI whose stream holds bytes. */
	private void uriPhoto(int button, String action, byte[] bytes) {
		click(edit, R.id.add_photo);
		clickDialog(button);
		Intent request = shadowOf(edit).getNextStartedActivity();
		assertEquals(action, request.getAction());
		Uri uri = Uri.parse("content://media/external/images/media/7");
		// Registers the bytes under the URI, so the activity's ContentResolver returns them when
		// it opens the picked image.
		shadowOf(context.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
		shadowOf(edit).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
	}

	@Test
	public void addSavesRowAndTextAndListShowsIt() {
		openAdd();
		assertEquals(string(R.string.memo_add_text), text(edit.getWindow().getDecorView(), R.id.memo_add_text));
		type(R.id.memo_title_edit, "title");
		type(R.id.memo_message_edit, "hello");
		click(edit, R.id.memo_edit_ok);
		assertEquals(string(R.string.add_memo_ok), ShadowToast.getTextOfLatestToast());
		assertTrue(edit.isFinishing());
		assertEquals("hello", Common.readFileSdcard(folder() + "/0_TextName.txt"));

		list.pause().resume();
		idle();
		ListView rows = (ListView) list.get().findViewById(R.id.memo_list);
		assertEquals("title", text(rows.getChildAt(0), R.id.memo_item_title));
		assertEquals("hello", text(rows.getChildAt(0), R.id.memo_item_content));
	}

	@Test
	public void okWithNothingEnteredSavesNothing() {
		openAdd();
		type(R.id.memo_title_edit, "only a title");
		click(edit, R.id.memo_edit_ok);
		assertEquals(string(R.string.memo_toast), ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
		assertNull(row(0));
	}

	@Test
	public void showDisplaysMemoPhotosAndRecordingThenEdits() throws Exception {
		seed(0, 10, "shown", "its text", true);
		MemoShowActivity show = openShow();
		View root = show.getWindow().getDecorView();
		assertEquals("shown", text(root, R.id.memo_title_edit));
		assertEquals("its text", text(root, R.id.memo_message_edit));
		assertTrue(text(root, R.id.memo_date).startsWith(string(R.string.add_date)));
		assertEquals(View.VISIBLE, show.findViewById(R.id.memo_linear_button).getVisibility());
		assertEquals(string(R.string.memo_seconds, 3), text(root, R.id.memo_recording_time));

		LinearLayout photoList = (LinearLayout) show.findViewById(R.id.memo_photo_linear_list);
		assertEquals(1, photoList.getChildCount());
		photoList.getChildAt(0).findViewById(R.id.photo).performClick();
		View big = show.findViewById(R.id.memo_big_image);
		assertEquals(View.VISIBLE, big.getVisibility());
		big.performClick();
		assertEquals(View.GONE, big.getVisibility());
		photoList.getChildAt(0).findViewById(R.id.photo).performClick();
		show.onBackPressed();
		assertEquals(View.GONE, big.getVisibility());
		assertFalse(show.isFinishing());

		click(show, R.id.memo_edit);
		Intent intent = shadowOf(show).getNextStartedActivity();
		assertEquals(MemoEditActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(0, intent.getIntExtra(Common.ID, -1));
	}

	@Test
	public void editLoadsMemoAndCompleteUpdatesIt() throws Exception {
		seed(0, 10, "before", "old text", true);
		openEdit(0);
		assertEquals("before", ((EditText) edit.findViewById(R.id.memo_title_edit)).getText().toString());
		assertEquals("old text", ((EditText) edit.findViewById(R.id.memo_message_edit)).getText().toString());
		assertEquals(1, photos().getChildCount());
		assertEquals(View.VISIBLE, edit.findViewById(R.id.memo_linear_recording).getVisibility());

		type(R.id.memo_message_edit, "new text");
		click(edit, R.id.memo_edit_complete);
		assertEquals(string(R.string.edit_memo_ok), ShadowToast.getTextOfLatestToast());
		Cursor row = row(0);
		assertEquals(1, row.getInt(MemoHelper.COLUMN_DATE_CHANGE_NUM));
		assertEquals(1, row.getInt(MemoHelper.COLUMN_PHOTO_HAS_NUM));
		assertEquals(3, row.getInt(MemoHelper.COLUMN_RECORDING_LENGTH_NUM));
		assertEquals("new text", Common.readFileSdcard(folder() + "/0_TextName.txt"));
	}

	@Test
	public void clearingTextOfEditedMemoStoresNoText() throws Exception {
		seed(0, 10, "title", "old text", true);
		openEdit(0);
		type(R.id.memo_message_edit, "");
		click(edit, R.id.memo_edit_complete);
		assertEquals(0, row(0).getInt(MemoHelper.COLUMN_CONTENT_HAS_NUM));
	}

	@Test
	public void backWithChangesAsksAndCancelDiscardsNewMemo() {
		openAdd();
		type(R.id.memo_title_edit, "draft");
		cameraPhoto();
		assertTrue(new File(folder(), "0_0.jpg").exists());
		click(edit, R.id.memo_edit_back);
		clickDialog(R.id.back_cancel);
		assertTrue(edit.isFinishing());
		assertFalse(new File(folder(), "0_0.jpg").exists());
		assertNull(row(0));
	}

	@Test
	public void backWithTypedTextOnlyAsksAndOkSavesNewMemo() {
		openAdd();
		type(R.id.memo_message_edit, "remember the milk");
		click(edit, R.id.memo_edit_back);
		assertFalse(edit.isFinishing());
		clickDialog(R.id.back_ok);
		assertEquals(string(R.string.add_memo_ok), ShadowToast.getTextOfLatestToast());
		assertEquals("remember the milk", Common.readFileSdcard(folder() + "/0_TextName.txt"));
		assertEquals(1, row(0).getInt(MemoHelper.COLUMN_CONTENT_HAS_NUM));
	}

	@Test
	public void backOnEditRestoresBackupOrSaves() throws Exception {
		seed(0, 10, "title", "text", true);
		openEdit(0);
		photos().getChildAt(0).findViewById(R.id.photo_delete).performClick();
		assertFalse(new File(folder(), "0_0.jpg").exists());
		edit.onBackPressed();
		assertEquals(string(R.string.memo_edit_dialog_message),
				text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.back_message));
		clickDialog(R.id.back_cancel);
		assertTrue(new File(folder(), "0_0.jpg").exists());
		assertEquals(1, row(0).getInt(MemoHelper.COLUMN_PHOTO_HAS_NUM));

		openEdit(0);
		type(R.id.memo_title_edit, "renamed");
		edit.onBackPressed();
		clickDialog(R.id.back_ok);
		assertEquals(string(R.string.edit_memo_ok), ShadowToast.getTextOfLatestToast());
		assertEquals("renamed", row(0).getString(MemoHelper.COLUMN_TITLE_NUM));
	}

	@Test
	public void deleteOnEditRemovesRowsAndFiles() throws Exception {
		seed(0, 10, "title", "text", true);
		openEdit(0);
		click(edit, R.id.memo_edit_delete);
		clickDialog(R.id.delete_ok);
		assertEquals(string(R.string.delete_memo_ok), ShadowToast.getTextOfLatestToast());
		assertNull(row(0));
		assertFalse(new MemoDao(context).getAllPhotoData(0).moveToFirst());
		for (String name : new String[] { "0_TextName.txt", "0_PlayName.amr", "0_0.jpg" }) {
			assertFalse(name, new File(folder(), name).exists());
		}
	}

	@Test
	public void photosFromGalleryAndCameraShowAndDelete() {
		openAdd();
		galleryPhoto(jpeg(Color.BLACK));
		cameraPhoto();
		assertTrue(new File(folder(), "0_0.jpg").exists());
		assertTrue(new File(folder(), "0_1.jpg").exists());
		assertEquals(2, photos().getChildCount());

		photos().getChildAt(1).findViewById(R.id.photo).performClick();
		assertEquals(View.VISIBLE, edit.findViewById(R.id.memo_big_image).getVisibility());
		edit.onBackPressed();
		assertEquals(View.GONE, edit.findViewById(R.id.memo_big_image).getVisibility());

		photos().getChildAt(0).findViewById(R.id.photo_delete).performClick();
		assertEquals(1, photos().getChildCount());
		assertFalse(new File(folder(), "0_0.jpg").exists());
		click(edit, R.id.memo_edit_ok);
		assertPhotoRows("0_1.jpg");
	}

	@Test
	public void deletingPhotoInLaterEditRemovesItsOwnFile() {
		openAdd();
		cameraPhoto();
		cameraPhoto();
		cameraPhoto();
		click(edit, R.id.memo_edit_ok);
		openEdit(0);
		photos().getChildAt(0).findViewById(R.id.photo_delete).performClick();
		click(edit, R.id.memo_edit_complete);
		openEdit(0);
		photos().getChildAt(1).findViewById(R.id.photo_delete).performClick();
		click(edit, R.id.memo_edit_complete);
		assertFalse(new File(folder(), "0_2.jpg").exists());
		assertTrue(new File(folder(), "0_1.jpg").exists());
		assertPhotoRows("0_1.jpg");
	}

	@Test
	public void photosAddedInLaterEditShowAfterEarlierOnes() {
		openAdd();
		galleryPhoto(jpeg(Color.RED));
		galleryPhoto(jpeg(Color.GREEN));
		galleryPhoto(jpeg(Color.BLUE));
		click(edit, R.id.memo_edit_ok);
		openEdit(0);
		photos().getChildAt(0).findViewById(R.id.photo_delete).performClick();
		photos().getChildAt(0).findViewById(R.id.photo_delete).performClick();
		click(edit, R.id.memo_edit_complete);
		openEdit(0);
		galleryPhoto(jpeg(Color.YELLOW));
		click(edit, R.id.memo_edit_complete);

		MemoShowActivity show = openShow();
		LinearLayout photoList = (LinearLayout) show.findViewById(R.id.memo_photo_linear_list);
		assertEquals(2, photoList.getChildCount());
		assertShows(Color.BLUE, photoList.getChildAt(0));
		assertShows(Color.YELLOW, photoList.getChildAt(1));
	}

	@Test
	public void photoAddedInLaterEditNeverTakesAStoredName() {
		openAdd();
		for (int i = 0; i < 4; i++) {
			galleryPhoto(jpeg(Color.RED));
		}
		click(edit, R.id.memo_edit_ok);
		openEdit(0);
		for (int i = 0; i < 3; i++) {
			photos().getChildAt(0).findViewById(R.id.photo_delete).performClick();
		}
		click(edit, R.id.memo_edit_complete);
		openEdit(0);
		galleryPhoto(jpeg(Color.GREEN));
		galleryPhoto(jpeg(Color.GREEN));
		click(edit, R.id.memo_edit_complete);
		openEdit(0);
		photos().getChildAt(1).findViewById(R.id.photo_delete).performClick();
		click(edit, R.id.memo_edit_complete);
		openEdit(0);
		galleryPhoto(jpeg(Color.BLUE));
		click(edit, R.id.memo_edit_complete);
		assertPhotoRows("0_3.jpg", "0_2.jpg", "0_4.jpg");
		openEdit(0);
		assertShows(Color.RED, photos().getChildAt(0));
	}

	@Test
	public void undecodableImageShowsOpenImageFailed() {
		openAdd();
		galleryPhoto("not an image".getBytes());
		assertEquals(string(R.string.open_image_failed), ShadowToast.getTextOfLatestToast());
		// a camera that hands back a content URI
		ShadowToast.reset();
		uriPhoto(R.id.add_photo_camera, MediaStore.ACTION_IMAGE_CAPTURE, "not an image".getBytes());
		assertEquals(string(R.string.open_image_failed), ShadowToast.getTextOfLatestToast());
		assertEquals(0, photos().getChildCount());
		assertFalse(new File(folder(), "0_0.jpg").exists());
	}

	@Test
	public void rotationKeepsPhotoIdsSoDeleteRemovesTheRightFile() {
		openAdd();
		cameraPhoto();
		cameraPhoto();
		photos().getChildAt(0).findViewById(R.id.photo_delete).performClick();
		edit.onConfigurationChanged(new Configuration(edit.getResources().getConfiguration()));
		photos().getChildAt(0).findViewById(R.id.photo_delete).performClick();
		assertEquals(0, photos().getChildCount());
		assertFalse(new File(folder(), "0_1.jpg").exists());
	}

	@Test
	public void recordingShowsLengthPlaysAndDeletes() throws Exception {
		openAdd();
		click(edit, R.id.memo_recording);
		assertEquals(string(R.string.memo_recording_end), text(edit.getWindow().getDecorView(), R.id.memo_recording_text));
		// the microphone's file, where the device writes it
		String voice = folder() + "/0_PlayName.amr";
		Common.writeFileSdcard(voice, "voice");
		// Waits a little over a second between the start and stop taps, so the recording length is
		// 1 second.
		Thread.sleep(1100);
		click(edit, R.id.memo_recording);
		assertEquals(View.VISIBLE, edit.findViewById(R.id.memo_linear_recording).getVisibility());
		assertEquals(string(R.string.memo_seconds, 1), text(edit.getWindow().getDecorView(), R.id.memo_recording_time));

		// Gives the player a 2000 ms duration for this file so playback can run.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice), new ShadowMediaPlayer.MediaInfo(2000, 0));
		ImageView icon = (ImageView) edit.findViewById(R.id.icon_voice);
		click(edit, R.id.memo_recording_play);
		assertEquals(R.drawable.icon_voice1, shadowOf(icon.getDrawable()).getCreatedFromResId());
		// After 200 ms the icon animation moves from the first frame to the second. After a second
		// tap and another 200 ms it shows the third.
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		assertEquals(R.drawable.icon_voice2, shadowOf(icon.getDrawable()).getCreatedFromResId());
		click(edit, R.id.memo_recording_play);
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		assertEquals(R.drawable.icon_voice3, shadowOf(icon.getDrawable()).getCreatedFromResId());

		edit.findViewById(R.id.memo_recording_play).performLongClick();
		clickDialog(R.id.voice_delete_ok);
		assertFalse(new File(voice).exists());
		assertEquals(View.GONE, edit.findViewById(R.id.memo_linear_recording).getVisibility());
		assertEquals(string(R.string.delete_voice_ok), ShadowToast.getTextOfLatestToast());
	}
}
