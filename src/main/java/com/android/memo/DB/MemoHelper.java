/*
 * Defines the Memo.db schema for SQLiteOpenHelper: table and column names, the projection arrays
 * MemoDao passes to its queries, and the index of each column inside those projections. onCreate
 * builds both tables the first time the database is opened, and MemoDao chooses the default or its
 * own version through the constructors below. The *_NUM constants index the ALL_MEMO_DATA and
 * ALL_PHOTO_DATA arrays, not the CREATE TABLE order, so reordering either array means renumbering
 * them.
 */
package com.android.memo.DB;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/*
 * 操作数据库的Helper类
 */
public class MemoHelper extends SQLiteOpenHelper {
	
	/**
	 * Database file name; both shorter constructors use it, so MemoDao instances built through
	 * them share one file.
	 */
	private static final String DB_MEMO_NAME = "Memo.db";//备忘录数据库名称
	/**
	 * Default schema version; MemoDao(context) opens with it, and a larger value passed to
	 * MemoDao(context, version) triggers onUpgrade.
	 */
	private static final int VERSION = 1;//数据库版本。
	
	public static String TABLE_MEMO = "table_memo";//备忘录数据表
	public static String TABLE_PHOTO = "table_photo";//图片数据表
	/*
	 * 备忘录数据表的数据属性，依次是：
	 * ID，Date，ChangeDate,Title,TitleHas,Content,ContentHas,PhotoHas,Recording,RecordingHas,RecordingLength
	 */
	public static String COLUMN_ID = "id";//ID
	public static String COLUMN_DATE = "date";//创建日期
	public static String COLUMN_DATE_CHANGE = "date_change";//是否修改过
	public static String COLUMN_TITLE = "title";//标题
	public static String COLUMN_TITLE_HAS = "title_has";//标题是否有内容
	public static String COLUMN_CONTENT = "content";//内容
	public static String COLUMN_CONTENT_HAS = "content_has";//内容是否有内容
	public static String COLUMN_PHOTO_HAS = "photo_has";//是否有图片
	public static String COLUMN_RECORDING = "recording";//录音地址
	public static String COLUMN_RECORDING_HAS = "recording_has";//是否有录音
	public static String COLUMN_RECORDING_LENGTH = "recording_length";//录音时长
	/*
	 * 图片表的数据属性，依次是：
	 * PhotoId,PhotoPath，PhotoDate
	 */
	public static String COLUMN_PHOTO_ID = "photo_id";//图片ID
	public static String COLUMN_PHOTO_PATH="photo_path";//图片地址
	public static String COLUMN_PHOTO_DATE="photo_date";//插入表的时间
	
	//备忘录表的属性坐标
	public static int COLUMN_ID_NUM = 0;
	/**
	 * Indices follow ALL_MEMO_DATA order, e.g. cursor.getString(COLUMN_TITLE_NUM) reads column 2
	 * of a cursor from MemoDao.
	 */
	public static int COLUMN_DATE_NUM = 1;
	public static int COLUMN_TITLE_NUM = 2;
	public static int COLUMN_TITLE_HAS_NUM = 3;
	public static int COLUMN_CONTENT_NUM = 4;
	public static int COLUMN_CONTENT_HAS_NUM = 5;
	public static int COLUMN_PHOTO_HAS_NUM = 6;
	public static int COLUMN_RECORDING_NUM = 7;
	public static int COLUMN_RECORDING_HAS_NUM = 8;
	public static int COLUMN_RECORDING_LENGTH_NUM = 9;
	/**
	 * date_change is third in the CREATE TABLE statement but last in ALL_MEMO_DATA, so its cursor
	 * index is 10, not 2.
	 */
	public static int COLUMN_DATE_CHANGE_NUM = 10;
	
	//图片表的属性坐标
	public static int COLUMN_PHOTO_ID_NUM=0;
	/**
	 * Indices follow ALL_PHOTO_DATA, which matches the photo table's column order.
	 */
	public static int COLUMN_PHOTO_PATH_NUM=1;
	public static int COLUMN_PHOTO_DATE_NUM=2;

	
	/**
	 * Projection for every memo query; changing its order changes which column each *_NUM index
	 * reads.
	 */
	public static String[] ALL_MEMO_DATA = new String[]{
		//备忘录数据表的属性
		COLUMN_ID,
		COLUMN_DATE,
		COLUMN_TITLE,
		COLUMN_TITLE_HAS,
		COLUMN_CONTENT,
		COLUMN_CONTENT_HAS,
		COLUMN_PHOTO_HAS,
		COLUMN_RECORDING,
		COLUMN_RECORDING_HAS,
		COLUMN_RECORDING_LENGTH,
		COLUMN_DATE_CHANGE	
		};
	public static String[] ALL_PHOTO_DATA = new String[]{
		//图片表的属性
		COLUMN_PHOTO_ID,
		COLUMN_PHOTO_PATH,
		COLUMN_PHOTO_DATE
	};


	/**
	 * Full constructor; the other two delegate here with no cursor factory.
	 */
	public MemoHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}
	
	public MemoHelper(Context context) {
		this(context, DB_MEMO_NAME, null, VERSION);
	}
	
	public MemoHelper(Context context, int version) {
		this(context, DB_MEMO_NAME, null, version);
	}

	/**
	 * Runs only when getWritableDatabase finds no existing Memo.db; it does not run again on an
	 * existing file.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		//备忘录表的创建
		String create_memo = "CREATE TABLE IF NOT EXISTS "
				+ TABLE_MEMO + "(" + COLUMN_ID+" INTEGER PRIMARY KEY NOT NULL," +
				COLUMN_DATE+" VARCHAR2(20) NOT NULL," +
				COLUMN_DATE_CHANGE+" VARCHAR2(20) NOT NULL," +
				COLUMN_TITLE+" VARCHAR2(20),"+ 
				COLUMN_TITLE_HAS+" BOOLEAN NOT NULL, " + 
				COLUMN_CONTENT+" VARCHAR2," +
				COLUMN_CONTENT_HAS+" BOOLEAN NOT NULL," + 
				COLUMN_PHOTO_HAS+" BOOLEAN NOT NULL," + 
				COLUMN_RECORDING+" VARCHAR2,"+ 
				COLUMN_RECORDING_HAS+" BOOLEAN NOT NULL," +
				COLUMN_RECORDING_LENGTH+" INTEGER"+")";
		// id as INTEGER PRIMARY KEY aliases SQLite's rowid, and SQLite does not enforce
		// VARCHAR2(20) lengths, so longer titles and dates are stored whole.
		db.execSQL(create_memo);
		//图片表的创建
		String create_photo = "CREATE TABLE " + TABLE_PHOTO + "("
				+ COLUMN_PHOTO_ID + " INTEGER ,"
				+ COLUMN_PHOTO_PATH + " VARCHAR2(20) PRIMARY KEY NOT NULL ,"
				+ COLUMN_PHOTO_DATE + " VARCHAR2(20)"+")";
		// photo_id has no uniqueness or foreign key, so many photos may share one id, while
		// photo_path as primary key keeps each file path once.
		db.execSQL(create_photo);
	}

	/**
	 * SQLiteOpenHelper invokes this when the requested version exceeds the stored one, e.g.
	 * version 2 on a file created at version 1.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		String add_oil = "";
		db.execSQL(add_oil);
	}

}
