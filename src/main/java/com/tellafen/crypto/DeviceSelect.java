package com.tellafen.crypto;

import android.content.Context;

import com.tellafen.crypto.exception.CancelException;

import java.util.List;

/**
 * 设备选择接口
 */
public interface DeviceSelect {
	public void setContext(Context context);

	/**
	 * 选择设备
	 * 
	 * @param devices
	 * @return 所选设备的序号
	 * @throws CancelException
	 *             用户取消选择
	 */
	public int select(List<Device> devices) throws CancelException;
}
