/*
 * Decides where the app starts: when both the stored "certCN" and "cert_pwd" settings are
 * non-empty it goes straight to MainActivity and asks it to check for updates. Otherwise it shows
 * the splash layout, waits about two seconds in a background task, then opens LoginActivity and
 * finishes.
 */
package com.tellafen.log;

import android.content.Intent;
import android.os.Bundle;

import com.tellafen.log.task.Task;
import com.tellafen.log.task.TaskManager;
import com.tellafen.log.util.ConfigUtil;
import com.tellafen.log.util.StringUtil;

public class SplashActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//判断是否已登陆过，登陆过直接进入主界面
		String certCN = ConfigUtil.getString(mContext, "config", "certCN");
		String pwd = ConfigUtil.getString(mContext, "config", "cert_pwd");
		if(!StringUtil.isNullOrEmpty(certCN) && !StringUtil.isNullOrEmpty(pwd)) {
			mApplication.finishActivity();
			
			Intent intent = new Intent();
			intent.setClass(mContext, MainActivity.class);
			intent.putExtra("checkUpdate", true);
			startActivity(intent);
		} else {
			setContentView(R.layout.splash);
			TaskManager.getManager().submit(new Task(){
				@Override
				protected int doBackground() throws Exception {
					// The wait runs in the task's background step, so the splash stays on screen
					// without blocking the UI thread.
					Thread.sleep(2000);
					return RESULT_SUCCESS;
				}
				
				@Override
				protected void onSuccess() {
					super.onSuccess();
					Intent intent = new Intent(mContext, LoginActivity.class);
					startActivity(intent);
					// finish() removes the splash, so going back from the login screen does not
					// return here.
					finish();
				}
			});
		}
	}
}
