/*
 * Reads raw data from the wrapped stream in 4096-byte chunks, runs each chunk through
 * symCryptUpdate and serves the output from an internal buffer. At end of input it calls
 * symCryptFinal once and serves that remainder before reporting end of stream.
 */
package com.tellafen.crypto;

import java.io.IOException;
import java.io.InputStream;

/**
 * 从in读出的数据经SymCrypter加密或解密后返回
 */
public class SymCrypterInputStream extends InputStream {
	private InputStream in;
	private SymCrypter crypter;
	private byte[] buf = new byte[0];
	private int pos;
	private boolean finished;

	public SymCrypterInputStream(InputStream in, SymCrypter crypter) {
		this.in = in;
		this.crypter = crypter;
	}

	@Override
	public int read() throws IOException {
		byte[] b = new byte[1];
		// Masks to 0..255 so a byte 0xFF is not mistaken for the -1 end marker.
		return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		// Loops because symCryptUpdate may return an empty array; e.g. a block cipher fed 5 bytes
		// can output nothing, so more input is read until output appears or finished ends the
		// stream.
		while (pos == buf.length) {
			if (finished) {
				return -1;
			}
			byte[] data = new byte[4096];
			int n = in.read(data);
			try {
				if (n < 0) {
					finished = true;
					buf = crypter.symCryptFinal();
				} else {
					buf = crypter.symCryptUpdate(data, 0, n);
				}
			} catch (Exception e) {
				throw new IOException(e);
			}
			pos = 0;
		}
		int n = Math.min(len, buf.length - pos);
		System.arraycopy(buf, pos, b, off, n);
		pos += n;
		return n;
	}

	@Override
	public int available() {
		// Counts only processed bytes already buffered, not unread input.
		return buf.length - pos;
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
