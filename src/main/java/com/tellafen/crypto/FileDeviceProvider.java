/*
 * Finds file devices by scanning the shared storage directory and the private app directory in
 * enum order, keeping only files that open as key stores without a password.
 */
package com.tellafen.crypto;

import android.content.Context;

import com.tellafen.crypto.ProviderManager.FileDevicePosition;
import com.tellafen.log.util.StorageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 文件设备提供者：列出存储目录（SDCard）和应用私有目录（Memory）中的BKS文件设备
 */
public class FileDeviceProvider implements Provider {

	/**
	 * 文件设备所在目录
	 */
	static File getDir(Context context, FileDevicePosition position) {
		if (position == FileDevicePosition.SDCard) {
			return new File(StorageUtil.getStorageFilePath(context));
		}
		return context.getDir("device", Context.MODE_PRIVATE);
	}

	/**
	 * 按文件名顺序列出可以打开的密钥库文件，其他文件跳过
	 */
	@Override
	public List<Device> listDevice(Context context) {
		List<Device> devices = new ArrayList<Device>();
		for (FileDevicePosition position : FileDevicePosition.values()) {
			File[] files = getDir(context, position).listFiles();
			// listFiles gives null when the directory is missing or unreadable; that position is
			// then skipped.
			if (files == null) {
				continue;
			}
			Arrays.sort(files);
			for (File f : files) {
				FileDevice device = new FileDevice(f);
				try {
					// The test is a certificate-only load; any failure quietly leaves the file
					// out.
					device.loadCerts();
					devices.add(device);
				} catch (Exception e) {
					// 不是密钥库文件
				}
			}
		}
		return devices;
	}
}
