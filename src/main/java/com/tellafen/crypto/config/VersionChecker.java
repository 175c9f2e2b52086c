package com.tellafen.crypto.config;

/**
 * 数字证书助手版本检查
 */
public interface VersionChecker {
}
