package com.tellafen.crypto;

import com.tellafen.crypto.exception.ContainerException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.FormatDeviceException;
import com.tellafen.crypto.exception.KeyException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.NoCertExistException;
import com.tellafen.crypto.exception.SetPasswordException;
import com.tellafen.crypto.exception.SymCryptException;

import java.util.List;

/**
 * 证书设备接口<br>
 * 对称算法：DES（DES/ECB/PKCS5Padding），DES_EDE3_CBC（DESede/CBC/PKCS5Padding），或JCE变换名；CBC模式不给IV时使用全零IV
 */
public interface Device {

	/**
	 * 获取设备信息
	 * 
	 * @return
	 * @throws DeviceException
	 */
	public DeviceInfo getDeviceInfo() throws DeviceException;

	/**
	 * 格式化设备：清空设备并设置密码
	 * 
	 * @param password
	 *            新密码
	 * @param label
	 *            设备标签
	 * @throws FormatDeviceException
	 */
	public void format(String password, String label) throws FormatDeviceException;

	/**
	 * 登录设备，密码错误时抛出PasswordException
	 * 
	 * @param password
	 * @throws LoginException
	 */
	public void login(String password) throws LoginException;

	/**
	 * 登出设备
	 */
	public void logout();

	/**
	 * 是否已登录
	 * 
	 * @return
	 */
	public boolean isLogined();

	/**
	 * 修改密码
	 * 
	 * @param oldPassword
	 * @param newPassword
	 * @throws SetPasswordException
	 *             原密码错误或修改失败
	 */
	public void setPassword(String oldPassword, String newPassword) throws SetPasswordException;

	/**
	 * 使用管理员密码重置用户密码（文件设备的管理员密码为格式化时的密码），密钥和证书不变
	 * 
	 * @param soPassword
	 * @param newPassword
	 * @throws SetPasswordException
	 */
	public void initPassword(String soPassword, String newPassword) throws SetPasswordException;

	/**
	 * 创建密钥容器
	 * 
	 * @param type
	 *            {@link Container#TYPE_RSA}
	 * @return
	 * @throws ContainerException
	 * @throws DeviceException
	 * @throws LoginException
	 */
	public Container createContainer(String type) throws ContainerException, DeviceException,
			LoginException;

	/**
	 * 获取设备中所有容器
	 * 
	 * @return
	 * @throws DeviceException
	 */
	public List<Container> listContainer() throws DeviceException;

	/**
	 * 获取第index个有签名证书的容器的签名证书
	 */
	public Cert getSignCert(int index) throws DeviceException, NoCertExistException;

	/**
	 * 获取第index个有签名证书的容器的加密证书（与getSignCert(index)同一容器）
	 */
	public Cert getEncryptCert(int index) throws DeviceException, NoCertExistException;

	/**
	 * 获取名为name的对称密钥，不存在时生成并保存
	 * 
	 * @param name
	 * @param alg
	 * @return
	 * @throws KeyException
	 * @throws LoginException
	 */
	public SKey generateKey(String name, String alg) throws KeyException, LoginException;

	/**
	 * 导入（覆盖）名为name的对称密钥
	 */
	public SKey importKey(String name, String alg, byte[] key) throws KeyException, LoginException;

	/**
	 * 创建对称加解密实例
	 */
	public SymCrypter createSymCrypter(String alg, boolean isEncrypt, SKey key)
			throws SymCryptException;

	/**
	 * 创建对称加解密实例
	 * 
	 * @param iv
	 *            初始化向量
	 */
	public SymCrypter createSymCrypter(String alg, boolean isEncrypt, SKey key, byte[] iv)
			throws SymCryptException;
}
