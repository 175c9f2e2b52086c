/*
 * Exposes ProviderManager certificate and device operations through methods that take and return
 * simple values such as strings, ints and wrapper objects. Each method catches any exception,
 * stores its message in the error field and returns a default of 0, null or nothing. A caller
 * therefore checks hasError or getError after a call. Successful calls leave an earlier error in
 * place, so cleanError or reset is needed to start fresh. Certificates and devices are handed back
 * wrapped in WKCert and WKDevice objects that hold a reference to this manager.
 */
package com.tellafen.crypto.webkit;

import android.content.Context;
import android.util.Base64;
import android.webkit.WebView;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.FileType;
import com.tellafen.crypto.ObjectFactory;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.Version;
import com.tellafen.crypto.config.CryptoConfigFactory;
import com.tellafen.crypto.exception.CryptoException;

import java.util.List;

public class WKCertManager {
	/**
	 * Public constant naming the GBK charset; nothing in this class reads it.
	 */
	public final static String DefualtTextCharset = "gbk";
	
	private WebView webView;
	private Context context;
	/**
	 * Holds the last failure message, where the empty string means no error; only cleanError,
	 * reset and setError change it.
	 */
	private String error = "";
	
	/**
	 * Registers the context with the ProviderManager at construction. Unlike the other methods, a
	 * failure here is thrown rather than stored.
	 */
	public WKCertManager(Context context, WebView webView) throws CryptoException {
		this.webView = webView;
		this.context = context;
		getProviderManager().setContext(context);
	}
	
	public WebView getWebView() {
		return this.webView;
	}
	
	public Context getContext() {
		return this.context;
	}
	
	/**
	 * Looks the instance up through the factory on every call instead of caching it in a field.
	 */
	private ProviderManager getProviderManager() throws CryptoException {
		return ProviderManager.Factory.getInstance(this.context);
	}

	public void initialize() {
		try {
			getProviderManager().initialize();
		} catch (Exception e) {
			this.setError(e.getMessage());
		}
	}
	
	/**
	 * Overrides Object.finalize: the garbage collector's finalizer thread also calls it, and then
	 * it leaves the shared ProviderManager's devices open. Failures only set the error.
	 */
	@Override
	public void finalize() {
		if (Thread.currentThread().getName().toLowerCase().contains("finalizer")) {
			return;
		}
		try {
			getProviderManager().finalize();
		} catch (Exception e) {
			this.setError(e.getMessage());
		}
	}
	
	public int getVersion() {
		int i = 0;
		try {
			Version v = getProviderManager().getVersion();
			// Packs the version as major*1000+minor, so 2.15 gives 2015; 0 means the lookup
			// failed.
			i = v.getMajorVersion() * 1000 + v.getMinorVersion();
		} catch (Exception e) {
			this.setError(e.getMessage());
		}
		return i;
	}
	
	public int getAssistorVersion() {
		int i = 0;
		try {
			// Uses the same encoding as getVersion, but reads from the configuration built from
			// the assistor rather than from the ProviderManager.
			Version v = CryptoConfigFactory.getInstance(this.context).createFromAssistor(this.context).getVersion();
			i = v.getMajorVersion() * 1000 + v.getMinorVersion();
		} catch (Exception e) {
			this.setError(e.getMessage());
		}
		return i;
	}
	
	public void reloadDevice() {
		// Closes every device before loading again. A failure in either step only sets the error,
		// and loading still runs after a failed close.
		this.closeAllDevice();
		this.loadDevice();
	}
	
	public void reset() {
		try {
			getProviderManager().reset();
		} catch (Exception e) {
			
		}
		// Errors from reset are dropped and the error field is then cleared, so reset always
		// leaves hasError false.
		this.cleanError();
	}
	
	public void loadDevice() {
		try {
			List<Device> devices = getProviderManager().getDevices();
			// Lists certificates only when no device list exists yet; an existing list is left as
			// it is.
			if (devices == null) {
				getProviderManager().listCert();
			}
		} catch (Exception e) {
			this.setError(e.getMessage());
		}
	}
	
	public int getCertCount() {
		int certCount = 0;
		try {
			certCount = getProviderManager().getCertCount();
		} catch (Exception e) {
			this.setError(e.getMessage());
		}
		return certCount;
	}
	
	public WKCert getCert(String index) {
		WKCert cert = null;
		try {
			// The index arrives as text. A non-numeric value throws NumberFormatException, which
			// ends up as the stored error and a null result.
			Cert c = getProviderManager().getCert(Integer.parseInt(index));
			if(c == null) {
				this.setError("没有对应的证书");
			} else {
				cert = new WKCert(this, c);
			}
		} catch (Exception e) {
			this.setError(e.getMessage());
		}
		return cert;
	}
	
	public int getSignCertCount() {
		int signCertCount = 0;
		try {
			signCertCount = getProviderManager().getSignCertCount();
		} catch (Exception e) {
			this.setError(e.getMessage());
		}
		return signCertCount;
	}
	
	public WKCert getSignCert(String index) {
		WKCert cert = null;
		try {
			Cert c = getProviderManager().getSignCert(Integer.parseInt(index));
			if(c == null) {
				this.setError("没有对应的证书");
			} else {
				cert = new WKCert(this, c);
			}
		} catch (Exception e) {
			this.setError(e.getMessage());
		}
		return cert;
	}
	
	public int getEncryptCertCount() {
		int encryptCertCount = 0;
		try {
			encryptCertCount = getProviderManager().getEncryptCertCount();
		} catch (Exception e) {
			this.setError(e.getMessage());
		}
		return encryptCertCount;
	}
	
	public WKCert getEncryptCert(String index) {
		WKCert cert = null;
		try {
			Cert c = getProviderManager().getEncryptCert(Integer.parseInt(index));
			if(c == null) {
				this.setError("没有对应的证书");
			} else {
				cert = new WKCert(this, c);
			}
		} catch (Exception e) {
			this.setError(e.getMessage());
		}
		return cert;
	}
	
	public WKCert selectCert(boolean autoHide) {
		WKCert cert = null;
		try {
			// Wraps whatever selectCert returns, without the null check that getCert does.
			cert = new WKCert(this, getProviderManager().selectCert(autoHide));
		} catch (Exception e) {
			this.setError(e.getMessage());
		}
		return cert;
	}
	
	public WKCert selectSignCert(boolean autoHide) {
		WKCert cert = null;
		try {
			cert = new WKCert(this, getProviderManager().selectSignCert(autoHide));
		} catch (Exception e) {
			this.setError(e.getMessage());
		}
		return cert;
	}
	
	public WKCert selectEncryptCert(boolean autoHide) {
		WKCert cert = null;
		try {
			cert = new WKCert(this, getProviderManager().selectEncryptCert(autoHide));
		} catch (Exception e) {
			this.setError(e.getMessage());
		}
		return cert;
	}
	
	public WKCert getSelectCert() {
		WKCert cert = null;
		try {
			Cert c = getProviderManager().getSelectCert();
			if(c == null) {
				this.setError("没有对应的证书");
			} else {
				cert = new WKCert(this, c);
			}
		} catch (Exception e) {
			this.setError(e.getMessage());
		}
		return cert;
	}
	
	public int getDeviceCount() {
		int deviceCount = 0;
		try {
			deviceCount = getProviderManager().getDeviceCount();
		} catch (Exception e) {
			this.setError(e.getMessage());
		}
		return deviceCount;
	}
	
	public WKDevice getDevice(String index) {
		WKDevice device = null;
		try {
			Device d = getProviderManager().getDevice(Integer.parseInt(index));
			// The device is wrapped without the null check that getSelectDevice does.
			device = new WKDevice(this, d);
		} catch (Exception e) {
			this.setError(e.getMessage());
		}
		return device;
	}
	
	public WKDevice getSelectDevice() {
		WKDevice device = null;
		try {
			Device d = getProviderManager().getSelectDevice();
			if(d == null) {
				this.setError("没有对应的设备");
			} else {
				device = new WKDevice(this, d);
			}
		} catch (Exception e) {
			this.setError(e.getMessage());
		}
		return device;
	}	
		
	public WKDevice selectDevice(boolean autoHide) {
		WKDevice device = null;
		try {
			device = new WKDevice(this, getProviderManager().selectDevice(autoHide));
		} catch (Exception e) {
			this.setError(e.getMessage());
		}
		return device;
	}

	public void closeAllDevice() {
		try {
			getProviderManager().closeAllDevice();
		} catch (Exception e) {
			this.setError(e.getMessage());
		}
	}
	
	public WKCert createCertFromB64(String b64Cert) {
		WKCert cert = null;
		try {
			Cert c = ObjectFactory.getInstance(this.context).createCert();
			c.parse(b64Cert);
			cert = new WKCert(this, c);
		} catch (Exception e) {
			this.setError(e.getMessage());
		}
		return cert;
	}
	
	public WKDevice createFileDevice(String label,String type,String position) {
		WKDevice device = null;
		try {
			// Only the exact string Memory picks in-memory storage. Any other position, including
			// a different case, falls back to SDCard, and a null position throws and is stored as
			// the error.
			ProviderManager.FileDevicePosition pos = ProviderManager.FileDevicePosition.SDCard;
			if(position.equals("Memory")) {
				pos = ProviderManager.FileDevicePosition.Memory;
			}
			Device d = null;
			// Type must be exactly BKS or PKCS12. Anything else records an error and returns null
			// without calling the ProviderManager.
			if(type.equals("BKS")) {
				d = getProviderManager().createFileDevice(label, FileType.BKS, pos);
			} else if(type.equals("PKCS12")) {
				d = getProviderManager().createFileDevice(label, FileType.PKCS12, pos);
			} else {
				this.setError("不支持的文件类型");
				return device;
			}
			device = new WKDevice(this,d);
		} catch (Exception e) {
			this.setError(e.getMessage());
		}
		return device;
	}
	
	public void deleteFileDevice(WKDevice device) {
		try {
			// A null device throws on getDevice, and that failure is stored as the error.
			getProviderManager().deleteFileDevice(device.getDevice());
		} catch (Exception e) {
			this.setError(e.getMessage());
		}
	}
	
	public WKDevice createFileDeviceWithPKCS12(String label,String type,String pkcs12,String pkcs12Password,String position) {
		WKDevice device = null;
		try {
			ProviderManager.FileDevicePosition pos = ProviderManager.FileDevicePosition.SDCard;
			if(position.equals("Memory")) {
				pos = ProviderManager.FileDevicePosition.Memory;
			}
			Device d = null;
			if(type.equals("BKS")) {
				// pkcs12 is Base64 text decoded with Base64.DEFAULT. Malformed input throws
				// IllegalArgumentException, which is caught and stored.
				d = getProviderManager().createFileDeviceWithPKCS12(label,FileType.BKS,Base64.decode(pkcs12, Base64.DEFAULT),pkcs12Password,pos);
			} else if(type.equals("PKCS12")) {
				d = getProviderManager().createFileDeviceWithPKCS12(label,FileType.PKCS12,Base64.decode(pkcs12, Base64.DEFAULT),pkcs12Password,pos);
			} else {
				this.setError("不支持的文件类型");
				return null;
			}
			device = new WKDevice(this,d);
		} catch (Exception e) {
			this.setError(e.getMessage());
		}
		return device;
	}
	
	public WKUtil getUtil() {
		// Builds a new WKUtil bound to this manager on every call.
		return new WKUtil(this);
	}
	
	
	public void cleanError() {
		this.error = "";
	}
	
	public boolean hasError() {
		// A null error counts as no error, and setError(e.getMessage()) stores null when an
		// exception carries no message.
		return this.error != null && this.error.length() != 0;
	}
	
	public String getError() {
		return this.error;
	}
	
	public void setError(String error) {
		this.error = error;
	}
}
