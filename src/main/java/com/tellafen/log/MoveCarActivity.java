/*
 * Reuses the message screen to post a move-car notice: the plate of the blocking car goes in the
 * content field and the sender's own plate in an extra field. The inherited right-button and
 * location flow still runs. preSend() is overridden to submit sendMessageTask directly instead of
 * opening the contact list. The overridden send() checks both plates and posts a MoveCarRequest.
 */
package com.tellafen.log;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellafen.log.server.ServerManager;
import com.tellafen.log.server.request.MoveCarRequest;
import com.tellafen.log.task.TaskManager;
import com.tellafen.log.util.StringUtil;

import java.io.File;

public class MoveCarActivity extends MessageWriteActivity {

    protected EditText ownerCarNo;
    
    @Override
    protected void initLayout() {
        super.initLayout();
        // super.initLayout already set the message layout, so the views are looked up again;
        // otherwise the fields would point at views from the layout that was just replaced.
        setContentView(R.layout.movecar_write);

        contentText = (EditText) findViewById(R.id.et_content);
        photoImage = (ImageView) findViewById(R.id.iv_photo);
        locationText = (TextView) findViewById(R.id.tv_location);
        locationImage = (ImageView) findViewById(R.id.iv_location);
        ownerCarNo = (EditText) findViewById(R.id.et_ownercarno);
    }
    
    @Override
    protected void initContent() {
        super.initContent();
        // Replaces the title that the parent set from the "writeTitle" extra.
        initTitle("发布挪车通知书", R.drawable.btn_accept);
    }
    
    @Override
    protected void preSend() {
        // Same guard as the contact result in the parent: a send already running is not submitted
        // again.
        if (!sendMessageTask.isSubmited() || sendMessageTask.isFinished()) {
            TaskManager.getManager().submit(sendMessageTask);
        }
    }
    
    @Override
    protected void send() throws Exception {
        MoveCarRequest form = new MoveCarRequest();
        form.setUserid(mApplication.getUserID());
        // If either field is empty, nothing is sent: the exception's message is shown as the tip
        // by sendMessageTask.onException, and the screen stays open.
        if (StringUtil.isNullOrEmpty((contentText.getText().toString().trim()))) {
            throw new Exception("被挪车辆牌号不允许为空！");
        } else if (StringUtil.isNullOrEmpty((ownerCarNo.getText().toString().trim()))) {
            throw new Exception("请输入你的车牌号！");
        } else {
            form.setContent(contentText.getText().toString());
            form.setLatitude("" + location.getLatitude());
            form.setLongitude("" + location.getLongitude());
            form.setAddress(location.getAddrStr());
            form.setOwnerCarNo(ownerCarNo.getText().toString());
            if (imageUri != null) {
                String filePath = fileManager.getFilePath("capture", "upload.jpg");
                pictureController.compress(imageUri, filePath, 720);
                form.setImagePath(filePath);
            }
            // moveCar returns an image url. When it is non-empty and not cached yet, the original
            // picture is copied into the cache file for that url.
            String imageUrl = ServerManager.getManager(mContext).moveCar(form);
            if (!StringUtil.isNullOrEmpty(imageUrl)) {
                File file = fileCache.getFile(imageUrl);
                if (!file.exists()) {
                    fileManager.writeFile(
                            mContext.getContentResolver().openInputStream(imageUri),
                            file.getPath());
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.iv_photo:
            showChooseDialog();
            break;
        default:
            break;
        }
    }
    
}
