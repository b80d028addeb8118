/*
 * Checks a server for a newer build and installs it. checkUpdateInfo reads version.txt on a worker
 * thread and posts the result to a Handler on the main looper. The Handler compares that result
 * with the installed versionCode and either shows the notice dialog or updates the version view.
 * Confirming the notice opens the progress dialog and starts downloadApk, whose thread writes the
 * APK into the memo folder, posting percent updates and then a finish message that passes the file
 * to the installer. The cancel button and the download thread share the cancelUpdate flag.
 */
package com.android.memo.common;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.memo.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 检查新版本：从更新服务器读取最新的版本号，比安装的新时下载APK并交给系统安装
 */
public class UpdateManager {
	/**
	 * 更新服务器的地址，默认是本机；服务器上有version.txt（第一行版本号，第二行版本名）和memo.apk
	 */
	public static String UPDATE_URL = "http://127.0.0.1:8080/";
	private static final String VERSION_FILE = "version.txt";
	private static final String APK_NAME = "memo.apk";

	/**
	 * Message codes for mHandler. The worker threads only send these, and every view change
	 * happens in handleMessage on the main thread.
	 */
	private static final int CHECK_FINISH = 1;
	private static final int DOWNLOAD = 2;
	private static final int DOWNLOAD_FINISH = 3;

	private Context mContext;
	private TextView mVersionNameView;
	private Dialog mDownloadDialog;
	private ProgressBar mProgress;
	// 是否取消下载
	private boolean cancelUpdate = false;

	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CHECK_FINISH:
				// arg1 carries the server's version code and obj its version name. For example,
				// server code 3 against installed code 2 shows the notice; 2 against 2 only sets
				// the text.
				if (msg.arg1 > getVersionCode()) {
					showNoticeDialog((String) msg.obj);
				} else if (mVersionNameView != null) {
					mVersionNameView.setText(R.string.new_version_message);
				}
				break;
			case DOWNLOAD:
				mProgress.setProgress(msg.arg1);
				break;
			case DOWNLOAD_FINISH:
				mDownloadDialog.dismiss();
				installApk();
				break;
			default:
				break;
			}
		}
	};

	public UpdateManager(Context context, int type) {
		mContext = context;
	}

	public void setVersionNameView(TextView versionNameView) {
		mVersionNameView = versionNameView;
	}

	/**
	 * 在后台线程读取服务器上的版本
	 */
	public void checkUpdateInfo() {
		new Thread() {
			@Override
			public void run() {
				try {
					InputStream in = connect(VERSION_FILE).getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
					// The first line must be an integer, surrounding spaces allowed. A bad number,
					// a missing line or a failed connection falls into the catch, and nothing is
					// shown.
					int versionCode = Integer.parseInt(reader.readLine().trim());
					String versionName = reader.readLine();
					reader.close();
					mHandler.obtainMessage(CHECK_FINISH, versionCode, 0, versionName).sendToTarget();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	private HttpURLConnection connect(String name) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(UPDATE_URL + name).openConnection();
		// Each timeout is 5000 ms, so a server that is down or silent ends the check within
		// seconds instead of blocking the thread.
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(5000);
		return conn;
	}

	private int getVersionCode() {
		try {
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// An unknown package counts as version 0, so any positive server code is treated as
			// newer.
			return 0;
		}
	}

	private void showNoticeDialog(String versionName) {
		LinearLayout ll = (LinearLayout) View.inflate(mContext, R.layout.update_version_dialog, null);
		final Dialog dialog = new Dialog(mContext, R.style.dialog);
		dialog.setContentView(ll);
		TextView message = (TextView) ll.findViewById(R.id.update_version_message);
		message.setText(mContext.getString(R.string.string_version_name, versionName) + "\n"
				+ mContext.getString(R.string.update_version_message));
		ll.findViewById(R.id.update_version_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		ll.findViewById(R.id.update_version_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				// The notice is dismissed before the download dialog opens, so only one dialog is
				// on screen.
				showDownloadDialog();
			}
		});
		dialog.show();
	}

	private void showDownloadDialog() {
		LinearLayout ll = (LinearLayout) View.inflate(mContext, R.layout.progerss_dialog, null);
		mProgress = (ProgressBar) ll.findViewById(R.id.progerss);
		mDownloadDialog = new Dialog(mContext, R.style.dialog);
		mDownloadDialog.setContentView(ll);
		ll.findViewById(R.id.progress_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mDownloadDialog.dismiss();
				// The download thread checks this flag before each read. Setting it stops the loop
				// and suppresses the finish message.
				cancelUpdate = true;
			}
		});
		mDownloadDialog.show();
		// Reset before the thread starts, so a download cancelled earlier does not stop this one
		// at once.
		cancelUpdate = false;
		downloadApk();
	}

	private File getApkFile() {
		// The APK lives in the memo folder on external storage. downloadApk and installApk both
		// use this path, so they must agree on it.
		return new File(Common.getSDPath() + "/" + Common.FolderName, APK_NAME);
	}

	/**
	 * 在后台线程把APK下载到memo文件夹，取消时停止
	 */
	private void downloadApk() {
		new Thread() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = connect(APK_NAME);
					// getContentLength is -1 when the server sends no length. The progress formula
					// below then reports 0.
					int length = conn.getContentLength();
					InputStream in = conn.getInputStream();
					Common.isFolderExists(getApkFile().getParent());
					OutputStream out = new FileOutputStream(getApkFile());
					int count = 0;
					byte[] buf = new byte[1024];
					int numread;
					// Stops on cancel, or when read returns -1 at end of stream.
					while (!cancelUpdate && (numread = in.read(buf)) > 0) {
						out.write(buf, 0, numread);
						count += numread;
						// Percent received. For example, 512 bytes of 2048 gives 51200 / 2048 =
						// 25.
						mHandler.obtainMessage(DOWNLOAD, length > 0 ? count * 100 / length : 0, 0).sendToTarget();
					}
					out.close();
					in.close();
					// A cancelled download posts no finish message, so the installer is not
					// started.
					if (!cancelUpdate) {
						mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * 把下载的APK交给系统安装
	 */
	private void installApk() {
		File apkfile = getApkFile();
		// Returns quietly when no APK was written.
		if (!apkfile.exists()) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");
		// The stored context may not be an Activity, and starting an activity from a non-Activity
		// context requires NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
}
