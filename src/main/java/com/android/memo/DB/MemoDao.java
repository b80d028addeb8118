/*
 * Wraps one writable SQLite database, opened through MemoHelper at construction, with reads and
 * writes for the memo table and the photo table. Every query returns a live Cursor whose columns
 * follow MemoHelper.ALL_MEMO_DATA or ALL_PHOTO_DATA, so callers read fields with the matching
 * *_NUM indices and close the cursor themselves. Writes pack arguments into ContentValues keyed by
 * MemoHelper column names, and locate memo rows by id and photo rows by photo_id, optionally with
 * photo_path.
 */
package com.android.memo.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/*
 * 数据库操作的Dao类，实现增、删、改操作，以及查询
 */
public class MemoDao {
    /**
     * Opened once in the constructor and shared by every method, so all reads and writes go
     * through this one connection.
     */
    private SQLiteDatabase db = null;
    private MemoHelper helper = null;

    public MemoDao(Context context) {
	helper = new MemoHelper(context);
	// getWritableDatabase creates Memo.db and runs MemoHelper.onCreate on first use, so both
	// tables exist before any method here runs.
	db = helper.getWritableDatabase();
    }

    /**
     * A version above the one stored in the file makes getWritableDatabase call
     * MemoHelper.onUpgrade, e.g. passing 2 against a file created at version 1.
     */
    public MemoDao(Context context, int version) {
	helper = new MemoHelper(context, version);
	db = helper.getWritableDatabase();
    }

    // 读取备忘录表里的全部数据
    public Cursor getAllMemoData() {
	// A null selection returns every row, sorted in ascending text order of the date column, so
	// dates sort by time only if the stored strings put the most significant part first at a fixed
	// width.
	Cursor c = db.query(MemoHelper.TABLE_MEMO, MemoHelper.ALL_MEMO_DATA,
		null, null, null, null,// 按照日期排序
		MemoHelper.COLUMN_DATE);

	return c;
    }

    // 根据memo表的id获取相关数据
    public Cursor getMemoData(int id) {
	// id is the primary key, so the cursor holds zero or one row; an empty cursor means no memo
	// has that id.
	Cursor c = db.query(MemoHelper.TABLE_MEMO, MemoHelper.ALL_MEMO_DATA,
		MemoHelper.COLUMN_ID + "=?",// 查询条件
		new String[] { String.valueOf(id) }, null, null,// 按照日期排序
		MemoHelper.COLUMN_DATE);
	return c;
    }

    //根据标题搜索
    public Cursor getMemoData(String title) {
	// The title is wrapped in % on both sides below, so it matches anywhere in the stored title:
	// "work" matches "homework list". A % or _ inside the title also acts as a LIKE wildcard.
	String sql = MemoHelper.COLUMN_TITLE + " like ? ";
	Cursor c = db.query(MemoHelper.TABLE_MEMO, MemoHelper.ALL_MEMO_DATA,
		sql,// 查询条件
		new String[] { "%" + title + "%" }, null,
		null,// 按照日期排序
		MemoHelper.COLUMN_DATE);
	return c;
    }
    
    // 根据图片表的id获取相关数据
    public Cursor getAllPhotoData(int photo_id) {
	// photo_id is not unique in the photo table, so this returns every photo stored under the id,
	// in ascending photo_date order.
	Cursor c = db.query(MemoHelper.TABLE_PHOTO, MemoHelper.ALL_PHOTO_DATA,
		MemoHelper.COLUMN_PHOTO_ID + "=?",// 查询条件
		new String[] { String.valueOf(photo_id) }, null, null,// 按照插入时间排序
		MemoHelper.COLUMN_PHOTO_DATE);
	return c;
    }

    // 数据库插入备忘录数据
    public void insertMemo(int id, String date,
	    String title, boolean title_has, String content,
	    boolean content_has, boolean photo_has, String recording,
	    boolean recording_has, int length) {
	ContentValues contentValues = new ContentValues();
	contentValues.put(MemoHelper.COLUMN_ID, id);
	contentValues.put(MemoHelper.COLUMN_DATE, date);
	// New rows start with date_change 0, and updateMemo writes 1, marking the memo as edited.
	contentValues.put(MemoHelper.COLUMN_DATE_CHANGE, 0);
	contentValues.put(MemoHelper.COLUMN_TITLE, title);
	// The boolean flags are bound as the integers 1 or 0.
	contentValues.put(MemoHelper.COLUMN_TITLE_HAS, title_has);
	contentValues.put(MemoHelper.COLUMN_CONTENT, content);
	contentValues.put(MemoHelper.COLUMN_CONTENT_HAS, content_has);
	contentValues.put(MemoHelper.COLUMN_PHOTO_HAS, photo_has);
	contentValues.put(MemoHelper.COLUMN_RECORDING, recording);
	contentValues.put(MemoHelper.COLUMN_RECORDING_HAS, recording_has);
	contentValues.put(MemoHelper.COLUMN_RECORDING_LENGTH, length);
	// insertOrThrow throws SQLException instead of returning -1, e.g. when the id already exists
	// as primary key or a NOT NULL column such as date receives null.
	db.insertOrThrow(MemoHelper.TABLE_MEMO, null, contentValues);
    }
    
    // 数据库插入图片数据
    public void insertPhoto(int photo_id, String photo_path,
    	    String photo_date) {
    	ContentValues contentValues = new ContentValues();
    	contentValues.put(MemoHelper.COLUMN_PHOTO_ID, photo_id);
    	contentValues.put(MemoHelper.COLUMN_PHOTO_PATH, photo_path);
    	contentValues.put(MemoHelper.COLUMN_PHOTO_DATE, photo_date);
    	// photo_path is the primary key, so inserting the same path twice throws, even under a
    	// different photo_id.
    	db.insertOrThrow(MemoHelper.TABLE_PHOTO, null, contentValues);
    }

    // 更新本地数据库备忘录信息
    public void updateMemo(int id, String date,
	    String title, boolean title_has, String content,
	    boolean content_has, boolean photo_has, String recording,
	    boolean recording_has, int length, int from_id) {
	ContentValues contentValues = new ContentValues();
	// The row is found by from_id and its id is overwritten with id, so different values move the
	// memo to a new key, while equal values edit it in place.
	contentValues.put(MemoHelper.COLUMN_ID, id);
	contentValues.put(MemoHelper.COLUMN_DATE, date);
	contentValues.put(MemoHelper.COLUMN_DATE_CHANGE, 1);
	contentValues.put(MemoHelper.COLUMN_TITLE, title);
	contentValues.put(MemoHelper.COLUMN_TITLE_HAS, title_has);
	contentValues.put(MemoHelper.COLUMN_CONTENT, content);
	contentValues.put(MemoHelper.COLUMN_CONTENT_HAS, content_has);
	contentValues.put(MemoHelper.COLUMN_PHOTO_HAS, photo_has);
	contentValues.put(MemoHelper.COLUMN_RECORDING, recording);
	contentValues.put(MemoHelper.COLUMN_RECORDING_HAS, recording_has);
	contentValues.put(MemoHelper.COLUMN_RECORDING_LENGTH, length);
	// If no row has from_id, nothing changes and no error is raised.
	db.update(MemoHelper.TABLE_MEMO,
		contentValues,
		MemoHelper.COLUMN_ID + "=?",// 要更新的基准列
		new String[] { String.valueOf(from_id) });// 需要更新的地方

    }

    // 数据库删除memo表数据，根据ID
    public void deleteMemo(int delete_id) {
	// Photo rows are not touched here; deletePhoto clears them separately.
	db.delete(MemoHelper.TABLE_MEMO,
		MemoHelper.COLUMN_ID + "=?",// 删除条件，类似于where
		new String[] { String.valueOf(delete_id) });// 对应的删除条件
    }

    //数据库删除图片表上的数据，根据图片的ID
    public void deletePhoto(int delete_photo_id) {
	// Removes every photo row with this photo_id, however many paths it has.
	db.delete(MemoHelper.TABLE_PHOTO,
		MemoHelper.COLUMN_PHOTO_ID + "=? ",// 删除条件，类似于where
		new String[] { String.valueOf(delete_photo_id) });// 对应的删除条件
    }

    //数据库删除图片表上的一条数据，根据图片的地址和ID
    public void deletePhoto(int delete_photo_id, String delete_photo_path) {
	// Because photo_path is the primary key, this deletes at most one row, and the photo_id
	// condition leaves that row alone if it belongs to a different id.
	db.delete(MemoHelper.TABLE_PHOTO,
		MemoHelper.COLUMN_PHOTO_ID + "=? AND " + MemoHelper.COLUMN_PHOTO_PATH + "=? ",// 删除条件，类似于where
		new String[] { String.valueOf(delete_photo_id), delete_photo_path });// 对应删除条件
	
    }

}
