/*
 * Displays one saved memo, chosen by the id passed in the launching Intent: its title, its text
 * read from a file, its add or edit date, photo thumbnails in a horizontal strip, and a recording
 * length with playback. onCreate binds the views and builds the folder paths. onResume runs
 * editPrepare and then setPlayTime, so the screen reloads from the database each time it returns
 * to the foreground, for example after the edit screen. Playback state is held in mPlayer, where
 * null means idle. While playing, a Handler loop animates the voice icon and releases the player
 * once playback stops.
 */
package com.android.memo;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.memo.DB.MemoDao;
import com.android.memo.DB.MemoHelper;
import com.android.memo.common.Common;

import java.io.IOException;

/**
 * 主要用来显示一个memo的所有信息
 */
public class MemoShowActivity extends Activity implements View.OnClickListener {
	public static int REQUEST_CODE_PICK_IMAGE = 1;
	public static int REQUEST_CODE_CAPTURE_CAMEIA = 2;
	/**
	 * 显示录音按钮
	 */
	private ImageView RecordingPlay;
	/**
	 * 显示图片列表
	 */
	private LinearLayout PhotoLinear;
	/**
	 * memo标题
	 */
	private TextView MemoTitle;
	/**
	 * memo内容
	 */
	private TextView MemoMessageText;
	/**
	 * 音频播放的时间
	 */
	private TextView MemoRecordingTime;
	/**
	 * 编辑按钮
	 */
	private TextView MemoEdit;
	/**
	 * 返回按钮
	 */
	private ImageView MemoEditBack;
	/**
	 * 显示的大图控件
	 */
	private ImageView MemoBigImage;
	/**
	 * 录音的时长
	 */
	private String timeRecording;
	/**
	 * 数据库操作
	 */
	private MemoDao mMemoDao;
	/**
	 * 录音的控件位置
	 */
	private LinearLayout MemoLinearRecording ;
	/**
	 * 上次编辑的时间
	 */
	private TextView MemoDate;
	/**
	 * 图片的滚动列表
	 */
	private HorizontalScrollView MemoList;
	/**
	 * 当前memo的id
	 */
	private int id = 0;
	/**
	 * 当前文件的路径
	 */
	private String SDPath, FolderPath, FolderBackPath;
	/**
	 * 显示多少个文件
	 */
	private int FileNum = 0;
	/**
	 * 取出的音频的路径
	 */
	private String mPlayName;
	/**
	 * 录音的时长
	 */
	private int length = 0;
	/**
	 * 显示语音播放的控件
	 */
	private ImageView MemoVoice; 
	/**
	 * 显示音频的音波
	 */
	private int voice = 0;
	/**
	 * 音频播放器
	 */
	private MediaPlayer mPlayer ;
	
	private Resources mRes ;
	
	public boolean isTitleHas = false;
	public boolean isMessageHas = false;
	public boolean isPhotoHas = false;
	public boolean isPlayHas = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_memo);
		
		mRes = this.getResources();
		
		RecordingPlay = (ImageView)findViewById(R.id.memo_recording_play);
		PhotoLinear = (LinearLayout)findViewById(R.id.memo_photo_linear_list);
		MemoTitle = (TextView)findViewById(R.id.memo_title_edit);
		MemoRecordingTime = (TextView)findViewById(R.id.memo_recording_time);
		MemoEdit = (TextView)findViewById(R.id.memo_edit);
		MemoMessageText = (TextView)findViewById(R.id.memo_message_edit);
		MemoEditBack = (ImageView)findViewById(R.id.memo_edit_back);
		MemoBigImage = (ImageView)findViewById(R.id.memo_big_image);
		MemoVoice = (ImageView)findViewById(R.id.icon_voice);
		MemoDate = (TextView)findViewById(R.id.memo_date);
		MemoList = (HorizontalScrollView)findViewById(R.id.memo_photo_list);
		MemoLinearRecording = (LinearLayout)findViewById(R.id.memo_linear_button);
		mMemoDao = new MemoDao(this);
		// With no extra the id is 0. editPrepare then finishes the activity if no row comes back
		// for that id.
		id = getIntent().getIntExtra(Common.ID, 0);
		RecordingPlay.setOnClickListener(this);
		MemoEdit.setOnClickListener(this);
		MemoEditBack.setOnClickListener(this);
		MemoBigImage.setOnClickListener(this);
		// This is a format string, later filled with the recording length in setPlayTime.
		timeRecording = this.getResources().getString(R.string.memo_seconds);
		
		SDPath = Common.getSDPath();
		// The paths are built only when an SD path exists. The recording file is named after the
		// memo id, so id 7 plays FolderPath + "/7_PlayName.amr".
		if (SDPath != null) {
			FolderPath = SDPath + "/" + Common.FolderName;
			mPlayName = "/" + id +"_PlayName.amr";
			FolderBackPath = FolderPath + "/" + Common.FolderBackName; 
		}
		
		// The toast is only a warning; the activity keeps running.
		if (!Common.isFolderExists(FolderPath)) {
			Toast.makeText(this, mRes.getString(R.string.no_folder_toasr), Toast.LENGTH_LONG).show();
		}
	}
    
	@Override
	protected void onResume() {
		super.onResume();
		
		// This order matters: editPrepare stores length from the row before setPlayTime reads it.
		editPrepare();
		setPlayTime();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A player still live at teardown is released. stopPlay ignores its path argument.
		if (mPlayer != null) {
			stopPlay(FolderPath + mPlayName);
		}
	}
	
	@Override
	public void onBackPressed() {
		// While the enlarged photo is showing, back only hides it instead of leaving the screen.
		if(MemoBigImage.getVisibility() == View.VISIBLE) {
			MemoBigImage.setVisibility(View.GONE);
		}
		else {
			super.onBackPressed();
		}
	}
    
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.photo:
			// The tag holds the Bitmap that addImageView attached to the thumbnail.
			Bitmap bp = (Bitmap) v.getTag();
			MemoBigImage.setImageBitmap(bp);
			MemoBigImage.setVisibility(View.VISIBLE);
			break;
		case R.id.memo_recording_play:
			// A click starts playback when idle and releases the player when it is active.
			if (mPlayer == null) {
				startPlay(FolderPath +  mPlayName);
			}
			else {
				stopPlay(FolderPath +  mPlayName);
			}
			break;
		case R.id.memo_edit:
			Intent intent = new Intent();
			// The edit screen is addressed explicitly by package and class name, and it receives
			// the same memo id.
			ComponentName cn =  new ComponentName("com.android.memo", "com.android.memo.MemoEditActivity");
			intent.setComponent(cn);
			intent.putExtra(Common.ID, id);
			startActivity(intent);
			break;
		case R.id.memo_edit_back:
			finish();
			break;
		case R.id.memo_big_image:
			MemoBigImage.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}
    
	/**
	 * False until the first thumbnail is added. Later thumbnails get left padding so the photos
	 * are spaced apart. editPrepare resets it.
	 */
	private boolean isFirstImageView = false;
	
	/**
	 * The id parameter shadows the memo id field. It becomes the frame's view id and the delete
	 * button's tag. The delete button is hidden because this screen only displays photos.
	 */
	public void addImageView(int id, Bitmap photo) {
		FrameLayout fl =(FrameLayout)View.inflate(this, R.layout.
				add_photo, null);
		fl.setId(id);
		ImageView photoImage = (ImageView)fl.findViewById(R.id.photo);
		photoImage.setOnClickListener(this);
		photoImage.setTag(photo);
		photoImage.setImageBitmap(photo);
		ImageView photoDelete = (ImageView)fl.findViewById(R.id.photo_delete);
		photoDelete.setTag(id);
		photoDelete.setVisibility(View.GONE);
		photoDelete.setOnClickListener(this);
		if (isFirstImageView) {
			fl.setPadding(mRes.getDimensionPixelOffset(R.dimen.activity_vertical_margin), 0, 0, 0);
		}
		else {
			isFirstImageView =  true;
		}
		// The strip and its scroll container become visible once a photo is added.
		PhotoLinear.setVisibility(View.VISIBLE);
		MemoList.setVisibility(View.VISIBLE);
		PhotoLinear.addView(fl);
	}
	/**
	 * 开始播放录音
	 */
	public void startPlay(String FileName) {
		mPlayer = new MediaPlayer();
		// Playback is prepared synchronously, and only when the recording file exists.
		if (Common.hasFile(FolderPath +  mPlayName)) {
			try {
				mPlayer.setDataSource(FileName);
				mPlayer.prepare();
				mPlayer.start();
				// The Handler is created on the thread calling startPlay, the UI thread when
				// reached from onClick. The runnable first runs at once, then reposts every 200
				// ms. Each tick steps voice 0→1→2→0 and shows icon_voice1, icon_voice2 and
				// icon_voice3 in turn.
				Handler handler = new Handler();
				Runnable myRunnable = new Runnable() {
					@Override
					public void run() {
						if (mPlayer != null && mPlayer.isPlaying()) {
							if (voice == 0) {
								MemoVoice.setImageResource(R.drawable.icon_voice1);
								voice = 1;
							}
							else if (voice == 1){
								MemoVoice.setImageResource(R.drawable.icon_voice2);
								voice = 2;
							}
							else if (voice == 2){
								MemoVoice.setImageResource(R.drawable.icon_voice3);
								voice = 0;
							}
							handler.postDelayed(this, 200);
						}
						else {
							// Playback has finished, or stopPlay has already nulled the player.
							// Either way the icon is reset to its resting image and any remaining
							// player is released, which ends the loop.
							MemoVoice.setImageResource(R.drawable.icon_voice3);
							voice = 0;
							if (mPlayer != null) {
								mPlayer.release();
								mPlayer = null;
							}
						}
					}
				};
				handler.postDelayed(myRunnable, 0);
			} catch (IOException e) {
				// After an IOException, mPlayer goes back to null, so the next click tries again
				// from the start.
				mPlayer.release();
				mPlayer = null;
			}
		}
	}
	/**
	 * 停止播放录音
	 */
	public void stopPlay(String FileName) {
		mPlayer.release();
		mPlayer = null;
	}
	/**
	 * 设置录音的时间控件
	 */
	public void setPlayTime() {
		// The time row is hidden when length is 0, meaning the row reports no recording.
		MemoRecordingTime.setText(String.format(timeRecording, length));
		if (length == 0) {
			MemoLinearRecording.setVisibility(View.GONE);
		}
		else {
			MemoLinearRecording.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * 读取memo数据并显示
	 */
	public void editPrepare() {
		// The return value is ignored here.
		Common.isFolderExists(FolderPath);
		Cursor editCursor = mMemoDao.getMemoData(id);
		// Clearing old thumbnails and the padding flag keeps repeated onResume calls from stacking
		// duplicate photos.
		PhotoLinear.removeAllViews();
		isFirstImageView = false;
		// If no row matches the id, the activity finishes, and the cursor is still closed below.
		if (editCursor.moveToFirst()) {
			do {
				if (editCursor.getInt(MemoHelper.COLUMN_TITLE_HAS_NUM) == 1) {
					MemoTitle.setText(editCursor.getString(MemoHelper.COLUMN_TITLE_NUM));
				}
				
				if (editCursor.getInt(MemoHelper.COLUMN_CONTENT_HAS_NUM) == 1) {
					// The stored content file name goes to Common.copyfile with both folders
					// before the text is read from FolderPath.
					Common.copyfile(FolderPath, FolderBackPath, editCursor.getString(MemoHelper.COLUMN_CONTENT_NUM), true);
					MemoMessageText.setText(Common.readFileSdcard(FolderPath + editCursor.getString(MemoHelper.COLUMN_CONTENT_NUM)));
				}
				
				if (editCursor.getInt(MemoHelper.COLUMN_RECORDING_HAS_NUM) == 1) {
					Common.copyfile(FolderPath, FolderBackPath, editCursor.getString(MemoHelper.COLUMN_RECORDING_NUM), true);
				}
				String date = editCursor.getString(MemoHelper.COLUMN_DATE_NUM);
				// A date-change value of 0 prefixes the date with add_date; any other value uses
				// edit_date.
				if (editCursor.getInt(MemoHelper.COLUMN_DATE_CHANGE_NUM) == 0) {
					MemoDate.setText(this.getResources().getString(R.string.add_date) + date);
				}
				else {
					MemoDate.setText(this.getResources().getString(R.string.edit_date) + date);
				}
				
				if (editCursor.getInt(MemoHelper.COLUMN_PHOTO_HAS_NUM) == 1 ) {
					Cursor photoCursor = mMemoDao.getAllPhotoData(id);
					if (photoCursor.moveToFirst()) {
						do {
							Common.copyfile(FolderPath, FolderBackPath, photoCursor.getString(MemoHelper.COLUMN_PHOTO_PATH_NUM), true);
							Bitmap photo = BitmapFactory.decodeFile(FolderPath + "/" + photoCursor.getString(MemoHelper.COLUMN_PHOTO_PATH_NUM));
							// FileNum supplies each thumbnail's view id and then advances. It is
							// not reset in editPrepare.
							addImageView(FileNum, photo);
							FileNum++;
						}while(photoCursor.moveToNext());
					}
					photoCursor.close();
				}
				// The length from the last row read is what setPlayTime shows next.
				length = editCursor.getInt(MemoHelper.COLUMN_RECORDING_LENGTH_NUM);
			}while(editCursor.moveToNext());
		}
		else {
			finish();
		}
		editCursor.close();
	}
}
