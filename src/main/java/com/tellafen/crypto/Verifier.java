package com.tellafen.crypto;

import com.tellafen.crypto.exception.VerifyException;

/**
 * 验签接口
 */
public interface Verifier {
	/**
	 * @param dataSrc
	 *            原始数据
	 * @param signatureEnc
	 *            签名值
	 * @return 验证成功返回true，否则false
	 * @throws VerifyException
	 */
	public boolean verify(byte[] dataSrc, byte[] signatureEnc) throws VerifyException;
}
