/*
 * Converts text to one-line Base64 DES ciphertext and back, using ECB mode, PKCS5 padding and a
 * fixed key.
 */
package com.tellafen.crypto.util;

import android.util.Base64;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 用应用密钥对本地保存的口令做DES加解密，密文为不换行的Base64文本
 */
public class DES {
	private static final byte[] KEY = "TfLog#k1".getBytes();

	private static Cipher cipher(int mode) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
		c.init(mode, new SecretKeySpec(KEY, "DES"));
		return c;
	}

	public static String encrypt(String plain) throws Exception {
		// PKCS5 pads to whole 8-byte blocks, so 3 UTF-8 bytes give 8 cipher bytes and 12 Base64
		// characters, while 8 bytes give 16 and 24.
		byte[] enc = cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes("UTF-8"));
		return Base64.encodeToString(enc, Base64.NO_WRAP);
	}

	public static String decrypt(String enc) throws Exception {
		byte[] plain = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(enc, Base64.NO_WRAP));
		return new String(plain, "UTF-8");
	}
}
