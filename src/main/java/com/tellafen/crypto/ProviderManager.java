package com.tellafen.crypto;

import android.content.Context;

import com.tellafen.crypto.config.CryptoConfig;
import com.tellafen.crypto.config.CryptoConfigListener;
import com.tellafen.crypto.config.VersionChecker;
import com.tellafen.crypto.exception.CancelException;
import com.tellafen.crypto.exception.CryptoConfigException;
import com.tellafen.crypto.exception.CryptoException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.NoCertExistException;
import com.tellafen.crypto.exception.NoDeviceExistException;
import com.tellafen.crypto.exception.PendingException;
import com.tellafen.crypto.exception.VersionCheckException;

import java.util.List;

/**
 * Provider管理类<br>
 */
public interface ProviderManager {
	
	/**
	 * SD、MEMORY枚举：设置证书存储位置
	 */
	public static enum FileDevicePosition{
		/**
		 * Selects where createFileDevice and createFileDeviceWithPKCS12 store the certificate
		 * file.
		 */
		SDCard,
		Memory;
	}

	/**
	 * 构造器，单例设计（若传入的context不相同，后面的context会替换原来的context）
	 */
	public static class Factory {
		/**
		 * One instance is shared by every caller in the process. It is created on first use and
		 * never set back to null here.
		 */
		private static ProviderManager manager = null;

		/**
		 * Every call hands its context to setContext, on first creation and afterwards alike. The
		 * manager therefore always holds the context from the most recent call, and a context
		 * passed earlier is replaced. Code that keeps the returned manager and later calls this
		 * again from another context will find the manager switched to that newer context.
		 */
		public static ProviderManager getInstance(Context context) throws CryptoException {
			if (manager == null) {
				try {
					// The field is assigned before setContext runs. If setContext throws, this
					// call fails, but the next call finds the instance, retries setContext and
					// returns it.
					manager = ObjectFactory.getInstance(context).createProviderManager();
					manager.setContext(context);
					return manager;
				} catch (Exception e) {
					// Any failure, including one from setContext, becomes a CryptoException
					// holding only the original message text. The original exception is not
					// attached as the cause.
					throw new CryptoException("创建ProviderManager失败: " + e.getMessage());
				}
			} else {
				manager.setContext(context);
				return manager;
			}
		}
	}

	/**
	 * 初始化方法，完成所有配置信息加载
	 */
	public void initialize();

	/**
	 * 关闭所有设备
	 */
	public void finalize();

	/**
	 * 重置Provider
	 */
	public void reset();

	/**
	 * 执行过initialize方法后返回true,否则false
	 * 
	 * @return
	 */
	public boolean isInited();

	/**
	 * 判断Provider是否启用下载中进度显示<br>
	 * 返回true则启用，false不启用<br>
	 * 进度显示指“下载中”文字的显示，请参考Progress接口
	 * 
	 * @return
	 */
	public boolean isEnableProgress();

	/**
	 * 设置Provider是否启用下载中进度显示<br>
	 * enableProgress=true启用，false不启用<br>
	 * 进度显示指“下载中”文字的显示，请参考Progress接口
	 * 
	 * @param enableProgress
	 */
	public void setEnableProgress(boolean enableProgress);

	/**
	 * 设置软件运行上下文，Android下是运行的Activity实例
	 * 
	 * @param context
	 */
	public void setContext(Context context);

	/**
	 * 设置设备监听器
	 * 
	 * @param deviceListener
	 */
	public void setDeviceListener(DeviceListener deviceListener);

	/**
	 * 获取设备监听器
	 * 
	 * @return
	 */
	public DeviceListener getDeviceListener();

	/**
	 * 从Config对象中加载Provider列表
	 * 
	 * @param config
	 */
	public void addProvidersFromConfig(CryptoConfig config);

	/**
	 * 从Assist助手更新配置，并加载Config中的Provider列表
	 * 
	 * @param context
	 * @throws CryptoConfigException
	 */
	public void addProvidersFromAssistor(Context context) throws CryptoConfigException;

	/**
	 * 从Assist助手更新配置，并加载Config中的Provider列表
	 * 
	 * @param context
	 * @param listener
	 * @param versionChecker
	 * @throws CryptoConfigException
	 * @throws VersionCheckException
	 * @throws PendingException
	 */
	public void addProvidersFromAssistor(Context context, CryptoConfigListener listener,
			VersionChecker versionChecker) throws CryptoConfigException, VersionCheckException,
			PendingException;

	/**
	 * 添加Provider
	 * 
	 * @param oneProvider
	 */
	public void addProvider(Provider oneProvider);

	/**
	 * 添加Provider列表
	 * 
	 * @param providers
	 */
	public void addProviders(List<Provider> providers);

	/**
	 * 设置Provider列表
	 * 
	 * @param providers
	 */
	public void setProviders(List<Provider> providers);

	/**
	 * 获取Provider列表
	 * 
	 * @return
	 */
	public List<Provider> getProviders();

	/**
	 * 清除Provider列表
	 */
	public void clearProviders();

	/**
	 * 获取Device列表
	 * 
	 * @return
	 */
	public List<Device> getDevices();

	/**
	 * 获取设备个数
	 * 
	 * @return
	 */
	public int getDeviceCount();

	/**
	 * 获取第index个设备，0<=index<{@link #getDeviceCount()}
	 * 
	 * @param index
	 * @return
	 */
	public Device getDevice(int index) throws NoDeviceExistException;

	/**
	 * 获取Device列表
	 * 
	 * @return
	 */
	public List<Device> listDevice();

	/**
	 * 获取所有证书
	 * 
	 * @return
	 */
	public List<Cert> getCerts();

	/**
	 * 获取所有证书
	 * 
	 * @return
	 */
	public List<Cert> listCert() throws DeviceException;

	/**
	 * 获取证书个数
	 * 
	 * @return
	 */
	public int getCertCount() throws DeviceException;

	/**
	 * 获取第index个证书
	 * 
	 * @param index
	 *            0<=index<{@link #getCertCount()}
	 * @return
	 */
	public Cert getCert(int index) throws DeviceException, NoCertExistException;

	/**
	 * 获取签名证书个数
	 * 
	 * @return
	 */
	public int getSignCertCount() throws DeviceException;

	/**
	 * 获取第index个签名证书
	 * 
	 * @param index
	 *            0<=index<{@link #getSignCertCount()}
	 * @return
	 */
	public Cert getSignCert(int index) throws DeviceException, NoCertExistException;

	/**
	 * 获取加密证书个数
	 * 
	 * @return
	 */
	public int getEncryptCertCount() throws DeviceException;

	/**
	 * 获取第index个加密证书
	 * 
	 * @param index
	 *            0<=index<{@link #getEncryptCertCount()}
	 * @return
	 */
	public Cert getEncryptCert(int index) throws DeviceException, NoCertExistException;

	/**
	 * 获取所有容器
	 * 
	 * @return
	 */
	public List<Container> getContainers();

	/**
	 * 获取所有容器
	 * 
	 * @return
	 */
	public List<Container> listContainer() throws DeviceException;

	/**
	 * 设置默认进度显示<br>
	 * 进度显示指“下载中”文字的显示，请参考Progress接口
	 * 
	 * @param progress
	 */
	public void setDefaultProgress(Progress progress);

	/**
	 * 获取默认进度显示对象<br>
	 * 进度显示指“下载中”文字的显示，请参考Progress接口
	 * 
	 * @return
	 */
	public Progress getDefaultProgress();

	/**
	 * 创建文件数字证书
	 * 
	 * @param path
	 *            文件保存路径
	 * @return
	 */
	public Device createFileDevice(String path, FileType fileType, FileDevicePosition devPos) throws DeviceException;

	/**
	 * 使用PKCS12数据创建文件数字证书
	 * 
	 * @param path
	 *            文件保存路径
	 * @return
	 */
	public Device createFileDeviceWithPKCS12(String path, FileType fileType, byte[] pkcs12, String passwd, FileDevicePosition devPos)
			throws DeviceException;

	/**
	 * 删除文件数字证书设备<br>
	 * 该方法应该谨慎使用<br>
	 * 调用前请确认使用该文件的设备是该文件设备，以免删除错误设备
	 * 
	 * @param fs
	 * @throws DeviceException
	 */
	public void deleteFileDevice(Device fs) throws DeviceException;

	/**
	 * 关闭所有设备
	 */
	public void closeAllDevice();

	/**
	 * 选择签名证书（此方法仅选择签名证书），显示出所有的签名证书，由用户选择
	 * 
	 * @param autoHide
	 *            只有一个证书时是否自动选择，若true则仅有一个证书时方法内部就返回；false必须用户手动选择一个
	 * @return
	 * @throws DeviceException
	 * @throws CancelException
	 *             用户取消证书选择
	 */
	public Cert selectSignCert(boolean autoHide) throws NoCertExistException, DeviceException, CancelException;

	/**
	 * 选择签名证书
	 * 
	 * @param autoHide
	 *            只有一个证书时是否自动选择，若true则仅有一个证书时方法内部就返回；false必须用户手动选择一个
	 * @param selector
	 *            证书选择实现类
	 * @return
	 * @throws DeviceException
	 * @throws CancelException
	 */
	public Cert selectSignCert(boolean autoHide, CertSelect selector) throws NoCertExistException, DeviceException,
			CancelException;

	/**
	 * 选择加密证书，规则同selectSignCert()
	 * 
	 * @param autoHide
	 * @return
	 * @throws DeviceException
	 * @throws CancelException
	 */
	public Cert selectEncryptCert(boolean autoHide) throws NoCertExistException, DeviceException, CancelException;

	/**
	 * 选择加密证书，规则同selectSignCert()
	 * 
	 * @param autoHide
	 * @param selector
	 * @return
	 * @throws DeviceException
	 * @throws CancelException
	 */
	public Cert selectEncryptCert(boolean autoHide, CertSelect selector) throws NoCertExistException, DeviceException,
			CancelException;

	/**
	 * 获取已选择的证书
	 * 
	 * @return
	 */
	public Cert getSelectCert();

	/**
	 * 选择证书（此方法选择签名证书或加密证书时均可选择）
	 * 
	 * @param autoHide
	 *            只有一个证书时是否自动隐藏选择框，若true则仅有一个证书时方法内部就返回证书；false必须用户手动选择一个
	 * @return
	 * @throws NoCertExistException
	 * @throws DeviceException
	 * @throws CancelException
	 *             用户取消证书选择
	 */
	public Cert selectCert(boolean autoHide) throws NoCertExistException, DeviceException, CancelException;

	/**
	 * 选择证书（此方法选择签名证书或加密证书均可）
	 * 
	 * @param autoHide
	 *            只有一个证书时是否自动选择，若true则仅有一个证书时方法内部就返回；false必须用户手动选择一个
	 * @param selector
	 *            证书选择实现类
	 * @return
	 * @throws NoCertExistException
	 * @throws DeviceException
	 * @throws CancelException
	 */
	public Cert selectCert(boolean autoHide, CertSelect selector) throws NoCertExistException, DeviceException,
			CancelException;

	/**
	 * 设置默认登陆对象Login
	 * 
	 * @param defaultLogin
	 */
	public void setDefaultLogin(Login defaultLogin);

	/**
	 * 获取默认登陆对象Login
	 * 
	 * @return
	 */
	public Login getDefaultLogin();

	/**
	 * 获取版本对象
	 * 
	 * @return
	 */
	public Version getVersion();

	/**
	 * 选择设备<br>
	 * 多设备只选择设备，不选择证书
	 * 
	 * @param autoHide
	 *            只有一个设备时是否自动选择，若true则仅有一个设备时方法内部就返回；false必须用户手动选择一个
	 * @return
	 * @throws NoDeviceExistException
	 * @throws CancelException
	 */
	public Device selectDevice(boolean autoHide) throws NoDeviceExistException, CancelException;

	/**
	 * 选择设备<br>
	 * 多设备只选择设备，不选择证书
	 * 
	 * @param autoHide
	 *            只有一个设备时是否自动选择，若true则仅有一个设备时方法内部就返回；false必须用户手动选择一个
	 * @param selector
	 *            设备选择实现类
	 * @return
	 * @throws NoDeviceExistException
	 * @throws CancelException
	 */
	public Device selectDevice(boolean autoHide, DeviceSelect selector) throws NoDeviceExistException, CancelException;

	/**
	 * 获取已选择的设备
	 * 
	 * @return
	 */
	public Device getSelectDevice();
}
