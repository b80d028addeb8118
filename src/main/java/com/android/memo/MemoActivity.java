/*
 * Shows the stored memos as a list and switches the screen between three modes: normal browsing,
 * delete mode with multi-select, and search entry. Each mode change sets MemoMode and calls
 * setLayout, which toggles the title bar and lists and rebuilds the rows through creatList. The
 * rows come from MemoDao, filtered by the shared Common.searchTitle. Search history is one
 * comma-joined string in shared preferences: saveHistory writes it, and creatHistoryList and
 * initAutoComplete split it. Deletion collects memo ids in mDeleteList, asks for confirmation in a
 * dialog, and then removes each memo's files before its database rows.
 */
package com.android.memo;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.memo.DB.MemoDao;
import com.android.memo.DB.MemoHelper;
import com.android.memo.adapter.MemoAdapter;
import com.android.memo.adapter.MemoHistoryAdapter;
import com.android.memo.adapter.MemoItemMessage;
import com.android.memo.common.Common;
import com.android.memo.common.MemoListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 备忘列表页面
 */
public class MemoActivity extends Activity implements View.OnClickListener {

	public static final String MEMO_PACKAGE = "com.android.memo";
	public static final String MEMO_CLASS_EDIT = "com.android.memo.MemoEditActivity";
	public static final String MEMO_CLASS_SHOW = "com.android.memo.MemoShowActivity";
	public static final String MEMO_CLASS_ABOUT = "com.android.memo.AboutUsActivity";
	/**
	 * These three values are the only ones MemoMode takes, and setLayout, onBackPressed and the
	 * click handlers each switch on them.
	 */
	public static final int MEMO_MODE_USUALLY = 0;
	public static final int MEMO_MODE_DELETE = 1;
	public static final int MEMO_MODE_SEARCH = 2;

	private ImageView MemoAdd, MemoSearch, MemoBack;
	private ImageView MemoOneDelete, GotoVersion;
	private TextView MemoCancel, MemoText;
	private TextView MemoNoList, MemoSearchText;
	private LinearLayout MemoDeleteMode, TitleGotoVersion, llMemoAdd;
	private Button MemoCheckAll, MemoDelete, MemoClearHistory;
	private AutoCompleteTextView MemoAuto;
	private MemoListView MemoList;
	private ListView MemoHistoryList;
	/**
	 * oldMemoMode holds the mode that was active when search was opened. Submitting a search or
	 * picking a history entry restores it, so a search started from delete mode stays in delete
	 * mode.
	 */
	private int MemoMode, oldMemoMode;
	private MemoAdapter MemoAdapter;
	private MemoHistoryAdapter mMemoHistoryAdapter;
	private List<Map<String, Object>> mList;
	private List<Map<String, String>> mHistoryList;
	/**
	 * mAllList holds the ids of the rows creatList last produced, after filtering. mDeleteList
	 * holds the ids the user has ticked. Comparing their sizes decides the select-all label and
	 * whether delete mode can be entered.
	 */
	private List<Integer> mDeleteList, mAllList;
	private MemoDao mMemoDao;
	/**
	 * Set by creatList to one more than the largest memo id it has seen, and passed to the edit
	 * screen as the id for a new memo. It only ever grows. For example, with ids 3 and 7 it
	 * becomes 8.
	 */
	private int nextId = 0;
	private Dialog DeleteDialog;
	/**
	 * Format string for the delete button label. It is filled with the current selection count
	 * wherever mDeleteList changes.
	 */
	private String DeleteNum;
	/**
	 * Each minute tick refreshes the list, so the times shown in it stay up to date. In delete mode
	 * only the rows are redrawn, which keeps the selection. The receiver is registered in onCreate
	 * and unregistered in onDestroy.
	 */
	private BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// 分钟变化广播事件
			if ("android.intent.action.TIME_TICK".equals(intent.getAction())) {
				// 更新ListView显示的时间
				if (MemoMode == MEMO_MODE_DELETE) {
					MemoAdapter.notifyDataSetChanged();
				} else {
					setLayout();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_memo);
		MemoMode = MEMO_MODE_USUALLY;
		mDeleteList = new ArrayList<Integer>();
		mAllList = new ArrayList<Integer>();

		// 初始化控件
		MemoAdd = (ImageView) findViewById(R.id.memo_add_image);
		MemoSearch = (ImageView) findViewById(R.id.memo_search_image);
		MemoOneDelete = (ImageView) findViewById(R.id.memo_delete_image);
		MemoCancel = (TextView) findViewById(R.id.memo_cancel_text);
		MemoDeleteMode = (LinearLayout) findViewById(R.id.memo_delete_mode);
		MemoCheckAll = (Button) findViewById(R.id.memo_check_all);
		MemoDelete = (Button) findViewById(R.id.memo_delete);
		MemoList = (MemoListView) findViewById(R.id.memo_list);
		MemoHistoryList = (ListView) findViewById(R.id.memo_history_list);
		MemoText = (TextView) findViewById(R.id.memo_title);
		MemoBack = (ImageView) findViewById(R.id.memo_back);
		MemoAuto = (AutoCompleteTextView) findViewById(R.id.memo_search_auto);
		MemoSearchText = (TextView) findViewById(R.id.memo_search_text);
		// The clear-history button is inflated rather than found, because it is later added as a
		// footer of the history list instead of sitting in the activity layout.
		MemoClearHistory = (Button) View.inflate(MemoActivity.this,
				R.layout.clear_history_button, null);
		MemoNoList = (TextView) findViewById(R.id.memo_no_list);
		llMemoAdd = (LinearLayout) findViewById(R.id.memo_add);
		TitleGotoVersion = (LinearLayout) findViewById(R.id.title_goto_version);
		GotoVersion = (ImageView) findViewById(R.id.goto_version);
		// 初始化自动补全下拉框内容
		initAutoComplete("history", MemoAuto);

		// 监听事件
		MemoAdd.setOnClickListener(this);
		MemoSearch.setOnClickListener(this);
		MemoOneDelete.setOnClickListener(this);
		MemoCancel.setOnClickListener(this);
		MemoCheckAll.setOnClickListener(this);
		MemoDelete.setOnClickListener(this);
		MemoBack.setOnClickListener(this);
		MemoSearchText.setOnClickListener(this);
		TitleGotoVersion.setOnClickListener(this);
		// Submitting from the keyboard does the same as tapping the search text: it saves the
		// term, reloads the suggestions, applies the filter and returns to the previous mode.
		MemoAuto.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Both the IME search action and a hardware Enter key count as a submit. The event
				// is null for some IME actions, hence the null check.
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					String search = MemoAuto.getText().toString().trim();
					// Blank or whitespace-only input is ignored, so the screen stays in search
					// mode.
					if (search != null && !search.equals("")) {
						saveHistory("history", MemoAuto);
						initAutoComplete("history", MemoAuto);
						Common.searchTitle = search;
						MemoAuto.setText(null);
						MemoMode = oldMemoMode;
						setLayout();
					}
				}
				// Returning false lets the default editor action handling continue after the
				// search is applied.
				return false;
			}
		});
		MemoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Passing the clicked row as convertView returns that row bound to this position.
				// Its tag carries the memo id, which the click then acts on.
				View view1 = MemoAdapter.getView(position, view, null);
				MemoItemMessage mm = (MemoItemMessage) view1.getTag();
				int editId = mm.getId();
				if (MemoMode == MEMO_MODE_USUALLY) {
					Intent intent = new Intent();
					ComponentName cn = new ComponentName(MEMO_PACKAGE,
							MEMO_CLASS_SHOW);
					intent.setComponent(cn);
					intent.putExtra(Common.ID, editId);
					MemoActivity.this.startActivity(intent);
				} else if (MemoMode == MEMO_MODE_DELETE) {
					CheckBox checkBox = (CheckBox) view1
							.findViewById(R.id.memo_item_check);
					// Toggling keeps mDeleteList in step with the checkbox. A ticked row has its
					// id removed, and an unticked row has its id added.
					if (checkBox.isChecked()) {
						for (int i = 0; i < mDeleteList.size(); i++) {
							if (mDeleteList.get(i) == editId) {
								mDeleteList.remove(i);
								checkBox.setChecked(false);
							}
						}
					} else {
						mDeleteList.add(editId);
						checkBox.setChecked(true);
					}
					// Once every shown row is selected, the button offers to deselect all;
					// otherwise it offers to select all. For example, with 5 rows and 5 ticked the
					// label switches to the deselect text.
					if (mDeleteList.size() < mAllList.size()) {
						MemoCheckAll.setText(R.string.memo_check_all);
					} else {
						MemoCheckAll.setText(R.string.memo_check_all_not);
					}
					// With nothing selected the delete button is made unclickable. The onClick
					// handler also checks for an empty list before showing the dialog.
					if (mDeleteList.size() == 0) {
						MemoDelete.setClickable(false);
					} else {
						MemoDelete.setClickable(true);
					}
					MemoDelete.setText(String.format(DeleteNum,
							mDeleteList.size()));

				}
			}
		});
		MemoList.setItemsCanFocus(true);
		MemoClearHistory.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Storing null under "history" removes the key in SharedPreferences. Later reads
				// then get the memo_no_name default, which every reader treats as having no
				// history.
				SharedPreferences sp = getSharedPreferences("MemoSharedPreferences",
						MODE_PRIVATE);
				sp.edit().putString("history", null).commit();
				initAutoComplete("history", MemoAuto);
				setLayout();
			}
		});
		MemoHistoryList.addFooterView(MemoClearHistory);
		MemoHistoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The footer button is also a list item, at position getCount(), so this check
				// ignores taps on it.
				if (position < mMemoHistoryAdapter.getCount()) {
					MemoAuto.setText(null);
					TextView history = (TextView) view
							.findViewById(R.id.memo_history);
					Common.searchTitle = history.getText().toString().trim();
					MemoMode = oldMemoMode;
					setLayout();
				}
			}
		});

		// 获取数据库操作对象
		mMemoDao = new MemoDao(MemoActivity.this);
		// The DAO must exist before creatList runs, because creatList queries it on the next
		// lines.
		DeleteNum = getResources().getString(R.string.memo_delete_num);
		MemoMode = MEMO_MODE_USUALLY;
		mList = creatList();
		MemoAdapter = new MemoAdapter(MemoActivity.this, mList);
		MemoList.setAdapter(MemoAdapter);
		mHistoryList = creatHistoryList();
		mMemoHistoryAdapter = new MemoHistoryAdapter(MemoActivity.this,
				mHistoryList);
		MemoHistoryList.setAdapter(mMemoHistoryAdapter);

		// 注册广播
		IntentFilter intentFilter = new IntentFilter();
		// TIME_TICK is sent once a minute. It can only be received by a receiver registered in
		// code, which is why it is registered here rather than in the manifest.
		intentFilter.addAction("android.intent.action.TIME_TICK");
		registerReceiver(myBroadcastReceiver, intentFilter);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The list is rebuilt on every resume, so memos added or edited in the other screens
		// appear when the user returns.
		setLayout();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(myBroadcastReceiver);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.memo_add_image:
			// Starting a new memo drops any active search filter, so the full list is shown on
			// return.
			Common.searchTitle = null;
			Intent intent = new Intent();
			ComponentName cn = new ComponentName(MEMO_PACKAGE, MEMO_CLASS_EDIT);
			intent.setComponent(cn);
			intent.putExtra(Common.ID, nextId);
			startActivity(intent);
			break;

		case R.id.memo_search_image:
			// The current mode is remembered so that a completed search can return to it instead
			// of always going back to normal mode.
			oldMemoMode = MemoMode;
			MemoMode = MEMO_MODE_SEARCH;
			setLayout();
			break;

		case R.id.memo_search_text:
			String search = MemoAuto.getText().toString().trim();
			if (search != null && !search.equals("")) {
				saveHistory("history", MemoAuto);
				initAutoComplete("history", MemoAuto);
				Common.searchTitle = search;
				MemoAuto.setText(null);
				MemoMode = oldMemoMode;
				setLayout();
			}
			break;
		case R.id.memo_back:
		case R.id.memo_cancel_text:
			onBackPressed();
			break;
		case R.id.memo_delete_image:
			// Delete mode is entered only when at least one row is shown.
			if (mAllList.size() != 0) {
				MemoMode = MEMO_MODE_DELETE;
				setLayout();
			}
			break;
		case R.id.memo_check_all:
			// Selecting all copies every id in mAllList, so the selection matches exactly the rows
			// that pass the current filter. Deselecting empties it. The adapter is given the list
			// again and redrawn so the checkboxes follow.
			if (mDeleteList.size() < mAllList.size()) {
				mDeleteList.clear();
				for (int i = 0; i < mAllList.size(); i++) {
					mDeleteList.add(mAllList.get(i));
				}
				MemoAdapter.setmDeleteList(mDeleteList);
				MemoAdapter.notifyDataSetChanged();
				MemoCheckAll.setText(R.string.memo_check_all_not);
			} else {
				mDeleteList.clear();
				MemoAdapter.setmDeleteList(mDeleteList);
				MemoAdapter.notifyDataSetChanged();
				MemoCheckAll.setText(R.string.memo_check_all);
			}
			if (mDeleteList.size() == 0) {
				MemoDelete.setClickable(false);
			} else {
				MemoDelete.setClickable(true);
			}
			MemoDelete.setText(String.format(DeleteNum, mDeleteList.size()));
			break;
		case R.id.memo_delete:
			if (mDeleteList.size() != 0) {
				showDeleteDialog();
			}
			break;
		// In delete mode the selection is kept after cancelling, so the user can adjust it and try
		// again.
		case R.id.delete_cancel:
			if (MemoMode == MEMO_MODE_USUALLY) {
				mDeleteList.clear();
			}
			DeleteDialog.dismiss();
			break;
		case R.id.delete_ok:
			// Each memo's files are removed before its rows, because deleteFile reads the memo and
			// photo rows to find the file names. If the database rows went first, the files would
			// be left behind.
			for (int i = 0; i < mDeleteList.size(); i++) {
				int id = mDeleteList.get(i);
				deleteFile(id);
				mMemoDao.deleteMemo(id);
				mMemoDao.deletePhoto(id);
			}
			mDeleteList.clear();
			DeleteDialog.dismiss();
			Toast.makeText(MemoActivity.this, R.string.delete_memo_ok,
					Toast.LENGTH_LONG).show();
			// After a deletion the screen always returns to normal mode, and setLayout rebuilds
			// the list from the database.
			MemoMode = MEMO_MODE_USUALLY;
			setLayout();
			break;
		case R.id.title_goto_version:
			switch (MemoMode) {
			case MEMO_MODE_USUALLY:
				// The about screen opens only from the unfiltered normal list. In delete mode or
				// with a search applied, the title tap does nothing.
				if (Common.searchTitle == null) {
					Intent aboutUs = new Intent();
					ComponentName usVersion = new ComponentName(MEMO_PACKAGE,
							MEMO_CLASS_ABOUT);
					aboutUs.setComponent(usVersion);
					MemoActivity.this.startActivity(aboutUs);
				}
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back undoes one step at a time. It clears a search filter first, then leaves delete
		// mode, and only then lets the activity finish.
		switch (MemoMode) {
		case MEMO_MODE_USUALLY:
			if (Common.searchTitle != null) {
				Common.searchTitle = null;
				setLayout();
			} else {
				super.onBackPressed();
			}
			break;
		case MEMO_MODE_DELETE:
			// If the search was started from delete mode, back clears the filter and stays in
			// delete mode. Otherwise it leaves delete mode and keeps the filter.
			if (Common.searchTitle != null) {
				if (oldMemoMode == MEMO_MODE_DELETE) {
					Common.searchTitle = null;
				} else {
					MemoMode = MEMO_MODE_USUALLY;
				}
				setLayout();
			} else {
				MemoMode = MEMO_MODE_USUALLY;
				setLayout();
			}
			break;
		case MEMO_MODE_SEARCH:
			// This case falls through to default, which only breaks, so leaving search always
			// lands in normal mode.
			MemoMode = MEMO_MODE_USUALLY;
			setLayout();
		default:
			break;
		}
	}

	/**
	 * Rebuilds the row maps from the database and resets mAllList and mDeleteList, so any
	 * selection is lost on every rebuild. Rows are read from the last cursor row to the first,
	 * which reverses the order getAllMemoData returns.
	 */
	public List<Map<String, Object>> creatList() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		mAllList.clear();
		mDeleteList.clear();
		Cursor memoCursor = mMemoDao.getAllMemoData();
		if (memoCursor.moveToLast()) {
			do {
				Map<String, Object> map = new HashMap<String, Object>();
				// Every row raises nextId, including rows the search filter drops, so a new id
				// never collides with an existing memo.
				if (nextId <= memoCursor.getInt(MemoHelper.COLUMN_ID_NUM)) {
					nextId = memoCursor.getInt(MemoHelper.COLUMN_ID_NUM) + 1;
				}
				map.put(MemoItemMessage.ID, memoCursor
						.getInt(MemoHelper.COLUMN_ID_NUM));
				String date = memoCursor.getString(MemoHelper.COLUMN_DATE_NUM);
				map.put(MemoItemMessage.DATE, date);
				map.put(MemoItemMessage.TITLE, memoCursor
						.getString(MemoHelper.COLUMN_TITLE_NUM));
				map.put(MemoItemMessage.TITLE_HAS, memoCursor
						.getInt(MemoHelper.COLUMN_TITLE_HAS_NUM));
				map.put(MemoItemMessage.CONTENT, memoCursor
						.getString(MemoHelper.COLUMN_CONTENT_NUM));
				map.put(MemoItemMessage.CONTENT_HAS, memoCursor
						.getInt(MemoHelper.COLUMN_CONTENT_HAS_NUM));
				map.put(MemoItemMessage.PHOTO_HAS, memoCursor
						.getInt(MemoHelper.COLUMN_PHOTO_HAS_NUM));
				map.put(MemoItemMessage.RECORDING, memoCursor
						.getString(MemoHelper.COLUMN_RECORDING_NUM));
				map.put(MemoItemMessage.RECORDING_HAS, memoCursor
						.getInt(MemoHelper.COLUMN_RECORDING_HAS_NUM));
				// CHECK_SHOW decides whether the adapter shows the row checkbox. In search mode
				// the key is not set at all.
				switch (MemoMode) {
				case MEMO_MODE_USUALLY:
					map.put(MemoItemMessage.CHECK_SHOW, false);
					break;
				case MEMO_MODE_DELETE:
					map.put(MemoItemMessage.CHECK_SHOW, true);
					break;
				default:
					break;
				}
				// With no filter every row is kept. With a filter a row is kept when its title
				// contains the term, or when its content file, read from storage only if the
				// content flag is 1, contains it.
				if (Common.searchTitle == null) {
					list.add(map);
					mAllList.add(memoCursor.getInt(MemoHelper.COLUMN_ID_NUM));
				} else {
					String message = null;
					String title = memoCursor
							.getString(MemoHelper.COLUMN_TITLE_NUM);
					String filePath = Common.getSDPath() + "/"
							+ Common.FolderName
							+ memoCursor
									.getString(MemoHelper.COLUMN_CONTENT_NUM);
					if (memoCursor.getInt(MemoHelper.COLUMN_CONTENT_HAS_NUM) == 1) {
						message = Common.readFileSdcard(filePath);
					}

					if (title != null && title.contains(Common.searchTitle)) {
						list.add(map);
						mAllList.add(memoCursor
								.getInt(MemoHelper.COLUMN_ID_NUM));
					} else if (message != null
							&& message.contains(Common.searchTitle)) {
						list.add(map);
						mAllList.add(memoCursor
								.getInt(MemoHelper.COLUMN_ID_NUM));
					}
				}
			} while (memoCursor.moveToPrevious());
		}
		memoCursor.close();
		return list;
	}

	public List<Map<String, String>> creatHistoryList() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		SharedPreferences sp = getSharedPreferences("MemoSharedPreferences",
				MODE_PRIVATE);
		String longhistory = sp.getString("history", getResources()
				.getString(R.string.memo_no_name));
		// When the stored value is the default, no history has been saved and the list stays
		// empty.
		if (!getResources().getString(R.string.memo_no_name).equals(longhistory)) {
			// saveHistory puts "term," in front of the previous string, and that string starts out
			// as the memo_no_name default. The stored value therefore ends with that default text,
			// and four characters are cut from the end before splitting on commas.
			String[] histories = longhistory.substring(0,
					longhistory.length() - 4).split(",");
			for (int i = 0; i < histories.length; i++) {
				Map<String, String> map = new HashMap<String, String>();
				map.put(MemoHistoryAdapter.HISTORY, histories[i]);
				list.add(map);
			}
		}
		return list;
	}

	/**
	 * The dialog's OK and cancel views use this activity as their listener, so their clicks are
	 * handled by the delete_ok and delete_cancel cases in onClick. The dialog is kept in
	 * DeleteDialog so those cases can dismiss it.
	 */
	public void showDeleteDialog() {
		LinearLayout ll = (LinearLayout) View.inflate(MemoActivity.this,
				R.layout.delete_dialog, null);
		TextView message = (TextView) ll.findViewById(R.id.memo_delete_message);
		// The count message is filled only for a non-empty selection. Otherwise the layout's own
		// text is left as it is.
		if (mDeleteList.size() > 0) {
			message.setText(String.format(getResources().getString(
					R.string.memo_delete_dialog_messages), mDeleteList.size()));
		}
		DeleteDialog = new Dialog(MemoActivity.this, R.style.dialog);
		DeleteDialog.setContentView(ll);
		DeleteDialog.show();
		TextView ok = (TextView) ll.findViewById(R.id.delete_ok);
		TextView cancel = (TextView) ll.findViewById(R.id.delete_cancel);
		ok.setOnClickListener(this);
		cancel.setOnClickListener(this);
	}

	/**
	 * For one memo id, removes the content file, the recording file and every photo file the
	 * database lists, but only those whose has-flag is 1. It must run before the database rows are
	 * deleted.
	 */
	public void deleteFile(int id) {
		Cursor memoCursor = mMemoDao.getMemoData(id);
		if (memoCursor.moveToFirst()) {
			do {
				String folderPath = Common.getSDPath() + "/"
						+ Common.FolderName;
				if (memoCursor.getInt(MemoHelper.COLUMN_CONTENT_HAS_NUM) == 1) {
					Common.deleteFile(memoCursor
							.getString(MemoHelper.COLUMN_CONTENT_NUM),
							folderPath);
				}
				if (memoCursor.getInt(MemoHelper.COLUMN_RECORDING_HAS_NUM) == 1) {
					Common.deleteFile(memoCursor
							.getString(MemoHelper.COLUMN_RECORDING_NUM),
							folderPath);
				}
				if (memoCursor.getInt(MemoHelper.COLUMN_PHOTO_HAS_NUM) == 1) {
					// Photo paths are stored in their own table, so a second cursor is opened for
					// them and closed before the next memo row is read.
					Cursor photoCursor = mMemoDao.getAllPhotoData(id);
					if (photoCursor.moveToFirst()) {
						do {
							Common
									.deleteFile(
											photoCursor
													.getString(MemoHelper.COLUMN_PHOTO_PATH_NUM),
											folderPath);
						} while (photoCursor.moveToNext());
					}
					photoCursor.close();
				}
			} while (memoCursor.moveToNext());
		}
		memoCursor.close();
	}

	/**
	 * Applies the current MemoMode. It sets which title-bar views and which list are visible,
	 * reloads the data for that mode, and updates the empty-list message.
	 */
	public void setLayout() {
		int count;
		switch (MemoMode) {
		case MEMO_MODE_USUALLY:
			MemoAdd.setVisibility(View.VISIBLE);
			MemoOneDelete.setVisibility(View.VISIBLE);
			MemoText.setVisibility(View.VISIBLE);
			TitleGotoVersion.setVisibility(View.VISIBLE);
			MemoCancel.setVisibility(View.GONE);
			MemoDeleteMode.setVisibility(View.GONE);
			MemoAuto.setVisibility(View.GONE);
			MemoSearchText.setVisibility(View.GONE);
			MemoList.setVisibility(View.VISIBLE);
			MemoHistoryList.setVisibility(View.GONE);
			// Sliding rows is allowed only in normal mode. Delete mode turns it off so taps go to
			// selection.
			MemoList.setSlideEnable(true);
			MemoSearch.setBackgroundResource(0);
			if (Common.searchTitle != null) {
				MemoText.setText(Common.searchTitle);
				MemoBack.setVisibility(View.VISIBLE);
				MemoSearch.setVisibility(View.GONE);
				llMemoAdd.setVisibility(View.GONE);
				GotoVersion.setVisibility(View.GONE);
			} else {
				MemoText.setText(R.string.meno_name);
				MemoBack.setVisibility(View.GONE);
				MemoSearch.setVisibility(View.VISIBLE);
				llMemoAdd.setVisibility(View.VISIBLE);
				GotoVersion.setVisibility(View.VISIBLE);
			}
			mList = creatList();
			MemoAdapter.setmList(mList);
			MemoAdapter.notifyDataSetChanged();
			mHistoryList.clear();
			mMemoHistoryAdapter.setmList(mHistoryList);
			mMemoHistoryAdapter.notifyDataSetChanged();
			MemoAuto.clearFocus();
			MemoText.requestFocus();
			// Visible rows are scrolled back to 0,0 so that no row is left slid open after the
			// mode changes.
			count = MemoList.getChildCount();
			for (int i = 0; i < count; i++) {
				LinearLayout layout = (LinearLayout) MemoList.getChildAt(i);
				layout.scrollTo(0, 0);
			}
			if (mAllList.size() > 0) {
				MemoNoList.setVisibility(View.GONE);

			} else {
				MemoNoList.setVisibility(View.VISIBLE);
				// When the unfiltered list is empty, Common.deleteFile is called on the memo
				// folder path on external storage.
				if (Common.searchTitle == null) {
					MemoNoList.setText(R.string.memo_no_list);
					String folderPath = Common.getSDPath() + "/"
							+ Common.FolderName;
					Common.deleteFile(folderPath);
				} else {
					MemoNoList.setText(R.string.memo_no_search_list);
				}
			}
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides the soft keyboard.
			imm.hideSoftInputFromWindow(MemoAuto.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			break;
		case MEMO_MODE_DELETE:
			MemoAdd.setVisibility(View.GONE);
			MemoOneDelete.setVisibility(View.GONE);
			MemoText.setVisibility(View.VISIBLE);
			TitleGotoVersion.setVisibility(View.VISIBLE);
			MemoCancel.setVisibility(View.VISIBLE);
			llMemoAdd.setVisibility(View.VISIBLE);
			MemoDeleteMode.setVisibility(View.VISIBLE);
			MemoAuto.setVisibility(View.GONE);
			MemoSearchText.setVisibility(View.GONE);
			MemoList.setVisibility(View.VISIBLE);
			MemoHistoryList.setVisibility(View.GONE);
			MemoList.setSlideEnable(false);
			MemoSearch.setBackgroundResource(0);
			GotoVersion.setVisibility(View.GONE);
			if (Common.searchTitle != null) {
				MemoText.setText(Common.searchTitle);
				MemoBack.setVisibility(View.VISIBLE);
				MemoSearch.setVisibility(View.GONE);
			} else {
				MemoText.setText(R.string.meno_name);
				MemoBack.setVisibility(View.GONE);
				MemoSearch.setVisibility(View.VISIBLE);
			}
			MemoCheckAll.setText(R.string.memo_check_all);
			// Entering delete mode always starts with an empty selection. The visible checkboxes
			// are unticked directly, because recycled rows could still show an old state.
			mDeleteList.clear();
			count = MemoList.getChildCount();
			for (int i = 0; i < count; i++) {
				LinearLayout layout = (LinearLayout) MemoList.getChildAt(i);
				CheckBox checkBox = (CheckBox) layout
						.findViewById(R.id.memo_item_check);
				checkBox.setChecked(false);
				layout.scrollTo(0, 0);
			}
			// Since the selection was just cleared, this always leaves the delete button
			// unclickable, with a count of zero.
			if (mDeleteList.size() == 0) {
				MemoDelete.setClickable(false);
			} else {
				MemoDelete.setClickable(true);
			}
			MemoDelete.setText(String.format(DeleteNum, mDeleteList.size()));
			mList = creatList();
			MemoAdapter.setmList(mList);
			MemoAdapter.setmDeleteList(mDeleteList);
			MemoAdapter.notifyDataSetChanged();
			mHistoryList.clear();
			mMemoHistoryAdapter.setmList(mHistoryList);
			mMemoHistoryAdapter.notifyDataSetChanged();
			MemoAuto.clearFocus();
			MemoText.requestFocus();
			if (mAllList.size() > 0) {
				MemoNoList.setVisibility(View.GONE);
			} else {
				MemoNoList.setVisibility(View.VISIBLE);
				if (Common.searchTitle == null) {
					MemoNoList.setText(R.string.memo_no_list);
				} else {
					MemoNoList.setText(R.string.memo_no_search_list);
				}
			}
			InputMethodManager imm2 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm2.hideSoftInputFromWindow(MemoAuto.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			break;
		case MEMO_MODE_SEARCH:
			MemoAdd.setVisibility(View.GONE);
			MemoOneDelete.setVisibility(View.GONE);
			MemoText.setVisibility(View.GONE);
			TitleGotoVersion.setVisibility(View.GONE);
			MemoCancel.setVisibility(View.GONE);
			MemoDeleteMode.setVisibility(View.GONE);
			MemoBack.setVisibility(View.VISIBLE);
			MemoAuto.setVisibility(View.VISIBLE);
			MemoSearchText.setVisibility(View.VISIBLE);
			MemoList.setVisibility(View.GONE);
			MemoHistoryList.setVisibility(View.VISIBLE);
			GotoVersion.setVisibility(View.GONE);
			MemoSearch.setBackgroundResource(R.drawable.bg_auto);
			// The memo rows are emptied while searching, and the history list is reloaded from
			// preferences.
			mList.clear();
			MemoAdapter.setmList(mList);
			MemoAdapter.notifyDataSetChanged();
			mHistoryList = creatHistoryList();
			// The footer reads as a clear button when history exists, and as a no-history message
			// otherwise.
			if (mHistoryList.size() > 0) {
				MemoClearHistory.setText(R.string.memo_clear_history);
			} else {
				MemoClearHistory.setText(R.string.memo_no_history);
			}
			mMemoHistoryAdapter.setmList(mHistoryList);
			mMemoHistoryAdapter.notifyDataSetChanged();
			MemoNoList.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Puts the new term in front of the stored string, so the newest search is listed first. A
	 * term is skipped only if it is already a whole entry.
	 */
	private void saveHistory(String field, AutoCompleteTextView text) {
		String value = text.getText().toString();
		SharedPreferences sp = getSharedPreferences("MemoSharedPreferences",
				MODE_PRIVATE);
		String longhistory = sp.getString(field, getResources().getString(
				R.string.memo_no_name));
		// Comma-wrapping both sides matches whole entries only. With a stored "ab,b," plus the
		// default, the term "b" finds ",b," and is skipped, while "a" is added in front.
		if (!("," + longhistory).contains("," + value + ",")) {
			StringBuilder sb = new StringBuilder(longhistory);
			sb.insert(0, value + ",");
			sp.edit().putString("history", sb.toString()).commit();
		}
	}

	private void initAutoComplete(String field, AutoCompleteTextView auto) {
		SharedPreferences sp = getSharedPreferences("MemoSharedPreferences",
				MODE_PRIVATE);
		String longhistory = sp.getString("history", getResources().getString(
				R.string.memo_no_name));
		// No saved history leaves the field with no suggestions adapter. Otherwise the entries are
		// split the same way as in creatHistoryList.
		if (getResources().getString(R.string.memo_no_name).equals(longhistory)) {
			auto.setAdapter(null);
		} else {
			String[] histories = longhistory.substring(0,
					longhistory.length() - 4).split(",");
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					R.layout.auto_textview, histories);
			auto.setAdapter(adapter);
			// The dropdown opens whenever the field gains focus, so past searches are offered
			// before anything is typed. This listener is attached only when history exists.
			auto.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					AutoCompleteTextView view = (AutoCompleteTextView) v;
					if (hasFocus) {
						view.showDropDown();
					}
				}
			});
		}

	}
}
