/*
 * Holds a parsed version and a list of provider class names, and turns the names into instances by
 * reflection through each class's no-argument constructor.
 */
package com.tellafen.crypto.config;

import com.tellafen.crypto.Provider;
import com.tellafen.crypto.Version;
import com.tellafen.crypto.exception.CryptoConfigException;

import java.util.ArrayList;
import java.util.List;

/**
 * 密码库配置：版本和Provider类列表
 */
public class CryptoConfig {
	private Version version;
	private List<String> providerClasses;

	CryptoConfig(Version version, List<String> providerClasses) {
		this.version = version;
		this.providerClasses = providerClasses;
	}

	public Version getVersion() {
		return version;
	}

	/**
	 * 创建配置的Provider实例
	 * 
	 * @return
	 * @throws CryptoConfigException
	 */
	public List<Provider> createProviders() throws CryptoConfigException {
		List<Provider> providers = new ArrayList<Provider>();
		try {
			for (String c : providerClasses) {
				// An unknown class, an inaccessible constructor or a class that is not a Provider
				// aborts the loop, so no partial list is returned.
				providers.add((Provider) Class.forName(c).getDeclaredConstructor().newInstance());
			}
		} catch (Exception e) {
			throw new CryptoConfigException(e);
		}
		return providers;
	}
}
