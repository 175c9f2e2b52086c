package com.tellafen.crypto;

import android.content.Context;

import com.tellafen.crypto.exception.DeviceException;

import java.util.List;

/**
 * 设备提供者接口<br>
 * 由crypto.xml配置，ProviderManager通过它列出设备
 */
public interface Provider {

	/**
	 * 列出本提供者当前可用的设备
	 * 
	 * @param context
	 * @return
	 * @throws DeviceException
	 */
	public List<Device> listDevice(Context context) throws DeviceException;
}
