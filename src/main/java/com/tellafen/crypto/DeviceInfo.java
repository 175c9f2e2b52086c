/*
 * Holder for the device label returned by getDeviceInfo.
 */
package com.tellafen.crypto;

/**
 * 设备信息
 */
public class DeviceInfo {
	private String label;

	public DeviceInfo(String label) {
		this.label = label;
	}

	/**
	 * 获取设备标签（文件设备为文件名）
	 * 
	 * @return
	 */
	public String getLabel() {
		return label;
	}
}
