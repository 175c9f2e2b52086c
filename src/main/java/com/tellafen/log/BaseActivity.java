/*
 * Base class for the app's screens, giving them a shared start-up order, title bar, empty-data
 * view, quit handling, loading dialog, error tip and update check. onCreate registers the activity
 * with the App instance and then calls the initLayout and initContent hooks, which subclasses
 * override to set their content view and fill it. initTitle, initEmptyView and the error tip look
 * up fixed ids such as tv_title, iv_back, empty_layout and main_layout in that view. BACK and the
 * title's back icon both go through confirmQuit. CheckUpdateTask queries the server and, if a
 * newer version exists, starts UpdateActivity, whose result returns through onActivityResult.
 */
package com.tellafen.log;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.baidu.location.BDLocation;
import com.tellafen.crypto.Provider;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.config.CryptoConfig;
import com.tellafen.crypto.config.CryptoConfigFactory;
import com.tellafen.crypto.enroll.OnlineException;
import com.tellafen.crypto.exception.CryptoException;
import com.tellafen.crypto.util.LogUtil;
import com.tellafen.log.server.ServerManager;
import com.tellafen.log.server.response.CheckUpdateResponse;
import com.tellafen.log.task.Task;
import com.tellafen.log.util.StringUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 所有activity的基类
 * 封装了一些常用的方法和组件
 */
public class BaseActivity extends Activity {

	/**
	 * Set to this activity in onCreate; used for dialogs, inflating, the network check, crypto
	 * setup and the update task.
	 */
	protected Context mContext;
	// 应用实例
	protected App mApplication;
	// 右侧按钮
	protected ImageView rightButton;
	// 左侧按钮
	protected ImageView leftButton;
	// 是否提示确认退出的判断，为true时，调用confirmQuit方法时，先会弹出提示框
	protected boolean confirmQuit;
	// 是否开启退出时的退出动画，为true时，退出时界面会伴随滑出的动画
	protected boolean animationQuit;
	// 提示框自定义内容
	protected String confirmQuitMessage;
	// 数据为空时显示的界面
	protected RelativeLayout emptyLayout;
	// 显示数据为空的文字
	protected TextView emptyText;
	// 显示数据为空的图标
	protected ImageView emptyImage;
	// 显示数据为空时的提示箭头
	protected ImageView emptyArrow;
	// 进度框组件
	protected ProgressDialog mLoadingDialog;
	// 错误提示界面
	protected View errorTipView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;

		// Defaults for every screen: back quits at once with no slide. Subclasses change these in
		// their hooks, which run after this point, as ConfigAboutActivity does with animationQuit.
		confirmQuit = false;
		animationQuit = false;
		confirmQuitMessage = getString(R.string.confirmQuit);
		mApplication = (App) getApplicationContext();
		// Registered before the hooks run; confirmQuit later calls finishActivity on this same App
		// instance.
		mApplication.pushActivity(this);

		// 初始化布局
		initLayout();

		// 初始化内容
		initContent();
	}

	// 初始化布局
	protected void initLayout() {
	}

	// 初始化内容
	protected void initContent() {
	}

	/**
	 * Title only; passing 0 for both resource ids hides the right and left buttons.
	 */
	protected void initTitle(String title) {
		initTitle(title, 0, 0);
	}

	// 初始化标题栏，只有一个功能按钮（显示在右侧）和返回按钮
	protected void initTitle(String title, int rightResId) {
		initTitle(title, rightResId, 0);
	}

	// 初始化标题栏
	protected void initTitle(String title, int rightResId, int leftResId) {
		// 标题
		TextView titleView = (TextView) findViewById(R.id.tv_title);
		// tv_title and iv_back are used without a null check, so any layout that calls initTitle
		// must contain both.
		titleView.setText(title);

		// 返回键
		ImageView exitImage = (ImageView) findViewById(R.id.iv_back);
		exitImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmQuit();
			}
		});

		// 右侧按钮，如果资源ID为0，则隐藏
		rightButton = (ImageView) findViewById(R.id.iv_right);
		// The null check lets a layout leave out the right icon entirely.
		if (rightButton != null) {
			if (rightResId != 0) {
				rightButton.setVisibility(View.VISIBLE);
				rightButton.setImageResource(rightResId);
				// The listener forwards each click to onRightBtnClicked, which subclasses
				// override.
				rightButton.setOnClickListener(getRightButtonListener());
			} else {
				rightButton.setVisibility(View.GONE);
			}
		}

		// 左侧按钮，如果资源ID为0，则隐藏
		leftButton = (ImageView) findViewById(R.id.iv_left);
		if (leftButton != null) {
			if (leftResId != 0) {
				leftButton.setVisibility(View.VISIBLE);
				leftButton.setImageResource(leftResId);
				leftButton.setOnClickListener(getLeftButtonListener());
			} else {
				leftButton.setVisibility(View.GONE);
			}
		}
	}

	// 通知推送插件Activity的恢复与暂停
	@Override
	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(getApplicationContext());
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(getApplicationContext());
	}

	// 设置数据为null时的图片、文字和提示框的显示内容
	protected void initEmptyView(int imageResId, String emptyString,
			boolean showArraw) {

		// Must run after setContentView with a layout holding all four empty-view ids; the image
		// and text are always set, while showArraw only toggles the arrow.
		emptyLayout = (RelativeLayout) findViewById(R.id.empty_layout);
		emptyImage = (ImageView) findViewById(R.id.iv_empty);
		emptyArrow = (ImageView) findViewById(R.id.iv_arrow);
		emptyText = (TextView) findViewById(R.id.tv_empty);
		emptyImage.setImageResource(imageResId);
		emptyText.setText(emptyString);

		if (showArraw) {
			emptyArrow.setVisibility(View.VISIBLE);
		} else {
			emptyArrow.setVisibility(View.GONE);
		}
	}

	// 显示数据列表
	protected void showList() {
	}

	// 显示数据为空时页面
	protected void showEmptyView() {
	}

	// 重载的退出事件，返回键调用时，先提示用户是否确认退出
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// BACK is always consumed here, so the default finish never runs; the tab group relies on
		// this true result to stop its own handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			confirmQuit();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	// 根据确认退出标识符，提示用户确认退出，否则直接退出
	protected void confirmQuit() {
		// With confirmQuit set, the screen closes only from the dialog's confirm button; cancel
		// just dismisses the dialog.
		if (confirmQuit) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(confirmQuitMessage);
			builder.setTitle("提示");
			builder.setPositiveButton("确认",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();

							// Called right after finish so the closing screen slides out to the
							// right.
							if (animationQuit) {
								overridePendingTransition(
										R.anim.push_right_in,
										R.anim.push_right_out);
							}
						}
					});
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			builder.create().show();
		} else {
			// Without confirmation the App instance is asked to finish instead of calling finish()
			// here; the slide still applies when animationQuit is set.
			mApplication.finishActivity();

			if (animationQuit) {
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
			}
		}
	}

	// 初始化客户端配置文件，获取Provider管理者
	protected ProviderManager getProviderManager() throws CryptoException,
			IOException {
		LogUtil.setLevel(0);
		// Builds the crypto manager: reads the crypto.xml asset into a config, adds each provider
		// it creates in list order, then initializes, resets and attaches the context in that
		// order. An IOException from opening the asset goes to the caller.
		ProviderManager pm = ProviderManager.Factory.getInstance(mContext);

		CryptoConfig config = CryptoConfigFactory.getInstance(mContext)
				.create(mContext, mContext.getAssets().open("crypto.xml"));
		List<Provider> providers = config.createProviders();

		for (int i = 0; i < providers.size(); i++) {
			pm.addProvider(providers.get(i));
		}
		pm.initialize();
		pm.reset();
		pm.setContext(mContext);


		return pm;
	}

	// 显示正在执行提示框
	protected void startLoading(String msg) {
		// Kept in a field so stopLoading can cancel it; stopLoading only reaches the dialog from
		// the latest call.
		mLoadingDialog = ProgressDialog.show(mContext, "提示", msg);
	}

	// 隐藏正在执行的提示框
	protected void stopLoading() {
		// 后台任务中调用时转到界面线程，排在显示提示框之后
		if (Looper.myLooper() != Looper.getMainLooper()) {
			runOnUiThread(new Runnable() {
				public void run() {
					stopLoading();
				}
			});
			return;
		}
		// On the main thread the stored dialog is cancelled; startLoading must have run first, as
		// the field is otherwise null.
		mLoadingDialog.cancel();
	}

	/**
	 * 检测地址的有效性
	 * @param location 地址对象
	 * @return 检验失败，返回错误消息；检验通过返回null
	 */
	public String checkAddress(BDLocation location) {
		// 检验地址的有效性，判断是否成功获取地址
		return ((location == null)||StringUtil.isNullOrEmpty(location.getAddrStr()))
				?(checkNetwork()?"获取地理位置失败，请检测网络连接是否正常。\n若网络正常，请查看您手机上安装的安全软件(LBE，360等)，并将【移动办公】获取地理位置信息的权限设置为“允许”。"
						:"无法连接服务器，请检测您的网络状态，并重新尝试"):null;
	}

	// 显示错误提示框
	public void showErrorTip(final String message) {
		// 后台任务中调用时转到界面线程显示
		if (Looper.myLooper() != Looper.getMainLooper()) {
			runOnUiThread(new Runnable() {
				public void run() {
					showErrorTip(message);
				}
			});
			return;
		}
		// The tip view is inflated and added to main_layout only once; later calls reuse it,
		// change the text and fade it in again.
		if (errorTipView == null) {
			errorTipView = LayoutInflater.from(mContext).inflate(
					R.layout.error_tip, null);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			// Any non-zero subject turns the rule on, so the tip is centered in the parent.
			params.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
			ImageView closeView = (ImageView) errorTipView
					.findViewById(R.id.iv_close);
			closeView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Closing fades the tip out and hides it but leaves it attached, ready for the
					// next call.
					errorTipView.startAnimation(AnimationUtils.loadAnimation(
							mContext, R.anim.alpha_out));
					errorTipView.setVisibility(View.GONE);
				}
			});
			errorTipView.setLayoutParams(params);
			ViewGroup mainLayout = (ViewGroup) findViewById(R.id.main_layout);
			mainLayout.addView(errorTipView);
		}

		// 显示提示文字
		TextView messageText = (TextView) errorTipView
				.findViewById(R.id.tv_error_message);
		// A null or empty message falls back to a generic server-busy text, so an exception with
		// no message still shows a tip.
		if (StringUtil.isNullOrEmpty(message)) {
			messageText.setText("服务器繁忙，请稍候再试");
		} else {
			messageText.setText(message);
		}

		errorTipView.startAnimation(AnimationUtils.loadAnimation(mContext,
				R.anim.alpha_in));
		errorTipView.setVisibility(View.VISIBLE);
	}

	// 显示错误提示框重载，如果是CryptoException类型的错误，则需要从其特有的getDetailMessage方法中获取错误消息
	public void showErrorTip(Exception e) {
		if (e instanceof CryptoException) {
			showErrorTip(((CryptoException) e).getDetailMessage());
		} else {
			showErrorTip(e.getMessage());
		}
	}

	// 按给定格式获取当前时间
	protected String getNowDate(String regex) {
		Date d = new Date();
		// The argument is a SimpleDateFormat pattern, not a regular expression; an invalid pattern
		// throws IllegalArgumentException.
		SimpleDateFormat sdf = new SimpleDateFormat(regex);
		return sdf.format(d);
	}

	// 搜索事件...
	public void startSearch(String contactId, String contactName) {
		// 需要在子类中重写
	}

	// 清空搜索事件...
	public void clearSearch() {
		// 需要在子类中重写
	}

	// 日期选择...
	public void onDateSelected() {
		// 需要在子类中重写
	}

	// 左键点击事件...
	public void onLeftBtnClicked() {
		// 需要在子类中重写
	}

	// 右键点击事件...
	public void onRightBtnClicked() {
		// 需要在子类中重写
	}

	// 获取左侧按钮的监听
	public View.OnClickListener getLeftButtonListener() {
		// A new listener each call; it calls the hook at click time, so a subclass override takes
		// effect.
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onLeftBtnClicked();
			}
		};
	}

	// 获取右侧按钮监听
	public View.OnClickListener getRightButtonListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRightBtnClicked();
			}
		};
	}

	// 检测当前网络状态
	public boolean checkNetwork() {
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network yields null and counts as offline; checkAddress uses this result to
		// choose its failure text.
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetInfo != null && activeNetInfo.isAvailable();
	}

	// 重载方法，用于处理从UpdateActivity中返回的信息
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Acts only on update results that carry data: with forceFinish true nothing is shown,
		// otherwise a non-empty errorMessage extra appears as a long toast.
		if (requestCode == UpdateActivity.REQUEST_UPDATE) {
			if (data != null) {
				if (resultCode == UpdateActivity.RESULT_SUCCESS) {
					boolean forceFinish = data.getBooleanExtra("forceFinish",
							false);
					if (!forceFinish) {
						String errorMessage = data.getStringExtra("errorMessage");
						if (errorMessage != null && !"".equals(errorMessage)){
							Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}

	// 封装检测更新的异步任务类
	protected class CheckUpdateTask extends Task {

		private CheckUpdateResponse response;
		/**
		 * When true, no progress dialog and no success or failure toasts are shown; the error tip
		 * from doBackground still appears.
		 */
		private boolean background;	// 是否需要后台执行

		public CheckUpdateTask(boolean background) {
			this.background = background;
		}

		@Override
		protected void onBegin() {
			if (!background) {
				startLoading("正在检测更新，请稍候...");
			}
		}

		@Override
		protected int doBackground() throws Exception {
			try {
				// Kept in a field because onSuccess reads it to decide whether to start
				// UpdateActivity.
				response = ServerManager.getManager(mContext).checkUpdate();
			} catch (Exception e) {
				// 检测更新的错误只显示给用户
				if (!background) {
					// stopLoading and showErrorTip both post to the UI thread when called off it,
					// so they can be called from here.
					stopLoading();
				}
				showErrorTip(e.getMessage());
				return RESULT_ERROR;
			}

			return RESULT_SUCCESS;
		}

		@Override
		protected void onSuccess() {
			if (!background) {
				stopLoading();
			}
			// An isUpdate value of 1 starts UpdateActivity with the force flag, download link and
			// description; its result comes back to onActivityResult under REQUEST_UPDATE.
			if (response.getIsUpdate() == 1) {
				// 有新版本，启动从服务器上获取更新包的活动
				Intent updateIntent = new Intent(mContext,
						UpdateActivity.class);
				updateIntent.putExtra("forceFinish",
						response.getForceUpdate());
				updateIntent.putExtra("downloadUrl",
						response.getDownloadURL());
				updateIntent.putExtra("description",
						response.getDescription());
				startActivityForResult(updateIntent, UpdateActivity.REQUEST_UPDATE);
			} else {
				// Only a foreground check reports that the app is already current.
				if (!background) {
					Toast.makeText(mContext, "当前程序已经是最新版本！",
							Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		protected void onError(int errno, String message) {
			if (!background) {
				stopLoading();
				Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onException(Exception e) {
			e.printStackTrace();
			// An OnlineException's detail text is preferred over the plain message; either is
			// prefixed and handed to publishError with code 0.
			if (e instanceof OnlineException) {
				publishError(0, "出现错误：" + ((OnlineException) e).getDetailMessage());
			} else {
				publishError(0, "出现错误：" + e.getMessage());
			}
		}
	}
}
