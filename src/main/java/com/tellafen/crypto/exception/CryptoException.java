package com.tellafen.crypto.exception;

/**
 * Base of the SDK's checked exceptions. Without an explicit message, getMessage() gives
 * ExceptionMessage's text for the exact class; a cause's own text is not made the detail.
 */
public class CryptoException extends Exception {
	private static final long serialVersionUID = 1L;
	private String detailMessage;

	public CryptoException() {
	}

	public CryptoException(String message) {
		super(message);
		detailMessage = message;
	}

	public CryptoException(Throwable cause) {
		super(null, cause);
	}

	@Override
	public String getMessage() {
		String m = super.getMessage();
		return m != null ? m : ExceptionMessage.getMessage(getClass());
	}

	/** The detail text if one was given, otherwise getMessage(). */
	public String getDetailMessage() {
		return detailMessage == null || detailMessage.length() == 0 ? getMessage() : detailMessage;
	}

	public void setDetailMessage(String detailMessage) {
		this.detailMessage = detailMessage;
	}
}
