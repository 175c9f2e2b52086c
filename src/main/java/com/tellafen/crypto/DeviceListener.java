package com.tellafen.crypto;

/**
 * 设备监听器
 */
public interface DeviceListener {
}
