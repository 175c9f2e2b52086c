/*
 * Pairs one Device with a WKCertManager and exposes the Device through getDevice.
 */
package com.tellafen.crypto.webkit;

import com.tellafen.crypto.Device;

/**
 * 供WebView使用的设备对象
 */
public class WKDevice {
	private WKCertManager manager;
	private Device device;

	public WKDevice(WKCertManager manager, Device device) {
		this.manager = manager;
		this.device = device;
	}

	public Device getDevice() {
		return device;
	}
}
