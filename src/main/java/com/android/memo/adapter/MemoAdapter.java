/*
 * Binds a list of memo rows, each a map keyed by MemoItemMessage's constants, to list item views,
 * and handles edit and delete taps on each row. getView copies one row's map into a single shared
 * MemoItemMessage, which also holds that row's child views, and then fills those views from it: a
 * relative time label, a title, text read from a file on external storage, recording and photo
 * icons, and a checkbox whose state comes from mDeleteList. A delete first copies the row into the
 * same holder so removeAll can erase its files, then removes the database rows and the list entry
 * and refreshes the list.
 */
package com.android.memo.adapter;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.memo.DB.MemoDao;
import com.android.memo.DB.MemoHelper;
import com.android.memo.MemoActivity;
import com.android.memo.R;
import com.android.memo.common.Common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class MemoAdapter extends BaseAdapter {
	// 显示的数据
	private List<Map<String, Object>> mList;
	private Context mContext;
	/**
	 * One holder is shared by all rows, so its data and view fields reflect whichever row was
	 * bound or deleted last.
	 */
	private MemoItemMessage mMemoItemMessage;

	// 删除的memo_id
	private List<Integer> mDeleteList;
	/**
	 * Deletes a memo's database rows and looks up its photo paths.
	 */
	private MemoDao mMemoDao;

	/**
	 * Returns the adapter's own list, so ids added to it show as checked on the next bind.
	 */
	public List<Integer> getmDeleteList() {
		return mDeleteList;
	}

	public void setmDeleteList(List<Integer> mDeleteList) {
		this.mDeleteList = mDeleteList;
	}

	/**
	 * Each map must hold every MemoItemMessage key that getView reads.
	 */
	public List<Map<String, Object>> getmList() {
		return mList;
	}

	/**
	 * Only swaps the reference; the list view is not told to redraw here.
	 */
	public void setmList(List<Map<String, Object>> mList) {
		this.mList = mList;
	}

	/**
	 * The list is kept by reference, so removals in the delete handler also change the caller's
	 * list.
	 */
	public MemoAdapter(Context content, List<Map<String, Object>> list) {
		mContext = content;
		mMemoDao = new MemoDao(mContext);
		mList = list;
		mMemoItemMessage = new MemoItemMessage();
	}

	public int getCount() {
		// A null list counts as zero rows.
		return mList != null ? mList.size() : 0;
	}

	public Map<String, Object> getItem(int position) {
		return mList.get(position);
	}

	public long getItemId(int position) {
		// The row index doubles as the id, so ids shift after a row is removed.
		return position;
	}

	public View getView(final int position, View convertView, final ViewGroup parent) {
		// A recycled view is reused as is; only a null one is inflated fresh from memo_item.
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.memo_item, null);
		}

		// Child views are looked up on every call rather than taken from the tag, so the shared
		// holder points at this row's views while it is filled.
		mMemoItemMessage.mMemoDate = (TextView) convertView.findViewById(R.id.memo_item_date);
		mMemoItemMessage.mMemoTitle = (TextView) convertView.findViewById(R.id.memo_item_title);
		mMemoItemMessage.mMemoCheck = (CheckBox) convertView.findViewById(R.id.memo_item_check);
		mMemoItemMessage.mMemoContent = (TextView) convertView.findViewById(R.id.memo_item_content);
		mMemoItemMessage.mMemoNotText = (LinearLayout) convertView.findViewById(R.id.memo_item_not_text);
		mMemoItemMessage.mMemoRecording = (ImageView) convertView.findViewById(R.id.memo_item_recording);
		mMemoItemMessage.mMemoPhoto = (ImageView) convertView.findViewById(R.id.memo_item_photo);
		mMemoItemMessage.mMemoEdit = (LinearLayout) convertView.findViewById(R.id.memo_item_edit);
		mMemoItemMessage.mMemoDelete = (LinearLayout) convertView.findViewById(R.id.memo_item_delete);

		mMemoItemMessage.mMemoEdit.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent();
				ComponentName cn = new ComponentName("com.android.memo", "com.android.memo.MemoEditActivity");
				intent.setComponent(cn);
				// The id of the row bound at this position is passed to the edit screen under the
				// Common.ID key.
				intent.putExtra(Common.ID, (Integer) getItem(position).get(MemoItemMessage.ID));
				mContext.startActivity(intent);
			}
		});

		mMemoItemMessage.mMemoDelete.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Builds a confirm dialog from delete_dialog; OK performs the delete, and cancel
				// only closes it.
				LinearLayout ll = (LinearLayout) View.inflate(mContext, R.layout.delete_dialog, null);
				final Dialog dialog = new Dialog(mContext, R.style.dialog);
				dialog.setContentView(ll);

				dialog.show();

				TextView ok = (TextView) ll.findViewById(R.id.delete_ok);
				TextView cancel = (TextView) ll.findViewById(R.id.delete_cancel);

				ok.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {
						// 删除文件前载入当前条目的数据
						Map<String, Object> item = getItem(position);
						mMemoItemMessage.setId((Integer) item.get(MemoItemMessage.ID));
						mMemoItemMessage.setContent((String) item.get(MemoItemMessage.CONTENT));
						mMemoItemMessage.setContent_has((Integer) item.get(MemoItemMessage.CONTENT_HAS) == 1);
						mMemoItemMessage.setPhoto_has((Integer) item.get(MemoItemMessage.PHOTO_HAS) == 1);
						mMemoItemMessage.setRecording((String) item.get(MemoItemMessage.RECORDING));
						mMemoItemMessage.setRecording_has((Integer) item.get(MemoItemMessage.RECORDING_HAS) == 1);
						// Files go first because removeAll finds photo paths through
						// getAllPhotoData, which reads the database before deletePhoto runs.
						removeAll();
						mMemoDao.deleteMemo((Integer) getItem(position).get(MemoItemMessage.ID));
						mMemoDao.deletePhoto((Integer) getItem(position).get(MemoItemMessage.ID));

						// Removing by index shifts later rows down; notifyDataSetChanged rebinds
						// them so that their listeners capture the new positions.
						mList.remove(position);

						// When the last memo is gone the activity swaps its layout; the context
						// must be a MemoActivity for this cast to succeed.
						if (mList.size() == 0) {
							((MemoActivity)mContext).setLayout();
						}

						notifyDataSetChanged();
						Toast.makeText(mContext, R.string.delete_memo_ok, Toast.LENGTH_LONG).show();
						dialog.dismiss();
					}
				});

				cancel.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {
						dialog.dismiss();
					}
				});

			}
		});

		// Loads this row's values into the shared holder; the branches below read from it rather
		// than from the map.
		mMemoItemMessage.setId((Integer) getItem(position).get(MemoItemMessage.ID));
		mMemoItemMessage.setDate((String) getItem(position).get(MemoItemMessage.DATE));
		mMemoItemMessage.setTime((String) getItem(position).get(MemoItemMessage.TIME));
		mMemoItemMessage.setTitle((String) getItem(position).get(MemoItemMessage.TITLE));
		mMemoItemMessage.setTitle_has((Integer) getItem(position).get(MemoItemMessage.TITLE_HAS) == 1);
		mMemoItemMessage.setContent((String) getItem(position).get(MemoItemMessage.CONTENT));
		mMemoItemMessage.setContent_has((Integer) getItem(position).get(MemoItemMessage.CONTENT_HAS) == 1);
		mMemoItemMessage.setPhoto_has((Integer) getItem(position).get(MemoItemMessage.PHOTO_HAS) == 1);
		mMemoItemMessage.setRecording((String) getItem(position).get(MemoItemMessage.RECORDING));
		mMemoItemMessage.setRecording_has((Integer) getItem(position).get(MemoItemMessage.RECORDING_HAS) == 1);

		// The checkbox shows only when CHECK_SHOW is true, and it is then checked exactly when
		// this memo's id is in mDeleteList. Example: with list [4, 9] and id 9, the first pass
		// unchecks, the second checks and breaks.
		if ((Boolean) getItem(position).get(MemoItemMessage.CHECK_SHOW)) {
			mMemoItemMessage.mMemoCheck.setVisibility(CheckBox.VISIBLE);

			if (mDeleteList.size() > 0) {
				for (Integer deleteId : mDeleteList) {
					if (deleteId == mMemoItemMessage.getId()) {
						mMemoItemMessage.mMemoCheck.setChecked(true);
						break;
					} else {
						mMemoItemMessage.mMemoCheck.setChecked(false);
					}
				}
			} else {
				mMemoItemMessage.mMemoCheck.setChecked(false);
			}
		} else {
			mMemoItemMessage.mMemoCheck.setVisibility(CheckBox.INVISIBLE);
		}

		// Stored dates follow this pattern, so characters 5 to 7 are the month and 8 to 10 the
		// day, which the day label uses.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());
		Date datetime = null;
		try {
			datetime = formatter.parse(mMemoItemMessage.getDate());
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// Splits the age into whole days, leftover hours and leftover minutes. Example: an age of
		// 2 h 10 min gives days 0, hours 2, minutes 10, so the hours label shows 2.
		long diff = curDate.getTime() - datetime.getTime();
		long days = diff / (1000 * 60 * 60 * 24);
		long hours = (diff - days * (1000 * 60 * 60 * 24)) / (1000 * 60 * 60);
		long minutes = (diff - days * (1000 * 60 * 60 * 24) - hours * (1000 * 60 * 60)) / (1000 * 60);

		// An age of a day or more shows month and day; otherwise hours, then minutes above 5, and
		// 0 to 5 minutes shows memo_now; a negative minute count from a date ahead of the clock
		// falls back to month and day.
		if (days > 0) {
			mMemoItemMessage.mMemoDate.setText(String.format(mContext.getResources().getString(R.string.memo_days), mMemoItemMessage.getDate().substring(5, 7),
					mMemoItemMessage.getDate().substring(8, 10)));
		} else if (hours > 0) {
			mMemoItemMessage.mMemoDate.setText(String.format(mContext.getResources().getString(R.string.memo_hours), hours));
		} else if (minutes > 5) {
			mMemoItemMessage.mMemoDate.setText(String.format(mContext.getResources().getString(R.string.memo_minutes), minutes));
		} else if (minutes >= 0) {
			mMemoItemMessage.mMemoDate.setText(R.string.memo_now);
		} else {
			mMemoItemMessage.mMemoDate.setText(String.format(mContext.getResources().getString(R.string.memo_days), mMemoItemMessage.getDate().substring(5, 7),
					mMemoItemMessage.getDate().substring(8, 10)));
		}

		if (mMemoItemMessage.isTitle_has()) {
			mMemoItemMessage.mMemoTitle.setText(mMemoItemMessage.getTitle());
		} else {
			mMemoItemMessage.mMemoTitle.setText(null);
		}

		if (mMemoItemMessage.isContent_has()) {
			mMemoItemMessage.mMemoContent.setVisibility(TextView.VISIBLE);
			// content holds a file name relative to the app folder on external storage, and the
			// row shows that file's text.
			String filePath = Common.getSDPath() + "/" + Common.FolderName + mMemoItemMessage.getContent();
			mMemoItemMessage.mMemoContent.setText(Common.readFileSdcard(filePath));
		} else {
			mMemoItemMessage.mMemoContent.setVisibility(TextView.GONE);
		}

		// The media strip is visible if either a recording or a photo exists; the two icons are
		// then toggled separately.
		if (mMemoItemMessage.isRecording_has() || mMemoItemMessage.isPhoto_has()) {
			mMemoItemMessage.mMemoNotText.setVisibility(LinearLayout.VISIBLE);
		} else {
			mMemoItemMessage.mMemoNotText.setVisibility(LinearLayout.GONE);
		}

		if (mMemoItemMessage.isRecording_has()) {
			mMemoItemMessage.mMemoRecording.setVisibility(ImageView.VISIBLE);
		} else {
			mMemoItemMessage.mMemoRecording.setVisibility(ImageView.GONE);
		}

		if (mMemoItemMessage.isPhoto_has()) {
			mMemoItemMessage.mMemoPhoto.setVisibility(ImageView.VISIBLE);
		} else {
			mMemoItemMessage.mMemoPhoto.setVisibility(ImageView.GONE);
		}

		// Resets any scroll offset a recycled view may still carry.
		convertView.scrollTo(0, 0);

		// The tag is the shared holder, so reading it later gives the most recently bound row, not
		// necessarily this one.
		convertView.setTag(mMemoItemMessage);
		return convertView;
	}

	/**
	 * Deletes the files of the memo currently in mMemoItemMessage: its recording, its text file,
	 * and every photo listed in the database for its id. Photo paths get an extra "/" after
	 * FolderName, unlike the other two.
	 */
	public void removeAll() {
		if (mMemoItemMessage.isRecording_has()) {
			String RecordingPath = Common.getSDPath() + "/" + Common.FolderName + mMemoItemMessage.getRecording();
			Common.deleteFile(RecordingPath);
		}

		if (mMemoItemMessage.isContent_has()) {
			String ContentPath = Common.getSDPath() + "/" + Common.FolderName + mMemoItemMessage.getContent();
			Common.deleteFile(ContentPath);
		}

		if (mMemoItemMessage.isPhoto_has()) {
			String PhotoPath = "";
			Cursor cursor = mMemoDao.getAllPhotoData(mMemoItemMessage.getId());
			// Deletes the file for each photo row returned; an empty cursor deletes nothing but is
			// still closed.
			if (cursor.moveToFirst()) {
				do {
					PhotoPath = Common.getSDPath() + "/" + Common.FolderName + "/" + cursor.getString(MemoHelper.COLUMN_PHOTO_PATH_NUM);
					Common.deleteFile(PhotoPath);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
	}
}
