/*
 * Round-trips a password string through DES.encrypt and DES.decrypt under Robolectric. It also
 * checks that the ciphertext neither shows the plaintext digits nor contains a line break.
 */
package com.tellafen.crypto.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DESTest {
	@Test
	public void decryptGivesBackEncryptedText() throws Exception {
		String enc = DES.encrypt("证书口令123456");
		assertFalse(enc.contains("123456") || enc.contains("\n"));
		assertEquals("证书口令123456", DES.decrypt(enc));
	}
}
