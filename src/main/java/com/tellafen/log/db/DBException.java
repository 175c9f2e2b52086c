/*
 * Checked exception for database failures, built from a message or cause.
 */
package com.tellafen.log.db;

/**
 * <p>数据库异常</p>
 */
public class DBException extends Exception {

	public DBException(String detailMessage) {
		super(detailMessage);
	}

	public DBException(Throwable throwable) {
		super(throwable);
	}

}
