/*
 * Wraps a parsed X.509 certificate for reading its fields and for public-key work. When a
 * container created it, it also does private-key work through that container. Subject and issuer
 * text are rebuilt from the encoded name on each call and passed to DN for item lookup. Sign,
 * decrypt and crypt first require an attached container, then fetch the private key of the slot
 * recorded in signKey. Certificates from ObjectFactory start detached and empty until parse fills
 * them.
 */
package com.tellafen.crypto;

import android.util.Base64;

import com.tellafen.crypto.exception.AsymCryptException;
import com.tellafen.crypto.exception.CertDetachedContainerException;
import com.tellafen.crypto.exception.CertException;
import com.tellafen.crypto.exception.KeyException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.SignException;
import com.tellafen.crypto.exception.VerifyException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org2.bouncycastle.asn1.ASN1Object;
import org2.bouncycastle.asn1.ASN1String;
import org2.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org2.bouncycastle.asn1.x500.RDN;
import org2.bouncycastle.asn1.x500.X500Name;
import org2.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org2.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * X.509证书，可关联到容器（签名或加密密钥对）
 */
class SoftCert implements Cert {
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	/** DN项目OID与DN类使用的名称 */
	private static final Map<String, String> DN_NAMES = new HashMap<String, String>();
	static {
		// Attribute OIDs that are not in this map are printed in toDN as their dotted OID.
		DN_NAMES.put("2.5.4.3", DN.COMMON_NAME);
		DN_NAMES.put("2.5.4.6", DN.COUNTRY);
		DN_NAMES.put("2.5.4.10", DN.ORG);
		DN_NAMES.put("2.5.4.11", DN.ORG_UNIT);
		DN_NAMES.put("2.5.4.8", DN.STATE);
		DN_NAMES.put("2.5.4.7", DN.LOCALITY);
		DN_NAMES.put("1.2.840.113549.1.9.1", DN.EMAIL);
		DN_NAMES.put("2.5.4.42", DN.GIVEN_NAME);
		DN_NAMES.put("2.5.4.12", DN.TITLE);
		DN_NAMES.put("2.5.4.4", DN.SURNAME);
	}

	private SoftContainer container;
	/** 关联容器的签名密钥对还是加密密钥对 */
	private boolean signKey;
	private X509Certificate cert;

	SoftCert(SoftContainer container, boolean signKey, X509Certificate cert) {
		this.container = container;
		this.signKey = signKey;
		this.cert = cert;
	}

	@Override
	public void parse(String b64Cert) throws CertException {
		parse(Base64.decode(b64Cert, Base64.DEFAULT));
	}

	@Override
	public void parse(byte[] certEnc) throws CertException {
		parse(new ByteArrayInputStream(certEnc));
	}

	@Override
	public void parse(InputStream certStream) throws CertException {
		try {
			// Only the first certificate in the stream is read, and it replaces any certificate
			// held before.
			cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(certStream);
		} catch (GeneralSecurityException e) {
			throw new CertException(e);
		}
	}

	/** 按DN类的项目名称输出，例如：C=CN,CN=张三,GIVENNAME=zhangsan */
	private static String toDN(X500Principal principal) {
		StringBuilder dn = new StringBuilder();
		try {
			// RDNs are walked in encoded order; a multi-valued RDN adds one item per attribute.
			for (RDN rdn : X500Name.getInstance(ASN1Object.fromByteArray(principal.getEncoded())).getRDNs()) {
				for (AttributeTypeAndValue tv : rdn.getTypesAndValues()) {
					String oid = tv.getType().getId();
					String name = DN_NAMES.containsKey(oid) ? DN_NAMES.get(oid) : oid;
					// String types give their text; other values fall back to their ASN.1
					// toString.
					String value = tv.getValue() instanceof ASN1String ? ((ASN1String) tv.getValue()).getString()
							: tv.getValue().toString();
					dn.append(dn.length() == 0 ? "" : ",").append(name).append('=').append(value);
				}
			}
		} catch (IOException e) {
			// The bytes come from an already parsed certificate, so a failure here is treated as a
			// broken invariant.
			throw new IllegalStateException(e);
		}
		return dn.toString();
	}

	@Override
	public String getSubject() {
		return toDN(cert.getSubjectX500Principal());
	}

	@Override
	public DN getSubjectDN() {
		// Each call reparses the subject text; keep the DN when reading several items.
		return new DN(getSubject());
	}

	@Override
	public String getSubjectItem(String dnName, int idx) {
		return getSubjectDN().getItem(dnName, idx);
	}

	@Override
	public String getSubjectItem(int id, int idx) {
		return getSubjectDN().getItem(id, idx);
	}

	@Override
	public String getSubjectSameWithSignCtrl() {
		return getSubjectDN().toStringSameWithSignCtrl();
	}

	@Override
	public String getIssuer() {
		return toDN(cert.getIssuerX500Principal());
	}

	@Override
	public DN getIssuerDN() {
		return new DN(getIssuer());
	}

	@Override
	public String getIssuerItem(String dnName, int idx) {
		return getIssuerDN().getItem(dnName, idx);
	}

	@Override
	public String getIssuerItem(int id, int idx) {
		return getIssuerDN().getItem(id, idx);
	}

	@Override
	public String getIssuerSameWithSignCtrl() {
		return getIssuerDN().toStringSameWithSignCtrl();
	}

	@Override
	public BigInteger getSerialNumber() {
		return cert.getSerialNumber();
	}

	@Override
	public int getVersion() {
		return cert.getVersion();
	}

	@Override
	public boolean isRSACert() {
		return "RSA".equals(getPubKeyType());
	}

	@Override
	public boolean isSM2Cert() {
		return "SM2".equals(getPubKeyType());
	}

	/** 没有密钥用法扩展时既是签名证书也是加密证书 */
	@Override
	public boolean isSignCert() {
		// Bits 0 and 1 of keyUsage are digitalSignature and nonRepudiation.
		boolean[] ku = cert.getKeyUsage();
		return ku == null || ku[0] || ku[1];
	}

	@Override
	public boolean isEncryptCert() {
		// Bits 2 and 3 are keyEncipherment and dataEncipherment.
		boolean[] ku = cert.getKeyUsage();
		return ku == null || ku[2] || ku[3];
	}

	@Override
	public Date getNotBefore() {
		return cert.getNotBefore();
	}

	@Override
	public String getNotBeforeDateString() {
		// A new formatter on each call avoids sharing SimpleDateFormat state; the text uses the
		// default time zone.
		return new SimpleDateFormat(DATE_FORMAT).format(getNotBefore());
	}

	@Override
	public Date getNotAfter() {
		return cert.getNotAfter();
	}

	@Override
	public String getNotAfterDateString() {
		return new SimpleDateFormat(DATE_FORMAT).format(getNotAfter());
	}

	@Override
	public boolean verify(Cert cmp) {
		try {
			// True when cmp was signed with this certificate's key, that is when this certificate
			// is its issuer; any failure, a bad signature included, gives false.
			cmp.getX509Certificate().verify(cert.getPublicKey());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public String getPubKeyB64() {
		// NO_WRAP gives single-line Base64 of the DER SubjectPublicKeyInfo.
		return Base64.encodeToString(cert.getPublicKey().getEncoded(), Base64.NO_WRAP);
	}

	/** RSA，SM2（SM2曲线的EC公钥），其他返回公钥算法OID */
	@Override
	public String getPubKeyType() {
		AlgorithmIdentifier alg = SubjectPublicKeyInfo.getInstance(cert.getPublicKey().getEncoded()).getAlgorithmId();
		String oid = alg.getAlgorithm().getId();
		// The algorithm OID decides the type; SM2 needs both the EC algorithm OID and a
		// named-curve parameter equal to the compared string.
		if (oid.equals("1.2.840.113549.1.1.1")) {
			return "RSA";
		}
		if (oid.equals("1.2.840.10045.2.1") && "1.2.156.10197.1.301".equals(String.valueOf(alg.getParameters()))) {
			return "SM2";
		}
		return oid;
	}

	@Override
	public String getCertB64() throws CertException {
		try {
			return Base64.encodeToString(cert.getEncoded(), Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new CertException(e);
		}
	}

	@Override
	public AsymCrypter createExtEnAsymCrypter() throws AsymCryptException {
		try {
			return SoftCipher.rsa(true, cert.getPublicKey());
		} catch (GeneralSecurityException e) {
			throw new AsymCryptException(e);
		}
	}

	@Override
	public Verifier createExtVerifier(String signAlg) throws VerifyException {
		try {
			return new SoftSignature(signAlg, cert.getPublicKey());
		} catch (GeneralSecurityException e) {
			throw new VerifyException(e);
		}
	}

	@Override
	public byte[] extAsymEnCrypt(byte[] in) throws AsymCryptException {
		return createExtEnAsymCrypter().crypt(in);
	}

	private SoftContainer attached() throws CertDetachedContainerException {
		// Certificates parsed directly have no container, so private-key operations throw
		// CertDetachedContainerException.
		if (container == null) {
			throw new CertDetachedContainerException();
		}
		return container;
	}

	@Override
	public AsymCrypter createAsymCrypter(boolean isEncrypt) throws AsymCryptException,
			CertDetachedContainerException, LoginException {
		SoftContainer c = attached();
		// Encryption needs only the public key, but the attachment check above runs first, so a
		// detached certificate must use createExtEnAsymCrypter.
		if (isEncrypt) {
			return createExtEnAsymCrypter();
		}
		try {
			// Decryption uses the private key of this certificate's own slot; for the encrypt
			// slot, the container falls back to the sign key when none is stored.
			return SoftCipher.rsa(false, c.privateKey(signKey));
		} catch (KeyException | GeneralSecurityException e) {
			throw new AsymCryptException(e);
		}
	}

	@Override
	public byte[] sign(String signAlg, byte[] dataSrc) throws SignException,
			CertDetachedContainerException, LoginException {
		return createSigner(signAlg).sign(dataSrc);
	}

	@Override
	public Signer createSigner(String signAlg) throws SignException, CertDetachedContainerException,
			LoginException {
		SoftContainer c = attached();
		try {
			// Signing also uses signKey's slot, so an encryption certificate signs with the
			// encryption key when one exists.
			return new SoftSignature(signAlg, c.privateKey(signKey));
		} catch (KeyException | GeneralSecurityException e) {
			throw new SignException(e);
		}
	}

	@Override
	public boolean verifySignature(String signAlg, byte[] dataSrc, byte[] signatureEnc) throws VerifyException {
		// Verification uses only the public key and works on detached certificates.
		return createExtVerifier(signAlg).verify(dataSrc, signatureEnc);
	}

	@Override
	public X509Certificate getX509Certificate() {
		return cert;
	}

	@Override
	public byte[] crypt(boolean isEncrypt, byte[] dataSrc) throws AsymCryptException,
			CertDetachedContainerException, LoginException {
		return createAsymCrypter(isEncrypt).crypt(dataSrc);
	}

	@Override
	public Container getContainer() {
		// Null for detached certificates.
		return container;
	}
}
