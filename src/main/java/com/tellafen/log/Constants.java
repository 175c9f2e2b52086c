/*
 * Shared codes for the app: module ids, boolean-like values, activity request codes, picker modes,
 * title kinds, result extra keys, alarm kinds, broadcast actions and record types. The same number
 * is reused across groups, so a value only has meaning together with the group it is compared
 * against.
 */
package com.tellafen.log;

public class Constants {

	// 模块标识
	public static final String MODEL_MESSAGE = "1";
	public static final String MODEL_LOG = "2";

	/**
	 * STRING_TRUE matches the literal "1" that ConfigActivity compares last_attend against.
	 */
	public static final String STRING_TRUE = "1";
	public static final String STRING_FALSE = "0";

	public static final int VALUE_TRUE = 1;
	public static final int VALUE_FALSE = 0;

	// 请求码
	public static final int REQUEST_CAMERA = 1; // 照相获取图片
	public static final int REQUEST_PICK_PICTURE = 2; // 本地图片
	public static final int REQUEST_CROP_PICTURE = 3; // 截剪头像
	public static final int REQUEST_CHOOSE_CONTACT = 4; // 选择联系人
	public static final int REQUEST_SHOW_MAP = 5; // 显示地图
	public static final int REQUEST_BROWSER = 6; // 网页

	// 运行模式
	public static final int MODE_DIAL = 1; // 拨号盘模式
	public static final int MODE_SINGLE = 2; // 单选模式
	public static final int MODE_GROUP = 3; // 复选模式

	// 主题标题加载类型
	public static final int TITLE_DEPT = 1; // 部门
	public static final int TITLE_CONTACT = 2; // 个门成员或联系人

	public static final String RESULT_USER_ID = "user_id";
	public static final String RESULT_USER_NAME = "user_name";
	public static final String RESULT_USER_IDS = "user_ids";
	public static final String RESULT_USER_NAMES = "user_names";

	// 闹钟类型
	public final static int ALARM_AUTOSIGN = 0x01; // 自动签到
	public final static int ALARM_NOTIFY = 0x02;

	public static final String PARAM_LATITUDE = "latitude";

	public static final String PARAM_LONGITUDE = "longitude";

	public static final String PARAM_MESSAGE = "message";

	// 广播事件的标识
	public static final String LOCATE_ACTION = "com.tellafen.log.locate";
	public static final String NOTIFY_ACTION = "com.tellafen.log.notify";
	public static final String PUSH_ACTION = "com.tellafen.log.push";

	// 新消息
	public static final int TYPE_NEW_MESSAGE = 0x01;

	// 类型
	public static final int TYPE_DEFAULT = 0x00;
	public static final int TYPE_ATTEND = 0x01; // 考勤
	public static final int TYPE_LOG = 0x02; // 日志
	public static final int TYPE_LOCATION = 0x03; // 位置
	public static final int TYPE_MESSAGE = 0x04; // 讯息
	public static final int TYPE_TRACK = 0x05; // 轨迹
	public static final int TYPE_MEETING = 0x06; // 会议

	// 通知标识
	public static final int TYPE_NOTIFICATION = 0x02;

	// 考勤类型上下班标识
	public static final int TYPE_CHECKIN = 0x01; // 上班
	public static final int TYPE_CHECKOUT = 0x02; // 下班
}
