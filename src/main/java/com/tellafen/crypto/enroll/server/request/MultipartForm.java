/*
 * Contract for requests sent as a multipart body built as an HttpClient MultipartEntity.
 */
package com.tellafen.crypto.enroll.server.request;

import org.apache.http.HttpException;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * 以multipart/form-data表单发送的请求
 */
public interface MultipartForm {
	public MultipartEntity getForm() throws HttpException;
}
