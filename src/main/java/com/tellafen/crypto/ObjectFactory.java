/*
 * Lazily created, process-wide factory for the software implementations; the context argument is
 * not used.
 */
package com.tellafen.crypto;

import android.content.Context;

/**
 * 创建SDK接口的实现对象
 */
public class ObjectFactory {
	private static ObjectFactory instance;

	public static synchronized ObjectFactory getInstance(Context context) {
		if (instance == null) {
			instance = new ObjectFactory();
		}
		return instance;
	}

	/**
	 * 创建未解析的证书对象，由Cert.parse()填充
	 * 
	 * @return
	 */
	public Cert createCert() {
		// Has no container and no certificate until parse is called, so accessors must not be used
		// before then.
		return new SoftCert(null, true, null);
	}

	public ProviderManager createProviderManager() {
		return new SoftProviderManager();
	}
}
