package com.tellafen.crypto;

/**
 * 进度显示（“下载中”文字的显示）
 */
public interface Progress {
}
