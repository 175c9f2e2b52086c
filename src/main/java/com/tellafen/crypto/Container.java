package com.tellafen.crypto;

import com.tellafen.crypto.exception.AsymCryptException;
import com.tellafen.crypto.exception.ContainerException;
import com.tellafen.crypto.exception.GenKeyPairException;
import com.tellafen.crypto.exception.ImportCertException;
import com.tellafen.crypto.exception.ImportKeyPairException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.NoCertExistException;
import com.tellafen.crypto.exception.SignException;
import com.tellafen.crypto.exception.SymCryptException;

/**
 * 密钥容器接口<br>
 * 当没有证书时，可以在这里生成密钥对，并通过{@link #getPubKey(boolean)}<br>
 * 获取到公钥，用于申请证书
 */
public interface Container {

    /**
     * RSA算法密钥类型
     */
    static final String TYPE_RSA = "RSA";
    /**
     * SM2算法密钥类型
     */
    static final String TYPE_SM2 = "SM2";

    /**
     * 生成密钥对
     *
     * @param keySize 新密钥长度
     * @throws LoginException
     * @throws GenKeyPairException
     */
    public void generateKeyPair(int keySize) throws GenKeyPairException, LoginException;

    /**
     * 获取公钥
     *
     * @param isSignOrEncrypt true:签名 false:加密
     * @return 公钥
     * @throws ContainerException
     */
    public byte[] getPubKey(boolean isSignOrEncrypt) throws ContainerException;

    /**
     * 导入密钥对
     *
     * @param pubKey  公钥
     * @param priKey  私钥
     * @throws LoginException
     * @throws ImportKeyPairException
     */
    public void importKeyPair(byte[] pubKey, byte[] priKey)
            throws ImportKeyPairException, LoginException;

    /**
     * 导入封装的密钥对
     *
     * @param keyWrapAlg 密钥封装算法
     * @param wrapKey    封装密钥
     * @param pubKey     公钥
     * @param priKey     私钥
     * @throws ImportKeyPairException
     * @throws AsymCryptException
     * @throws SymCryptException
     * @throws LoginException
     */
    public void importWappedKeyPair(String keyWrapAlg, byte[] wrapKey, byte[] pubKey, byte[] priKey)
            throws ImportKeyPairException, AsymCryptException, SymCryptException, LoginException;

    /**
     * 导入证书
     *
     * @param isSignOrEncrypt true:签名证书 false:加密证书
     * @param cert            签名或加密的证书
     * @throws LoginException
     * @throws ImportCertException
     */
    public void setCert(boolean isSignOrEncrypt, Cert cert) throws ImportCertException,
            LoginException;

    /**
     * 获取指定类型的密钥容器证书
     *
     * @param isSignOrEncrypt true:获取签名证书 false:获取加密证书
     * @return 证书对象
     */
    public Cert getCert(boolean isSignOrEncrypt) throws NoCertExistException;

    /**
     * 获取密钥容器类型
     *
     * @return {@link #TYPE_RSA}|{@link #TYPE_SM2}
     */
    public String getType();

    /**
     * 签名算法是否被该容器支持
     *
     * @param signAlg 签名算法
     * @return true支持，false不支持
     */
    public boolean isSupportSignAlg(String signAlg);

    /**
     * 获取支持的签名算法
     *
     * @return 返回一个数组，数组中是Signer可以设置的支持签名算法
     */
    public String[] supportSignAlgs();

    /**
     * 密钥容器所在设备Device对象
     *
     * @return
     */
    public Device getDevice();

    /**
     * 用户登陆
     *
     * @throws LoginException
     */
    public void login() throws LoginException;

    /**
     * 使用指定的Login对象登陆
     *
     * @param pass
     * @throws LoginException
     */
    public void login(Login pass) throws LoginException;

    /**
     * 创建容器加密密钥对的Asym加解密实例
     *
     * @param isEncrypt 加密还是解密
     * @return
     * @throws AsymCryptException
     * @throws LoginException
     */
    public AsymCrypter createAsymCrypter(boolean isEncrypt) throws AsymCryptException, LoginException;

    /**
     * 创建使用容器签名私钥的Signer（无须证书，可用于生成证书申请）
     *
     * @param signAlg 签名算法
     * @return
     * @throws SignException
     * @throws LoginException
     */
    public Signer createSigner(String signAlg) throws SignException, LoginException;
}
