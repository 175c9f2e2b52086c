/*
 * Signs the order string with an RSA private key and returns the signature in Base64.
 */
package com.tellafen.crypto.enroll.alipay;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * 订单签名（SHA1WithRSA）
 */
public class RSA {

	/**
	 * @param content 待签名的订单信息
	 * @param privateKey Base64编码的PKCS#8私钥
	 * @return Base64签名；私钥不可用时返回空串，该订单不会被支付方接受
	 */
	public static String sign(String content, String privateKey) {
		try {
			// The key string is Base64-decoded to PKCS#8 bytes; the content is signed as UTF-8
			// bytes and the result encoded without line breaks.
			PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(privateKey)));
			Signature signature = Signature.getInstance("SHA1WithRSA");
			signature.initSign(key);
			signature.update(content.getBytes("UTF-8"));
			return Base64.encode(signature.sign());
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
