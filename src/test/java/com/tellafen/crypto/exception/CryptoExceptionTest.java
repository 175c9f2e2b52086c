/*
 * Checks that the crypto exceptions carry their built-in message text. A no-argument exception and
 * a retry-count exception each give their fixed text, and an exception built from a cause gives
 * its own text, not the cause's.
 */
package com.tellafen.crypto.exception;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CryptoExceptionTest {
	@Test
	public void messageFallsBackToExceptionMessageText() {
		PasswordException e = new PasswordException();
		assertEquals("数字证书密码错误", e.getMessage());
		assertEquals("数字证书密码错误", e.getDetailMessage());
		assertEquals("数字证书密码错误，您还有3次重试机会", new PasswordWithRetryTimesException(3).getMessage());
	}

	@Test
	public void causeTextIsNotTheDetail() {
		CertException e = new CertException(new IllegalArgumentException("bad encoding"));
		assertEquals("证书编码或解码过程异常", e.getMessage());
		assertEquals("证书编码或解码过程异常", e.getDetailMessage());
	}
}
