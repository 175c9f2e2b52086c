/*
 * Runs each write through symCryptUpdate and writes whatever that returns to out, so output may
 * reach out only on a later write or at close. The data in out is complete only after close().
 */
package com.tellafen.crypto;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 写入的数据经SymCrypter加密或解密后写到out，close()时写出剩余数据并关闭out
 */
public class SymCrypterOutputStream extends OutputStream {
	private OutputStream out;
	private SymCrypter crypter;

	public SymCrypterOutputStream(OutputStream out, SymCrypter crypter) {
		this.out = out;
		this.crypter = crypter;
	}

	@Override
	public void write(int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		try {
			out.write(crypter.symCryptUpdate(b, off, len));
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	@Override
	public void flush() throws IOException {
		out.flush();
	}

	@Override
	public void close() throws IOException {
		try {
			out.write(crypter.symCryptFinal());
		} catch (Exception e) {
			throw new IOException(e);
		}
		// Not reached if symCryptFinal fails, so out then stays open.
		out.close();
	}
}
