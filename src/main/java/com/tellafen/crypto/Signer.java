package com.tellafen.crypto;

import com.tellafen.crypto.exception.SignException;

/**
 * 签名接口类<br>
 * 对数据或文件摘要进行签名<br>
 * 使用signUpdate()方法进行摘要更新，使用signFinal()方法进行签名操作
 */
public interface Signer {

	/**
	 * Algorithm name passed as signAlg, for example to Cert.sign or Cert.createSigner.
	 * Container.isSupportSignAlg reports whether a given container accepts it, and supportSignAlgs
	 * lists the names a Signer from that container can use.
	 */
	public static final String SHA1WithRSA = "SHA1WithRSA";

	/**
	 * 对byte数组进行签名
	 * 
	 * @param dataSrc
	 *            被签名byte数组
	 * @return 签名值
	 * @throws SignException
	 */
	public byte[] sign(byte[] dataSrc) throws SignException;

	/**
	 * 对byte数组进行签名，并转成Base64格式
	 * 
	 * @param dataSrc
	 *            被签名byte数组
	 * @return 签名值的Base64编码字符串
	 * @throws SignException
	 */
	public String signB64(byte[] dataSrc) throws SignException;

	/**
	 * 摘要缓冲区更新
	 * 
	 * @param in
	 * @param off
	 *            in数组偏移量
	 * @param len
	 *            更新长度
	 * @throws SignException
	 */
	public void signUpdate(byte[] in, int off, int len) throws SignException;

	/**
	 * 摘要缓冲区更新
	 * 
	 * @param in
	 *            进行Hash更新的字节数组
	 * @throws SignException
	 */
	public void signUpdate(byte[] in) throws SignException;

	/**
	 * 对文件进行签名
	 * 
	 * @param fileName
	 * @throws SignException
	 */
	public byte[] signFile(String fileName) throws SignException;

	/**
	 * 对文件进行签名，并转成Base64格式
	 * 
	 * @param fileName
	 * @throws SignException
	 */
	public String signFileB64(String fileName) throws SignException;

	/**
	 * 对缓冲区中数据进行签名操作
	 * 
	 * @return 签名值
	 * @throws SignException
	 */
	public byte[] signFinal() throws SignException;

	/**
	 * 对缓冲区中数据进行签名操作，然后使用Base64进行编码
	 * 
	 * @return 签名值的Base64编码字符串
	 * @throws SignException
	 */
	public String signFinalB64() throws SignException;

	/**
	 * 取消操作
	 */
	public void cancel() throws SignException;
}
