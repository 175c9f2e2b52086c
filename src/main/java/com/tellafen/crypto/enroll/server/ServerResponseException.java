/*
 * Error reported by the server; the constructor passes only the message to Exception.
 */
package com.tellafen.crypto.enroll.server;

/**
 * 服务器通过Result-Code返回的错误
 */
public class ServerResponseException extends Exception {

	public ServerResponseException(int resultCode, String message) {
		super(message);
	}
}
