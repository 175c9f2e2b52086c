/*
 * Installs a Base64 certificate bundle and a Base64 PKCS#12 file into a Container. The bundle
 * certificate whose encoded public key equals getPubKey(true) goes to setCert(true, ...), then the
 * first key entry of the PKCS#12 store is imported as a key pair and its certificate goes to
 * setCert(false, ...).
 */
package com.tellafen.crypto.enroll.server.response;

import android.content.Context;
import android.util.Base64;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Container;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Enumeration;

/**
 * 签名证书（PKCS#7或X.509，Base64）与加密密钥对（PFX，Base64）形式的返回结果
 */
public class PKCS7AndPFXCertResponse implements CertResponse {
	private Context context;
	private String p7B64;
	private String pfxB64;
	private String pfxPassword;

	public PKCS7AndPFXCertResponse(Context context, String p7B64, String pfxB64, String pfxPassword) {
		this.context = context;
		this.p7B64 = p7B64;
		this.pfxB64 = pfxB64;
		this.pfxPassword = pfxPassword;
	}

	@Override
	public void install(Container container) throws CertResponseInstallException {
		try {
			// 签名证书：取公钥与容器签名公钥一致的证书
			byte[] signPub = container.getPubKey(true);
			Certificate signCert = null;
			// generateCertificates reads a PKCS#7 bundle or concatenated X.509 certificates; the
			// loop never breaks, so of two matches the later wins.
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			for (Certificate c : factory.generateCertificates(new ByteArrayInputStream(Base64.decode(p7B64, Base64.DEFAULT)))) {
				if (Arrays.equals(c.getPublicKey().getEncoded(), signPub)) {
					signCert = c;
				}
			}
			if (signCert == null) {
				throw new IllegalArgumentException("返回的证书与签名密钥不匹配");
			}
			// This certificate is stored before the PKCS#12 is read, so a later failure leaves it
			// in the container.
			container.setCert(true, Cert.Creator.create(context, signCert.getEncoded()));
			// 加密密钥对及加密证书
			KeyStore pfx = KeyStore.getInstance("PKCS12");
			pfx.load(new ByteArrayInputStream(Base64.decode(pfxB64, Base64.DEFAULT)), pfxPassword.toCharArray());
			Enumeration<String> aliases = pfx.aliases();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				// Only the first alias in aliases() order that holds a private key is used;
				// certificate-only entries are skipped.
				if (pfx.isKeyEntry(alias)) {
					PrivateKey key = (PrivateKey) pfx.getKey(alias, pfxPassword.toCharArray());
					Certificate encCert = pfx.getCertificate(alias);
					container.importKeyPair(encCert.getPublicKey().getEncoded(), key.getEncoded());
					container.setCert(false, Cert.Creator.create(context, encCert.getEncoded()));
					return;
				}
			}
			throw new IllegalArgumentException("PFX中没有加密密钥对");
		} catch (Exception e) {
			// Every failure, including both IllegalArgumentExceptions and a null password, is
			// rethrown wrapped.
			throw new CertResponseInstallException(e);
		}
	}
}
