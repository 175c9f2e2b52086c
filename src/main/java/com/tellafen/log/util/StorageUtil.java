/*
 * Chooses the directory where the app stores its files.
 */
package com.tellafen.log.util;

import android.content.Context;

import java.io.File;

public class StorageUtil {

	/** 应用的存储目录（证书文件、下载的安装包）：外部存储的应用目录，不可用时用内部目录 */
	public static String getStorageFilePath(Context context) {
		File dir = context.getExternalFilesDir(null);
		// Falls back to internal storage when external storage is unavailable (null) or the
		// directory cannot be created.
		if (dir == null || !(dir.isDirectory() || dir.mkdirs())) {
			dir = context.getFilesDir();
		}
		return dir.getAbsolutePath();
	}
}
