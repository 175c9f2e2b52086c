/*
 * Shows an about screen with the installed version name, setting up its title and the slide-out on
 * quit in the base class's layout hook and filling the version in the content hook.
 */
package com.tellafen.log;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.TextView;

// 关于界面
public class ConfigAboutActivity extends ConfigActivity {

	private TextView versionName;

	@Override
	protected void initLayout() {
		super.initLayout();

		// Must come before initTitle and findViewById, which look up views in this layout.
		setContentView(R.layout.config_about);

		initTitle("关于");
		
		animationQuit = true;

		versionName = (TextView) findViewById(R.id.tv_appversion);
	}

	@Override
	protected void initContent() {
		super.initContent();

		// Stays null if the package lookup fails, and the label then reads "版本号 null".
		String vname = null;
		PackageManager pm = getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			vname = pi.versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		versionName.setText("版本号 " + vname);
	}

}
