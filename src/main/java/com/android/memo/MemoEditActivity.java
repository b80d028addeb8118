/*
 * Creates or edits one memo, keyed by the intent's id. A memo has a title, text kept in a text
 * file, a voice recording and photos, all saved under a folder on external storage, with rows
 * written through MemoDao. onCreate picks add or edit mode by whether the DAO has a row for the
 * id. In edit mode, editPrepare loads the content and copies the stored files into a backup folder
 * so that getBackAll can restore them if the user discards changes. Taps on views and dialog
 * buttons go through one onClick switch, and saving always runs editTextOk before editDbOk because
 * editDbOk reads the isMessageHas flag that editTextOk sets.
 */
package com.android.memo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.memo.DB.MemoDao;
import com.android.memo.DB.MemoHelper;
import com.android.memo.common.Common;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MemoEditActivity extends Activity implements View.OnClickListener{
	
	/**
	 * Both request codes are passed to startActivityForResult and compared in onActivityResult to
	 * choose how the returned Intent is read.
	 */
	public static int REQUEST_CODE_PICK_IMAGE=1;//从图库选择图片   
    public static int REQUEST_CODE_CAPTURE_CAMEIA=2;//直接调摄像头  
    
    
    /**
     * Keys of each photo map in mPhotoList: ID holds the FileNum that is also the photo view's id,
     * PHOTONAME the file name relative to FolderPath, and PHOTODATE the time it was added.
     */
    public static String ID = "id";
    public static String PHOTONAME = "photoname";
    public static String PHOTODATE = "photodate";
    
    
	private LinearLayout MemoRecording;
	private TextView MemoRecordingText;
	private ImageView RecordingPlay;
	private LinearLayout PhotoLinear;
	private ImageView AddPhoto;
	private EditText MemoTitle;
	private TextView MemoRecordingTime;
	private ImageView MemoEditBack;
	private EditText MemoMessageText;
	private TextView MemoEditOk;
	private TextView MemoEditText;
	private TextView MemoDelete;
	private TextView MemoComplete;
	/**
	 * Dialogs are built anew each time they are shown; their buttons route back to onClick through
	 * their view ids.
	 */
	private Dialog AddPhotoDialog;
	private Dialog DeleteDialog;
	private Dialog BackDialog;
	private ImageView MemoBigImage;
	private Dialog VoiceDeleteDialog;
	
	/**
	 * Next number for photo file names and photo view ids; it starts at 0, is only ever
	 * incremented, and grows as editPrepare loads stored photos and as new ones arrive.
	 */
	private int FileNum=0;
	/**
	 * Memo id from the intent extra, 0 when absent; used as the row key and as the prefix of every
	 * file name for this memo.
	 */
	private int id = 0;
	/**
	 * True when a row for id existed at onCreate; it selects update versus insert, which buttons
	 * show and how discarding restores files.
	 */
	private boolean isEdit = false;
	/**
	 * Set by recording, adding or deleting photos, and deleting the voice, and set by
	 * onBackPressed when title or text differ from the stored row; in edit mode it decides whether
	 * back asks first.
	 */
	private boolean isEditBack = false;
	private ImageView MemoVoice;
	private LinearLayout MemoLinearRecording;
	
	/**
	 * A non-null recorder or player means recording or playback is running, and onClick toggles on
	 * that.
	 */
	private MediaRecorder mRecorder = null;
    private MediaPlayer mPlayer = null;
    /**
     * length is the recording length in whole seconds, start the millisecond time recording began,
     * voice the 0..2 frame of the playback animation.
     */
    private int length = 0;
    private long start = 0;
    private int voice = 0;
    
    public boolean isTitleHas = false;
    public boolean isMessageHas = false;
    public boolean isPhotoHas = false;
    public boolean isPlayHas = false;
	
    /**
     * mPlayName and mTextName begin with "/" and are appended straight to FolderPath, while photo
     * names carry no slash, so code adds "/" before them.
     */
    private String SDPath;
    private String mPlayName;
    private String mTextName;
    private String FolderPath;
    private String FolderBackPath;
    
    private String timeRecording;
    private MemoDao mMemoDao;
    private Resources mRes;
    
    private List<Map<String, Object>> mPhotoList;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_memo);
		mRes = getResources();
		
		MemoRecording = (LinearLayout)findViewById(R.id.memo_recording);
		MemoRecordingText = (TextView)findViewById(R.id.memo_recording_text);
		RecordingPlay = (ImageView)findViewById(R.id.memo_recording_play);
		PhotoLinear = (LinearLayout)findViewById(R.id.memo_photo_linear_list);
		AddPhoto = (ImageView)findViewById(R.id.add_photo);
		MemoTitle = (EditText)findViewById(R.id.memo_title_edit);
		MemoRecordingTime = (TextView)findViewById(R.id.memo_recording_time);
		MemoEditOk = (TextView)findViewById(R.id.memo_edit_ok);
		MemoMessageText = (EditText)findViewById(R.id.memo_message_edit);
		MemoEditBack = (ImageView)findViewById(R.id.memo_edit_back);
		MemoEditText = (TextView)findViewById(R.id.memo_add_text);
		MemoDelete = (TextView)findViewById(R.id.memo_edit_delete);
		MemoComplete = (TextView)findViewById(R.id.memo_edit_complete);
		MemoBigImage = (ImageView)findViewById(R.id.memo_big_image);
		MemoVoice = (ImageView)findViewById(R.id.icon_voice);
		MemoLinearRecording = (LinearLayout)findViewById(R.id.memo_linear_recording);
		
		mMemoDao = new MemoDao(this);
		
		// Default 0 keeps the id usable when no extra was passed.
		id = getIntent().getIntExtra(Common.ID, 0);
		
		MemoRecording.setOnClickListener(this);
		AddPhoto.setOnClickListener(this);
		RecordingPlay.setOnClickListener(this);
		MemoEditOk.setOnClickListener(this);
		MemoEditBack.setOnClickListener(this);
		MemoDelete.setOnClickListener(this);
		MemoComplete.setOnClickListener(this);
		MemoBigImage.setOnClickListener(this);
		RecordingPlay.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showVoiceDeleteDialog();
				return false;
			}
		});
		
		// A format string that setPlayTime fills with length.
		timeRecording = getResources().getString(R.string.memo_seconds);
		SDPath = Common.getSDPath();
		// Paths are only built when an external storage path is available; otherwise they stay
		// null.
		if(SDPath != null){
			FolderPath = SDPath+"/"+Common.FolderName;
			// For id 7 these are "/7_PlayName.amr" and "/7_TextName.txt".
			mPlayName = "/"+String.valueOf(id)+"_PlayName.amr";
			mTextName = "/"+String.valueOf(id)+"_TextName.txt";
			FolderBackPath = FolderPath+"/"+Common.FolderBackName;
		}
		if(!Common.isFolderExists(FolderPath)){
			Toast.makeText(this, mRes.getString(R.string.no_folder_toasr), Toast.LENGTH_LONG).show();
		}
		
		// Mode is decided by whether the DAO returns any row for this id.
		Cursor editCursor = mMemoDao.getMemoData(id);
		if(editCursor.moveToFirst()){
			MemoEditText.setText(R.string.memo_edit_text);
			isEdit = true;
		}else{
			MemoEditText.setText(R.string.memo_add_text);
			isEdit = false;
		}
		editCursor.close();
		
		mPhotoList = new ArrayList<Map<String, Object>>();
		if(isEdit){
			MemoDelete.setVisibility(View.VISIBLE);
			MemoComplete.setVisibility(View.VISIBLE);
			MemoEditOk.setVisibility(View.GONE);
			// The backup folder is passed to Common.deleteFile before editPrepare copies this
			// memo's current files into it.
			Common.deleteFile(FolderBackPath);
			editPrepare();
		}else{
			MemoDelete.setVisibility(View.GONE);
			MemoComplete.setVisibility(View.GONE);
			MemoEditOk.setVisibility(View.VISIBLE);
		}
		// Hides the recording row when length is 0, which holds in add mode; in edit mode
		// editPrepare has already set length from the row.
		setPlayTime();
		MemoEditText.requestFocus();
	}
	
	@Override
	public void onBackPressed() {
		// While a photo is shown enlarged, back only closes it.
		if(MemoBigImage.getVisibility() == View.VISIBLE){
			MemoBigImage.setVisibility(View.GONE);
		}else{
			String title = MemoTitle.getText().toString();
			if(title != null && !title.equals("")){
				isTitleHas = true;
			}
			String message = MemoMessageText.getText().toString();
			if(message != null && !message.equals("")){
				isMessageHas = true;
			}
			// The recording counts as present only if its file exists.
			isPlayHas = Common.hasFile(FolderPath+mPlayName);
			if(mPhotoList.size()>0){
				isPhotoHas = true;
			}else{
				isPhotoHas = false;
			}
			// Edit mode compares the screen with the stored row: a different title, different text
			// from the stored text file, or any text when none was stored marks the memo as
			// changed and ends the scan.
			if(isEdit){
				Cursor editCursor = mMemoDao.getMemoData(id);
				if(editCursor.moveToFirst()){
					do{
						if(!MemoTitle.getText().toString().equals(editCursor.getString(MemoHelper.COLUMN_TITLE_NUM))){
							isEditBack = true;
							break;
						}
						if(editCursor.getInt(MemoHelper.COLUMN_CONTENT_HAS_NUM) == 1){
							// The stored text file is copied to the backup folder again before it
							// is read for the comparison.
							Common.copyfile(FolderPath, FolderBackPath,editCursor.getString(MemoHelper.COLUMN_CONTENT_NUM), true);
							if(!MemoMessageText.getText().toString().equals(
									Common.readFileSdcard(FolderPath+editCursor.getString(MemoHelper.COLUMN_CONTENT_NUM))
									)){
								isEditBack = true;
								break;
							}
						}else{
							if(!MemoMessageText.getText().toString().equals("")){
								isEditBack = true;
								break;
							}
						}
					}while(editCursor.moveToNext());
				}
				editCursor.close();
				// isEditBack may already be true from earlier recording or photo actions, so those
				// also bring up the dialog.
				if(isEditBack){
					showBackDialog();
				}else{
					super.onBackPressed();
				}
			}else{
				// In add mode, any content at all counts as something to lose, typed text too.
				if(isMessageHas || isPhotoHas || isPlayHas || isTitleHas){
					showBackDialog();
				}else{
					super.onBackPressed();
				}
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.memo_edit_back:
			onBackPressed();
			break;
		case R.id.memo_edit_delete:
			showDeleteDialog();
			break;
		case R.id.memo_edit_complete:
			// Both save buttons run the same steps: stop any recording with isClose true so a
			// recording under one second is discarded, stop playback, write the text file, then
			// the rows; editDbOk returns false when there is no text, photo or recording, and the
			// screen stays open with a toast.
			if(mRecorder != null){
				stopRecording(FolderPath+mPlayName, true);
			}
			if(mPlayer != null){
				stopPlay(FolderPath+mPlayName);
			}
			editTextOk();
			if(editDbOk()){
				Toast.makeText(this, R.string.edit_memo_ok, Toast.LENGTH_LONG).show();
				finish();
			}else{
				Toast.makeText(this, R.string.memo_toast, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.memo_edit_ok:
			if(mRecorder != null){
				stopRecording(FolderPath+mPlayName, true);
			}
			if(mPlayer != null){
				stopPlay(FolderPath+mPlayName);
			}
			editTextOk();
			if(editDbOk()){
				Toast.makeText(this, R.string.add_memo_ok, Toast.LENGTH_LONG).show();
				finish();
			}else{
				Toast.makeText(this, R.string.memo_toast, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.add_photo:
			
			LinearLayout ll = (LinearLayout)View.inflate(this, R.layout.photo_dialog, null);
			AddPhotoDialog = new Dialog(this, R.style.dialog);
			AddPhotoDialog.setContentView(ll);
			AddPhotoDialog.show();
			TextView gallery = (TextView)ll.findViewById(R.id.add_photo_gallery);
			TextView camera = (TextView)ll.findViewById(R.id.add_photo_camera);
			TextView cancel = (TextView)ll.findViewById(R.id.add_photo_cancel);
			gallery.setOnClickListener(MemoEditActivity.this);
			camera.setOnClickListener(MemoEditActivity.this);
			cancel.setOnClickListener(MemoEditActivity.this);
			cancel.requestFocus();
			
			break;
		case R.id.memo_recording:
			
			// The same button toggles recording; starting marks the memo as changed.
			if(mRecorder == null){
				startRecording(FolderPath+mPlayName);
				isEditBack = true;
			}else{
				// With isClose false, a tap within the first second leaves the recorder running,
				// because stopRecording does nothing for a time of 0.
				stopRecording(FolderPath+mPlayName, false);
			}
			break;
		case R.id.memo_recording_play:
			
			if(mPlayer == null){
				startPlay(FolderPath+mPlayName);
			}else{
				stopPlay(FolderPath+mPlayName);
			}
			break;
		case R.id.memo_big_image:
			
			MemoBigImage.setVisibility(View.GONE);
			break;
		case R.id.photo:
			
			// Hides the keyboard so the enlarged image is not covered; the thumbnail's tag holds
			// the bitmap set in addImageView.
			MemoTitle.clearFocus();
			MemoMessageText.clearFocus();
			InputMethodManager imm = (InputMethodManager)
			getSystemService(INPUT_METHOD_SERVICE);//隐藏键盘   
			imm.hideSoftInputFromWindow( MemoTitle.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			imm.hideSoftInputFromWindow( MemoMessageText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			Bitmap bp = (Bitmap)v.getTag();
			MemoBigImage.setImageBitmap(bp);
			MemoBigImage.setVisibility(View.VISIBLE);
			break;
		case R.id.photo_delete:
			
			// The delete button's tag is the photo's FileNum. It identifies the FrameLayout (whose
			// view id is the same number) and the map whose PHOTONAME is the file to delete.
			int flId = (Integer)v.getTag();
			FrameLayout fl = (FrameLayout)findViewById(flId);
			PhotoLinear.removeView(fl);
			// Only the first map whose ID matches is removed, along with its file in FolderPath.
			for (int i = 0; i < mPhotoList.size(); i++) {
				Map<String, Object> map = mPhotoList.get(i);
				int photoId = (Integer)map.get(ID);
				if(photoId == flId){
					Common.deleteFile((String)map.get(PHOTONAME), FolderPath);
					mPhotoList.remove(i);
					break;
				}
			}
			isEditBack = true;
			break;
		case R.id.back_cancel:
			
			// Discard: edit mode copies the backed-up files back and then removes the backup; add
			// mode deletes every file written for this id.
			if(isEdit){
				getBackAll();
				Common.deleteFile(FolderBackPath);
			}else{
				removeAll();
			}
			BackDialog.dismiss();
			finish();
			break;
		case R.id.back_ok:
			
			// Same save path as the save buttons, with the toast chosen by mode.
			BackDialog.dismiss();
			editTextOk();
			if(editDbOk()){
				if(isEdit){
					Toast.makeText(this, R.string.edit_memo_ok, Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(this, R.string.add_memo_ok, Toast.LENGTH_LONG).show();
				}
				finish();
			}else{
				Toast.makeText(this, R.string.memo_toast, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.delete_cancel:
			
			DeleteDialog.dismiss();
			break;
		case R.id.delete_ok:
			
			// Removes the memo row and its photo rows, then the recording, text and listed photo
			// files.
			mMemoDao.deleteMemo(id);
			mMemoDao.deletePhoto(id);
			removeAll();
			DeleteDialog.dismiss();
			Toast.makeText(this, R.string.delete_memo_ok, Toast.LENGTH_LONG).show();
			finish();
			break;
		case R.id.add_photo_gallery:
			
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*" );   
			startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
			AddPhotoDialog.dismiss();
			break;
		case R.id.add_photo_camera:
			
			// The camera is only started when external storage is mounted; the dialog closes
			// either way.
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				Intent getImageByCamera= new Intent("android.media.action.IMAGE_CAPTURE");
				startActivityForResult(getImageByCamera, REQUEST_CODE_CAPTURE_CAMEIA);
			} else {
				Toast.makeText(getApplicationContext(), "请确认已经插入SD卡", Toast.LENGTH_LONG).show();
			}
			AddPhotoDialog.dismiss();
			break;
		case R.id.add_photo_cancel:
			
			AddPhotoDialog.dismiss();
			break;
		case R.id.voice_delete_cancel:
			
			VoiceDeleteDialog.dismiss();
			break;
		case R.id.voice_delete_ok:
			
			// Resetting length to 0 makes setPlayTime hide the recording row and makes editDbOk
			// store no recording.
			VoiceDeleteDialog.dismiss();
			Common.deleteFile(FolderPath+mPlayName);
			length = 0;
			setPlayTime();
			isEditBack = true;
			Toast.makeText(getApplicationContext(), R.string.delete_voice_ok, Toast.LENGTH_LONG).show();
			break;
		
		default:
			break;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		super.onConfigurationChanged(newConfig);
		
		// The photo strip is rebuilt from the files on disk. Each view keeps the FileNum stored in
		// the map as its id, which the delete buttons look views up by.
		PhotoLinear.removeAllViews();
		for (int i = 0; i < mPhotoList.size(); i++) {
			Bitmap photo;
			Map<String, Object> map = mPhotoList.get(i);
			String photoName = (String)map.get(PHOTONAME);
			// Each bitmap is decoded again from FolderPath plus "/" plus the stored name.
			photo = BitmapFactory.decodeFile(FolderPath+"/"+photoName);
			addImageView((Integer)map.get(ID),photo);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		Bitmap photo = null;
		Map<String, Object> map = new HashMap<String, Object>();
		// The timestamp includes milliseconds and is stored as the photo's PHOTODATE.
		SimpleDateFormat formatter=new SimpleDateFormat("yyyy-MM-dd HH: mm: ss SSS");//设置日期格式   
		Date curDate = new Date(System.currentTimeMillis());//获取当前时间        
		String date = formatter.format(curDate);
		// A null Intent, as when the picker returns nothing, leaves the list and files untouched.
		if (data!=null){   
			if (requestCode==REQUEST_CODE_PICK_IMAGE){  
				Uri uri = data.getData();
				try {
					photo = Common.decodeFile(this, uri.toString());
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				try {
					
					// This skips FileNum past names already in the list. After each match the scan
					// starts again, so a name earlier in the list is caught too.
					for (int i = 0; i < mPhotoList.size(); i++) {
						Map<String, Object> oldMap = mPhotoList.get(i);
						// Example: with 7_0.jpg and 7_1.jpg listed and FileNum 0, the first match
						// raises it to 1, the rescan matches again to 2, and the final scan finds
						// no match, so the new file is 7_2.jpg.
						if((String.valueOf(id)+"_"+String.valueOf(FileNum)+".jpg").equals(oldMap.get(PHOTONAME))){
							FileNum++;
							i = -1;
						}
					}
					// A photo that failed to decode stops here, before any file, map or view is
					// created, and FileNum keeps its value.
					if(photo == null){
						Toast.makeText(this, mRes.getString(R.string.open_image_failed), Toast.LENGTH_LONG).show();
						return;
					}
					// If saving throws IOException, the catch shows a toast and nothing is added
					// to the list.
					Common.saveFile(photo, String.valueOf(id)+"_"+String.valueOf(FileNum)+".jpg", FolderPath);
					
					map.put(ID, FileNum);
					map.put(PHOTONAME, String.valueOf(id)+"_"+String.valueOf(FileNum)+".jpg");
					map.put(PHOTODATE, date);
					mPhotoList.add(map);
					addImageView(FileNum, photo);
					FileNum++;
					isEditBack = true;
				} catch (IOException e) {
					Toast.makeText(this, mRes.getString(R.string.no_folder_save), Toast.LENGTH_LONG).show();
				}   
				
			}else if(requestCode==REQUEST_CODE_CAPTURE_CAMEIA){
				//处理相机返回的结果  
				Uri uri = data.getData();
				// When the camera returns no URI, the bitmap comes from the "data" extra and is
				// written with saveImage using the full path; otherwise it is decoded from the URI
				// like a gallery pick.
				if (uri == null ) {  
					Bundle bundle = data.getExtras();  
					if (bundle != null) {  
						photo = (Bitmap) bundle.get("data"); //get bitmap  
						
						for (int i = 0; i < mPhotoList.size(); i++) {
							Map<String, Object> oldMap = mPhotoList.get(i);
							if((String.valueOf(id)+"_"+String.valueOf(FileNum)+".jpg").equals(oldMap.get(PHOTONAME))){
								FileNum++;
								i = -1;
							}
						}
						Common.saveImage(photo, FolderPath+"/"+String.valueOf(id)+"_"+String.valueOf(FileNum)+".jpg");
						
						map.put(ID, FileNum);
						map.put(PHOTONAME, String.valueOf(id)+"_"+String.valueOf(FileNum)+".jpg");
						map.put(PHOTODATE, date);
						mPhotoList.add(map);
						addImageView(FileNum, photo);
						FileNum++;
						isEditBack = true;
					}
					else {  
						Toast.makeText(getApplicationContext(), "err****", Toast.LENGTH_LONG).show();  
					}
				}else {  
					try {
						photo = Common.decodeFile(this, uri.toString());
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					try {
						for (int i = 0; i < mPhotoList.size(); i++) {
							Map<String, Object> oldMap = mPhotoList.get(i);
							if((String.valueOf(id)+"_"+String.valueOf(FileNum)+".jpg").equals(oldMap.get(PHOTONAME))){
								FileNum++;
								i = -1;
							}
						}
						if(photo == null){
							Toast.makeText(this, mRes.getString(R.string.open_image_failed), Toast.LENGTH_LONG).show();
							return;
						}
						Common.saveFile(photo, String.valueOf(id)+"_"+String.valueOf(FileNum)+".jpg", FolderPath);
						map.put(ID, FileNum);
						map.put(PHOTONAME, String.valueOf(id)+"_"+String.valueOf(FileNum)+".jpg");
						map.put(PHOTODATE, date);
						mPhotoList.add(map);
						addImageView(FileNum, photo);
						FileNum++;
						isEditBack = true;
					} catch (IOException e) {
						Toast.makeText(this, mRes.getString(R.string.no_folder_save), Toast.LENGTH_LONG).show();
					}
				}  
			}
		}
	}
	
	/**
	 * Inflates one thumbnail frame whose view id is the given number, which is the FileNum rather
	 * than the memo id; the image's tag holds the bitmap for enlargement and the delete button's
	 * tag holds the number used to find the frame and its map.
	 */
	public void addImageView(int id, Bitmap photo){
		
		FrameLayout fl = (FrameLayout)View.inflate(this, R.layout.add_photo, null);
		fl.setId(id);
		
		ImageView photoImage = (ImageView)fl.findViewById(R.id.photo);
		photoImage.setOnClickListener(this);
		photoImage.setTag(photo);
		photoImage.setImageBitmap(photo);
		
		ImageView photoDelete = (ImageView)fl.findViewById(R.id.photo_delete);
		photoDelete.setTag(id);
		photoDelete.setOnClickListener(this);
		fl.setPadding(
				0, 0, mRes.getDimensionPixelOffset(R.dimen.activity_vertical_margin), 0);
		
		PhotoLinear.setVisibility(View.VISIBLE);
		PhotoLinear.addView(fl);
		AddPhoto.requestFocus();
	}
	
	/**
	 * Any previous recording file is deleted and length reset, so a new recording replaces the old
	 * one.
	 */
	public void startRecording(String FileName){
		Common.deleteFile(FileName);
		length = 0;
		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
        mRecorder.setOutputFile(FileName);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
        try {
            mRecorder.prepare();
        } catch (IOException e) {
            // On a prepare failure the recorder is released and set to null, so the next tap tries
            // a fresh start.
            mRecorder.release();
            mRecorder = null;
            setPlayTime();
            return;
        }
        mRecorder.start();
        start = System.currentTimeMillis();
		MemoRecordingText.setText(R.string.memo_recording_end);
	}
	
	public void stopRecording(final String FileName, boolean isClose){
		// Elapsed time is truncated to whole seconds: 2.7 s gives 2, and anything under one second
		// gives 0.
		int time = (int)((System.currentTimeMillis() - start) / 1000);
		if(time > 0){
			length = time;
			mRecorder.stop();
	        mRecorder.release();
	        mRecorder = null;
			MemoRecordingText.setText(R.string.memo_recording_start);
			setPlayTime();
		}else{
			// For a stop under one second during a close, the recorder is stopped one second later
			// and the file deleted, while length and the label are reset at once.
			if(isClose){
				//录音不足一秒，延迟停止并删除录音文件
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						mRecorder.stop();
				        mRecorder.release();
				        mRecorder = null;
						Common.deleteFile(FolderPath+mPlayName);
					}
				}, 1000);
				length = 0;
				MemoRecordingText.setText(R.string.memo_recording_start);
				setPlayTime();
			}
		}
	}
	
	/**
	 * If the file is missing, the player is still created but never started, so the next tap on
	 * play releases it through stopPlay.
	 */
	public void startPlay(String FileName){
		mPlayer = new MediaPlayer();
		if(Common.hasFile(FolderPath+mPlayName)){
			try {
				mPlayer.setDataSource(FileName);
				mPlayer.prepare();
				mPlayer.start();
				final Handler handler = new Handler();
				// Every 200 ms this cycles the icon through three frames; once playback ends or
				// mPlayer is nulled by stopPlay, it resets the icon, releases any player and stops
				// rescheduling.
				Runnable myRunnable = new Runnable() {
				@Override
				public void run() {
					if(mPlayer==null||!mPlayer.isPlaying())
					{
						
						MemoVoice.setImageResource(R.drawable.icon_voice3);
						voice = 0;
						if(mPlayer!= null){
							mPlayer.release();
							mPlayer = null;
						}
						return;
					}
					if(voice == 0){
						MemoVoice.setImageResource(R.drawable.icon_voice1);
						voice = 1;
					}else if(voice == 1){
						MemoVoice.setImageResource(R.drawable.icon_voice2);
						voice = 2;
					}else if(voice == 2){
						MemoVoice.setImageResource(R.drawable.icon_voice3);
						voice = 0;
					}
					handler.postDelayed(this, 200);
				}
				};
				handler.postDelayed(myRunnable, 0);
			} catch (IOException e) {
				mPlayer.release();
				mPlayer = null;
			}
		}
	}
	
	public void stopPlay(String FileName){
		mPlayer.release();
		mPlayer = null;
	}
	
	/**
	 * The recording row shows only when length is above 0 and the file exists; for example, length
	 * 5 with the file present shows the row with 5 in the format.
	 */
	public void setPlayTime(){
		
		MemoRecordingTime.setText(String.format(timeRecording, length));
		isPlayHas = Common.hasFile(FolderPath+mPlayName);
		if(length==0){
			MemoLinearRecording.setVisibility(View.GONE);
		}else{
			if(isPlayHas){
				MemoLinearRecording.setVisibility(View.VISIBLE);
			}else{
				MemoLinearRecording.setVisibility(View.GONE);
			}
		}
	}
	
	public void editTextOk(){
		String message = MemoMessageText.getText().toString();
		// The text file is written only when the text is non-empty; empty text stores no text.
		if(message != null && !message.equals("")){
			Common.writeFileSdcard(FolderPath+mTextName,message);
			isMessageHas = true;
		}else{
			isMessageHas = false;
		}
	}
	
	/**
	 * Saves only when there is text, a photo or a recording, so a title alone returns false; a
	 * recording counts only if its file exists and length is above 0.
	 */
	public boolean editDbOk(){
		String title = MemoTitle.getText().toString();
		if(title != null && !title.equals("")){
			isTitleHas = true;
		}
		isPlayHas = Common.hasFile(FolderPath+mPlayName);
		if(isPlayHas){
			if(length > 0){
				isPlayHas = true;
			}else{
				isPlayHas = false;
			}
		}
		if(mPhotoList.size()>0){
			isPhotoHas = true;
		}else{
			isPhotoHas = false;
		}
		if(isMessageHas || isPhotoHas || isPlayHas){
			// The memo row's date has no milliseconds, unlike photo dates.
			SimpleDateFormat formatter=new SimpleDateFormat("yyyy-MM-dd HH: mm: ss");//设置日期格式   
			Date curDate = new Date(System.currentTimeMillis());//获取当前时间        
			String date = formatter.format(curDate);
			if(isEdit){
				mMemoDao.updateMemo(
						id, date,
						title, isTitleHas,
						mTextName, isMessageHas,
						isPhotoHas, mPlayName, isPlayHas, length,
						id
						);
			}else{
				mMemoDao.insertMemo(
						id, date,
						title, isTitleHas,
						mTextName, isMessageHas,
						isPhotoHas, mPlayName, isPlayHas, length
						);
			}
			// In edit mode all photo rows are deleted and rebuilt from mPhotoList, so the list
			// decides which photos stay stored.
			if(isEdit){
				mMemoDao.deletePhoto(id);
			}
			for (int i = 0; i < mPhotoList.size(); i++) {
				Map<String, Object> map = mPhotoList.get(i);
				String photoName = (String)map.get(PHOTONAME);
				// Photos loaded by editPrepare have no PHOTODATE, so they are stored with no date and
				// stay in front of photos added later.
				String photoDate = (String)map.get(PHOTODATE);
				mMemoDao.insertPhoto(
						id, photoName, photoDate
						);
			}
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Deletes the recording, the text file and each listed photo file for this memo.
	 */
	public void removeAll(){
		Common.deleteFile(FolderPath+mPlayName);
		Common.deleteFile(FolderPath+mTextName);
		for (int i = 0; i < mPhotoList.size(); i++) {
			Map<String, Object> map = mPhotoList.get(i);
			String photoName = (String)map.get(PHOTONAME);
			Common.deleteFile(photoName, FolderPath);
		}
	}
	
	/**
	 * Copies back from the backup folder each file that the stored row says exists, so the files
	 * match the unchanged row again.
	 */
	public void getBackAll(){
		Cursor editCursor = mMemoDao.getMemoData(id);
		if(editCursor.moveToFirst()){
			do{
				if(editCursor.getInt(MemoHelper.COLUMN_CONTENT_HAS_NUM) == 1){
					Common.copyfile(FolderBackPath, FolderPath, editCursor.getString(MemoHelper.COLUMN_CONTENT_NUM), true);
				}
				if(editCursor.getInt(MemoHelper.COLUMN_RECORDING_HAS_NUM) == 1){
					Common.copyfile(FolderBackPath, FolderPath, editCursor.getString(MemoHelper.COLUMN_RECORDING_NUM), true);
				}
				if(editCursor.getInt(MemoHelper.COLUMN_PHOTO_HAS_NUM) == 1){
					Cursor photoCursor = mMemoDao.getAllPhotoData(id);
					if(photoCursor.moveToFirst()){
						do{
							Common.copyfile(FolderBackPath, FolderPath, photoCursor.getString(MemoHelper.COLUMN_PHOTO_PATH_NUM), true);
						}while(photoCursor.moveToNext());
					}
					photoCursor.close();
				}
			}while(editCursor.moveToNext());
		}
		editCursor.close();
	}
	
	public void showDeleteDialog(){
		LinearLayout ll = (LinearLayout)View.inflate(this, R.layout.delete_dialog, null);
		DeleteDialog = new Dialog(this, R.style.dialog);
		DeleteDialog.setContentView(ll);
		DeleteDialog.show();
		TextView ok = (TextView)ll.findViewById(R.id.delete_ok);
		TextView cancel = (TextView)ll.findViewById(R.id.delete_cancel);
		ok.setOnClickListener(MemoEditActivity.this);
		cancel.setOnClickListener(MemoEditActivity.this);
	}
	
	public void showBackDialog(){
		// Recording and playback are stopped before the dialog appears, and a recording under one
		// second is discarded as on save.
		if(mRecorder != null){
			stopRecording(FolderPath+mPlayName, true);
		}
		if(mPlayer != null){
			stopPlay(FolderPath+mPlayName);
		}
		LinearLayout ll = (LinearLayout)View.inflate(this, R.layout.back_dialog, null);
		// Edit mode swaps in its own dialog message.
		if(isEdit){
			TextView message = (TextView)ll.findViewById(R.id.back_message);
			message.setText(R.string.memo_edit_dialog_message);
		}
		BackDialog = new Dialog(this, R.style.dialog);
		BackDialog.setContentView(ll);
		BackDialog.show();
		TextView ok = (TextView)ll.findViewById(R.id.back_ok);
		TextView cancel = (TextView)ll.findViewById(R.id.back_cancel);
		ok.setOnClickListener(MemoEditActivity.this);
		cancel.setOnClickListener(MemoEditActivity.this);
	}
	
	public void showVoiceDeleteDialog(){
		LinearLayout ll = (LinearLayout)View.inflate(this, R.layout.voice_delete_dialog, null);
		VoiceDeleteDialog = new Dialog(this, R.style.dialog);
		VoiceDeleteDialog.setContentView(ll);
		VoiceDeleteDialog.show();
		TextView ok = (TextView)ll.findViewById(R.id.voice_delete_ok);
		TextView cancel = (TextView)ll.findViewById(R.id.voice_delete_cancel);
		ok.setOnClickListener(MemoEditActivity.this);
		cancel.setOnClickListener(MemoEditActivity.this);
	}
	
	/**
	 * Fills the screen from the stored row and backs up each file it reads; stored photos receive
	 * view ids 0, 1, 2… in cursor order through FileNum.
	 */
	public void editPrepare(){
		Bitmap photo;
		Common.isFolderExists(FolderPath);
		Cursor editCursor = mMemoDao.getMemoData(id);
		if(editCursor.moveToFirst()){
			do{
				if(editCursor.getInt(MemoHelper.COLUMN_TITLE_HAS_NUM) == 1){
					MemoTitle.setText(editCursor.getString(MemoHelper.COLUMN_TITLE_NUM));
				}
				//备份原文件，放弃编辑时从备份恢复
				if(editCursor.getInt(MemoHelper.COLUMN_CONTENT_HAS_NUM) == 1){
					Common.copyfile(FolderPath, FolderBackPath, editCursor.getString(MemoHelper.COLUMN_CONTENT_NUM), true);
					MemoMessageText.setText(
							Common.readFileSdcard(FolderPath+editCursor.getString(MemoHelper.COLUMN_CONTENT_NUM))
							);
				}
				if(editCursor.getInt(MemoHelper.COLUMN_RECORDING_HAS_NUM) == 1){
					Common.copyfile(FolderPath, FolderBackPath, editCursor.getString(MemoHelper.COLUMN_RECORDING_NUM), true);
				}
				if(editCursor.getInt(MemoHelper.COLUMN_PHOTO_HAS_NUM) == 1){
					Cursor photoCursor = mMemoDao.getAllPhotoData(id);
					if(photoCursor.moveToFirst()){
						do{
							Common.copyfile(FolderPath, FolderBackPath, photoCursor.getString(MemoHelper.COLUMN_PHOTO_PATH_NUM), true);
							photo = BitmapFactory.decodeFile(
									FolderPath+"/"+photoCursor.getString(MemoHelper.COLUMN_PHOTO_PATH_NUM)
									);
							Map<String, Object> map = new HashMap<String, Object>();
							map.put(ID, FileNum);
							map.put(PHOTONAME, photoCursor.getString(MemoHelper.COLUMN_PHOTO_PATH_NUM));
							mPhotoList.add(map);
							addImageView(FileNum, photo);
							FileNum++;
						}while(photoCursor.moveToNext());
					}
					photoCursor.close();
				}
				// The stored recording length is restored so setPlayTime can show the existing
				// recording.
				length = editCursor.getInt(MemoHelper.COLUMN_RECORDING_LENGTH_NUM);
			}while(editCursor.moveToNext());
		}
		editCursor.close();
	}
}
