/*
 * Reads three optional fields from the data object; none is required, so callers must check each
 * getter for null.
 */
package com.tellafen.crypto.enroll.server.response;

import com.tellafen.crypto.enroll.server.ResponseDataException;

import org.json.JSONObject;

/**
 * 证书安装返回。lrainfo为"签名证书|加密密钥对PFX"（均为Base64）；缓办时返回signCert和encryptCert
 */
public class CertInstallResponse {
	private String lrainfo;
	private String signCert;
	private String encryptCert;

	public String getLrainfo() {
		return lrainfo;
	}

	public String getSignCert() {
		return signCert;
	}

	public String getEncryptCert() {
		return encryptCert;
	}

	public static CertInstallResponse parse(JSONObject obj) throws ResponseDataException {
		CertInstallResponse r = new CertInstallResponse();
		try {
			// optString with a null fallback yields null for a missing key instead of throwing, so
			// this parse does not fail on absent fields.
			r.lrainfo = obj.optString("lrainfo", null);
			r.signCert = obj.optString("signCert", null);
			r.encryptCert = obj.optString("encryptCert", null);
		} catch (Exception e) {
			throw new ResponseDataException(e.getMessage());
		}
		return r;
	}
}
