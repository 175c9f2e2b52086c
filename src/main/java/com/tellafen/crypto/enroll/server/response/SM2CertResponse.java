/*
 * Implements CertResponse with a constructor taking a symmetric algorithm name, a wrapped key and
 * an encrypted private key.
 */
package com.tellafen.crypto.enroll.server.response;

import com.tellafen.crypto.Container;

public class SM2CertResponse implements CertResponse{
	
	public SM2CertResponse(String symAlg, byte[] wappedSymKey, byte[] encryptedPriKey) {

	}

	@Override
	public void install(Container container) throws CertResponseInstallException {
		
	}
}
