/*
 * Downloads an update package in the background and offers it for install. onStartCommand takes
 * the display name, URL, target directory and file name from the intent, shows a progress
 * notification at 0 and submits the shared downloadTask. The task streams the body to
 * filePath/fileName in 4 KB chunks and reports progress as it goes. On success it posts a
 * notification whose intent opens the file as an Android package. On error it shows a toast and
 * cancels the notification, and both paths stop the service.
 */
package com.tellafen.log.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.widget.Toast;

import com.tellafen.log.R;
import com.tellafen.log.controller.NotificationController;
import com.tellafen.log.server.ServerManager;
import com.tellafen.log.task.Task;
import com.tellafen.log.task.TaskManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

@SuppressLint("NewApi")
public class UpdateService extends Service {
	private String name,downloadUrl,filePath,fileName;
	private NotificationController notifyController;
	private int progress;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	

	
	/**
	 * One task instance serves every start; it reads the fields set by the most recent
	 * onStartCommand.
	 */
	private Task downloadTask = new Task() {
		@Override
		protected void onBegin() {
			Toast.makeText(UpdateService.this, "开始下载安装包", Toast.LENGTH_LONG).show();
		}

		@Override
		protected int doBackground() throws Exception {
			List list = ServerManager.getManager(UpdateService.this).getDownloadFileInfo(downloadUrl);
			// The list from getDownloadFileInfo is used as [input stream, size], and the size is
			// parsed from its string form.
			InputStream is = (InputStream) list.get(0);
			int fileSize =Integer.parseInt(list.get(1).toString());
			OutputStream os = null;
			try { 
				os = new FileOutputStream(filePath+"/"+fileName);
				int len = 0,currentLen = 0;
		        byte[] buffer = new byte[1024*4];
		        while ((len = is.read(buffer)) > 0) {  
		        	if(isCanceled()){
		        		// Returning from inside the loop still runs the finally block, so both
		        		// streams are closed on cancel.
		        		return RESULT_CANCELED;
		        	}
		        	currentLen += len;
		            os.write(buffer, 0, len);
		            publishProgress(fileSize, currentLen);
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
		protected void onProgress(int totalSteps, int completedSteps) {
			// Widened to long before multiplying so big files do not overflow int: 30,000,000
			// bytes times 100 would exceed int range. For example, 2,048 of 8,192 bytes gives 25.
			int nowProgress = (int) ((long) completedSteps*100/totalSteps);
			// Posts only when the percent changes and stays below 100, so each step notifies once.
			// The completion notice comes from onSuccess instead.
			if(progress != nowProgress && nowProgress<100){
				notifyController.sendProgressNotification(UpdateService.this, "正在下载 "+name , nowProgress);
				progress = nowProgress;
			}
			
		}
		
		@Override
		protected void onSuccess() {
			Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(filePath+"/"+fileName)), "application/vnd.android.package-archive");
			notifyController.sendSilentNotification(UpdateService.this, name, "下载完成，请点击安装",intent);
			stopSelf();
		}
		
		@Override
		protected void onException(Exception e) {
			Toast.makeText(UpdateService.this, "下载出现错误，请重新尝试！", Toast.LENGTH_LONG).show();
			notifyController.cancelNotification(R.layout.notification_item);
			stopSelf();
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, as on a system restart, carries no download details, so no download
		// starts.
		if(intent == null){
			return super.onStartCommand(intent, flags, startId);
		}
		notifyController = NotificationController.getInstance();
		name = intent.getStringExtra("name");
		downloadUrl = intent.getStringExtra("downloadUrl");
		filePath = intent.getStringExtra("filePath");
		fileName = intent.getStringExtra("fileName");
		try {
			// If the first notification fails, the error is only printed and the download still
			// goes ahead.
			NotificationController.getInstance().sendProgressNotification(this, "正在下载 "+name, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A start that arrives while a download runs does not submit the task again. The task is
		// resubmitted only if it was never submitted or has finished.
		if (!downloadTask.isSubmited() || downloadTask.isFinished()) {
			TaskManager.getManager().submit(downloadTask);
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
