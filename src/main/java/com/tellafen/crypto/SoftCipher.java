/*
 * Adapts one initialized JCE Cipher to both the asymmetric and symmetric interfaces. Each doFinal
 * finishes an operation and resets the cipher to its initialized state, so the same instance can
 * be reused.
 */
package com.tellafen.crypto;

import com.tellafen.crypto.exception.AsymCryptException;
import com.tellafen.crypto.exception.SymCryptException;

import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.Cipher;

/**
 * 基于JCE Cipher的软件加解密实现
 */
class SoftCipher implements AsymCrypter, SymCrypter {
	private Cipher cipher;

	SoftCipher(Cipher cipher) {
		this.cipher = cipher;
	}

	/** RSA/ECB/PKCS1Padding */
	static SoftCipher rsa(boolean isEncrypt, Key key) throws GeneralSecurityException {
		// Uses the default provider, unlike the symmetric ciphers, which use the private
		// BouncyCastle instance.
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		c.init(isEncrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key);
		return new SoftCipher(c);
	}

	@Override
	public byte[] crypt(byte[] in) throws AsymCryptException {
		try {
			return cipher.doFinal(in);
		} catch (GeneralSecurityException e) {
			throw new AsymCryptException(e);
		}
	}

	@Override
	public byte[] symCrypt(byte[] in) throws SymCryptException {
		try {
			return cipher.doFinal(in);
		} catch (GeneralSecurityException e) {
			throw new SymCryptException(e);
		}
	}

	@Override
	public byte[] symCryptUpdate(byte[] in, int off, int len) {
		byte[] out = cipher.update(in, off, len);
		// update gives null while input stays buffered, for example 5 bytes into an 8-byte block
		// cipher; callers get an empty array instead.
		return out == null ? new byte[0] : out;
	}

	@Override
	public byte[] symCryptFinal() throws SymCryptException {
		return symCrypt(new byte[0]);
	}
}
