/*
 * Writes two Base64 certificates into a Container's two certificate slots without touching its
 * keys.
 */
package com.tellafen.crypto.enroll.server.response;

import android.content.Context;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Container;

/**
 * 签名证书和加密证书（均为Base64）形式的返回结果，安装到已有密钥的容器中
 */
public class SignCertAndEncryptCertResponse implements CertResponse {
	private Context context;
	private String signCertB64;
	private String encryptCertB64;

	public SignCertAndEncryptCertResponse(Context context, String signCertB64, String encryptCertB64) {
		this.context = context;
		this.signCertB64 = signCertB64;
		this.encryptCertB64 = encryptCertB64;
	}

	@Override
	public void install(Container container) throws CertResponseInstallException {
		try {
			// The true slot is set first; if the second certificate fails, the first stays set and
			// the error is rethrown as CertResponseInstallException.
			container.setCert(true, Cert.Creator.create(context, signCertB64));
			container.setCert(false, Cert.Creator.create(context, encryptCertB64));
		} catch (Exception e) {
			throw new CertResponseInstallException(e);
		}
	}
}
