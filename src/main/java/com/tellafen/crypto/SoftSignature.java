/*
 * Wraps one JCA Signature set up either for signing (private-key constructor) or for verifying
 * (public-key constructor). Signing is done in one call or as update calls followed by signFinal;
 * Signature.sign() returns the object to its freshly initialised state, so the same instance can
 * sign the next message. cancel() re-initialises with the stored private key to drop data fed so
 * far. The Base64 variants use NO_WRAP, so their output has no line breaks.
 */
package com.tellafen.crypto;

import android.util.Base64;

import com.tellafen.crypto.exception.SignException;
import com.tellafen.crypto.exception.VerifyException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

/**
 * 基于JCA Signature的签名、验签实现
 */
class SoftSignature implements Signer, Verifier {
	private Signature signature;
	/**
	 * Kept only for cancel(); it stays null for an instance built with a public key.
	 */
	private PrivateKey priKey;

	SoftSignature(String signAlg, PrivateKey priKey) throws GeneralSecurityException {
		signature = Signature.getInstance(signAlg);
		signature.initSign(priKey);
		this.priKey = priKey;
	}

	SoftSignature(String signAlg, PublicKey pubKey) throws GeneralSecurityException {
		signature = Signature.getInstance(signAlg);
		signature.initVerify(pubKey);
	}

	@Override
	public byte[] sign(byte[] dataSrc) throws SignException {
		signUpdate(dataSrc);
		return signFinal();
	}

	@Override
	public String signB64(byte[] dataSrc) throws SignException {
		return Base64.encodeToString(sign(dataSrc), Base64.NO_WRAP);
	}

	@Override
	public void signUpdate(byte[] in, int off, int len) throws SignException {
		try {
			signature.update(in, off, len);
		} catch (GeneralSecurityException e) {
			throw new SignException(e);
		}
	}

	@Override
	public void signUpdate(byte[] in) throws SignException {
		signUpdate(in, 0, in.length);
	}

	@Override
	public byte[] signFile(String fileName) throws SignException {
		try {
			InputStream in = new FileInputStream(fileName);
			try {
				// Feeds the file in 4096-byte chunks so it is never held whole in memory; the
				// stream is closed in finally even when an update fails, before signFinal runs.
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) > 0;) {
					signUpdate(buf, 0, n);
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new SignException(e);
		}
		return signFinal();
	}

	@Override
	public String signFileB64(String fileName) throws SignException {
		return Base64.encodeToString(signFile(fileName), Base64.NO_WRAP);
	}

	@Override
	public byte[] signFinal() throws SignException {
		try {
			return signature.sign();
		} catch (GeneralSecurityException e) {
			throw new SignException(e);
		}
	}

	@Override
	public String signFinalB64() throws SignException {
		return Base64.encodeToString(signFinal(), Base64.NO_WRAP);
	}

	@Override
	public void cancel() throws SignException {
		try {
			// Re-initialising discards everything passed to signUpdate since the last sign.
			signature.initSign(priKey);
		} catch (GeneralSecurityException e) {
			throw new SignException(e);
		}
	}

	@Override
	public boolean verify(byte[] dataSrc, byte[] signatureEnc) throws VerifyException {
		try {
			// On an instance initialised for signing, verify throws a SignatureException, which is
			// wrapped as VerifyException.
			signature.update(dataSrc);
			return signature.verify(signatureEnc);
		} catch (GeneralSecurityException e) {
			throw new VerifyException(e);
		}
	}
}
