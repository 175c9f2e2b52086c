/*
 * Loads remote images into ImageViews in the background and starts the camera, picker and crop
 * screens whose results go back to one activity. A static controller holds the file cache and the
 * user-to-head-URL map, and getInstance wraps it in a fresh controller for each activity that
 * shares these objects. The display methods tag the view, submit a Task that downloads into the
 * cache file when needed and decodes at DISPLAY_SIZE, then set the bitmap only if the tag still
 * matches. Decoding reads the bounds first and then decodes with a power-of-two sample size.
 */
package com.tellafen.log.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.tellafen.log.Constants;
import com.tellafen.log.cache.FileCache;
import com.tellafen.log.server.ServerManager;
import com.tellafen.log.server.request.GetUserConfigRequest;
import com.tellafen.log.task.Task;
import com.tellafen.log.task.TaskManager;
import com.tellafen.log.util.FileManager;
import com.tellafen.log.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 图片的拍照、选取、剪切、压缩，以及网络图片的异步加载（缓存于FileCache）
 */
public class ImageController {

	// 列表中显示图片的解码尺寸
	private static final int DISPLAY_SIZE = 200;

	// 共用头像地址和文件缓存的实例
	private static ImageController controller;

	/**
	 * This is the application context, so a controller never keeps an activity alive through it.
	 */
	private Context appContext;
	// 所属界面，拍照、选图和剪切的结果返回给它
	private Activity activity;
	/**
	 * Stays null if the cache folder could not be set up.
	 */
	private FileCache fileCache;
	// 用户ID对应的头像地址
	private Map<String, String> headUrls = new HashMap<String, String>();

	private ImageController(Context appContext) {
		this.appContext = appContext;
		try {
			fileCache = new FileCache(appContext);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private ImageController(ImageController shared, Activity activity) {
		appContext = shared.appContext;
		fileCache = shared.fileCache;
		// The map object itself is shared, not copied, so every instance locks on the same map
		// before using it.
		headUrls = shared.headUrls;
		this.activity = activity;
	}

	// 每个界面一个实例，缓存共用
	public static ImageController getInstance(Activity activity) {
		Context app = activity.getApplicationContext();
		// The shared state is rebuilt when the application context changes, so a new App does not
		// reuse an old cache or URL map.
		if (controller == null || controller.appContext != app) {
			controller = new ImageController(app);
		}
		return new ImageController(controller, activity);
	}

	public File getCacheFile(String url) {
		return fileCache.getFile(url);
	}

	/**
	 * 先显示默认图片，图片下载（或从缓存读取）后再显示；视图已被复用给其他地址时不再设置
	 */
	public void displayImage(final String url, final ImageView imageView, int defaultResId) {
		imageView.setImageResource(defaultResId);
		// The tag is set before the empty-URL return, so an earlier task for this view no longer
		// matches and will not overwrite the default image.
		imageView.setTag(url);
		if (StringUtil.isNullOrEmpty(url)) {
			return;
		}
		TaskManager.getManager().submit(new Task() {
			private Bitmap bitmap;

			@Override
			protected int doBackground() throws Exception {
				bitmap = loadBitmap(url);
				return bitmap == null ? RESULT_ERROR : RESULT_SUCCESS;
			}

			@Override
			protected void onSuccess() {
				// A reused view carries a different tag, so a late result for an old URL is
				// dropped.
				if (url.equals(imageView.getTag())) {
					imageView.setImageBitmap(bitmap);
				}
			}
		});
	}

	/**
	 * 头像地址取自用户配置项head，没有头像时保持原图
	 */
	public void displayHeadImage(final String userId, final ImageView imageView) {
		// No default image is set, so the current picture stays until a head image loads.
		imageView.setTag(userId);
		TaskManager.getManager().submit(new Task() {
			private Bitmap bitmap;

			@Override
			protected int doBackground() throws Exception {
				String url;
				synchronized (headUrls) {
					url = headUrls.get(userId);
				}
				if (url == null) {
					GetUserConfigRequest form = new GetUserConfigRequest();
					form.setUserID(userId);
					form.setKey("head");
					// The result is stored even if it is empty, so a user without a head image is
					// not asked about again until removeHeadImage.
					url = ServerManager.getManager(appContext).getUserConfig(form);
					synchronized (headUrls) {
						headUrls.put(userId, url);
					}
				}
				if (StringUtil.isNullOrEmpty(url)) {
					return RESULT_ERROR;
				}
				bitmap = loadBitmap(url);
				return bitmap == null ? RESULT_ERROR : RESULT_SUCCESS;
			}

			@Override
			protected void onSuccess() {
				if (userId.equals(imageView.getTag())) {
					imageView.setImageBitmap(bitmap);
				}
			}
		});
	}

	/**
	 * 头像更换后删除缓存，下次显示时重新获取
	 */
	public void removeHeadImage(String userId) {
		String url;
		synchronized (headUrls) {
			url = headUrls.remove(userId);
		}
		// The cached URL mapping is gone either way, and the image file is deleted only when a URL
		// had been cached.
		if (!StringUtil.isNullOrEmpty(url)) {
			getCacheFile(url).delete();
		}
	}

	// 缓存中没有时下载到缓存文件
	private Bitmap loadBitmap(String url) throws Exception {
		File file = getCacheFile(url);
		// An existing cache file is used as is, with no check for age or completeness.
		if (!file.exists()) {
			List info = ServerManager.getManager(appContext).getDownloadFileInfo(url);
			// 先写临时文件，同一地址的并发下载互不干扰
			File temp = File.createTempFile("img", ".tmp", file.getParentFile());
			// Element 0 of the download info is the content stream, as getDownloadFileInfo returns
			// it.
			new FileManager(appContext).writeFile((InputStream) info.get(0), temp.getPath());
			// If the temp file cannot be renamed to the cache name, it is removed and the load
			// counts as a failure.
			if (!temp.renameTo(file)) {
				temp.delete();
				return null;
			}
		}
		return decodeFile(file, DISPLAY_SIZE);
	}

	// 按2的幂缩小，使宽高都不小于size
	private static BitmapFactory.Options sampleOptions(BitmapFactory.Options bounds, int size) {
		int scale = 1;
		// Worked example: with 1000x800 and size 200, the scale goes 1 to 2 (500,400) to 4
		// (250,200) and stops at 4 (125<200), so the image decodes at 250x200.
		while (bounds.outWidth / scale / 2 >= size && bounds.outHeight / scale / 2 >= size) {
			scale *= 2;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = scale;
		return options;
	}

	private InputStream open(Object source) throws IOException {
		if (source instanceof File) {
			return new FileInputStream((File) source);
		}
		// Any source that is not a File is treated as a Uri.
		return appContext.getContentResolver().openInputStream((Uri) source);
	}

	// 先读尺寸再按比例解码，无法读取或解码时返回null
	private Bitmap decode(Object source, int size) {
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			InputStream in = open(source);
			try {
				BitmapFactory.decodeStream(in, null, bounds);
			} finally {
				in.close();
			}
			// A width of 0 or less means the bounds pass could not read the image. The stream is
			// then opened again because the first pass has used it up.
			if (bounds.outWidth <= 0) {
				return null;
			}
			in = open(source);
			try {
				return BitmapFactory.decodeStream(in, null, sampleOptions(bounds, size));
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public Bitmap decodeFile(File file, int size) {
		return decode(file, size);
	}

	public Bitmap decodeURI(Uri uri, int size) {
		return decode(uri, size);
	}

	/**
	 * 缩放到长边不超过maxSize后存为JPEG
	 */
	public void compress(Uri uri, String path, int maxSize) throws IOException {
		// Sampling keeps both sides at or above maxSize, so exact scaling follows. For example,
		// with 3000x2000 and maxSize 1000, the image decodes at 1500x1000 and is scaled to
		// 1000x666 with integer division.
		Bitmap bitmap = decodeURI(uri, maxSize);
		if (bitmap == null) {
			throw new IOException("无法读取图片：" + uri);
		}
		int longSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (longSide > maxSize) {
			bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * maxSize / longSide,
					bitmap.getHeight() * maxSize / longSide, true);
		}
		compress(bitmap, path);
	}

	public void compress(Bitmap bitmap, String path) throws IOException {
		OutputStream out = new FileOutputStream(path);
		try {
			// JPEG at quality 85.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
		} finally {
			out.close();
		}
	}

	// 拍照，照片存到photoPath
	public void beginCapture(String photoPath) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes the full photo to this file, so the result intent need not carry it.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
		activity.startActivityForResult(intent, Constants.REQUEST_CAMERA);
	}

	// 选择本地文件
	public void beginAddUriAttachment(String mimeType) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType(mimeType);
		activity.startActivityForResult(intent, Constants.REQUEST_PICK_PICTURE);
	}

	// 剪切为正方形头像，结果以Bitmap放在返回数据的"data"中
	public void beginCrop(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", DISPLAY_SIZE);
		intent.putExtra("outputY", DISPLAY_SIZE);
		// The cropped image comes back in the result data rather than as a file, and it is kept
		// small at DISPLAY_SIZE square.
		intent.putExtra("return-data", true);
		activity.startActivityForResult(intent, Constants.REQUEST_CROP_PICTURE);
	}
}
