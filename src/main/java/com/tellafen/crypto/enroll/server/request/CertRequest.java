/*
 * Contract for producing a certificate request from a Container's keys.
 */
package com.tellafen.crypto.enroll.server.request;

import com.tellafen.crypto.Container;

/**
 * 证书申请请求，用容器中的密钥生成
 */
public interface CertRequest {
	public void generate(Container con) throws CertRequestGenerateException;
}
