package com.tellafen.crypto;

/**
 * 对称密钥
 */
public interface SKey {
	/**
	 * 获取密钥值
	 * 
	 * @return
	 */
	public byte[] getKey();
}
