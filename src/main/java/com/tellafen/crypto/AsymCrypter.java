/*
 * Single-call asymmetric transform: crypt turns a whole input block into output.
 */
package com.tellafen.crypto;

import com.tellafen.crypto.exception.AsymCryptException;

/**
 * 非对称加解密接口
 */
public interface AsymCrypter {
	public byte[] crypt(byte[] in) throws AsymCryptException;
}
