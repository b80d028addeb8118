/*
 * Holds one memo row's values, that row's child views, and the string keys under which
 * MemoAdapter's row maps store those values. MemoAdapter fills the fields from a map on each bind
 * or delete, then reads them back to set up views and to find files to remove.
 */
package com.android.memo.adapter;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MemoItemMessage {
	// 所有用到变量

	private int id; // 主键
	/**
	 * Expected as "yyyy-MM-dd HH:mm:ss"; MemoAdapter parses it and slices month and day out of it.
	 */
	private String date; // 日期
	private String time; // 时间详细的
	private String title; // 标题
	private boolean title_has; // 是否有标题
	/**
	 * A path relative to the app folder on external storage, not the text itself; the text is read
	 * from that file.
	 */
	private String content; // 文字内容
	private boolean content_has; // 是否有文字内容
	/**
	 * Photo paths are not kept here; MemoAdapter looks them up in the database by id.
	 */
	private boolean photo_has; // 是否有图片
	/**
	 * Relative to the same folder as content; removeAll deletes that file.
	 */
	private String recording; // 录音文件路径
	private boolean recording_has; // 是否有录音

	/**
	 * Reassigned by MemoAdapter.getView on every bind, so these point at the last bound row's
	 * views.
	 */
	public TextView mMemoDate;
	public TextView mMemoTitle;
	public TextView mMemoContent;
	public CheckBox mMemoCheck;
	public LinearLayout mMemoNotText;
	public ImageView mMemoRecording;
	public ImageView mMemoPhoto;
	public LinearLayout mMemoEdit;
	public LinearLayout mMemoDelete;

	// 在adapter里数据所用到的标题
	public static String ID = "id";
	/**
	 * ID maps to an Integer, each _HAS key to an Integer where 1 means true, and the other keys
	 * except CHECK_SHOW to Strings.
	 */
	public static String DATE = "date";
	public static String TIME = "time";
	public static String TITLE = "title";
	public static String TITLE_HAS = "title_has";
	public static String CONTENT = "content";
	public static String CONTENT_HAS = "content_has";
	public static String PHOTO_HAS = "photo_has";
	public static String RECORDING = "recording";
	public static String RECORDING_HAS = "recording_has";
	/**
	 * Maps to a Boolean that decides whether the row's checkbox is shown.
	 */
	public static String CHECK_SHOW = "check_show";

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isTitle_has() {
		return title_has;
	}

	public void setTitle_has(boolean title_has) {
		this.title_has = title_has;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public boolean isContent_has() {
		return content_has;
	}

	public void setContent_has(boolean content_has) {
		this.content_has = content_has;
	}

	public boolean isPhoto_has() {
		return photo_has;
	}

	public void setPhoto_has(boolean photo_has) {
		this.photo_has = photo_has;
	}

	public String getRecording() {
		return recording;
	}

	public void setRecording(String recording) {
		this.recording = recording;
	}

	public boolean isRecording_has() {
		return recording_has;
	}

	public void setRecording_has(boolean recording_has) {
		this.recording_has = recording_has;
	}
}
