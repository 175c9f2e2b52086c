package com.tellafen.ext.exception;

/** Unchecked: thrown where only NoSuchAlgorithmException or CMSException may be declared. */
public class NoSuchAlgException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final String alg;

	public NoSuchAlgException(String message, String alg) {
		super(message);
		this.alg = alg;
	}

	public String getAlg() {
		return alg;
	}
}
