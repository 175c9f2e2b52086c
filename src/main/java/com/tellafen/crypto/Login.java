package com.tellafen.crypto;

import android.content.Context;

import com.tellafen.crypto.exception.LoginException;

/**
 * 登录接口
 */
public interface Login {
	/**
	 * 设置上下文
	 * 
	 * @param context
	 */
	public void setContext(Context context);

	/**
	 * 登录设备中的容器
	 * 
	 * @param device
	 * @param container
	 * @throws LoginException
	 */
	public void login(Device device, Container container) throws LoginException;
}
