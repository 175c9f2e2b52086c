package com.tellafen.crypto.exception;

/** The text is ExceptionMessage's entry for this class with the object's name put in. */
public class NotFindObjectException extends CryptoException {
	private static final long serialVersionUID = 1L;

	public NotFindObjectException(String what) {
		super(ExceptionMessage.getMessageFormat(NotFindObjectException.class, what));
	}
}
