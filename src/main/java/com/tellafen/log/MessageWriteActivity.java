/*
 * Composes a message from typed text, an optional photo and the current location, then sends it to
 * contacts picked on another screen. initContent asks LocationController for a position and
 * getLocationTask.onSuccess shows the address. The right button checks that there is text or a
 * photo. If no address is known yet, it re-requests the location and sets the preSend flag so that
 * the location callback goes on by itself. preSend() opens ContactListActivity, and its result
 * stores contactIds and submits sendMessageTask, whose doBackground calls send(). The photo dialog
 * starts the camera or a picker, and both results land in showPicture, which sets imageUri and the
 * preview.
 */
package com.tellafen.log;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.tellafen.log.cache.FileCache;
import com.tellafen.log.controller.ImageController;
import com.tellafen.log.controller.LocationController;
import com.tellafen.log.server.ServerManager;
import com.tellafen.log.server.request.SendMessageRequest;
import com.tellafen.log.task.Task;
import com.tellafen.log.task.TaskManager;
import com.tellafen.log.util.FileManager;
import com.tellafen.log.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 
 * @类名称:MessageWriteActivity
 * @类描述:写消息主页面
 */
@SuppressLint("NewApi")
public class MessageWriteActivity extends BaseActivity {

    /**
     * Android ColorMatrix in 4x5 row order: red, green and blue are each scaled to 0.6 and alpha
     * is kept, so the photo looks darker while pressed.
     */
    protected static final float[] FILTER_PRESSED = new float[] { 0.6F, 0.0F,
            0.0F, 0.0F, 0.0F, 0.0F, 0.6F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.6F,
            0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1, 0.0F };

    /**
     * Identity matrix, which restores the drawable's own colours when the finger lifts.
     */
    protected static final float[] FILTER_RELEASED = new float[] { 1.0F, 0.0F,
            0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F,
            0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1, 0.0F };

    protected EditText contentText;
    protected ImageView photoImage;
    protected ImageView locationImage;
    protected TextView locationText;

    protected ArrayList<String> contactIds;
    protected BDLocation location;
    protected Uri imageUri;
    /**
     * Holds the camera output path between starting the capture and the REQUEST_CAMERA result.
     * showPicture resets it and refills it from MediaStore.
     */
    protected String photoPath;
    /**
     * True once the user has asked to send before an address was available;
     * getLocationTask.onSuccess then calls preSend() itself, but only when the location is valid.
     */
    protected boolean preSend;

    protected Dialog chooseDialog;
    protected ImageController pictureController;
    protected LocationController locationController;
    protected Task getLocationTask;
    protected Task sendMessageTask;
    protected FileCache fileCache;
    protected FileManager fileManager;
    /**
     * Builds the timestamp part of camera file names, so each capture goes to a new
     * pic_<timestamp>.png in the capture folder.
     */
    @SuppressLint("SimpleDateFormat")
    protected SimpleDateFormat formatter = new SimpleDateFormat(
            "yyyyMMddHHmmss");

    /**
     * Taken from the intent extra. It is shown as the title and also picks the server call made in
     * send(); a value matching neither title string makes no call.
     */
    private String writeTitle;

    @Override
    protected void initLayout() {
        super.initLayout();
        // The layout must be set before the findViewById calls below, or they find nothing.
        setContentView(R.layout.message_write);

        contentText = (EditText) findViewById(R.id.et_content);
        photoImage = (ImageView) findViewById(R.id.iv_photo);
        locationText = (TextView) findViewById(R.id.tv_location);
        locationImage = (ImageView) findViewById(R.id.iv_location);
    }

    @Override
    protected void initContent() {
        super.initContent();
        writeTitle = getIntent().getStringExtra("writeTitle");
        initTitle(writeTitle, R.drawable.btn_accept);
        preSend = false;
        // On IOException the trace is only printed, and fileManager and fileCache stay null.
        try {
            fileManager = new FileManager(mContext);
            fileCache = new FileCache(mContext);
        } catch (IOException e) {
            e.printStackTrace();
        }
        pictureController = ImageController.getInstance(this);
        // The touch listener only tints the drawable and returns false, so the view's normal click
        // handling still gets the event. Nothing is tinted while no picture is shown.
        photoImage.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (photoImage.getDrawable() != null) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        photoImage.getDrawable().setColorFilter(
                                new ColorMatrixColorFilter(FILTER_PRESSED));
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        photoImage.getDrawable().setColorFilter(
                                new ColorMatrixColorFilter(FILTER_RELEASED));
                    }
                }
                return false;
            }

        });

        // The tasks must exist before getLocationTask is handed to the controller below.
        initTasks();
        locationController = LocationController.getInstance(mContext);
        locationController.getLocation(getLocationTask);
    }

    protected void initTasks() {
        getLocationTask = new Task() {

            @Override
            protected int doBackground() throws Exception {
                return RESULT_SUCCESS;
            }

            @Override
            protected void onSuccess() {
                location = locationController.getLocation();
                // checkAddress gives null for a usable location and a message otherwise. The
                // button is re-enabled on both branches because onRightBtnClicked disables it
                // while waiting.
                String errorMessage = checkAddress(location);
                if (errorMessage != null) { // 定位失败
                    showErrorTip(errorMessage);
                    locationText.setText("当前位置：未定位");
                    rightButton.setEnabled(true);
                } else {
                    locationText.setText("当前位置："
                            + location.getAddrStr());
                    locationImage.setImageResource(R.drawable.icon_located);
                    rightButton.setEnabled(true);
                    if (preSend) {
                        preSend();
                    }
                }
            }

        };

        sendMessageTask = new Task() {

            @Override
            protected void onBegin() {
                startLoading("发送中，请稍候...");
            }

            @Override
            protected int doBackground() throws Exception {
                // Any exception from send(), including a server failure, goes to onException,
                // which stops the loading view and shows the error.
                send();
                return RESULT_SUCCESS;
            }

            @Override
            protected void onSuccess() {
                stopLoading();
                Toast.makeText(mContext, "发送成功！", Toast.LENGTH_LONG).show();
                confirmQuit();
            }

            @Override
            protected void onException(Exception e) {
                stopLoading();
                showErrorTip(e);
            }
        };
    }

    protected void send() throws Exception {
        SendMessageRequest form = new SendMessageRequest();
        form.setUserid(mApplication.getUserID());
        form.setReceivers(StringUtil.getListString(contactIds));
        // An empty or whitespace-only text with a picture attached is replaced by a fixed
        // placeholder sentence. Text with no picture is sent as typed, untrimmed.
        if (StringUtil.isNullOrEmpty(contentText.getText().toString().trim()) && imageUri != null) {
            form.setContent("这家伙很懒，除了图片之外什么也没有留下！");
        } else {
            form.setContent(contentText.getText().toString());
        }
        // Needs a non-null location. Shown callers reach this only after a location passed
        // checkAddress or already had a non-empty address.
        form.setLatitude("" + location.getLatitude());
        form.setLongitude("" + location.getLongitude());
        form.setAddress(location.getAddrStr());
        if (imageUri != null) {
            // The picture is compressed into capture/upload.jpg, with 720 as the size argument,
            // and that file path is sent rather than the original uri.
            String filePath = fileManager.getFilePath("capture", "upload.jpg");
            pictureController.compress(imageUri, filePath, 720);
            form.setImagePath(filePath);
        }

        String imageUrl = "";
        // Compares against the exact title strings passed in the intent, so the title text decides
        // between the meeting and message endpoints.
        if (writeTitle.equals("发布会议通知")) {
            ServerManager.getManager(mContext).sendMeeting(form);
        } else if (writeTitle.equals("写消息")) {
            ServerManager.getManager(mContext).sendMessage(form);
        }
        if (!StringUtil.isNullOrEmpty(imageUrl)) {
            File file = fileCache.getFile(imageUrl);
            if (!file.exists()) {
                fileManager.writeFile(
                        mContext.getContentResolver().openInputStream(imageUri),
                        file.getPath());
            }
        }
    }

    @Override
    public void onRightBtnClicked() {
        // A message needs text or a picture; trimming stops a whitespace-only text from counting.
        if (StringUtil.isNullOrEmpty(contentText.getText().toString().trim())
                && imageUri == null) {
            Toast.makeText(mContext, "请输入内容或点击+上传图片", Toast.LENGTH_LONG).show();
        } else if (location == null
                || StringUtil.isNullOrEmpty(location.getAddrStr())) { // 未获取到定位信息
            // The button stays disabled until getLocationTask.onSuccess runs, which blocks
            // repeated taps while the location is fetched again.
            preSend = true;
            rightButton.setEnabled(false);
            locationController.getLocation(getLocationTask);
        } else {
            preSend();
        }
    }

    /**
     * Only the photo view is handled here; other ids fall through.
     */
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.iv_photo:
            showChooseDialog();
            break;
        default:
            break;
        }
    }

    protected void showChooseDialog() {
        // The dialog is built once and then shown again on later taps.
        if (chooseDialog == null) {
            chooseDialog = new AlertDialog.Builder(mContext)
                    .setTitle("请选择")
                    .setItems(new String[] { "拍照", "本地图片" },
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    switch (which) {
                                    case 0:
                                        // The path is kept in photoPath before capture starts,
                                        // because the camera result brings no path and
                                        // REQUEST_CAMERA reads the file from photoPath.
                                        String fileName = formatter
                                                .format(new Date());
                                        String filePath = fileManager.getFolderPath("capture");
                                        photoPath = filePath + "/pic_" + fileName
                                                + ".png";
                                        pictureController
                                                .beginCapture(photoPath);
                                        break;
                                    case 1:
                                        // The picked item comes back as REQUEST_PICK_PICTURE, and
                                        // its uri is passed to showPicture.
                                        pictureController
                                                .beginAddUriAttachment(
                                                        "image/*");
                                        break;
                                    default:
                                        break;
                                    }
                                }

                            })
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {

                        @Override
                        public boolean onKey(DialogInterface dialog,
                                int keyCode, KeyEvent event) {
                            // Pressing back while the dialog is open, and no picture is shown yet,
                            // also ends the screen through confirmQuit. Returning false lets the
                            // dialog still handle the key itself.
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                if (event.getAction() == KeyEvent.ACTION_UP
                                        && photoImage.getDrawable() == null) {
                                    confirmQuit();
                                }
                            }
                            return false;
                        }
                    }).create();
        }
        chooseDialog.show();
    }

    protected void preSend() {
        // The contact list answers with a "user_ids" list, which onActivityResult handles under
        // REQUEST_CHOOSE_CONTACT.
        Intent intent = new Intent(mContext, ContactListActivity.class);
        intent.putExtra("type", Constants.TYPE_MESSAGE);
        startActivityForResult(intent, Constants.REQUEST_CHOOSE_CONTACT);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case Constants.REQUEST_CAMERA: // 拍照
            // A capture only counts if the file really exists at photoPath; any error while
            // showing it gives a toast asking for another camera app.
            if (resultCode != RESULT_CANCELED) {
                try {
                    File pic = new File(photoPath);
                    if (pic.exists()) {
                        showPicture(Uri.fromFile(pic));
                    }
                } catch (Exception e) {
                    Toast.makeText(mContext, "无法获取照片，请使用其他照相程序", Toast.LENGTH_LONG).show();
                }
            }
            break;
        case Constants.REQUEST_PICK_PICTURE: // 本地图片
            if (resultCode != RESULT_CANCELED && data != null) {
                showPicture(data.getData());
            }
            break;
        case Constants.REQUEST_CHOOSE_CONTACT:
            if (data != null && resultCode != RESULT_CANCELED) {
                contactIds = data
                        .getStringArrayListExtra("user_ids");
                // The task is submitted only if it was never submitted or its last run has
                // finished, so a second contact result cannot queue a send that is still running.
                if (!sendMessageTask.isSubmited() || sendMessageTask.isFinished()) {
                    TaskManager.getManager().submit(sendMessageTask);
                }
            }
            break;
        default:
            break;
        }
    }

    @SuppressWarnings("deprecation")
    protected void showPicture(Uri uri) {
        // photoPath is cleared so that a path from an earlier pick or capture is not reused when
        // this uri has no MediaStore row.
        imageUri = uri;
        photoPath = null;
        String[] column = { MediaStore.Images.Media.DATA };
        Cursor cursor = null;
        try {
            if (DocumentsContract.isDocumentUri(mContext, uri)
                    && DocumentsContract.getDocumentId(uri).contains(":")) {
                String wholeID = DocumentsContract.getDocumentId(uri);
                // Document ids of the form "type:id", for example "image:42", give "42" for the
                // MediaStore _ID lookup. Other ids, such as the downloads provider's, are queried
                // through the uri itself.
                String id = wholeID.split(":")[1];
                String sel = MediaStore.Images.Media._ID + "=?";
                cursor = getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column,
                        sel, new String[] { id }, null);
            } else {
                cursor = getContentResolver().query(uri, column, null, null,
                        null);
            }
        } catch (NoClassDefFoundError e) {
            // Reached where DocumentsContract does not exist, since the platform added it in API
            // level 19; the uri is then queried directly.
            cursor = getContentResolver().query(uri, column, null, null, null);
        }
        if (cursor != null) {
            try {
                // With no matching row, photoPath stays null.
                if (cursor.moveToFirst()) {
                    photoPath = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }
        // Decoding uses a file uri, so content uris are rebuilt from the path found above. With no
        // path found, the picture is decoded from its own uri.
        if (photoPath != null && !uri.toString().startsWith("file://")) {
            uri = Uri.parse("file://" + photoPath);
        }
        
        // The decoded bitmap uses 200 as the size argument of decodeURI. FIT_START keeps its
        // aspect ratio and aligns it to the view's start.
        Bitmap showBitmap = pictureController.decodeURI(uri, 200);
        photoImage.setImageBitmap(showBitmap);
        photoImage.setScaleType(ImageView.ScaleType.FIT_START);
    }

}
