/*
 * Shows an update prompt built from the intent extras "forceFinish", "downloadUrl" and
 * "description". Choosing to upgrade hands the download to UpdateService along with the storage
 * path and a fixed file name; both buttons end through setResultAndFinish. With forceFinish set to
 * 1 the decline button becomes "exit" and finishing closes every activity instead of returning a
 * result. downloadAPKTask is an in-activity download: it streams the APK to storage, shows
 * progress in the loading dialog, then opens the system installer.
 */
package com.tellafen.log;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import com.tellafen.log.server.ServerManager;
import com.tellafen.log.service.UpdateService;
import com.tellafen.log.task.Task;
import com.tellafen.log.util.StorageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class UpdateActivity extends BaseActivity {
	public static final int REQUEST_UPDATE = 1;
	public static final int RESULT_SUCCESS = 1;
	public static final int RESULT_FAILED = 2;
	
	private int resultCode;
	private int forceFinish;
	private String downloadUrl;
	private String description;
	private String errorMessage;
	
	@Override
	protected void initContent() {
		resultCode = RESULT_SUCCESS;
		Intent intent = getIntent();
		forceFinish = intent.getIntExtra("forceFinish", 0);
		downloadUrl = intent.getStringExtra("downloadUrl");
		description = intent.getStringExtra("description");
		
		String title = "升级提示";
		String confirmMsg = "发现新版本，是否现在升级？";
		String neutralBtn = "升  级";
		String negativeBtn = "以后再说";
		// A forced update changes the prompt text and turns the decline button into an exit.
		if(forceFinish == 1) {
			confirmMsg = "发现新版本，必须升级后才可以使用，是否升级？";
			negativeBtn = "退  出";
		}
		// Any non-empty description is appended to the message.
		if(description != null && !"".equals(description)) {
			confirmMsg += "\n更新说明：\n" + description;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		// The dialog cannot be cancelled, so the back key cannot close it and one of the two
		// buttons must be chosen.
		builder.setTitle(title).setMessage(confirmMsg).setCancelable(false).setPositiveButton(neutralBtn,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(mContext, UpdateService.class);
					intent.putExtra("name", "快办");
					intent.putExtra("downloadUrl", downloadUrl);
					intent.putExtra("filePath", StorageUtil.getStorageFilePath(mContext));
					intent.putExtra("fileName", "tellafenLog.apk");
					startService(intent);
					
					dialog.dismiss();
					setResultAndFinish();
				}
			}
		).setNegativeButton(negativeBtn, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				setResultAndFinish();
			}
		}).show();
	}
	
	/**
	 * With a success code and forceFinish set to 1, all activities are finished and no result is
	 * set; otherwise the caller gets resultCode with errorMessage, which stays null unless the
	 * download task set it.
	 */
	private void setResultAndFinish() {
		Intent intent = new Intent();
		if(resultCode == RESULT_SUCCESS) {
			if(forceFinish == 1) {
				intent.putExtra("forceFinish", forceFinish);
				mApplication.finishAllActivity();
				return;
			}
			intent.putExtra("errorMessage", errorMessage);
		}
		setResult(resultCode, intent);
		mApplication.finishActivity();
	}
	
	Task downloadAPKTask = new Task() {
		private String fileName;
		private String filePath;

		@Override
		protected void onBegin() {
			restart();
			startLoading("下载中，请稍候...");
			mLoadingDialog.setCancelable(false);
			// While the download is running, the back key asks for confirmation instead of
			// closing; returning true consumes the key press.
			mLoadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK
							&& event.getAction() == KeyEvent.ACTION_DOWN
							&& downloadAPKTask.isRunning()) {
						// 弹出对话框
						new AlertDialog.Builder(mContext).setTitle("提醒")
								.setMessage("文件正在下载中，您确定要取消下载吗？")
								.setPositiveButton("取消下载", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										downloadAPKTask.cancel();
										dialog.dismiss();
									}
								}).setNegativeButton("继续下载", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).show();
						return true;
					}
					return false;
				}
			});
		}
		
		@Override
		protected int doBackground() throws Exception {
			filePath = StorageUtil.getStorageFilePath(mContext);
			fileName =  "tellafenLog.apk";
			// The code relies on element 0 being the response stream and element 1 the total size,
			// which is parsed from its string form.
			List fileInfo = ServerManager.getManager(mContext).getDownloadFileInfo(downloadUrl);
			InputStream is = (InputStream) fileInfo.get(0);
			int total = Integer.parseInt(fileInfo.get(1).toString());
			
			int current = 0;
			OutputStream os = null;
			try {
				os = new FileOutputStream(filePath + "/" + fileName);
				byte[] buffer = new byte[4 * 1024];
				int size = 0;
				// Cancellation is checked between 4 KB chunks; a cancel returns RESULT_CANCELED,
				// and the finally block still closes the input and flushes and closes the output.
				while ((size = is.read(buffer)) > 0) {
					if (isCanceled()) {
						// canceled
						return RESULT_CANCELED;
					}
					current += size;
					os.write(buffer, 0, size);
					publishProgress(total, current);
				}
				return RESULT_SUCCESS;
			} finally {
				is.close();
				if (os != null) {
					os.flush();
					os.close();
				}
			}
		}
		
		@Override
		protected void onProgress(int total, int current) {
			// The long cast keeps current * 100 from overflowing int, e.g. 30,000,000 bytes * 100
			// is larger than Integer.MAX_VALUE; half of 20,000,000 bytes shows 50%.
			mLoadingDialog.setMessage("下载中，请稍候..." + ((long) current * 100 / total) + "%");
		}
		
		@Override
		protected void onSuccess() {
			stopLoading();
			// The result is set and the activity finished before the installer is started with the
			// saved file's URI and the APK MIME type.
			resultCode = RESULT_SUCCESS;
			setResultAndFinish();
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(filePath + "/" + fileName)),
					"application/vnd.android.package-archive");
			startActivity(intent);
		}
		
		@Override
		protected void onException(Exception e) {
			stopLoading();
			// The exception message goes back to the caller in the result's "errorMessage".
			errorMessage = "下载出现错误！" + e.getMessage();
			setResultAndFinish();
		}
		
		@Override
		protected void onCanceled() {
			stopLoading();
			errorMessage = "下载已取消！";
			setResultAndFinish();
		}
	};
}
