/*
 * Gateway to the enrollment server, shared by the whole process. Each public call builds an
 * absolute URL from the shared base URL, sends it through one lazily created HttpHandler, and most
 * calls parse the returned data into a typed response. getManager must run before any request,
 * because it sets the context and base URL on the single instance and overwrites both on every
 * call. Most calls use GET with parameters in the query string, while the accept-number query and
 * the certificate application use POST. Transport, server and parse failures surface as the
 * declared exceptions rather than as return values.
 */
package com.tellafen.crypto.enroll.server;

import android.content.Context;
import android.util.Log;

import com.tellafen.crypto.enroll.OnlineException;
import com.tellafen.crypto.enroll.server.request.AcceptNoQueryBySerialRequest;
import com.tellafen.crypto.enroll.server.request.AcceptNoQueryRequest;
import com.tellafen.crypto.enroll.server.request.ApplyChargePlanRequest;
import com.tellafen.crypto.enroll.server.request.CertDownloadRequest;
import com.tellafen.crypto.enroll.server.request.CertInstallCallBackRequest;
import com.tellafen.crypto.enroll.server.request.CertInstallCheckRequest;
import com.tellafen.crypto.enroll.server.request.CertInstallRequest;
import com.tellafen.crypto.enroll.server.request.CertStatusQueryRequest;
import com.tellafen.crypto.enroll.server.request.GetApplyDataAllRequest;
import com.tellafen.crypto.enroll.server.request.GetApplyDataRequest;
import com.tellafen.crypto.enroll.server.request.GetApplyFormRequest;
import com.tellafen.crypto.enroll.server.request.UrlParam;
import com.tellafen.crypto.enroll.server.response.AcceptNoQueryBySerialResponse;
import com.tellafen.crypto.enroll.server.response.AcceptNoQueryResponse;
import com.tellafen.crypto.enroll.server.response.ApplyDataResponse;
import com.tellafen.crypto.enroll.server.response.ApplyFormResponse;
import com.tellafen.crypto.enroll.server.response.CertApplyResponse;
import com.tellafen.crypto.enroll.server.response.CertInstallResponse;
import com.tellafen.crypto.enroll.server.response.CertStatusQueryResponse;
import com.tellafen.crypto.enroll.server.response.ChargePlanResponse;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONException;

/**
 * 服务管理类 
 * 
 */
public class ServerManager {
	private String baseURL;
	
	/**
	 * One eagerly created instance is shared by all callers, and getManager changes it in place,
	 * so the most recent caller's context and base URL apply to everyone.
	 */
	private static ServerManager manager= new ServerManager();	
	private HttpHandler handler;
	private Context context; 
	private ServerManager(){
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public String getBaseUrl() {
		return baseURL;
	}

	public void setBaseUrl(String url) {
		baseURL = url;
	}
	
	private HttpHandler getHandler(){  
		// The handler is built once from whatever context is set at first use and is never
		// rebuilt, so later setContext calls do not reach an existing handler.
		if(handler == null)  
			handler = new HttpHandler(getContext());
		return handler;
	}
	
	private String getAbsoluteUrl(String relativeUrl) {
		// Plain concatenation: base "B" plus "/certInstall.action" gives "B/certInstall.action".
		// If the base URL was never set, the result begins with "null".
		return getBaseUrl() + relativeUrl;
	}
	private String getAbsoluteUrl(String relativeUrl,UrlParam param) throws UnsupportedEncodingException { 
		// Whatever getParam returns is appended directly after the path with no separator added
		// here, and encoding it may throw UnsupportedEncodingException.
		return getBaseUrl() + relativeUrl+param.getParam();
	}

	private void debug(String message) {
		Log.d("ServerManager", message);
	}
	
	/**
	 * 获得校验码
	 * @param acceptNo 受理号
	 */
	public void getCkeckCode(final String acceptNo) throws OnlineException, HttpException,ServerResponseException, ResponseDataException, JSONException {
		// The accept number goes into the query string exactly as given, without encoding. The
		// handler's result is discarded, so success means only that no exception was thrown.
		String url = getAbsoluteUrl("/getCheckCode.action?acceptNo="+acceptNo);
		getHandler().doGet(url);
	 
	}

	/**
	 * 获得表单
	 * @return 证书表单
	 */
	public ApplyFormResponse getApplyForm(GetApplyFormRequest request) throws ResponseDataException, HttpException, ServerResponseException, UnsupportedEncodingException, OnlineException{
		
		String url = getAbsoluteUrl("/getApplyForm.action",request);
		// This is the pattern for the typed calls: doGet returns a result whose data is passed to
		// the response type's parse, which may throw ResponseDataException on malformed data.
		ApplyFormResponse response=ApplyFormResponse.parse(getHandler().doGet(url).getData()); 
		return response;
	}

	/**
	 * 获得提交证书申请所需数据
	 */
	public ApplyDataResponse getApplyData(GetApplyDataRequest request) throws UnsupportedEncodingException, ResponseDataException, HttpException, ServerResponseException, OnlineException{
		String url = getAbsoluteUrl("/getApplyData.action",request);
		ApplyDataResponse response = ApplyDataResponse.parse(getHandler().doGet(url).getData());
		return response;
	}

	/**
	 * 查询证书状态
	 */
	public CertStatusQueryResponse getCertStatus(CertStatusQueryRequest request) throws UnsupportedEncodingException, ResponseDataException, HttpException, ServerResponseException, OnlineException {
		String url = getAbsoluteUrl("/certStatusQuery.action",request); 
		CertStatusQueryResponse response = CertStatusQueryResponse.parse(getHandler().doGet(url).getData());
		return response;
	}

	/**
	 * post 表单数据获得受理编码
	 */
	public AcceptNoQueryResponse acceptNoQuery(AcceptNoQueryRequest request) throws UnsupportedEncodingException, ResponseDataException, HttpException, ServerResponseException, OnlineException, org.apache.http.HttpException{ 
		String url = getAbsoluteUrl("/acceptNoQuery.action");
		// Unlike most calls, the parameters travel as a POST form built by the request, and
		// org.apache.http.HttpException may also be thrown.
		return AcceptNoQueryResponse.parse(getHandler().doPost(url, request.getForm()).getData());
	} 
	
	/**
	 * 获得受理编码
	 */
	public AcceptNoQueryBySerialResponse acceptNoQueryBySerial(AcceptNoQueryBySerialRequest request) throws OnlineException, UnsupportedEncodingException, ResponseDataException, HttpException, ServerResponseException{ 
			String url = getAbsoluteUrl("/acceptNoQueryBySerial.action",request);
			return AcceptNoQueryBySerialResponse.parse(this.getHandler().doGet(url).getData()); 
	}

	/**
	 * 证书安装回调接口
	 */
	public void certInstallCallBack(CertInstallCallBackRequest request) throws UnsupportedEncodingException, ResponseDataException, HttpException, ServerResponseException, OnlineException {
			String url = getAbsoluteUrl("/certInstallCallBack.action",request);
			// Only completion matters here; no response data is parsed.
			getHandler().doGet(url); 
		 
	}

	/**
	 * 证书安装检查接口
	 */
	public void certInstallCheck(CertInstallCheckRequest request) throws UnsupportedEncodingException, ResponseDataException, HttpException, ServerResponseException, OnlineException{
		String url = getAbsoluteUrl("/certInstallCheck.action",request);
		getHandler().doGet(url); 
	}

	/**
	 * 获得提交证书申请所需的全部数据
	 */
	public ApplyDataResponse getApplyDataAll(GetApplyDataAllRequest request) throws UnsupportedEncodingException, ResponseDataException, HttpException, ServerResponseException, OnlineException {
		String url = getAbsoluteUrl("/getApplyDataAll.action",request);
		ApplyDataResponse response = ApplyDataResponse.parse(getHandler().doGet(url).getData());
		return response;
	}

	/**
	 * 根据受理号查询账单信息
	 * @param acceptno 受理号
	 */
	public ChargePlanResponse getChargePlan(String acceptno) throws UnsupportedEncodingException, ResponseDataException, HttpException, ServerResponseException, OnlineException {
		// As in getCkeckCode, the accept number is appended unencoded.
		String url = getAbsoluteUrl("/getChargePlan.action?acceptNo="+acceptno);
		ChargePlanResponse response = ChargePlanResponse.parse(getHandler().doGet(url).getData());
		return response;
	}

	/**
	 * 证书安装
	 */
	public CertInstallResponse certInstall(CertInstallRequest request) throws  UnsupportedEncodingException, ResponseDataException, HttpException, ServerResponseException, OnlineException {
		String url = getAbsoluteUrl("/certInstall.action",request);
		CertInstallResponse response = CertInstallResponse.parse(getHandler().doGet(url).getData());
		return response;
	}

	/**
	 * 证书下载
	 */
	public CertInstallResponse certDownload(CertDownloadRequest request) throws  UnsupportedEncodingException, ResponseDataException, HttpException, ServerResponseException, OnlineException {
		String url = getAbsoluteUrl("/certDownLoad.action",request);
		// Download reuses the install response type, so both endpoints' data are parsed the same
		// way.
		CertInstallResponse response = CertInstallResponse.parse(getHandler().doGet(url).getData());
		return response;
	}
	
	/**
	 * 提交证书请求
	 */
	public CertApplyResponse certApply(MultipartEntity entity) throws NotRetryHttpException, ResponseDataException, HttpException, ServerResponseException, OnlineException{ 
		String url=getAbsoluteUrl("/certApply.action");
		CertApplyResponse response =null;
		// The multipart entity is posted unchanged, so the caller builds the entire form.
		response =CertApplyResponse.parse(getHandler().doPost(url,entity).getData());
		return response;
	}


	public void applyChargePlan(ApplyChargePlanRequest request)
			throws OnlineException, UnsupportedEncodingException,
			HttpException, ServerResponseException, ResponseDataException { 
		String url=getAbsoluteUrl("/chargeplanApply.action",request);
		getHandler().doGet(url);
	}
	 
	/**
	 * 关闭http线程
	 */
	public void shutdown() {
		// getHandler creates a handler if none exists, so calling this before any request
		// constructs one only to shut it down.
		getHandler().shutdownHttp();
	}

	/**
	 * 关闭http client
	 */
	public void closeClient() {
		getHandler().closeClient();
	}

	/**
	 * 获取服务管理实例
	 */
	public static ServerManager getManager(Context context,String baseURL) {
		// Both fields are overwritten on every call, including with null, before the shared
		// instance is returned.
		manager.setContext(context);
		manager.setBaseUrl(baseURL);
		return manager;
	}

	/**
	 * A generic hook that maps a request to a response; doAction may throw any Exception, so
	 * callers must handle the general type.
	 */
	interface AutoLoginAction<Request, Response> {
		Response doAction(Request request) throws Exception;
	}
}
