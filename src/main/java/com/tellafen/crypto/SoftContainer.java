/*
 * RSA container identified by an id inside a FileDevice, holding up to two new key pairs in memory
 * until a matching certificate is set. Keys are looked up first in the pending slot, then in the
 * device under alias(id, isSign). The encryption side falls back to the signing key and
 * certificate when it has none of its own. The usual order is login, then generateKeyPair or
 * importKeyPair, then setCert for that slot, which writes key and certificate together and clears
 * the slot.
 */
package com.tellafen.crypto;

import com.tellafen.crypto.exception.AsymCryptException;
import com.tellafen.crypto.exception.ContainerException;
import com.tellafen.crypto.exception.GenKeyPairException;
import com.tellafen.crypto.exception.ImportCertException;
import com.tellafen.crypto.exception.ImportKeyPairException;
import com.tellafen.crypto.exception.KeyException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.NoCertExistException;
import com.tellafen.crypto.exception.SignException;
import com.tellafen.crypto.exception.SymCryptException;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

/**
 * 文件设备中的RSA密钥容器<br>
 * 生成或导入的密钥对先保存在内存中，导入对应证书时才写入设备<br>
 * 没有加密密钥对时，加密证书和加密私钥使用签名的
 */
class SoftContainer implements Container {
	private static final String[] SIGN_ALGS = { "SHA1WithRSA", "SHA256WithRSA", "MD5WithRSA" };

	private FileDevice device;
	private String id;
	/** 尚未写入证书的密钥对：[0]签名，[1]加密 */
	private KeyPair[] pending = new KeyPair[2];

	SoftContainer(FileDevice device, String id) {
		this.device = device;
		this.id = id;
	}

	private static boolean same(PublicKey key, X509Certificate x) {
		// Compares DER encodings, so keys match only if they are byte-identical.
		return Arrays.equals(key.getEncoded(), x.getPublicKey().getEncoded());
	}

	private static int slot(boolean isSign) {
		return isSign ? 0 : 1;
	}

	void setKeyPair(boolean isSign, KeyPair keyPair) {
		pending[slot(isSign)] = keyPair;
	}

	PrivateKey privateKey(boolean isSign) throws LoginException, KeyException {
		KeyPair kp = pending[slot(isSign)];
		if (kp != null) {
			return kp.getPrivate();
		}
		Key key = device.getKey(FileDevice.alias(id, isSign));
		if (key == null && !isSign) {
			// With no stored encryption key, the signing key is used; it may itself come from the
			// pending slot or from the device.
			return privateKey(true);
		}
		if (key == null) {
			throw new KeyException("容器中没有私钥");
		}
		return (PrivateKey) key;
	}

	@Override
	public void generateKeyPair(int keySize) throws GenKeyPairException, LoginException {
		// Login is checked even though nothing is written yet, so keys cannot be staged on a
		// locked device.
		device.checkPin();
		try {
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(keySize);
			// Generated pairs always go to the signing slot; importKeyPair fills only the
			// encryption slot.
			setKeyPair(true, g.generateKeyPair());
		} catch (GeneralSecurityException e) {
			throw new GenKeyPairException(e);
		}
	}

	@Override
	public byte[] getPubKey(boolean isSignOrEncrypt) throws ContainerException {
		KeyPair kp = pending[slot(isSignOrEncrypt)];
		if (kp != null) {
			return kp.getPublic().getEncoded();
		}
		try {
			// With no pending pair, the key comes from the stored certificate; for encryption,
			// this may be the signing certificate through getCert's fallback.
			return getCert(isSignOrEncrypt).getX509Certificate().getPublicKey().getEncoded();
		} catch (NoCertExistException e) {
			throw new ContainerException(e);
		}
	}

	@Override
	public void importKeyPair(byte[] pubKey, byte[] priKey) throws ImportKeyPairException, LoginException {
		device.checkPin();
		try {
			KeyFactory kf = KeyFactory.getInstance("RSA");
			setKeyPair(false, new KeyPair(kf.generatePublic(new X509EncodedKeySpec(pubKey)),
					kf.generatePrivate(new PKCS8EncodedKeySpec(priKey))));
		} catch (GeneralSecurityException e) {
			throw new ImportKeyPairException(e);
		}
	}

	/**
	 * wrapKey用签名私钥解密得到对称密钥，再用它按keyWrapAlg解密priKey
	 */
	@Override
	public void importWappedKeyPair(String keyWrapAlg, byte[] wrapKey, byte[] pubKey, byte[] priKey)
			throws ImportKeyPairException, AsymCryptException, SymCryptException, LoginException {
		byte[] key;
		try {
			// The signing private key may still be pending, so unwrapping works before the signing
			// certificate is stored; with no IV, a CBC keyWrapAlg uses a zero IV.
			key = SoftCipher.rsa(false, privateKey(true)).crypt(wrapKey);
		} catch (KeyException | GeneralSecurityException e) {
			throw new AsymCryptException(e);
		}
		importKeyPair(pubKey, device.createSymCrypter(keyWrapAlg, false, FileDevice.skey(key)).symCrypt(priKey));
	}

	/**
	 * 写入证书及其私钥：私钥为内存中公钥相同的密钥对，或设备中同一证书公钥的已有私钥（更新证书）
	 */
	@Override
	public void setCert(boolean isSignOrEncrypt, Cert cert) throws ImportCertException, LoginException {
		String alias = FileDevice.alias(id, isSignOrEncrypt);
		X509Certificate x = cert.getX509Certificate();
		KeyPair kp = pending[slot(isSignOrEncrypt)];
		X509Certificate old = device.getCert(alias);
		try {
			Key key = null;
			// A pending pair is used when its public key matches. Otherwise a replacement
			// certificate is accepted only if its public key equals the stored one, and the stored
			// private key is reused.
			if (kp != null && same(kp.getPublic(), x)) {
				key = kp.getPrivate();
			} else if (old != null && same(old.getPublicKey(), x)) {
				key = device.getKey(alias);
			}
			if (key == null) {
				throw new ImportCertException("证书与容器密钥不匹配");
			}
			device.setKey(alias, key, x);
		} catch (KeyException e) {
			throw new ImportCertException(e);
		}
		// Reached only after a successful write; clearing the slot makes later calls read the key
		// from the device.
		setKeyPair(isSignOrEncrypt, null);
	}

	@Override
	public Cert getCert(boolean isSignOrEncrypt) throws NoCertExistException {
		boolean isSign = isSignOrEncrypt;
		X509Certificate x = device.getCert(FileDevice.alias(id, isSign));
		// The returned SoftCert records which slot actually supplied the certificate, so its
		// private-key operations use that same slot.
		if (x == null && !isSign) {
			isSign = true;
			x = device.getCert(FileDevice.alias(id, isSign));
		}
		if (x == null) {
			throw new NoCertExistException();
		}
		return new SoftCert(this, isSign, x);
	}

	@Override
	public String getType() {
		return TYPE_RSA;
	}

	@Override
	public boolean isSupportSignAlg(String signAlg) {
		for (String alg : SIGN_ALGS) {
			// The match ignores case, so sha256withrsa is accepted.
			if (alg.equalsIgnoreCase(signAlg)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String[] supportSignAlgs() {
		// Returns a copy, so callers cannot change the shared table.
		return SIGN_ALGS.clone();
	}

	@Override
	public Device getDevice() {
		return device;
	}

	@Override
	public void login() throws LoginException {
		if (!device.isLogined()) {
			// The default Login is used only when the device is not yet logged in; if that default
			// is null, the result is LoginException.
			login(SoftProviderManager.defaultLogin);
		}
	}

	@Override
	public void login(Login pass) throws LoginException {
		if (pass == null) {
			throw new LoginException();
		}
		pass.login(device, this);
	}

	@Override
	public AsymCrypter createAsymCrypter(boolean isEncrypt) throws AsymCryptException, LoginException {
		try {
			if (isEncrypt) {
				// Encryption uses the stored certificate's public key, never a pending pair, so it
				// fails until a certificate is set.
				return SoftCipher.rsa(true, getCert(false).getX509Certificate().getPublicKey());
			}
			return SoftCipher.rsa(false, privateKey(false));
		} catch (NoCertExistException | KeyException | GeneralSecurityException e) {
			throw new AsymCryptException(e);
		}
	}

	@Override
	public Signer createSigner(String signAlg) throws SignException, LoginException {
		try {
			return new SoftSignature(signAlg, privateKey(true));
		} catch (KeyException | GeneralSecurityException e) {
			throw new SignException(e);
		}
	}
}
