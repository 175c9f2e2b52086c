package com.tellafen.crypto;

import android.content.Context;

import com.tellafen.crypto.exception.CancelException;

import java.util.List;

/**
 * 证书选择接口
 */
public interface CertSelect {
	public void setContext(Context context);

	/**
	 * 选择证书
	 * 
	 * @param certs
	 * @return 所选证书的序号
	 * @throws CancelException
	 *             用户取消选择
	 */
	public int select(List<Cert> certs) throws CancelException;
}
