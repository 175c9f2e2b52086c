/*
 * Software certificate device backed by one BKS key store file, opened through a private
 * BouncyCastle instance. Every operation reloads the file. Certificate reads open it without a
 * password; key reads and writes open it with the password cached by login, and each write
 * replaces the whole file. The pin field is the login state: format and logout clear it, and
 * setPassword replaces it only when it is already set. SoftContainer reads and writes entries
 * through getKey, setKey and getCert, using aliases built by alias.
 */
package com.tellafen.crypto;

import com.tellafen.crypto.exception.ContainerException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.FormatDeviceException;
import com.tellafen.crypto.exception.KeyException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.NoCertExistException;
import com.tellafen.crypto.exception.PasswordException;
import com.tellafen.crypto.exception.SetPasswordException;
import com.tellafen.crypto.exception.SymCryptException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org2.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 文件设备：一个BKS密钥库文件，设备标签即文件名<br>
 * 容器的签名、加密密钥对存为别名"sign:容器ID"、"enc:容器ID"的私钥项，对称密钥存为"key:名称"，均以设备密码保护<br>
 * 证书不需要密码即可读取；空密码不校验完整性，视为错误密码<br>
 * 管理员密码即格式化时的密码："so"项存管理员密码（以用户密码保护），"pin"项存用户密码（以管理员密码保护），供initPassword重置
 */
class FileDevice implements Device {
	/** 内置的BouncyCastle实例（不注册到系统，Android上"BC"已被占用） */
	static final java.security.Provider BC = new BouncyCastleProvider();
	/**
	 * A container's entries are a prefix plus its id, and a symmetric key is key: plus its name;
	 * listContainer gets ids back by cutting at the first colon.
	 */
	private static final String SIGN = "sign:";
	private static final String ENC = "enc:";
	private static final String KEY = "key:";
	/**
	 * These entries hold the admin and user passwords as secret keys, so either password can be
	 * recovered using the other.
	 */
	private static final String SO = "so";
	private static final String PIN = "pin";

	private File file;
	private String pin;

	FileDevice(File file) {
		this.file = file;
	}

	File getFile() {
		return file;
	}

	static String alias(String containerId, boolean isSign) {
		return (isSign ? SIGN : ENC) + containerId;
	}

	/** 用密码打开并校验密钥库 */
	private KeyStore load(String password) throws IOException, GeneralSecurityException {
		return load(checked(password));
	}

	/**
	 * Null and empty passwords are rejected here because an empty password would open the store
	 * without its integrity check; login reports this as a wrong password.
	 */
	private static char[] checked(String password) throws UnrecoverableKeyException {
		if (password == null || password.length() == 0) {
			throw new UnrecoverableKeyException("密码为空");
		}
		return password.toCharArray();
	}

	/** 以password保护的密码项 */
	private static void setPinEntry(KeyStore ks, String alias, String value, String password) throws KeyStoreException {
		ks.setKeyEntry(alias, new SecretKeySpec(value.getBytes(), "PIN"), password.toCharArray(), null);
	}

	/** 不用密码打开密钥库（不校验完整性），只能读取证书 */
	KeyStore loadCerts() throws IOException, GeneralSecurityException {
		return load((char[]) null);
	}

	private KeyStore load(char[] password) throws IOException, GeneralSecurityException {
		KeyStore ks = KeyStore.getInstance("BKS", BC);
		InputStream in = new FileInputStream(file);
		try {
			ks.load(in, password);
		} finally {
			in.close();
		}
		return ks;
	}

	/**
	 * The whole store is rewritten under the given password, which must be the one protecting its
	 * entries or the next login cannot unlock keys.
	 */
	private void store(KeyStore ks, String password) throws IOException, GeneralSecurityException {
		OutputStream out = new FileOutputStream(file);
		try {
			ks.store(out, checked(password));
		} finally {
			out.close();
		}
	}

	/**
	 * Throws LoginException until login succeeds; callers use the returned pin both to open the
	 * store and to unlock entries.
	 */
	String checkPin() throws LoginException {
		if (pin == null) {
			throw new LoginException();
		}
		return pin;
	}

	/** 读取证书，无须登录；不存在或读取失败返回null */
	X509Certificate getCert(String alias) {
		// Any failure, including a damaged file, gives null, so callers cannot tell a missing
		// certificate from an unreadable store.
		try {
			return (X509Certificate) loadCerts().getCertificate(alias);
		} catch (Exception e) {
			return null;
		}
	}

	/** 读取密钥，不存在返回null */
	Key getKey(String alias) throws LoginException, KeyException {
		String p = checkPin();
		try {
			// KeyStore gives null for an absent alias; generateKey and SoftContainer.privateKey
			// rely on this to detect a missing key.
			return load(p).getKey(alias, p.toCharArray());
		} catch (Exception e) {
			throw new KeyException(e);
		}
	}

	/** 写入密钥项，cert为null时写对称密钥 */
	void setKey(String alias, Key key, X509Certificate cert) throws LoginException, KeyException {
		String p = checkPin();
		try {
			KeyStore ks = load(p);
			ks.setKeyEntry(alias, key, p.toCharArray(), cert == null ? null : new Certificate[] { cert });
			store(ks, p);
		} catch (Exception e) {
			throw new KeyException(e);
		}
	}

	@Override
	public DeviceInfo getDeviceInfo() {
		return new DeviceInfo(file.getName());
	}

	@Override
	public void format(String password, String label) throws FormatDeviceException {
		try {
			// The label becomes the file name in the current parent directory. Formatting under a
			// new label therefore moves the device to a new file and leaves the old one in place,
			// and an existing file with that name is overwritten.
			file = new File(file.getParentFile(), label);
			file.getParentFile().mkdirs();
			KeyStore ks = KeyStore.getInstance("BKS", BC);
			ks.load(null, null);
			// so and pin both start as the format password, each protected by that same password;
			// this is how the format password becomes the admin password.
			setPinEntry(ks, SO, password, password);
			setPinEntry(ks, PIN, password, password);
			store(ks, password);
			pin = null;
		} catch (Exception e) {
			throw new FormatDeviceException(e);
		}
	}

	@Override
	public void login(String password) throws LoginException {
		try {
			load(password);
		} catch (Exception e) {
			throw new PasswordException(e);
		}
		pin = password;
	}

	@Override
	public void logout() {
		pin = null;
	}

	@Override
	public boolean isLogined() {
		return pin != null;
	}

	@Override
	public void setPassword(String oldPassword, String newPassword) throws SetPasswordException {
		KeyStore ks;
		try {
			ks = load(oldPassword);
		} catch (Exception e) {
			throw new SetPasswordException("原密码错误");
		}
		try {
			for (String a : Collections.list(ks.aliases())) {
				// Every key entry, so included, is re-protected under the new password; pin is
				// skipped because it stays protected by the admin password.
				if (ks.isKeyEntry(a) && !a.equals(PIN)) {
					ks.setKeyEntry(a, ks.getKey(a, oldPassword.toCharArray()), newPassword.toCharArray(),
							ks.getCertificateChain(a));
				}
			}
			// This works only because the loop above has already re-protected so under the new
			// password. The pin entry is then rewritten to hold the new user password; a store
			// without so keeps its old pin entry.
			Key so = ks.getKey(SO, newPassword.toCharArray());
			if (so != null) {
				setPinEntry(ks, PIN, newPassword, new String(so.getEncoded()));
			}
			store(ks, newPassword);
		} catch (Exception e) {
			throw new SetPasswordException(e);
		}
		if (pin != null) {
			pin = newPassword;
		}
	}

	@Override
	public void initPassword(String soPassword, String newPassword) throws SetPasswordException {
		String pin;
		try {
			// pin is protected by the admin password, so a certificate-only load is enough to read
			// the current user password, which then drives an ordinary setPassword.
			pin = new String(loadCerts().getKey(PIN, checked(soPassword)).getEncoded());
		} catch (Exception e) {
			throw new SetPasswordException("管理员密码错误");
		}
		setPassword(pin, newPassword);
	}

	@Override
	public Container createContainer(String type) throws ContainerException, LoginException {
		checkPin();
		if (!Container.TYPE_RSA.equals(type)) {
			throw new ContainerException("不支持的容器类型: " + type);
		}
		// Returns an in-memory container with a random id; nothing is written until a certificate
		// is set, so an unused container never appears in listContainer.
		return new SoftContainer(this, UUID.randomUUID().toString());
	}

	@Override
	public List<Container> listContainer() throws DeviceException {
		return listContainer(false);
	}

	/** signOnly为true时只列出有签名证书的容器 */
	private List<Container> listContainer(boolean signOnly) throws DeviceException {
		// The sorted set merges a container's sign and enc entries and orders ids as strings,
		// which fixes the index order used by getSignCert. Example: aliases sign:b, enc:b, enc:a,
		// key:x list as a, b, or only b when signOnly is set.
		TreeSet<String> ids = new TreeSet<String>();
		try {
			for (String a : Collections.list(loadCerts().aliases())) {
				if (a.startsWith(SIGN) || (!signOnly && a.startsWith(ENC))) {
					ids.add(a.substring(a.indexOf(':') + 1));
				}
			}
		} catch (Exception e) {
			throw new DeviceException(e);
		}
		List<Container> list = new ArrayList<Container>();
		for (String id : ids) {
			list.add(new SoftContainer(this, id));
		}
		return list;
	}

	private Container signContainer(int index) throws DeviceException, NoCertExistException {
		List<Container> list = listContainer(true);
		if (index < 0 || index >= list.size()) {
			throw new NoCertExistException();
		}
		return list.get(index);
	}

	@Override
	public Cert getSignCert(int index) throws DeviceException, NoCertExistException {
		return signContainer(index).getCert(true);
	}

	@Override
	public Cert getEncryptCert(int index) throws DeviceException, NoCertExistException {
		return signContainer(index).getCert(false);
	}

	@Override
	public SKey generateKey(String name, String alg) throws KeyException, LoginException {
		// An existing key is returned as stored whatever alg is passed; a new key is generated
		// only when the key is missing.
		Key key = getKey(KEY + name);
		if (key == null) {
			try {
				KeyGenerator kg = KeyGenerator.getInstance(keyAlg(alg), BC);
				key = kg.generateKey();
			} catch (GeneralSecurityException e) {
				throw new KeyException(e);
			}
			setKey(KEY + name, key, null);
		}
		return skey(key.getEncoded());
	}

	@Override
	public SKey importKey(String name, String alg, byte[] key) throws KeyException, LoginException {
		setKey(KEY + name, new SecretKeySpec(key, keyAlg(alg)), null);
		return skey(key);
	}

	static SKey skey(final byte[] key) {
		return new SKey() {
			@Override
			public byte[] getKey() {
				return key;
			}
		};
	}

	/** 算法名转为JCE变换名：DES_EDE3_CBC为DESede/CBC/PKCS5Padding，无模式的算法用ECB/PKCS5Padding */
	private static String transformation(String alg) {
		if (alg.equals("DES_EDE3_CBC")) {
			return "DESede/CBC/PKCS5Padding";
		}
		// Example: DES becomes DES/ECB/PKCS5Padding with key algorithm DES; a name that already
		// contains a slash, such as AES/CBC/PKCS5Padding, is used as given.
		return alg.indexOf('/') < 0 ? alg + "/ECB/PKCS5Padding" : alg;
	}

	private static String keyAlg(String alg) {
		return transformation(alg).split("/")[0];
	}

	@Override
	public SymCrypter createSymCrypter(String alg, boolean isEncrypt, SKey key) throws SymCryptException {
		return createSymCrypter(alg, isEncrypt, key, null);
	}

	@Override
	public SymCrypter createSymCrypter(String alg, boolean isEncrypt, SKey key, byte[] iv)
			throws SymCryptException {
		try {
			String t = transformation(alg);
			Cipher c = Cipher.getInstance(t, BC);
			int mode = isEncrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
			SecretKeySpec k = new SecretKeySpec(key.getKey(), keyAlg(alg));
			// A CBC transformation with no IV gets a zero IV one block long, eight bytes for DES;
			// a given IV is passed even for other modes.
			if (iv == null && !t.contains("/CBC/")) {
				c.init(mode, k);
			} else {
				c.init(mode, k, new IvParameterSpec(iv != null ? iv : new byte[c.getBlockSize()]));
			}
			return new SoftCipher(c);
		} catch (GeneralSecurityException e) {
			throw new SymCryptException(e);
		}
	}
}
