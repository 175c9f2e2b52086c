/*
 * Lazily creates one shared factory that parses the XML configuration into a CryptoConfig; the
 * context passed to getInstance plays no part in creating it.
 */
package com.tellafen.crypto.config;

import android.content.Context;

import com.tellafen.crypto.Version;
import com.tellafen.crypto.exception.CryptoConfigException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 密码库配置工厂
 */
public class CryptoConfigFactory {
	private static CryptoConfigFactory instance;

	public static synchronized CryptoConfigFactory getInstance(Context context) {
		// Synchronized so concurrent first calls still create a single instance.
		if (instance == null) {
			instance = new CryptoConfigFactory();
		}
		return instance;
	}

	/**
	 * 读取配置<br>
	 * 格式：&lt;crypto-config version="1.0"&gt;&lt;provider class="Provider实现类"/&gt;&lt;/crypto-config&gt;
	 * 
	 * @param context
	 * @param xml
	 * @return
	 * @throws CryptoConfigException
	 */
	public CryptoConfig create(Context context, InputStream xml) throws CryptoConfigException {
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml)
					.getDocumentElement();
			List<String> classes = new ArrayList<String>();
			// getElementsByTagName searches all descendants in document order, not only direct
			// children of the root.
			NodeList nodes = root.getElementsByTagName("provider");
			for (int i = 0; i < nodes.getLength(); i++) {
				classes.add(((Element) nodes.item(i)).getAttribute("class"));
			}
			// A missing or non-numeric version attribute makes Version throw, which is wrapped
			// like any parse error.
			return new CryptoConfig(new Version(root.getAttribute("version")), classes);
		} catch (Exception e) {
			throw new CryptoConfigException(e);
		}
	}

	/**
	 * 从数字证书助手获取配置（本机没有数字证书助手）
	 * 
	 * @param context
	 * @return
	 * @throws CryptoConfigException
	 */
	public CryptoConfig createFromAssistor(Context context) throws CryptoConfigException {
		// Always throws, so callers relying on this source get no configuration.
		throw new CryptoConfigException("未安装数字证书助手");
	}
}
