package com.tellafen.crypto.config;

/**
 * 从数字证书助手加载配置的监听器
 */
public interface CryptoConfigListener {
}
