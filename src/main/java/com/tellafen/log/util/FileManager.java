/*
 * Manages files grouped in named subfolders under the storage directory chosen by StorageUtil. The
 * constructor makes sure that root exists, and every path is root/folder/name. getFolderPath and
 * getFilePath create the subfolder on demand, while existFile, deleteFile and getFileString only
 * look at what is already there. Text is read and written as UTF-8 through a shared copy loop that
 * closes both streams.
 */
package com.tellafen.log.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 应用存储目录下各子目录（如"contacts"、"capture"）中的文件
 */
public class FileManager {
	private final File root;

	public FileManager(Context context) throws IOException {
		root = new File(StorageUtil.getStorageFilePath(context));
		// Throws only when the root neither exists as a directory nor can be created. Later
		// methods can therefore assume the root is present.
		if (!root.isDirectory() && !root.mkdirs()) {
			throw new IOException("无法创建目录: " + root);
		}
	}

	/** 目录不存在时创建 */
	public String getFolderPath(String folder) {
		File dir = new File(root, folder);
		// The result of mkdirs is ignored. If creation fails, the failure surfaces only when a
		// file in the folder is opened.
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	public String getFilePath(String folder, String name) {
		return new File(getFolderPath(folder), name).getAbsolutePath();
	}

	public boolean existFile(String folder, String name) {
		return new File(new File(root, folder), name).isFile();
	}

	public void deleteFile(String folder, String name) {
		new File(new File(root, folder), name).delete();
	}

	public String getFileString(String folder, String name) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// copy closes the FileInputStream and the buffer itself. A missing file throws
		// FileNotFoundException here, before copy runs.
		copy(new FileInputStream(new File(new File(root, folder), name)), out);
		return out.toString("UTF-8");
	}

	public void writeFileString(String content, String folder, String name) throws IOException {
		OutputStream out = new FileOutputStream(getFilePath(folder, name));
		try {
			out.write(content.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	/** 把输入流写入path并关闭输入流 */
	public void writeFile(InputStream in, String path) throws IOException {
		// Both streams are handed to copy, which closes them even when a read or write fails.
		copy(in, new FileOutputStream(path));
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buf = new byte[8192];
			int n;
			// The loop ends when read returns -1 at end of stream. Each chunk is at most 8192
			// bytes.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
		} finally {
			out.close();
			in.close();
		}
	}
}
