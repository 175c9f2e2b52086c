package com.tellafen.crypto.enroll.server.request;

/**
 * 业务类型编码，即受理号的前两位
 */
public class BusinessType {
	/** 新办 */
	public static final String doNew = "04";
	/** 缓办（延期） */
	public static final String doPostpone = "05";
	/** 更新 */
	public static final String doReNew = "03";
	/** 找回（补办） */
	public static final String doRegain = "06";
	/** 解冻（解锁） */
	public static final String doUnlock = "00";
}
