package com.tellafen.crypto;

import android.content.Context;

import com.tellafen.crypto.exception.AsymCryptException;
import com.tellafen.crypto.exception.CertDetachedContainerException;
import com.tellafen.crypto.exception.CertException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.SignException;
import com.tellafen.crypto.exception.VerifyException;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * 数字证书接口<br>
 */
public interface Cert {

	/**
	 * 创建证书对象
	 */
	public static class Creator {
		/**
		 * 创建证书对象
		 * 
		 * @param context
		 * @param b64Cert
		 *            Base64格式数字证书
		 * @return
		 * @throws CertException
		 */
		static public Cert create(Context context, String b64Cert) throws CertException {
			// Every failure in this block becomes a new CertException with the original as its
			// cause. This includes a CertException thrown by parse and unchecked errors such as a
			// null argument, so callers see one checked type and must read getCause for the real
			// reason.
			try {
				// A fresh instance is made on every call, so no two certificates share state. The
				// concrete class is whatever the factory returns for this context.
				Cert cert = ObjectFactory.getInstance(context).createCert();
				// The certificate is returned only after parse has succeeded, so a caller never
				// receives one that is half filled. On failure the new instance is dropped.
				cert.parse(b64Cert);
				return cert;
			} catch (Exception e) {
				throw new CertException(e);
			}
		}

		/**
		 * 创建证书对象
		 * 
		 * @param context
		 * @param certEnc
		 *            数字证书二进制编码流
		 * @return
		 * @throws CertException
		 */
		static public Cert create(Context context, byte[] certEnc) throws CertException {
			// Same contract as the Base64 overload: a new instance per call, returned only after
			// parse succeeds, with every failure rewrapped as CertException.
			try {
				Cert cert = ObjectFactory.getInstance(context).createCert();
				// This method does not check the array for null or emptiness. Whatever parse does
				// with such input surfaces here as a wrapped CertException.
				cert.parse(certEnc);
				return cert;
			} catch (Exception e) {
				throw new CertException(e);
			}
		}

		/**
		 * 创建证书对象
		 * 
		 * @param context
		 * @param certStream
		 *            证书文件流
		 * @return
		 * @throws CertException
		 */
		static public Cert create(Context context, InputStream certStream) throws CertException {
			// Same contract as the other overloads. This method never closes the stream; whether
			// parse reads it to the end or closes it depends on the implementation.
			try {
				Cert cert = ObjectFactory.getInstance(context).createCert();
				cert.parse(certStream);
				return cert;
			} catch (Exception e) {
				throw new CertException(e);
			}
		}
	}

	/**
	 * 解析证书
	 * 
	 * @param b64Cert
	 *            Base64格式数字证书
	 * @throws CertException
	 */
	public void parse(String b64Cert) throws CertException;

	/**
	 * 解析证书
	 * 
	 * @param certEnc
	 *            数字证书二进制编码流
	 * @throws CertException
	 */
	public void parse(byte[] certEnc) throws CertException;

	/**
	 * 解析证书
	 * 
	 * @param certStream
	 *            证书文件流
	 * @throws CertException
	 */
	public void parse(InputStream certStream) throws CertException;

	/**
	 * 获取证书主题
	 * 
	 * @return
	 */
	public String getSubject();

	/**
	 * 获取证书主题DN对象
	 * 
	 * @return
	 */
	public DN getSubjectDN();

	/**
	 * 获取证书主题中指定项目
	 * 
	 * @param dnName
	 *            项目名称
	 * @param idx
	 *            项目序号<br>
	 *            若存在多个相同的项目，则用此索引来区分
	 * @return
	 */
	public String getSubjectItem(String dnName, int idx);

	/**
	 * 获取证书主题中指定项目
	 * 
	 * @param id
	 *            项目ID
	 * @param idx
	 *            项目序号<br>
	 *            若存在多个相同的项目，则用此索引来区分
	 * @return
	 */
	public String getSubjectItem(int id, int idx);

	/**
	 * 获取签名控件认识的证书主题DN格式<br>
	 * 例如：CN=张三,C=中国
	 * 
	 * @return
	 */
	public String getSubjectSameWithSignCtrl();

	/**
	 * 获取证书颁发者
	 * 
	 * @return
	 */
	public String getIssuer();

	/**
	 * 获取证书颁发者DN对象
	 * 
	 * @return
	 */
	public DN getIssuerDN();

	/**
	 * 获取证书颁发者中指定项目
	 * 
	 * @param dnName
	 *            项目名称
	 * @param idx
	 *            项目序号<br>
	 *            若存在多个相同的项目，则用此索引来区分
	 * @return
	 */
	public String getIssuerItem(String dnName, int idx);

	/**
	 * 获取证书颁发者中指定项目
	 * 
	 * @param id
	 *            项目ID
	 * @param idx
	 *            项目序号<br>
	 *            若存在多个相同的项目，则用此索引来区分
	 * @return
	 */
	public String getIssuerItem(int id, int idx);

	/**
	 * 获取签名控件认识的证书颁发者DN格式<br>
	 * 例如：CN=张三,C=中国
	 * 
	 * @return
	 */
	public String getIssuerSameWithSignCtrl();

	/**
	 * 获取证书序列号
	 * 
	 * @return
	 */
	public BigInteger getSerialNumber();

	/**
	 * 获取证书版本号
	 * 
	 * @return
	 */
	public int getVersion();

	/**
	 * 判断是否证书是RSA证书
	 * 
	 * @return
	 */
	public boolean isRSACert();

	/**
	 * 判断是否证书是SM2证书
	 * 
	 * @return
	 */
	public boolean isSM2Cert();

	/**
	 * 判断证书是否是签名证书
	 * 
	 * @return
	 */
	public boolean isSignCert();

	/**
	 * 判断证书是否是加密证书
	 * 
	 * @return
	 */
	public boolean isEncryptCert();

	/**
	 * 获取证书起始时间
	 * 
	 * @return
	 */
	public Date getNotBefore();

	/**
	 * 获取证书起始时间字符串
	 * 
	 * @return
	 */
	public String getNotBeforeDateString();

	/**
	 * 获取证书有效期<br>
	 * 
	 * @return
	 */
	public Date getNotAfter();

	/**
	 * 获取证书有效期字符串
	 * 
	 * @return
	 */
	public String getNotAfterDateString();

	/**
	 * 使用本证书验证cmp证书
	 * 
	 * @param cmp
	 *            被验证证书
	 * @return 验证成功返回true，否则false
	 */
	public boolean verify(Cert cmp);

	/**
	 * 获取证书公钥Base64编码
	 * 
	 * @return
	 */
	public String getPubKeyB64();

	/**
	 * 获取证书公钥类型<br>
	 * RSA | SM2<br>
	 * 其他:未知类型
	 * 
	 * @return
	 */
	public String getPubKeyType();

	/**
	 * 获取证书Base64编码
	 * 
	 * @return
	 */
	public String getCertB64() throws CertException;

	/**
	 * 创建证书对应的外部加密Asym密码实例
	 * 
	 * @return
	 * @throws AsymCryptException
	 */
	public AsymCrypter createExtEnAsymCrypter() throws AsymCryptException;

	/**
	 * 创建证书对应的外部签名Verifier验签实例
	 * 
	 * @param signAlg
	 *            签名算法
	 * @return
	 * @throws VerifyException
	 */
	public Verifier createExtVerifier(String signAlg) throws VerifyException;

	/**
	 * 使用证书进行外部Asym模式加密
	 * 
	 * @param in
	 *            待加密数据
	 * @return
	 * @throws AsymCryptException
	 */
	public byte[] extAsymEnCrypt(byte[] in) throws AsymCryptException;

	/**
	 * 创建本证书对应的Asym加解密实例
	 * 
	 * @param isEncrypt
	 *            加密还是解密
	 * @return
	 * @throws AsymCryptException
	 * @throws CertDetachedContainerException
	 * @throws LoginException
	 */
	public AsymCrypter createAsymCrypter(boolean isEncrypt) throws AsymCryptException,
			CertDetachedContainerException, LoginException;

	/**
	 * 使用本证书进行签名
	 * 
	 * @param signAlg
	 *            签名算法
	 * @param dataSrc
	 *            待签名数据
	 * @return
	 * @throws CertDetachedContainerException
	 * @throws SignException
	 * @throws LoginException
	 */
	public byte[] sign(String signAlg, byte[] dataSrc) throws SignException,
			CertDetachedContainerException, LoginException;

	/**
	 * 创建Signer签名实例，使用signUpdate()方法进行摘要更新，使用signFinal()方法进行签名
	 * 
	 * @param signAlg
	 *            签名算法
	 * @return
	 * @throws SignException
	 * @throws CertDetachedContainerException
	 * @throws LoginException
	 */
	public Signer createSigner(String signAlg) throws SignException,
			CertDetachedContainerException, LoginException;

	/**
	 * 使用本证书进行验签
	 * 
	 * @param signAlg
	 *            签名算法
	 * @param dataSrc
	 *            原始数据
	 * @param signatureEnc
	 *            签名值
	 * @return 验证成功返回true，否则false
	 * @throws VerifyException
	 */
	public boolean verifySignature(String signAlg, byte[] dataSrc, byte[] signatureEnc)
			throws VerifyException;

	/**
	 * 获取证书对应的X509Certificate对象
	 * 
	 * @return
	 */
	public X509Certificate getX509Certificate();

	/**
	 * 本证书进行Asym模式加密或解密
	 * 
	 * @param isEncrypt
	 *            加密还是解密
	 * @param dataSrc
	 *            待加密或待解密数据
	 * @return
	 */
	public byte[] crypt(boolean isEncrypt, byte[] dataSrc) throws AsymCryptException,
			CertDetachedContainerException, LoginException;

	/**
	 * 获取证书容器
	 * 
	 * @return 证书容器
	 */
	public Container getContainer();
}
