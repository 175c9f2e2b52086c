/*
 * Keeps the registered providers, lazily builds and caches the device list and a list of {signing,
 * encryption} certificate pairs from them, and lets callers pick a device or certificate
 * automatically or through a selector. Certificate queries go through certPairs(), which walks
 * listDevice(), so a provider whose listing fails is logged and skipped instead of failing the
 * whole query. Adding or clearing providers, importing a PKCS12 file device or deleting one calls
 * reset(), which drops both caches and both selections so the next query lists everything again.
 * The last chosen device and certificate stay available through getSelectDevice() and
 * getSelectCert().
 */
package com.tellafen.crypto;

import android.content.Context;
import android.util.Log;

import com.tellafen.crypto.config.CryptoConfig;
import com.tellafen.crypto.config.CryptoConfigFactory;
import com.tellafen.crypto.config.CryptoConfigListener;
import com.tellafen.crypto.config.VersionChecker;
import com.tellafen.crypto.exception.CancelException;
import com.tellafen.crypto.exception.CryptoConfigException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.NoCertExistException;
import com.tellafen.crypto.exception.NoDeviceExistException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * ProviderManager实现<br>
 * 设备和证书在首次使用时从各Provider列出，reset()后重新列出<br>
 * 第i个签名证书与第i个加密证书属于同一容器
 */
class SoftProviderManager implements ProviderManager {
	private static final String TAG = "ProviderManager";
	/** 配置文件crypto.xml读取失败时的版本 */
	private static final Version VERSION = new Version("1.0");
	/** Container.login()使用的默认Login */
	static Login defaultLogin;

	private Context context;
	/**
	 * Set only by initialize(); neither reset() nor finalize() sets it back to false.
	 */
	private boolean inited;
	private boolean enableProgress;
	private DeviceListener deviceListener;
	private Progress defaultProgress;
	private List<Provider> providers = new ArrayList<Provider>();
	/**
	 * Null means not listed yet; filled by listDevice() and set back to null by reset().
	 */
	private List<Device> devices;
	/** 有签名证书的容器的{签名证书, 加密证书} */
	private List<Cert[]> certPairs;
	/**
	 * Last device returned by selectDevice(); reset() clears it together with selectCert.
	 */
	private Device selectDevice;
	private Cert selectCert;

	@Override
	public void initialize() {
		inited = true;
	}

	@Override
	public void finalize() {
		// Logs out only the devices in the current cache; if the list was never built or was
		// reset, no device is logged out.
		closeAllDevice();
	}

	@Override
	public void reset() {
		// Nulling the caches makes the next listDevice() or certPairs() call ask the providers
		// again.
		devices = null;
		certPairs = null;
		selectDevice = null;
		selectCert = null;
	}

	@Override
	public boolean isInited() {
		return inited;
	}

	@Override
	public boolean isEnableProgress() {
		return enableProgress;
	}

	@Override
	public void setEnableProgress(boolean enableProgress) {
		this.enableProgress = enableProgress;
	}

	@Override
	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public void setDeviceListener(DeviceListener deviceListener) {
		this.deviceListener = deviceListener;
	}

	@Override
	public DeviceListener getDeviceListener() {
		return deviceListener;
	}

	@Override
	public void addProvidersFromConfig(CryptoConfig config) {
		try {
			// If createProviders fails on any class, the whole config is dropped and only logged,
			// so no provider from it is added.
			addProviders(config.createProviders());
		} catch (CryptoConfigException e) {
			Log.e(TAG, "加载Provider失败", e);
		}
	}

	@Override
	public void addProvidersFromAssistor(Context context) throws CryptoConfigException {
		// With the factory shown, createFromAssistor always throws, so this call ends with a
		// CryptoConfigException and adds nothing.
		addProvidersFromConfig(CryptoConfigFactory.getInstance(context).createFromAssistor(context));
	}

	@Override
	public void addProvidersFromAssistor(Context context, CryptoConfigListener listener,
			VersionChecker versionChecker) throws CryptoConfigException {
		// The listener and version checker are not passed on; this simply delegates to the
		// one-argument overload.
		addProvidersFromAssistor(context);
	}

	/**
	 * 已有同一类的Provider时不再添加
	 */
	@Override
	public void addProvider(Provider oneProvider) {
		// Duplicates are found by exact runtime class, not equals(); e.g. adding a second instance
		// of an already added Provider class returns here and leaves the caches intact.
		for (Provider p : providers) {
			if (p.getClass() == oneProvider.getClass()) {
				return;
			}
		}
		providers.add(oneProvider);
		// Runs only after a real add, so the cached lists will include the new provider's devices.
		reset();
	}

	@Override
	public void addProviders(List<Provider> providers) {
		for (Provider p : providers) {
			addProvider(p);
		}
	}

	@Override
	public void setProviders(List<Provider> providers) {
		clearProviders();
		addProviders(providers);
	}

	@Override
	public List<Provider> getProviders() {
		// Returns the internal list itself, so edits made through it skip the class check in
		// addProvider and the cache reset.
		return providers;
	}

	@Override
	public void clearProviders() {
		providers.clear();
		reset();
	}

	@Override
	public List<Device> getDevices() {
		return listDevice();
	}

	@Override
	public int getDeviceCount() {
		return listDevice().size();
	}

	@Override
	public Device getDevice(int index) throws NoDeviceExistException {
		List<Device> list = listDevice();
		// Out-of-range indexes become NoDeviceExistException rather than
		// IndexOutOfBoundsException.
		if (index < 0 || index >= list.size()) {
			throw new NoDeviceExistException();
		}
		return list.get(index);
	}

	@Override
	public List<Device> listDevice() {
		if (devices == null) {
			devices = new ArrayList<Device>();
			for (Provider p : providers) {
				// A DeviceException from one provider is logged and skipped; the list, even if
				// empty, stays cached until reset().
				try {
					devices.addAll(p.listDevice(context));
				} catch (DeviceException e) {
					Log.e(TAG, "列出设备失败", e);
				}
			}
		}
		return devices;
	}

	/**
	 * Builds one pair per container, in device then container order; both certificates are fetched
	 * in one statement, so a container lacking either the signing or the encryption certificate
	 * throws NoCertExistException and is left out.
	 */
	private List<Cert[]> certPairs() throws DeviceException {
		if (certPairs == null) {
			List<Cert[]> pairs = new ArrayList<Cert[]>();
			for (Device d : listDevice()) {
				for (Container c : d.listContainer()) {
					try {
						pairs.add(new Cert[] { c.getCert(true), c.getCert(false) });
					} catch (NoCertExistException e) {
						// 没有签名证书的容器不列出
					}
				}
			}
			// Assigned only after every device was walked, so a DeviceException from listContainer
			// leaves the cache null and the next call retries.
			certPairs = pairs;
		}
		return certPairs;
	}

	/**
	 * which is 0 for the signing certificate and 1 for the encryption certificate of the indexed
	 * pair.
	 */
	private Cert pair(int index, int which) throws DeviceException, NoCertExistException {
		List<Cert[]> pairs = certPairs();
		if (index < 0 || index >= pairs.size()) {
			throw new NoCertExistException();
		}
		return pairs.get(index)[which];
	}

	private List<Cert> column(int which) throws DeviceException {
		List<Cert> certs = new ArrayList<Cert>();
		for (Cert[] pair : certPairs()) {
			certs.add(pair[which]);
		}
		return certs;
	}

	@Override
	public List<Cert> getCerts() {
		try {
			return listCert();
		} catch (DeviceException e) {
			Log.e(TAG, "列出证书失败", e);
			return new ArrayList<Cert>();
		}
	}

	/**
	 * 签名证书和加密证书（加密证书即签名证书时只列一次）
	 */
	@Override
	public List<Cert> listCert() throws DeviceException {
		List<Cert> certs = new ArrayList<Cert>();
		for (Cert[] pair : certPairs()) {
			certs.add(pair[0]);
			// Compares the X509Certificate objects with equals(); e.g. pairs (A,A) and (B,C) give
			// [A, B, C], so indexes here do not line up with pair indexes.
			if (!pair[1].getX509Certificate().equals(pair[0].getX509Certificate())) {
				certs.add(pair[1]);
			}
		}
		return certs;
	}

	@Override
	public int getCertCount() throws DeviceException {
		return listCert().size();
	}

	@Override
	public Cert getCert(int index) throws DeviceException, NoCertExistException {
		List<Cert> certs = listCert();
		if (index < 0 || index >= certs.size()) {
			throw new NoCertExistException();
		}
		return certs.get(index);
	}

	@Override
	public int getSignCertCount() throws DeviceException {
		// Every cached pair holds both certificates, so the signing and encryption counts are
		// always equal.
		return certPairs().size();
	}

	@Override
	public Cert getSignCert(int index) throws DeviceException, NoCertExistException {
		return pair(index, 0);
	}

	@Override
	public int getEncryptCertCount() throws DeviceException {
		return certPairs().size();
	}

	@Override
	public Cert getEncryptCert(int index) throws DeviceException, NoCertExistException {
		return pair(index, 1);
	}

	@Override
	public List<Container> getContainers() {
		try {
			return listContainer();
		} catch (DeviceException e) {
			Log.e(TAG, "列出容器失败", e);
			return new ArrayList<Container>();
		}
	}

	@Override
	public List<Container> listContainer() throws DeviceException {
		List<Container> containers = new ArrayList<Container>();
		for (Device d : listDevice()) {
			containers.addAll(d.listContainer());
		}
		return containers;
	}

	@Override
	public void setDefaultProgress(Progress progress) {
		defaultProgress = progress;
	}

	@Override
	public Progress getDefaultProgress() {
		return defaultProgress;
	}

	/**
	 * path为文件名，目录由devPos决定；文件已存在时抛出DeviceException<br>
	 * 返回的设备须format()后使用
	 */
	@Override
	public Device createFileDevice(String path, FileType fileType, FileDevicePosition devPos)
			throws DeviceException {
		// BKS is the only accepted file type.
		if (fileType != FileType.BKS) {
			throw new DeviceException("不支持的文件类型: " + fileType);
		}
		// path is only a file name; the directory comes from FileDeviceProvider.getDir for devPos.
		File file = new File(FileDeviceProvider.getDir(context, devPos), path);
		if (file.exists()) {
			throw new DeviceException("文件已存在: " + path);
		}
		return new FileDevice(file);
	}

	/**
	 * 以PKCS12的密码为设备密码，其中每个私钥及证书导入为一个容器的签名密钥对
	 */
	@Override
	public Device createFileDeviceWithPKCS12(String path, FileType fileType, byte[] pkcs12, String passwd,
			FileDevicePosition devPos) throws DeviceException {
		Device device = createFileDevice(path, fileType, devPos);
		try {
			// The PKCS12 is loaded before format(), so a wrong password or bad data throws before
			// the device is formatted or logged in.
			KeyStore p12 = KeyStore.getInstance("PKCS12");
			p12.load(new ByteArrayInputStream(pkcs12), passwd.toCharArray());
			device.format(passwd, path);
			device.login(passwd);
			// Only key entries become containers; certificate-only entries are skipped. Each key
			// entry gets a new RSA container whose signing key pair joins the certificate's public
			// key with the private key recovered using the same password.
			for (String alias : Collections.list(p12.aliases())) {
				if (p12.isKeyEntry(alias)) {
					X509Certificate x = (X509Certificate) p12.getCertificate(alias);
					SoftContainer c = (SoftContainer) device.createContainer(Container.TYPE_RSA);
					c.setKeyPair(true, new KeyPair(x.getPublicKey(), (PrivateKey) p12.getKey(alias, passwd.toCharArray())));
					c.setCert(true, new SoftCert(null, true, x));
				}
			}
		} catch (Exception e) {
			// Any failure, including the casts above, is wrapped; reset() is then not reached and
			// no device is returned.
			throw new DeviceException(e);
		}
		// Drops the caches so the new device and its containers show up in the next listing.
		reset();
		return device;
	}

	@Override
	public void deleteFileDevice(Device fs) throws DeviceException {
		// Only FileDevice instances can be deleted; a failed File.delete() gives the same
		// exception as a wrong device type, and reset() runs only on success.
		if (!(fs instanceof FileDevice) || !((FileDevice) fs).getFile().delete()) {
			throw new DeviceException("删除文件设备失败");
		}
		reset();
	}

	@Override
	public void closeAllDevice() {
		if (devices != null) {
			for (Device d : devices) {
				d.logout();
			}
		}
	}

	/**
	 * 没有证书抛出NoCertExistException；autoHide且只有一个时直接选中，否则由selector选择，没有selector时弹出默认的选择框
	 */
	private Cert select(List<Cert> certs, boolean autoHide, CertSelect selector) throws NoCertExistException,
			CancelException {
		if (certs.isEmpty()) {
			throw new NoCertExistException();
		}
		// E.g. autoHide true with one certificate picks it without any UI; autoHide false, or two
		// or more certificates, always goes to the selector.
		if (autoHide && certs.size() == 1) {
			selectCert = certs.get(0);
		} else {
			if (selector == null) {
				selector = new DefaultSelect();
			}
			selector.setContext(context);
			// The index the selector returns is used directly, so it must lie within certs; the
			// result is also kept in selectCert.
			selectCert = certs.get(selector.select(certs));
		}
		return selectCert;
	}

	@Override
	public Cert selectSignCert(boolean autoHide) throws NoCertExistException, DeviceException, CancelException {
		return selectSignCert(autoHide, null);
	}

	@Override
	public Cert selectSignCert(boolean autoHide, CertSelect selector) throws NoCertExistException,
			DeviceException, CancelException {
		// column(0) holds one signing certificate per container pair.
		return select(column(0), autoHide, selector);
	}

	@Override
	public Cert selectEncryptCert(boolean autoHide) throws NoCertExistException, DeviceException,
			CancelException {
		return selectEncryptCert(autoHide, null);
	}

	@Override
	public Cert selectEncryptCert(boolean autoHide, CertSelect selector) throws NoCertExistException,
			DeviceException, CancelException {
		return select(column(1), autoHide, selector);
	}

	@Override
	public Cert getSelectCert() {
		return selectCert;
	}

	@Override
	public Cert selectCert(boolean autoHide) throws NoCertExistException, DeviceException, CancelException {
		return selectCert(autoHide, null);
	}

	@Override
	public Cert selectCert(boolean autoHide, CertSelect selector) throws NoCertExistException, DeviceException,
			CancelException {
		// Uses listCert(), where a certificate serving both roles appears once.
		return select(listCert(), autoHide, selector);
	}

	@Override
	public void setDefaultLogin(Login defaultLogin) {
		SoftProviderManager.defaultLogin = defaultLogin;
	}

	@Override
	public Login getDefaultLogin() {
		return defaultLogin;
	}

	@Override
	public Version getVersion() {
		try {
			// Parses crypto.xml from the assets on every call; a missing asset, bad XML or bad
			// version string all fall back to VERSION.
			return CryptoConfigFactory.getInstance(context)
					.create(context, context.getAssets().open("crypto.xml")).getVersion();
		} catch (Exception e) {
			Log.e(TAG, "读取crypto.xml版本失败", e);
			return VERSION;
		}
	}

	@Override
	public Device selectDevice(boolean autoHide) throws NoDeviceExistException, CancelException {
		return selectDevice(autoHide, null);
	}

	/**
	 * 规则同证书选择
	 */
	@Override
	public Device selectDevice(boolean autoHide, DeviceSelect selector) throws NoDeviceExistException,
			CancelException {
		List<Device> list = listDevice();
		if (list.isEmpty()) {
			throw new NoDeviceExistException();
		}
		// Same rule as certificate selection: one device with autoHide is chosen silently,
		// otherwise the selector decides.
		if (autoHide && list.size() == 1) {
			selectDevice = list.get(0);
		} else {
			if (selector == null) {
				selector = new DefaultSelect().devices();
			}
			selector.setContext(context);
			selectDevice = list.get(selector.select(list));
		}
		return selectDevice;
	}

	@Override
	public Device getSelectDevice() {
		return selectDevice;
	}
}
