/*
 * Client-side entry point for online certificate enrollment, covering new issue, postpone, renew,
 * regain and unlock, plus status, apply data, charge plan and payment. Nearly every method builds
 * a request object, fetches a ServerManager for the stored context and server URL, and converts
 * the manager's encoding, transport, response and data exceptions into an OnlineException that
 * carries only the original message. The requestX methods write a business code into the caller's
 * RequestForm and post it as multipart through certApply, returning an accept number. The doX
 * methods use that accept number with a check code to install the issued certificate and then
 * report success through certInstallCallBack. The container field is shared state, replaced by
 * doNew, doRenew, doRegain and doPostpone on each call.
 */
package com.tellafen.crypto.enroll;

import android.content.Context;
import android.os.Handler;

import com.tellafen.crypto.Container;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.enroll.alipay.MAliPay;
import com.tellafen.crypto.enroll.alipay.Result;
import com.tellafen.crypto.enroll.alipay.ResultDataParseException;
import com.tellafen.crypto.enroll.server.HttpException;
import com.tellafen.crypto.enroll.server.NotRetryHttpException;
import com.tellafen.crypto.enroll.server.ResponseDataException;
import com.tellafen.crypto.enroll.server.ServerManager;
import com.tellafen.crypto.enroll.server.ServerResponseException;
import com.tellafen.crypto.enroll.server.request.AcceptNoQueryBySerialRequest;
import com.tellafen.crypto.enroll.server.request.AcceptNoQueryRequest;
import com.tellafen.crypto.enroll.server.request.ApplyChargePlanRequest;
import com.tellafen.crypto.enroll.server.request.BusinessType;
import com.tellafen.crypto.enroll.server.request.CertInstallCallBackRequest;
import com.tellafen.crypto.enroll.server.request.CertInstallCheckRequest;
import com.tellafen.crypto.enroll.server.request.CertInstallRequest;
import com.tellafen.crypto.enroll.server.request.CertRequestGenerateException;
import com.tellafen.crypto.enroll.server.request.CertStatusQueryRequest;
import com.tellafen.crypto.enroll.server.request.GetApplyDataAllRequest;
import com.tellafen.crypto.enroll.server.request.GetApplyDataRequest;
import com.tellafen.crypto.enroll.server.request.GetApplyFormRequest;
import com.tellafen.crypto.enroll.server.request.PKCS10CertRequest;
import com.tellafen.crypto.enroll.server.request.RequestForm;
import com.tellafen.crypto.enroll.server.response.AcceptNoQueryBySerialResponse;
import com.tellafen.crypto.enroll.server.response.AcceptNoQueryResponse;
import com.tellafen.crypto.enroll.server.response.ApplyData;
import com.tellafen.crypto.enroll.server.response.ApplyDataResponse;
import com.tellafen.crypto.enroll.server.response.ApplyFormResponse;
import com.tellafen.crypto.enroll.server.response.CertApplyResponse;
import com.tellafen.crypto.enroll.server.response.CertInstallResponse;
import com.tellafen.crypto.enroll.server.response.CertResponseInstallException;
import com.tellafen.crypto.enroll.server.response.CertStatusQueryResponse;
import com.tellafen.crypto.enroll.server.response.ChargePlanResponse;
import com.tellafen.crypto.enroll.server.response.PKCS7AndPFXCertResponse;
import com.tellafen.crypto.enroll.server.response.SignCertAndEncryptCertResponse;
import com.tellafen.crypto.exception.ContainerException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.GenKeyPairException;
import com.tellafen.crypto.exception.ImportCertException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.NoCertExistException;
import com.tellafen.crypto.exception.SetPasswordException;
import com.tellafen.crypto.exception.SignException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Set;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;

/**
 *  认证端公开类，通过调用该类提供的方法完成证书申请、更新、解锁等操作
 *
 */
public class OnlineEnroll {

	/**
	 * Base address used only by the one-argument constructor, which appends "/interface"; the
	 * two-argument constructor uses its URL exactly as given.
	 */
	public final static String DEFAULT_ONLINE_URL = "https://enroll-online.example:9001/Service";
	
	/**
	 * getStatus maps the server codes "0", "1", "2" and "3" to UnPay, WaitForCheck, UnInstall and
	 * Completed in that order, and any other code to Unknown; doUnlock goes on only when the
	 * status is UnInstall.
	 */
	public enum OnlineStatus {
		Unknown,
		UnPay,
		WaitForCheck,
		UnInstall,
		Completed
	}
	/**
	 * Sign algorithm code written by setSignAlgorithm into every certificate install request built
	 * in this class.
	 */
	private static final String RSA = "0";
	@SuppressWarnings("unused")
	private static final String SM2 = "1";
	/** 服务器地址 */
	private String onlineUrl;
	/**
	 * 存储容器实例 */
	private Container container;
	/** UTF-8编码 */
	private static final Charset Encoding = Charset.forName("UTF-8");

	/**
	 * Handed to every ServerManager.getManager call, to both certificate response installers and
	 * to MAliPay, so it must stay valid while requests run.
	 */
	private Context context;

	
	/**
	 * 获取Online实例，使用默认服务器地址
	 * @param context 上下文
	 */
	public OnlineEnroll(Context context) {
		
		// The suffix is added only on this path, so every getManager call made through this
		// instance receives DEFAULT_ONLINE_URL followed by /interface.
		this.onlineUrl = DEFAULT_ONLINE_URL + "/interface";
		this.context = context;
		
	}
	
	/**
	 * 获取Online实例
	 * @param context 上下文
	 * @param onlineUrl 服务器地址
	 */
	public OnlineEnroll(Context context, String onlineUrl) {
		
		// Stored as given, with no suffix added and no null check, so whatever is passed here
		// reaches every getManager call unchanged.
		this.onlineUrl = onlineUrl;
		this.context = context;
		
	}
	
	/**
	 * 获取认证码
	 * @param acceptNo
	 * @throws OnlineException 
	 */
	public void getCkeckCode(String acceptNo) throws OnlineException {
		try {
			// Each method fetches a manager anew from context and onlineUrl instead of keeping one
			// in a field; the return value is not checked for null before use.
			ServerManager manager = ServerManager.getManager(context, onlineUrl);
			manager.getCkeckCode(acceptNo);
		} catch (HttpException e) {
			// The cause is not attached, only its message text, so callers get the same
			// OnlineException type whether the network, the server or the JSON parsing failed.
			// This is the only method that also catches JSONException.
			OnlineException oe = new OnlineException();
			oe.setDetailMessage(e.getMessage());
			throw oe;
		} catch (ServerResponseException e) {
			OnlineException oe = new OnlineException();
			oe.setDetailMessage(e.getMessage());
			throw oe;
		} catch (ResponseDataException e) {
			OnlineException oe = new OnlineException();
			oe.setDetailMessage(e.getMessage());
			throw oe;
		} catch (JSONException e) {
			OnlineException oe = new OnlineException();
			oe.setDetailMessage(e.getMessage());
			throw oe;
		}
	}
	
	
	/**
	 * 获取业务所需要申请表单信息
	 * @param projectID	项目ID
	 * @param businessType 业务类型代码
	 * @return	对应请求包中的表单信息
	 * @throws OnlineException 在线申请操作异常
	 */
	public ApplyFormResponse getApplyForm(String projectID, String businessType) throws OnlineException {
		// This placeholder is replaced by the manager's result. It is never returned on failure,
		// because each catch block throws.
		ApplyFormResponse response = new ApplyFormResponse();
		//本地生成请求包
		GetApplyFormRequest getApplyFormRequest = new GetApplyFormRequest();
		// Both values are copied onto the request without validation, so blank or null values
		// reach the server as they are.
		getApplyFormRequest.setProjectID(projectID);
		getApplyFormRequest.setType(businessType);
		
		try {
			ServerManager manager =  ServerManager.getManager(context, onlineUrl);
			//申请表单实例
			response = manager.getApplyForm(getApplyFormRequest);
		} catch (UnsupportedEncodingException e) {
			OnlineException oe = new OnlineException();
			oe.setDetailMessage(e.getMessage());
			throw oe;
		} catch (ResponseDataException e) {
			OnlineException oe = new OnlineException();
			oe.setDetailMessage(e.getMessage());
			throw oe;
		} catch (HttpException e) {
			OnlineException oe = new OnlineException();
			oe.setDetailMessage(e.getMessage());
			throw oe;
		} catch (ServerResponseException e) {
			OnlineException oe = new OnlineException();
			oe.setDetailMessage(e.getMessage());
			throw oe;
		}
		return response;
	}

	/**
	 * 获取申请信息
	 * @param acceptNo
	 * @param columnNames
	 * @return 申请信息
	 * @throws OnlineException
	 */
	public ApplyDataResponse getApplyData(String acceptNo, String columnNames) throws OnlineException {
		// Replaced by the manager's result. On any failure an OnlineException is thrown instead of
		// returning this empty instance.
		ApplyDataResponse response = new ApplyDataResponse();
		//获取申请信息请求包
		GetApplyDataRequest getApplyDataRequest = new GetApplyDataRequest();
		
		try {
			getApplyDataRequest.setAcceptNo(acceptNo);
			// columnNames picks which apply-data columns the server returns; doPostpone and
			// doUnlock pass "certcn" and read the first entry.
			getApplyDataRequest.setColumnNames(columnNames);
			ServerManager manager =  ServerManager.getManager(context, onlineUrl);
			
			response = manager.getApplyData(getApplyDataRequest);
			
		} catch (UnsupportedEncodingException e) {
			OnlineException oe = new OnlineException();
			oe.setDetailMessage(e.getMessage());
			throw oe;
		} catch (ResponseDataException e) {
			OnlineException oe = new OnlineException();
			oe.setDetailMessage(e.getMessage());
			throw oe;
		} catch (HttpException e) {
			OnlineException oe = new OnlineException();
			oe.setDetailMessage(e.getMessage());
			throw oe;
		} catch (ServerResponseException e) {
			OnlineException oe = new OnlineException();
			oe.setDetailMessage(e.getMessage());
			throw oe;
		}
		return response;
	}

	/**
	 * Turns every entry of the form into one part of a multipart body. Type 1 items become UTF-8
	 * text parts, and each other type is taken as a local file path and streamed as an
	 * InputStreamBody. The whole entity is then posted through ServerManager.certApply. Because
	 * all files are opened before the post, one missing path fails the application with
	 * FileNotFoundException, wrapped as OnlineException, and nothing is sent.
	 */
	private CertApplyResponse certApply(RequestForm requset) throws OnlineException {
		try {
			CertApplyResponse response = new CertApplyResponse();
			//生成申请请求包，发送请求并获取相应
			MultipartEntity entity = new MultipartEntity();
			// Parts are added in the order of the form's keySet, so that order decides the order
			// of parts in the body.
			Set<String> keySet = requset.keySet();
			Iterator<String> iter = keySet.iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				// 类型1为字符串项，其余按文件项处理
				if (requset.getItemType(key) == 1) {
					// Encoding forces UTF-8 on text parts so that non-ASCII values such as names
					// arrive intact.
					StringBody body = new StringBody(requset.getStringItem(key), Encoding);
					entity.addPart(key, body);
				} else {
					// The part's file name is set to the item key, not to the file's own name, so
					// the server sees the key twice.
					File file = new File(requset.getFilePath(key));
					FileInputStream in = new FileInputStream(file);
					InputStreamBody body = new InputStreamBody(in, key);
					entity.addPart(key, body);
				}
			}
			ServerManager manager = ServerManager.getManager(context, onlineUrl);
			response = manager.certApply(entity);
			return response;
		} catch(OnlineException e) {
			throw e;
		} catch (NotRetryHttpException e) {
			OnlineException oe = new OnlineException();
			oe.setDetailMessage(e.getMessage());
			throw oe;
		} catch (ResponseDataException e) {
			OnlineException oe = new OnlineException();
			oe.setDetailMessage(e.getMessage());
			throw oe;
		} catch (HttpException e) {
			OnlineException oe = new OnlineException();
			oe.setDetailMessage(e.getMessage());
			throw oe;
		} catch (ServerResponseException e) {
			OnlineException oe = new OnlineException();
			oe.setDetailMessage(e.getMessage());
			throw oe;
		} catch (UnsupportedEncodingException e) {
			OnlineException oe = new OnlineException();
			oe.setDetailMessage(e.getMessage());
			throw oe;
		} catch (FileNotFoundException e) {
			OnlineException oe = new OnlineException();
			oe.setDetailMessage(e.getMessage());
			throw oe;
		}
	}

	/**
	 * 支付确认
	 * @param acceptNo	受理号
	 * @param planID	计费方案ID
	 * @throws OnlineException
	 */
	public void applyChargePlan(String acceptNo, String planID) throws OnlineException {
		// Success is signalled only by the absence of an exception; the manager's result, if any,
		// is not read here.
		try {
			ApplyChargePlanRequest request = new ApplyChargePlanRequest();
			request.setAcceptNo(acceptNo);
			request.setPlanID(planID);
			ServerManager manager = ServerManager.getManager(context, onlineUrl);
			// acceptNo and planID are sent as given; valid plan IDs are the ones getChargePlan
			// returns for the same accept number.
			manager.applyChargePlan(request);
		} catch (OnlineException e) {
			throw e;
		} catch (UnsupportedEncodingException e) {
			OnlineException oe = new OnlineException();
			oe.setDetailMessage(e.getMessage());
			throw oe;
		} catch (HttpException e) {
			OnlineException oe = new OnlineException();
			oe.setDetailMessage(e.getMessage());
			throw oe;
		} catch (ServerResponseException e) {
			OnlineException oe = new OnlineException();
			oe.setDetailMessage(e.getMessage());
			throw oe;
		} catch (ResponseDataException e) {
			OnlineException oe = new OnlineException();
			oe.setDetailMessage(e.getMessage());
			throw oe;
		}
	}
	
	/**
	 * 发起新办在线申请
	 * @param form 新办申请请求包
	 * @return	发起申请的受理号
	 * @throws OnlineException 在线申请操作异常
	 */
	public String requestNew(RequestForm form) throws OnlineException {
		//当前填入的业务编码为 新办
		form.SetStringItem("businesstype", BusinessType.doNew);
		
		// The business code is written into the caller's form in place, so a form reused for
		// another request type is overwritten by that type's code.
		CertApplyResponse response = certApply(form);
		// The accept number returned is the handle that getStatus, getApplyData, certInstallCheck
		// and the doX methods need later.
		return response.getAcceptNo();
	}
	
	/**
	 * 发起缓办在线申请
	 * @param form 缓办申请请求包
	 * @return 发起申请的受理号
	 * @throws OnlineException 在线申请操作异常
	 * @throws SignException 签名异常
	 * @throws LoginException 登录异常
	 */
	public String requestPostpone(RequestForm form) throws OnlineException, SignException, LoginException {
		//当前填入的业务编码为 缓办
		form.SetStringItem("businesstype", BusinessType.doPostpone);
		// Same flow as requestNew, differing only in the business code written to the form.
		CertApplyResponse response = certApply(form);
		return response.getAcceptNo();
	}
	
	/**
	 * 发起更新在线申请
	 * @param form 更新申请请求包
	 * @return 写起申请的受理号
	 * @throws OnlineException 在线申请操作异常
	 */
	public String requestRenew(RequestForm form) throws OnlineException {
		//当前填入的业务编码为 更新
		form.SetStringItem("businesstype", BusinessType.doReNew);
		// Same flow as requestNew with the renew code; the accept number it returns is the one to
		// pass to doRenew.
		CertApplyResponse response = certApply(form);
		return response.getAcceptNo();
	}
	
	/**
	 * 发起找回在线申请
	 * @param form 找回申请请求包
	 * @return 写起申请的受理号
	 * @throws OnlineException 在线申请操作异常
	 */
	public String requestRegain(RequestForm form) throws OnlineException {
		//当前填入的业务编码为 找回
		form.SetStringItem("businesstype", BusinessType.doRegain);
		// Same flow as requestNew with the regain code; the accept number it returns is the one to
		// pass to doRegain.
		CertApplyResponse response = certApply(form);
		return response.getAcceptNo();
	}
	
	/**
	 * 发起解冻在线申请
	 * @param form 解冻申请请求包
	 * @return 写起申请的受理号
	 * @throws OnlineException 在线申请操作异常
	 * @throws SignException 签名异常
	 * @throws LoginException 登录异常
	 */
	public String requestUnlock(RequestForm form) throws OnlineException, SignException, LoginException {
		//当前填入的业务编码为 解冻
		form.SetStringItem("businesstype", BusinessType.doUnlock);
		// Same flow as requestNew with the unlock code. doUnlock later requires the accept
		// number's first two characters to equal this same BusinessType.doUnlock value.
		CertApplyResponse response = certApply(form);
		return response.getAcceptNo();
	}
	
	/**
	 * 获取在线申请的状态
	 * @param acceptNo
	 * @return
	 * @throws OnlineException
	 */
	public OnlineStatus getStatus(String acceptNo) throws OnlineException {
		//初始化返回错误值
		CertStatusQueryResponse certSQResp = new CertStatusQueryResponse();
		//获得证书状态查询包
		CertStatusQueryRequest certSQReq = new CertStatusQueryRequest();
		// Only the accept number is sent; the server decides the status from it alone.
		certSQReq.setAcceptNo(acceptNo);
		
		try {
			ServerManager mgr = ServerManager.getManager(context, onlineUrl);
			certSQResp = mgr.getCertStatus(certSQReq);
			
			// The chain tests the same string from "0" up to "3". For example "2" fails the first
			// two tests and yields UnInstall, and "9" falls through to Unknown. A null status
			// would throw NullPointerException at the first equals call, which no catch here
			// handles.
			return certSQResp.getCertStatus().equals("0") ? OnlineStatus.UnPay
					: certSQResp.getCertStatus().equals("1") ? OnlineStatus.WaitForCheck
							: certSQResp.getCertStatus().equals("2") ? OnlineStatus.UnInstall
							: certSQResp.getCertStatus().equals("3") ? OnlineStatus.Completed
							: OnlineStatus.Unknown;
		} catch (UnsupportedEncodingException e) {
			OnlineException oe = new OnlineException();
			oe.setDetailMessage(e.getMessage());
			throw oe;
		} catch (ResponseDataException e) {
			OnlineException oe = new OnlineException();
			oe.setDetailMessage(e.getMessage());
			throw oe;
		} catch (HttpException e) {
			OnlineException oe = new OnlineException();
			oe.setDetailMessage(e.getMessage());
			throw oe;
		} catch (ServerResponseException e) {
			OnlineException oe = new OnlineException();
			oe.setDetailMessage(e.getMessage());
			throw oe;
		}
	}
	
	/**
	 * 证书安装
	 * @param request
	 * @return
	 * @throws OnlineException
	 */
	private CertInstallResponse certInstall(CertInstallRequest request) throws OnlineException {
		//返回信息保存实例
		CertInstallResponse response = new CertInstallResponse();
		
		// Shared by doNew, doRenew, doRegain and doPostpone. The response carries either an
		// Lrainfo string or separate sign and encrypt certificates, depending on which caller
		// reads it.
		try {
			ServerManager manager = ServerManager.getManager(context, onlineUrl);
			response = manager.certInstall(request);
			return response;
		} catch (UnsupportedEncodingException e) {
			OnlineException ex = new OnlineException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		} catch (ResponseDataException e) {
			OnlineException ex = new OnlineException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		} catch (HttpException e) {
			OnlineException ex = new OnlineException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		} catch (ServerResponseException e) {
			OnlineException ex = new OnlineException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		}
	}
	
	/**
	 * Runs the whole new-issue install in a fixed order: verify the check code on the server,
	 * create an RSA container on the device, generate a 2048-bit key pair, build a PKCS#10 request
	 * from it, send it with certInstall, install the two returned pieces into the same container,
	 * and send the success callback. Device and key failures are reported as
	 * CertRequestGenerateException. OnlineException from the server steps propagates unchanged.
	 */
	public void doNew(String acceptNo, Device device, String checkCode, String certName) throws OnlineException, CertRequestGenerateException, CertResponseInstallException {
		try {
			//认证码验证
			certInstallCheck(acceptNo, checkCode);
			//生成存储容器
			container = device.createContainer("RSA");
			//产生密钥对
			container.generateKeyPair(2048);
			//生成证书安装请求包并发送获取返回值
			CertInstallRequest certIReq = new CertInstallRequest();
			// The install request repeats the accept number and check code already verified by
			// certInstallCheck, so both must match what was validated there.
			certIReq.setAcceptNo(acceptNo);
			certIReq.setCheckCode(checkCode);
			certIReq.setCertType("1");
			certIReq.setKeyType("123");
			certIReq.setSignAlgorithm(RSA);
			//按需求拼凑主题字符串
			String subjectName = "CN=" + certName + ",C=CN";
			//构造申请文件
			PKCS10CertRequest pkcs = new PKCS10CertRequest(
					"SHA256WithRSA", subjectName, null, null);
			// The request has to be generated from the container that holds the new key pair,
			// because the returned certificate is later installed into that same container.
			pkcs.generate(container);
			// Base64 form of the PKCS#10 request, carried to the server in the install request's
			// certReq field.
			String certReq = pkcs.getPKCS10B64();
			certIReq.setCertReq(certReq);
			CertInstallResponse certIResp = certInstall(certIReq);
			// Lrainfo is split on a literal '|', escaped because split takes a regex. For example
			// "A|B" gives ["A","B"]. Only the first two pieces are used, and a value with no '|'
			// throws ArrayIndexOutOfBoundsException at certB64[1], which is not caught here.
			String[] certB64 = certIResp.getLrainfo().split("\\|");
			//导入证书
			PKCS7AndPFXCertResponse iResp = new PKCS7AndPFXCertResponse(context, certB64[0], certB64[1], "123456"); 
			// The same container that produced the key pair receives the certificate, so nothing
			// else may replace the container field between generate and install.
			iResp.install(container);
			//回调响应包
			CertInstallCallBackRequest fRequest = new CertInstallCallBackRequest();
			fRequest.setAcceptNo(acceptNo);
			fRequest.setErrorMsg("");
			fRequest.setIsSuccess("1");  
			// The callback always reports success, with an empty error message. If any earlier
			// step throws, no callback is sent at all.
			certInstallCallBack(fRequest);
			return;
		} catch (ContainerException e) {
			CertRequestGenerateException ex = new CertRequestGenerateException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		} catch (DeviceException e) {
			CertRequestGenerateException ex = new CertRequestGenerateException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		} catch (LoginException e) {
			CertRequestGenerateException ex = new CertRequestGenerateException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		} catch (GenKeyPairException e) {
			CertRequestGenerateException ex = new CertRequestGenerateException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		} catch(CertRequestGenerateException e) {
			throw e;
		} catch (CertResponseInstallException e) {
			throw e;
		}
	}

	/**
	 * 证书缓办
	 * @param acceptNo	受理号
	 * @param checkCode	受理码
	 * @param container	证书文件（存储容器）
	 * @param certName	证书拥有者
	 * @throws OnlineException
	 * @throws ImportCertException 
	 * @throws LoginException 
	 * @throws NoCertExistException 
	 */
	public void doPostpone(String acceptNo, String checkCode, Container container, String certName)
			throws OnlineException, ImportCertException, LoginException, NoCertExistException {
		try {
			// The check code is verified on the server before the apply data is read or the
			// container is touched.
			certInstallCheck(acceptNo, checkCode);
			ApplyDataResponse applyDataResponse = getApplyData(acceptNo, "certcn");
			// Only the first apply-data entry is read. An empty list throws
			// IndexOutOfBoundsException, which is not caught.
			ApplyData data = applyDataResponse.getApplyDatas().get(0);

			// The GIVENNAME item of the selected container's certificate subject must equal the
			// server's certcn column. A mismatch throws before any install request is sent and
			// before the container field changes.
			if (!container.getCert(true).getSubjectDN().getItem("GIVENNAME", 0).equals(data.getColumnData())) {
				OnlineException oe = new OnlineException();
				oe.setDetailMessage("\u8bc1\u4e66\u9009\u62e9\u4e0d\u6b63\u786e");
				throw oe;
			}
			// The container field is replaced only after the subject check passes.
			this.container = container;
			//生成证书安装请求包并发送获取返回值
			CertInstallRequest certIReq = new CertInstallRequest();
			certIReq.setAcceptNo(acceptNo);
			certIReq.setCheckCode(checkCode);
			certIReq.setCertType("1");
			certIReq.setKeyType("123");
			certIReq.setSignAlgorithm(RSA);
			
			CertInstallResponse certIResp = certInstall(certIReq);
			//导入证书
			SignCertAndEncryptCertResponse iResp = new SignCertAndEncryptCertResponse(context, certIResp.getSignCert(), certIResp.getEncryptCert());
			iResp.install(this.container);
			//回调响应包
			CertInstallCallBackRequest fRequest = new CertInstallCallBackRequest();
			fRequest.setAcceptNo(acceptNo);
			fRequest.setErrorMsg("");
			fRequest.setIsSuccess("1");  
			certInstallCallBack(fRequest);
			return;
		} catch (CertResponseInstallException e) {
			ImportCertException ex = new ImportCertException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		}
	}
	
	/**
	 * 证书更新
	 * @param acceptNo	受理号
	 * @param device	设备
	 * @param checkCode	受理码
	 * @param certName	证书拥有者
	 * @throws OnlineException
	 * @throws CertRequestGenerateException
	 * @throws CertResponseInstallException
	 */
	public void doRenew(String acceptNo, Device device, String checkCode, String certName) throws OnlineException, CertRequestGenerateException, CertResponseInstallException {
		// Same sequence as doNew: check code, a new RSA container and 2048-bit key, PKCS#10,
		// install, then callback. Changes to either method's steps or request fields usually need
		// mirroring in the other.
		try {
			//认证码验证
			certInstallCheck(acceptNo, checkCode);
			//生成存储容器
			container = device.createContainer("RSA");
			//产生密钥对
			container.generateKeyPair(2048);
			//生成证书安装请求包并发送获取返回值
			CertInstallRequest certIReq = new CertInstallRequest();
			certIReq.setAcceptNo(acceptNo);
			certIReq.setCheckCode(checkCode);
			certIReq.setCertType("1");
			certIReq.setKeyType("123");
			certIReq.setSignAlgorithm(RSA);
			//按需求拼凑主题字符串
			String subjectName = "CN=" + certName + ",C=CN";
			//构造申请文件
			PKCS10CertRequest pkcs = new PKCS10CertRequest(
					"SHA256WithRSA", subjectName, null, null);
			pkcs.generate(container);
			String certReq = pkcs.getPKCS10B64();
			certIReq.setCertReq(certReq);
			// The server answers with the same Lrainfo layout as for doNew, two '|'-separated
			// pieces.
			CertInstallResponse certIResp = certInstall(certIReq);
			//导入证书
			String[] certB64 = certIResp.getLrainfo().split("\\|");
			PKCS7AndPFXCertResponse iResp = new PKCS7AndPFXCertResponse(context, certB64[0], certB64[1], "123456"); 
			iResp.install(container);
			//回调响应包
			CertInstallCallBackRequest fRequest = new CertInstallCallBackRequest();
			fRequest.setAcceptNo(acceptNo);
			fRequest.setErrorMsg("");
			fRequest.setIsSuccess("1");  
			certInstallCallBack(fRequest);
			return;
		} catch (ContainerException e) {
			CertRequestGenerateException ex = new CertRequestGenerateException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		} catch (DeviceException e) {
			CertRequestGenerateException ex = new CertRequestGenerateException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		} catch (LoginException e) {
			CertRequestGenerateException ex = new CertRequestGenerateException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		} catch (GenKeyPairException e) {
			CertRequestGenerateException ex = new CertRequestGenerateException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		} catch(CertRequestGenerateException e) {
			throw e;
		} catch (CertResponseInstallException e) {
			throw e;
		}
	}
	
	/**
	 * 证书找回
	 * @param acceptNo	受理号
	 * @param device	设备
	 * @param checkCode	受理码
	 * @param certName	证书拥有者
	 * @throws CertRequestGenerateException
	 * @throws CertResponseInstallException
	 */
	public void doRegain(String acceptNo, Device device, String checkCode, String certName) throws OnlineException, CertRequestGenerateException, CertResponseInstallException {
		// Unlike doNew and doRenew, there is no certInstallCheck call before the container is
		// created. The check code reaches the server only inside the install request, so a device
		// container and key pair already exist if the server rejects it.
		try {
			//生成存储容器
			container = device.createContainer("RSA");
			//产生密钥对
			container.generateKeyPair(2048);
			//生成证书安装请求包并发送获取返回值
			CertInstallRequest certIReq = new CertInstallRequest();
			certIReq.setAcceptNo(acceptNo);
			certIReq.setCheckCode(checkCode);
			certIReq.setCertType("1");
			certIReq.setKeyType("123");
			certIReq.setSignAlgorithm(RSA);
			//按需求拼凑主题字符串
			String subjectName = "CN=" + certName + ",C=CN";
			//构造申请文件
			PKCS10CertRequest pkcs = new PKCS10CertRequest(
					"SHA256WithRSA", subjectName, null, null);
			pkcs.generate(container);
			String certReq = pkcs.getPKCS10B64();
			certIReq.setCertReq(certReq);
			// If this call throws OnlineException, the container created above stays on the device
			// and the container field still points to it.
			CertInstallResponse certIResp = certInstall(certIReq);
			//导入证书
			String[] certB64 = certIResp.getLrainfo().split("\\|");
			PKCS7AndPFXCertResponse iResp = new PKCS7AndPFXCertResponse(context, certB64[0], certB64[1], "123456"); 
			iResp.install(container);
			//回调响应包
			CertInstallCallBackRequest fRequest = new CertInstallCallBackRequest();
			fRequest.setAcceptNo(acceptNo);
			fRequest.setErrorMsg("");
			fRequest.setIsSuccess("1");  
			certInstallCallBack(fRequest);
			return;
		} catch (ContainerException e) {
			CertRequestGenerateException ex = new CertRequestGenerateException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		} catch (DeviceException e) {
			CertRequestGenerateException ex = new CertRequestGenerateException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		} catch (LoginException e) {
			CertRequestGenerateException ex = new CertRequestGenerateException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		} catch (GenKeyPairException e) {
			CertRequestGenerateException ex = new CertRequestGenerateException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		} catch (CertRequestGenerateException e) {
			throw e;
		} catch (CertResponseInstallException e) {
			throw e;
		}
	}
	
	/**
	 * 证书解锁
	 * @param acceptNo	受理号
	 * @param checkCode	受理码
	 * @param device	设备
	 * @param password	新密码
	 * @throws DeviceException 
	 * @throws SetPasswordException 
	 * @throws NoCertExistException 
	 */
	public void doUnlock(String acceptNo, String checkCode, Device device, String password) throws OnlineException, SetPasswordException, DeviceException, NoCertExistException {
		// The status is fetched before the business code is examined, so a server failure here is
		// reported even when the accept number has the wrong type.
		OnlineStatus status = getStatus(acceptNo);
		// 受理号前两位为业务编码
		String businessType = acceptNo.substring(0, 2);
		// The business-type test comes first, so an accept number of the wrong type always gets
		// the type error even if its status is also wrong.
		if (! businessType.equals(BusinessType.doUnlock)) {
			OnlineException e = new OnlineException();
			e.setDetailMessage("\u4e1a\u52a1\u7c7b\u578b\u4e0d\u6b63\u786e");
			throw e;
		} else if (!status.equals(OnlineStatus.UnInstall)) {
				OnlineException e = new OnlineException();
				e.setDetailMessage("\u8bc1\u4e66\u72b6\u6001\u5f02\u5e38");
				throw e;
		}
		// The check code is verified only after both the type and UnInstall status checks pass.
		certInstallCheck(acceptNo, checkCode);
		
		ApplyDataResponse response = getApplyData(acceptNo, "certcn");
		ApplyData data = response.getApplyDatas().get(0);
		String certCn = data.getColumnData();
		// Compares the GIVENNAME of the device's first sign certificate with the server's certcn,
		// so the right certificate must be at index 0 on the device.
		String s = device.getSignCert(0).getSubjectDN().getItem("GIVENNAME", 0);
		if (!s.equals(certCn)) {
			OnlineException e = new OnlineException();
			e.setDetailMessage("\u9009\u62e9\u8bc1\u4e66\u4e0d\u6b63\u786e");
			throw e;
		}
		//使用设备信息修改密码
		device.initPassword("123456", password);
		//回调响应包
		CertInstallCallBackRequest fRequest = new CertInstallCallBackRequest();
		fRequest.setAcceptNo(acceptNo);
		fRequest.setErrorMsg("");
		fRequest.setIsSuccess("1");  
		// Sent only after the password change returns, reporting success with an empty error
		// message.
		certInstallCallBack(fRequest);
	}
	
	
	

	
	/**
	 * 获取申请请求时的申请信息
	 * @param businessId 业务编码
	 * @return 申请信息实例
	 */
	@Deprecated
	public RequestForm getRequestForm(String businessId) throws OnlineException {
		// Returns null for every businessId, so callers must not dereference the result.
		return null;
	}

	/**
	 * 证书下载
	 * @param acceptNo 受理号
	 * @param checkCode 认证码
	 * @param businessType 业务编码
	 * @throws OnlineException 在线申请操作异常
	 * @throws CertResponseInstallException 
	 */
	@Deprecated
	public void certDownload(String acceptNo, String checkCode, String businessType) throws OnlineException, CertResponseInstallException {
	}

	/**
	 * 证书安装认证
	 * @param acceptNo 受理号
	 * @param checkCode 认证码
	 * @throws OnlineException 在线申请操作异常
	 */
	public void certInstallCheck(String acceptNo, String checkCode) throws OnlineException {
		//生成请求包
		try {
			// Holds only the accept number and check code; the same pair must later be placed in
			// the install request.
			CertInstallCheckRequest checkRequest = new CertInstallCheckRequest();
			checkRequest.setAcceptNo(acceptNo);
			checkRequest.setCheckCode(checkCode);
			ServerManager manager =  ServerManager.getManager(context, onlineUrl);
			
			// Success is the absence of an exception. doNew, doRenew, doPostpone and doUnlock call
			// this before installing anything.
			manager.certInstallCheck(checkRequest);
		} catch (UnsupportedEncodingException e) {
			OnlineException oe = new OnlineException();
			oe.setDetailMessage(e.getMessage());
			throw oe;
		} catch (ResponseDataException e) {
			OnlineException oe = new OnlineException();
			oe.setDetailMessage(e.getMessage());
			throw oe;
		} catch (HttpException e) {
			OnlineException oe = new OnlineException();
			oe.setDetailMessage(e.getMessage());
			throw oe;
		} catch (ServerResponseException e) {
			OnlineException oe = new OnlineException();
			oe.setDetailMessage(e.getMessage());
			throw oe;
		}
	}

	/**
	 * 证书安装回调
	 * @param request
	 * @throws OnlineException
	 */
	public void certInstallCallBack(CertInstallCallBackRequest request) throws OnlineException {
		try {
			ServerManager manager =  ServerManager.getManager(context, onlineUrl);
			
			// Tells the server the outcome for one accept number; the do methods send it only on
			// success, with isSuccess "1".
			manager.certInstallCallBack(request);
		} catch (UnsupportedEncodingException e) {
			OnlineException oe = new OnlineException();
			oe.setDetailMessage(e.getMessage());
			throw oe;
		} catch (ResponseDataException e) {
			OnlineException oe = new OnlineException();
			oe.setDetailMessage(e.getMessage());
			throw oe;
		} catch (HttpException e) {
			OnlineException oe = new OnlineException();
			oe.setDetailMessage(e.getMessage());
			throw oe;
		} catch (ServerResponseException e) {
			OnlineException oe = new OnlineException();
			oe.setDetailMessage(e.getMessage());
			throw oe;
		}
		
		
	}

	/**
	 * Passes the caller's request to the manager unchanged and returns its response, wrapping
	 * failures as OnlineException.
	 */
	public AcceptNoQueryResponse acceptNoQuery(AcceptNoQueryRequest request) throws OnlineException {
		AcceptNoQueryResponse response = new AcceptNoQueryResponse();
		
		try {
			ServerManager manager =  ServerManager.getManager(context, onlineUrl);
			
			response = manager.acceptNoQuery(request);
		} catch (UnsupportedEncodingException e) {
			OnlineException oe = new OnlineException();
			oe.setDetailMessage(e.getMessage());
			throw oe;
		} catch (ResponseDataException e) {
			OnlineException oe = new OnlineException();
			oe.setDetailMessage(e.getMessage());
			throw oe;
		} catch (HttpException e) {
			OnlineException oe = new OnlineException();
			oe.setDetailMessage(e.getMessage());
			throw oe;
		} catch (ServerResponseException e) {
			OnlineException oe = new OnlineException();
			oe.setDetailMessage(e.getMessage());
			throw oe;
		} catch (org.apache.http.HttpException e) {
			OnlineException oe = new OnlineException();
			oe.setDetailMessage(e.getMessage());
			throw oe;
		}
		return response;
	}
	
	/**
	 * Same pattern as acceptNoQuery, but without the extra Apache HttpException catch.
	 */
	public AcceptNoQueryBySerialResponse acceptNoQueryBySerial(AcceptNoQueryBySerialRequest request) throws OnlineException {
		AcceptNoQueryBySerialResponse response = new AcceptNoQueryBySerialResponse();
		try {
			ServerManager manager =  ServerManager.getManager(context, onlineUrl);
			
			response = manager.acceptNoQueryBySerial(request);
		} catch (UnsupportedEncodingException e) {
			OnlineException oe = new OnlineException();
			oe.setDetailMessage(e.getMessage());
			throw oe;
		} catch (ResponseDataException e) {
			OnlineException oe = new OnlineException();
			oe.setDetailMessage(e.getMessage());
			throw oe;
		} catch (HttpException e) {
			OnlineException oe = new OnlineException();
			oe.setDetailMessage(e.getMessage());
			throw oe;
		} catch (ServerResponseException e) {
			OnlineException oe = new OnlineException();
			oe.setDetailMessage(e.getMessage());
			throw oe;
		}
		return response;
	}

	/**
	 * 获取全部申请信息(非订制)
	 * @param acceptNo
	 * @return
	 * @throws OnlineException
	 */
	public ApplyDataResponse getApplyDataAll(String acceptNo) throws OnlineException {
		// Unlike getApplyData, no column list is sent, so the response holds every apply-data
		// column for the accept number.
		ApplyDataResponse response = new ApplyDataResponse();
		GetApplyDataAllRequest request = new GetApplyDataAllRequest();
		request.setAcceptNo(acceptNo);

		try {
			ServerManager manager =  ServerManager.getManager(context, onlineUrl);
			response = manager.getApplyDataAll(request);
		} catch (UnsupportedEncodingException e) {
			OnlineException oe = new OnlineException();
			oe.setDetailMessage(e.getMessage());
			throw oe;
		} catch (ResponseDataException e) {
			OnlineException oe = new OnlineException();
			oe.setDetailMessage(e.getMessage());
			throw oe;
		} catch (HttpException e) {
			OnlineException oe = new OnlineException();
			oe.setDetailMessage(e.getMessage());
			throw oe;
		} catch (ServerResponseException e) {
			OnlineException oe = new OnlineException();
			oe.setDetailMessage(e.getMessage());
			throw oe;
		}
		return response;
	}
	

	/**
	 * 获取支付方案
	 * @param acceptNo
	 * @return
	 * @throws OnlineException
	 */
	public ChargePlanResponse getChargePlan(String acceptNo) throws OnlineException {
		// The accept number is passed to the manager as a bare string rather than wrapped in a
		// request object.
		ChargePlanResponse response = new ChargePlanResponse();
		try {
			ServerManager manager =  ServerManager.getManager(context, onlineUrl);
			
			// The returned plans supply the plan ID that applyChargePlan expects for the same
			// accept number.
			response = manager.getChargePlan(acceptNo);
		} catch (UnsupportedEncodingException e) {
			OnlineException oe = new OnlineException();
			oe.setDetailMessage(e.getMessage());
			throw oe;
		} catch (ResponseDataException e) {
			OnlineException oe = new OnlineException();
			oe.setDetailMessage(e.getMessage());
			throw oe;
		} catch (HttpException e) {
			OnlineException oe = new OnlineException();
			oe.setDetailMessage(e.getMessage());
			throw oe;
		} catch (ServerResponseException e) {
			OnlineException oe = new OnlineException();
			oe.setDetailMessage(e.getMessage());
			throw oe;
		}
		return response;
	}
	
	/**
	 * 支付宝支付（属同步）
	 * @param mHandler	服务器同步UI所需实例
	 * @param acceptNo	业务受理号
	 * @param serviceFee	业务费用
	 * @param mediumFee	介质费用
	 * @return
	 * @throws OnlineException
	 */
	public Result alipay(Handler mHandler, String acceptNo, float serviceFee, float mediumFee) throws OnlineException {
		// A new MAliPay is built on every call from the context and the caller's Handler, which
		// carries results back to the UI thread.
		try {
			MAliPay aliPay = new MAliPay(context, mHandler);
			
			// The server URL, accept number and both fees go straight to pay; fees are floats and
			// are not validated or summed here.
			Result result = aliPay.pay(onlineUrl, acceptNo, serviceFee, mediumFee);
			
			return result;
		} catch (ResultDataParseException e) {
			OnlineException ex = new OnlineException();
			// getMessage and getLocalizedMessage are joined with no separator, so unless the
			// exception overrides getLocalizedMessage the same text appears twice, and a null
			// message becomes "nullnull".
			ex.setDetailMessage(e.getMessage() + e.getLocalizedMessage());
			throw ex;
		}
	}
}
