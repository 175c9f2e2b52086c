/*
 * Contract for a server result that writes certificates into a Container.
 */
package com.tellafen.crypto.enroll.server.response;

import com.tellafen.crypto.Container;

/**
 * 证书申请的返回结果，安装到容器中
 */
public interface CertResponse {
	public void install(Container container) throws CertResponseInstallException;
}
