/*
 * Sends a written log entry by filling a SendLogRequest from the text, location and an optional
 * photo and passing it to ServerManager. The fields, sendMessageTask and screen come from
 * MessageWriteActivity, and preSend controls when the task is submitted.
 */
package com.tellafen.log;

import android.view.View;

import com.tellafen.log.server.ServerManager;
import com.tellafen.log.server.request.SendLogRequest;
import com.tellafen.log.task.TaskManager;
import com.tellafen.log.util.StringUtil;

import java.io.File;

/**
 * 写日志
 */
public class LogWriteActivity extends MessageWriteActivity {

	/*
	 * (non-Javadoc)
	 * @see com.tellafen.log.MessageWriteActivity#initContent()
	 */
	@Override
	protected void initContent() {
		super.initContent();
		this.initTitle("写日志", R.drawable.btn_accept);
	}

	/* (non-Javadoc)
	 * @see com.tellafen.log.MessageWriteActivity#preSend()
	 */
	@Override
	protected void preSend() {
		// Submits only if the task was never submitted or its last run has finished, so repeated
		// taps while a send is in progress do not submit it again.
		if (!sendMessageTask.isSubmited() || sendMessageTask.isFinished()) {
			TaskManager.getManager().submit(sendMessageTask);
		}
	}

	/* (non-Javadoc)
	 * @see com.tellafen.log.MessageWriteActivity#send()
	 */
	@Override
	protected void send() throws Exception {
		SendLogRequest form = new SendLogRequest();
		form.setUserid(mApplication.getUserID());
		
		// Text that is blank after trimming, sent together with a photo, gets placeholder content;
		// otherwise the text is sent untrimmed, and it may be empty.
		if(StringUtil.isNullOrEmpty(contentText.getText().toString().trim()) && imageUri != null){
			form.setContent("这家伙很懒，除了图片之外什么也没有留下！");	
		}else{
			form.setContent(contentText.getText().toString());
		}
		
		form.setLatitude(""+ location.getLatitude());
		form.setLongitude("" + location.getLongitude());
		form.setAddress(location.getAddrStr());

		if (imageUri != null) {
			// Each upload is compressed into the same file under capture, overwriting the last
			// one, and that path goes into the request.
			String filePath = fileManager.getFilePath("capture", 
					"upload.jpg");
			pictureController.compress(imageUri, filePath,
					720);
			form.setImagePath(filePath);
		}

		String remoteImagePath = ServerManager.getManager(mContext)
				.sendLog(form);

		// When the server returns a path for the image, the original photo is copied into the file
		// cache under that path unless a cached file already exists.
		if (!StringUtil.isNullOrEmpty(remoteImagePath)) {
			File cachefile = fileCache.getFile(remoteImagePath);
			if (!cachefile.exists()) {
				fileManager.writeFile(
						mContext.getContentResolver().openInputStream(
								imageUri), cachefile.getPath());
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Only the photo view is handled here; it opens the choose dialog.
		switch (v.getId()) {
		case R.id.iv_photo:
			showChooseDialog();
			break;
		default:
			break;
		}
	}

	
}
