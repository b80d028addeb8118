/*
 * Shows the app's version and offers three actions: go back, check for a newer version, or open
 * the dialer with a preset number. onCreate reads the installed versionName from PackageManager
 * and formats it into a string resource for the version TextView. It then creates an UpdateManager
 * and hands it that same view. onClick dispatches on the clicked view's id.
 */
package com.android.memo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.memo.common.UpdateManager;

public class AboutUsActivity extends Activity implements View.OnClickListener {
	/**
	 * 返回ImageView
	 */
	private ImageView imageBack;
	/**
	 * 检查更新LinearLayout
	 */
	private LinearLayout versionUpLinear;
	/**
	 * 打电话LinearLayout
	 */
	private LinearLayout phoneLinear;
	/**
	 * 显示版本号TextView
	 */
	private TextView versionUp;
	/**
	 * 检查新版本
	 */
	private UpdateManager updateManager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);
		
		imageBack = (ImageView)findViewById(R.id.about_us_back);
		versionUpLinear = (LinearLayout)findViewById(R.id.version_up_linear);
		phoneLinear = (LinearLayout)findViewById(R.id.phone_linear);
		versionUp = (TextView)findViewById(R.id.version_up);
		
		imageBack.setOnClickListener(this);
		versionUpLinear.setOnClickListener(this);
		phoneLinear.setOnClickListener(this);
		///得到版本号
		PackageManager packageManager = this.getPackageManager();
		try {
			// Flag 0 asks for no extra package details, since only versionName is needed. If the
			// lookup throws NameNotFoundException, the error is only logged and the TextView keeps
			// its layout text.
			PackageInfo info = packageManager.getPackageInfo(this.getPackageName(), 0);
			String versionname = this.getResources().getString(
					R.string.about_us_version_name, info.versionName);
			if (null != versionname) {
				versionUp.setText(versionname);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// The argument 1 is passed through as is. The manager receives the same versionUp view
		// whose text was set just above.
		updateManager = new UpdateManager(this, 1);
		updateManager.setVersionNameView(versionUp);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.about_us_back:
			onBackPressed();
			break;
		case R.id.version_up_linear:
			updateManager.checkUpdateInfo();
			break;
		case R.id.phone_linear:
			String phoneNumber = this.getResources().getString(R.string.about_us_phone_num);
			// ACTION_DIAL opens the dialer with the number filled in but does not place the call.
			// The tel: URI is built from the about_us_phone_num resource.
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		default:
			break;
		}
		
	}
}
