/*
 * Builds the personal settings screen: a header with the user's avatar, name and department, and a
 * six-row menu whose rows open other screens, start an update check or toggle stored flags.
 * initLayout binds the views and fills configNames before initContent, which needs both for the
 * adapter and listeners. The avatar comes from a cached capture/head.jpg when it exists, otherwise
 * its URL is fetched in a background Task. Tapping the avatar offers camera or gallery,
 * onActivityResult sends either image on to cropping, and showPicture saves the cropped bitmap as
 * head.jpg, uploads it and updates the header. The photoPath field carries a path between these
 * steps.
 */
package com.tellafen.log;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellafen.log.controller.ImageController;
import com.tellafen.log.server.ServerManager;
import com.tellafen.log.server.request.GetUserConfigRequest;
import com.tellafen.log.server.request.SetUserConfigRequest;
import com.tellafen.log.task.Task;
import com.tellafen.log.task.TaskManager;
import com.tellafen.log.util.ConfigUtil;
import com.tellafen.log.util.FileManager;
import com.tellafen.log.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 个人设置页面
 * 
 */
@SuppressLint("SimpleDateFormat")
public class ConfigActivity extends BaseActivity {

	private ImageView headImage;

	private TextView userNameText;

	private TextView deptNameText;

	private ListView menuList;

	protected Dialog chooseDialog;

	/**
	 * The fourteen-digit timestamp pattern gives each camera capture a distinct file name down to
	 * the second.
	 */
	protected SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");;

	protected FileManager fileManager;

	protected ImageController imageController;

	/**
	 * Holds the camera target path between showChooseDialog and onActivityResult. showPicture then
	 * overwrites it with the head.jpg path, and its error handler deletes whatever file it names
	 * at that point.
	 */
	protected String photoPath;

	private String[] configNames;

	public static final String CHECK_UPDATE = "检测更新";

	public static final String CHANGE_PWD = "更改密码";

	public static final String SET_NOTIFICATION = "通知栏提醒";

	public static final String BUG_REPORT = "错误反馈";

	public static final String INVITE_NEW = "邀请新用户";

	public static final String ABOUT_US = "关于";

	@Override
	protected void initLayout() {
		super.initLayout();
		setContentView(R.layout.config);
		initTitle("个人设置");
		headImage = (ImageView) findViewById(R.id.iv_head);
		userNameText = (TextView) findViewById(R.id.tv_username);
		deptNameText = (TextView) findViewById(R.id.tv_deptname);
		menuList = (ListView) findViewById(R.id.lv_menu);
		// The order must match the positions in onItemClick: 0 update, 1 password, 4 invite, 5
		// about. Rows 2 and 3 carry checkboxes and fall into that switch's default toast when
		// tapped.
		configNames = new String[] { CHECK_UPDATE, CHANGE_PWD, SET_NOTIFICATION, BUG_REPORT, INVITE_NEW, ABOUT_US };
	}

	@Override
	protected void initContent() {
		super.initContent();
		// If the FileManager cannot be created, fileManager stays null, and the next line then
		// skips the cache and fetches the avatar from the server.
		try {
			fileManager = new FileManager(mContext);
		} catch (IOException e) {
			e.printStackTrace();
		}
		imageController = ImageController.getInstance(this);
		// This is the same file showPicture writes after a successful upload, so later visits show
		// the local copy without a request.
		File file = fileManager == null ? null : new File(fileManager.getFilePath("capture", "head.jpg"));
		if (file != null && file.exists()) {
			Bitmap bitmap = imageController.decodeFile(file, 200);
			Drawable drawable = new BitmapDrawable(bitmap);
			headImage.setImageDrawable(drawable);
			headImage.setScaleType(ImageView.ScaleType.FIT_START);
		} else {
			// Asks the server for the "head" setting of the current user and passes the returned
			// URL, the header view and the icon_head resource to imageController once the task
			// succeeds.
			TaskManager.getManager().submit(new Task() {
				private String url;

				@Override
				protected int doBackground() throws Exception {
					GetUserConfigRequest form = new GetUserConfigRequest();
					form.setUserID(mApplication.getUserID());
					form.setKey("head");
					url = ServerManager.getManager(mContext).getUserConfig(form);
					return RESULT_SUCCESS;
				}

				@Override
				protected void onSuccess() {
					imageController.displayImage(url, headImage, R.drawable.icon_head);
				}
			});
		}
		userNameText.setText(mApplication.getFullName());
		deptNameText.setText(mApplication.getDeptName());
		menuList.setAdapter(new ItemAdapter());
		headImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showChooseDialog();
			}
		});
		menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// intent stays null for rows that act in place, so only rows that open a screen
				// get the slide animation.
				Intent intent = null;
				switch (position) {
				case 0:// 检测更新
					TaskManager.getManager().submit(new CheckUpdateTask(false));
					break;
				case 1:// 更改密码
					intent = new Intent(mContext, ConfigPasswordActivity.class);
					break;
				case 4:// 邀请新用户
					intent = new Intent(mContext, InviteActivity.class);
					break;
				case 5:// 关于
					intent = new Intent(mContext, ConfigAboutActivity.class);
					break;
				default:
					Toast.makeText(mContext, "此功能正在开发，敬请期待！", Toast.LENGTH_LONG).show();
					break;
				}
				if (intent != null) {
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}
			}
		});
	}

	/**
	 * Only bt_quit is handled. Logout is refused while the stored last_attend value is "1"; a
	 * missing value compares false and does not block it.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_quit:
			String lastAttend = ConfigUtil.getString(mContext, "config", "last_attend");
			if ("1".equals(lastAttend)) {
				Toast.makeText(mContext, "您现在正在打卡上班，请先打卡下班再退出登录。", Toast.LENGTH_LONG).show();
				break;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle("提示");
			builder.setMessage("您确定要退出吗？");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Logs out first, then closes the open screens, then starts login, so the
					// login screen is left as the only one.
					mApplication.logout();
					mApplication.finishAllActivity(); // 销毁所有的activity页面
					Intent intent = new Intent(mContext, LoginActivity.class);
					startActivity(intent);
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
			break;
		}
	}

	/**
	 * The dialog is built once and reused. Its listener reads fields at click time, so each
	 * capture gets a fresh photoPath.
	 */
	protected void showChooseDialog() {
		if (chooseDialog == null) {

			chooseDialog = new AlertDialog.Builder(mContext).setTitle("请选择")
					.setItems(new String[] { "拍照", "本地图片" }, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								String fileName = formatter.format(new Date());
								String filePath = fileManager.getFolderPath("capture");
								// Example: the capture folder path + "/pic_" + a fourteen-digit
								// timestamp + ".png".
								photoPath = filePath + "/pic_" + fileName + ".png";
								imageController.beginCapture(photoPath);
								break;
							case 1:
								imageController.beginAddUriAttachment("image/*");
								break;
							default:
								break;
							}
						}
					}).setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							// Acts only on the back key's release and only while the header has no
							// drawable. Returning false leaves the key unconsumed, so the dialog's
							// default back handling still runs.
							if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
								if (headImage.getDrawable() == null) {
									confirmQuit();
								}
							}
							return false;
						}
					}).create();
		}
		chooseDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The camera and gallery results both lead to a crop. The crop result ignores resultCode,
		// so showPicture's null checks are what stop a crop that returned no data.
		switch (requestCode) {
		case Constants.REQUEST_CAMERA: // 拍照
			// Only the camera's RESULT_OK goes on (UpdateActivity answers request 1 with 1), and only if
			// the camera actually wrote the file.
			if (resultCode == RESULT_OK) {
				try {
					File pic = new File(photoPath);
					if (pic.exists()) {
						imageController.beginCrop(Uri.fromFile(pic));
					}
				} catch (Exception e) {
					Toast.makeText(mContext, "无法获取照片，请使用其他照相程序", Toast.LENGTH_LONG).show();
				}
			}
			break;
		case Constants.REQUEST_PICK_PICTURE: // 选择本地图片
			// A gallery pick needs a non-cancelled result that carries data, whose URI is then
			// handed to the crop.
			if (resultCode != RESULT_CANCELED && data != null) {
				imageController.beginCrop(data.getData());
			}
			break;
		case Constants.REQUEST_CROP_PICTURE: // 剪切图片
			showPicture(data);
			break;
		default:
			break;
		}
	}

	/**
	 * Expects the cropped bitmap under the "data" extra. Missing data or extras means nothing
	 * happens and no task is submitted.
	 */
	protected void showPicture(Intent data) {
		if (data != null) {
			final Bundle extras = data.getExtras();
			if (extras != null) {

				TaskManager.getManager().submit(new Task() {
					private Bitmap photo;

					@Override
					protected void onBegin() {
						startLoading("设置中，请稍候...");
					}

					@Override
					protected int doBackground() throws Exception {
						photo = (Bitmap) extras.getParcelable("data");
						// Rebinding photoPath before compressing means a later failure deletes
						// head.jpg, so a half-saved avatar is not picked up as the cache by
						// initContent.
						photoPath = fileManager.getFilePath("capture", "head.jpg");
						imageController.compress(photo, photoPath);

						SetUserConfigRequest form = new SetUserConfigRequest();
						form.setUserid(mApplication.getUserID());
						form.setKey("head");
						form.setAttachment(photoPath);
						form.setDescription("用户头像");

						ServerManager.getManager(mContext).setUserConfig(form);
						return RESULT_SUCCESS;
					}

					@Override
					protected void onSuccess() {
						// The loading indicator is stopped on both the success and the exception
						// path, since onBegin started it.
						stopLoading();
						Drawable drawable = new BitmapDrawable(photo);
						headImage.setImageDrawable(drawable);
						headImage.setScaleType(ImageView.ScaleType.FIT_START);
						Toast.makeText(mContext, "设置成功！", Toast.LENGTH_LONG).show();

						imageController.removeHeadImage(mApplication.getUserID());
					}

					@Override
					protected void onException(Exception ex) {
						stopLoading();
						// 删除临时文件
						File file = new File(photoPath);
						if (file.exists()) {
							file.delete();
						}
						showErrorTip(ex);
					}
				});
			}
		}
	}

	/**
	 * Rows are recycled, so every branch resets the checkbox visibility, and the two toggle
	 * branches also reset its listener and checked state.
	 */
	class ItemAdapter extends ArrayAdapter<String> {

		public ItemAdapter() {
			super(mContext, R.layout.config_item, configNames);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (convertView == null) {
				row = getLayoutInflater().inflate(R.layout.config_item, null);
			}

			TextView name = (TextView) row.findViewById(R.id.tv_name);
			name.setText(configNames[position]);
			CheckBox switchButton = (CheckBox) row.findViewById(R.id.cb_switch);

			if (SET_NOTIFICATION.equals(name.getText())) {
				// The old listener is cleared before setChecked, so restoring a stored value on a
				// recycled row cannot fire a listener left over from that row's previous use.
				switchButton.setOnCheckedChangeListener(null);
				switchButton.setVisibility(View.VISIBLE);
				String showNotification = ConfigUtil.getString(mContext, "config", "show_notification");
				// When nothing is stored yet, the checkbox keeps whatever checked state the
				// inflated or recycled view already had.
				if (!StringUtil.isNullOrEmpty(showNotification)) {
					switchButton.setChecked(Boolean.parseBoolean(showNotification));
				}
				switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Stored as the string "true" or "false", which Boolean.parseBoolean reads
						// back when the row is bound again.
						ConfigUtil.putString(mContext, "config", "show_notification", isChecked + "");
					}
				});
			} else if (BUG_REPORT.equals(name.getText())) {
				switchButton.setOnCheckedChangeListener(null);
				switchButton.setVisibility(View.VISIBLE);
				String bugReport = ConfigUtil.getString(mContext, "config", "bug_report");
				// Falls back to the application property "bug_report". parseBoolean returns false
				// for null or any text other than "true" in any letter case.
				if (StringUtil.isNullOrEmpty(bugReport)) {
					bugReport = mApplication.getProperty("bug_report");
				}
				switchButton.setChecked(Boolean.parseBoolean(bugReport));
				switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						ConfigUtil.putString(mContext, "config", "bug_report", isChecked + "");
					}
				});
			} else {
				switchButton.setVisibility(View.GONE);
			}

			ImageView arrowRight = (ImageView) row.findViewById(R.id.iv_arrow_right);
			// The update row keeps its arrow space as INVISIBLE, the toggle rows drop it with
			// GONE, and all other rows show the arrow.
			if (CHECK_UPDATE.equals(name.getText())) {
				arrowRight.setVisibility(View.INVISIBLE);
			} else if (SET_NOTIFICATION.equals(name.getText()) || BUG_REPORT.equals(name.getText())) {
				arrowRight.setVisibility(View.GONE);
			} else {
				arrowRight.setVisibility(View.VISIBLE);
			}

			return row;
		}
	}
}
