/*
 * Maps a URL to a file in the app's "cache" folder, named by the MD5 hash of the URL's UTF-8
 * bytes, so the same URL always gives the same path.
 */
package com.tellafen.log.cache;

import android.content.Context;

import com.tellafen.log.util.FileManager;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 网络图片的本地缓存文件，以地址的MD5作为文件名
 */
public class FileCache {

	private File cacheDir;

	public FileCache(Context context) throws IOException {
		cacheDir = new File(new FileManager(context).getFolderPath("cache"));
	}

	public File getFile(String url) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
			// BigInteger(1, ...) reads the digest as a positive number, and %032x pads it to 32
			// hex digits so hashes with leading zero bytes keep their full length.
			return new File(cacheDir, String.format("%032x", new BigInteger(1, digest)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			// UnsupportedEncodingException from getBytes is an IOException, which is why this
			// catch is needed.
			throw new IllegalStateException(e);
		}
	}
}
