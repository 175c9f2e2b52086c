/*
 * Calls the server's HTTP endpoints and turns each JSON response into entities or single values.
 * Every call builds an absolute URL from the base URL, sends a form through the lazily created
 * shared HttpHandler, and parses getData() of the result. getManager must be used to get the
 * instance, because it binds the application context that the base URL, the handler and
 * checkUpdate depend on. It also drops the handler and the base URL when that context changes.
 */
package com.tellafen.log.server;

import android.content.Context;

import com.tellafen.log.App;
import com.tellafen.log.Constants;
import com.tellafen.log.server.request.AttendRequest;
import com.tellafen.log.server.request.BindPushRequest;
import com.tellafen.log.server.request.GetAttendListRequest;
import com.tellafen.log.server.request.GetAuthContactsRequest;
import com.tellafen.log.server.request.GetContactsRequest;
import com.tellafen.log.server.request.GetMessageRequest;
import com.tellafen.log.server.request.GetPostionRequest;
import com.tellafen.log.server.request.GetUserConfigRequest;
import com.tellafen.log.server.request.GetUserRequest;
import com.tellafen.log.server.request.GetVerifyCodeRequest;
import com.tellafen.log.server.request.InviteUserRequest;
import com.tellafen.log.server.request.LoginRequest;
import com.tellafen.log.server.request.MoveCarRequest;
import com.tellafen.log.server.request.RegUntilRequest;
import com.tellafen.log.server.request.ReplyRequest;
import com.tellafen.log.server.request.SendLogRequest;
import com.tellafen.log.server.request.SendMessageRequest;
import com.tellafen.log.server.request.SendPositionRequest;
import com.tellafen.log.server.request.SetUserConfigRequest;
import com.tellafen.log.server.request.UrlParam;
import com.tellafen.log.server.response.CheckUpdateResponse;
import com.tellafen.log.server.response.GetAttendListResponse;
import com.tellafen.log.server.response.GetAuthContactsResponse;
import com.tellafen.log.server.response.GetContactsResponse;
import com.tellafen.log.server.response.GetLastAttendResponse;
import com.tellafen.log.server.response.GetMessageResponse;
import com.tellafen.log.server.response.GetPostionResponse;
import com.tellafen.log.server.response.GetUserResponse;
import com.tellafen.log.server.response.LoginResponse;
import com.tellafen.log.server.response.RegUntilResponse;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.message.BasicNameValuePair;

/**
 * 服务管理类
 * All calls share one HttpHandler, so the cookie set by login is the session of every later call.
 */
public class ServerManager {
	/**
	 * Stays null until first use or setBaseUrl, and is cleared again by getManager when the
	 * application changes.
	 */
	private String baseURL;

	private static ServerManager manager = new ServerManager();
	private HttpHandler handler;
	private Context context;
	private ServerManager(){
	}

	/**
	 * Defaults to the server_base_url property of the app.
	 */
	public String getBaseUrl() {
		if(baseURL == null)
			baseURL = ((App) context).getProperty(App.SERVER_BASE_URL);
		return baseURL;
	}

	public void setBaseUrl(String url) {
		baseURL = url;
	}

	/**
	 * Synchronized so that concurrent background calls create only one handler and share its
	 * session.
	 */
	private synchronized HttpHandler getHandler(){
		if(handler == null)
			handler = new HttpHandler(context);
		return handler;
	}

	private String getAbsoluteUrl(String relativeUrl) {
		// Plain concatenation with no separator added, so relative paths must start with "/" and
		// the base must not end with one.
		return getBaseUrl() + relativeUrl;
	}
	private String getAbsoluteUrl(String relativeUrl,UrlParam param) throws UnsupportedEncodingException {
		// For GET calls the request parameters are appended to the URL as built by getParam.
		return getBaseUrl() + relativeUrl+param.getParam();
	}

	/**
	 * Builds a form with a single field for endpoints that take only one value.
	 */
	private List<NameValuePair> form(String name, String value) {
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair(name, value));
		return param;
	}

	/**
	 * 证书登录；userid 为 -1 表示证书未绑定用户
	 */
	public LoginResponse login(LoginRequest request) throws Exception {
		return LoginResponse.parse(getHandler().doPost(getAbsoluteUrl("/login.action"), request).getData());
	}

	public GetUserResponse getUser(GetUserRequest request) throws Exception {
		return GetUserResponse.parse(getHandler().doPost(getAbsoluteUrl("/getUser.action"), request).getData());
	}

	/**
	 * 短信发送验证码
	 */
	public void getVerifyCode(GetVerifyCodeRequest request) throws Exception {
		// Only the request is made; the response data is not read.
		getHandler().doPost(getAbsoluteUrl("/getVerifyCode.action"), request);
	}

	/**
	 * 注册单位及管理员
	 */
	public RegUntilResponse regUntil(RegUntilRequest request) throws Exception {
		return RegUntilResponse.parse(getHandler().doPost(getAbsoluteUrl("/regUntil.action"), request).getData());
	}

	public void bindPush(BindPushRequest request) throws Exception {
		getHandler().doPost(getAbsoluteUrl("/bindPush.action"), request);
	}

	/**
	 * 检测更新，上送当前版本号
	 */
	public CheckUpdateResponse checkUpdate() throws Exception {
		String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		// The installed versionName is sent as packageversion.
		return CheckUpdateResponse.parse(getHandler().doPost(getAbsoluteUrl("/checkUpdate.action"), form("packageversion", version)).getData());
	}

	/**
	 * @return the content InputStream and the content length
	 */
	public List getDownloadFileInfo(String url) throws Exception {
		// Unlike the other calls, the URL is used as given without the base URL.
		return getHandler().doGetAttachmentStream(url);
	}

	/**
	 * @return null when the user has no attendance record
	 */
	public GetLastAttendResponse getLastAttend(String userId) throws Exception {
		return GetLastAttendResponse.parse(getHandler().doPost(getAbsoluteUrl("/getLastAttend.action"), form("userid", userId)).getData());
	}

	/**
	 * 考勤打卡
	 * @return 位置上报间隔（毫秒）
	 */
	public String attend(AttendRequest request) throws Exception {
		// optString gives "" when frequency is missing.
		return getHandler().doPost(getAbsoluteUrl("/attend.action"), request).getData().optString("frequency");
	}

	public GetAttendListResponse getAttendList(GetAttendListRequest request) throws Exception {
		return GetAttendListResponse.parse(getHandler().doPost(getAbsoluteUrl("/getAttendList.action"), request).getData());
	}

	/**
	 * 上报位置
	 * @return 当前考勤状态，2 表示已下班
	 */
	public int sendPosition(SendPositionRequest request) throws Exception {
		// optInt gives 0 when type is missing, so a missing state reads as 0.
		return getHandler().doPost(getAbsoluteUrl("/sendPosition.action"), request).getData().optInt("type");
	}

	public GetPostionResponse getPositionList(GetPostionRequest request) throws Exception {
		return GetPostionResponse.parse(getHandler().doPost(getAbsoluteUrl("/getPositionList.action"), request).getData());
	}

	public GetPostionResponse getTrackList(GetPostionRequest request) throws Exception {
		return GetPostionResponse.parse(getHandler().doPost(getAbsoluteUrl("/getTrackList.action"), request).getData());
	}

	public List<String> getAuthContacts(GetAuthContactsRequest request) throws Exception {
		return GetAuthContactsResponse.parse(getHandler().doPost(getAbsoluteUrl("/getAuthContacts.action"), request).getData());
	}

	public GetContactsResponse getContacts(GetContactsRequest request) throws Exception {
		// This is the only call made with GET, with its parameters carried in the URL.
		return GetContactsResponse.parse(getHandler().doGet(getAbsoluteUrl("/getContacts.action", request)).getData());
	}

	public GetMessageResponse getMessageList(GetMessageRequest request) throws Exception {
		// The list parsers do not read the kind of entry from the response, so each endpoint
		// passes its own type constant.
		return GetMessageResponse.parse(getHandler().doPost(getAbsoluteUrl("/getMessageList.action"), request).getData(), Constants.TYPE_MESSAGE);
	}

	public GetMessageResponse getMeetingList(GetMessageRequest request) throws Exception {
		return GetMessageResponse.parse(getHandler().doPost(getAbsoluteUrl("/getMeetingList.action"), request).getData(), Constants.TYPE_MEETING);
	}

	public GetMessageResponse getLogList(GetMessageRequest request) throws Exception {
		return GetMessageResponse.parse(getHandler().doPost(getAbsoluteUrl("/getLogList.action"), request).getData(), Constants.TYPE_LOG);
	}

	/**
	 * @return 图片地址，无图片时为空
	 */
	public String sendMessage(SendMessageRequest request) throws Exception {
		// Message-like requests send getForm(), which is built separately from the request object
		// used by the other calls.
		return getHandler().doPost(getAbsoluteUrl("/sendMessage.action"), request.getForm()).getData().optString("imageurl");
	}

	public String sendMeeting(SendMessageRequest request) throws Exception {
		return getHandler().doPost(getAbsoluteUrl("/sendMeeting.action"), request.getForm()).getData().optString("imageurl");
	}

	public String sendLog(SendLogRequest request) throws Exception {
		return getHandler().doPost(getAbsoluteUrl("/sendLog.action"), request.getForm()).getData().optString("imageurl");
	}

	public void replyMessage(ReplyRequest request) throws Exception {
		getHandler().doPost(getAbsoluteUrl("/replyMessage.action"), request);
	}

	public void replyLog(ReplyRequest request) throws Exception {
		getHandler().doPost(getAbsoluteUrl("/replyLog.action"), request);
	}

	/**
	 * 会议签到（"签到！"）与请假也是回复
	 */
	public void replyMeeting(ReplyRequest request) throws Exception {
		getHandler().doPost(getAbsoluteUrl("/replyMeeting.action"), request);
	}

	public String moveCar(MoveCarRequest request) throws Exception {
		return getHandler().doPost(getAbsoluteUrl("/moveCar.action"), request.getForm()).getData().optString("imageurl");
	}

	public void inviteUser(InviteUserRequest request) throws Exception {
		getHandler().doPost(getAbsoluteUrl("/inviteUser.action"), request);
	}

	/**
	 * @return 配置值（头像为图片地址）
	 */
	public String getUserConfig(GetUserConfigRequest request) throws Exception {
		return getHandler().doPost(getAbsoluteUrl("/getUserConfig.action"), request).getData().optString("value");
	}

	public void setUserConfig(SetUserConfigRequest request) throws Exception {
		getHandler().doPost(getAbsoluteUrl("/setUserConfig.action"), request.getForm());
	}

	/**
	 * 上传一份错误报告文件
	 */
	public void sendCrashReport(File report) throws Exception {
		// The report file is sent as a multipart part named report.
		MultipartEntity form = new MultipartEntity();
		form.addPart("report", new FileBody(report));
		getHandler().doPost(getAbsoluteUrl("/sendCrashReport.action"), form);
	}

	/**
	 * 获取服务管理实例；换了应用（如测试中）时重建会话和地址
	 */
	public static ServerManager getManager(Context context) {
		Context app = context.getApplicationContext();
		// A new application context drops the handler, and with it the login session, so login
		// must be repeated after the switch.
		if (manager.context != app) {
			manager.context = app;
			manager.handler = null;
			manager.baseURL = null;
		}
		return manager;
	}
}
