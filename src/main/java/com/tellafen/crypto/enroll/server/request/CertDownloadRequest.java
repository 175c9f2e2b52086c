package com.tellafen.crypto.enroll.server.request;

/**
 * 证书下载请求，参数与证书安装请求相同
 */
public class CertDownloadRequest extends CertInstallRequest {
}
