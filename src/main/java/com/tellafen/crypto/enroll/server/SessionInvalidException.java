/*
 * Server error subtype for an invalid session; only resultCode and message go to the parent.
 */
package com.tellafen.crypto.enroll.server;

/**
 * 会话失效（Result-Code为3）
 */
public class SessionInvalidException extends ServerResponseException {

	public SessionInvalidException(int resultCode, String message, String randomString) {
		super(resultCode, message);
	}
}
