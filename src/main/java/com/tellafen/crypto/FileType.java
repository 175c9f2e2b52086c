/*
 * Key store file formats a file device may use.
 */
package com.tellafen.crypto;

/**
 * 文件设备类型
 */
public enum FileType {
	BKS, PKCS12;
}
