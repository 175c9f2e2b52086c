package com.tellafen.crypto;

import com.tellafen.crypto.exception.SymCryptException;

/**
 * 对称加解密接口
 */
public interface SymCrypter {
	/**
	 * 一次完成加密或解密
	 * 
	 * @param in
	 * @return
	 * @throws SymCryptException
	 */
	public byte[] symCrypt(byte[] in) throws SymCryptException;

	/**
	 * 分段加密或解密
	 * 
	 * @return 本段输出，可能为空数组
	 */
	public byte[] symCryptUpdate(byte[] in, int off, int len) throws SymCryptException;

	/**
	 * 结束分段加密或解密
	 * 
	 * @return 剩余输出
	 */
	public byte[] symCryptFinal() throws SymCryptException;
}
