/*
 * Hosts two log-list screens as embedded activities inside a FrameLayout and switches between them
 * from a bottom toolbar of buttons. onCreate binds the views and animations, then initContent
 * shows the first tab and runs a task whose result decides whether the toolbar is shown at all.
 * switchActivity starts the embedded activity for a tab index, slides the old and new views, and
 * passes to switchTab, which keeps preIndex and btnPre as the shared record of the current tab.
 * Failures are shown through showErrorTip, which adds one reusable banner to the main layout the
 * first time it is needed.
 */
package com.tellafen.log;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tellafen.log.task.Task;
import com.tellafen.log.task.TaskManager;
import com.tellafen.log.util.StringUtil;

/**
 * 日志列表
 */
public class LogMainActivity extends ActivityGroup implements View.OnClickListener {

	/**
	 * Decor view of the embedded activity now in the container; it is null until the first switch,
	 * which is how that first switch skips the animation.
	 */
	private View currentView;

	private App mApplication;
	
	protected Context mContext;

	protected View errorTipView;

	private LinearLayout toolBar;

	private FrameLayout container;

	/**
	 * Ids under which LocalActivityManager keeps each embedded activity; actions, classes and the
	 * toolbar's child order must share the same index, 0 for self and 1 for team.
	 */
	private final String TAB_SELF = "com.tellafen.log.logself";
	private final String TAB_TEAM = "com.tellafen.log.logteam";
	private final int FIRST = 0;
	private final int SECOND = 1;
	
	private final String actions[] = new String[] { TAB_SELF, TAB_TEAM };

	private final Class[] classes = new Class[] {
			LogListSelfActivity.class,
			LogListTeamActivity.class};
	
	private Button selfButton;
	private Button teamButton;
	
	private Animation leftAnimOut;
	private Animation leftAnimIn;
	private Animation rightAnimOut;
	private Animation rightAnimIn;
	
	/**
	 * Starts at 0, so the first switchActivity(FIRST) gets past the guard only because the
	 * container is still empty.
	 */
	private int preIndex ;//上次显示的页面
	private Button btnPre ;//上次点击的按钮

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.log_main);

		// initLayout must run first, because switchActivity reads the container, toolBar and the
		// animations it sets.
		initLayout();
		initContent();
	}

	/**
	 * 初始化所有的控件
	 */
	@SuppressWarnings("deprecation")
	protected void initLayout() {
		
		container = (FrameLayout) findViewById(R.id.main_container);
		toolBar = (LinearLayout) findViewById(R.id.bottom_layout);

		selfButton = (Button) findViewById(R.id.bt_self);
		selfButton.setOnClickListener(this);
		teamButton = (Button) findViewById(R.id.bt_team);
		teamButton.setOnClickListener(this);
		
		leftAnimOut = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		leftAnimIn = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
		rightAnimOut = AnimationUtils.loadAnimation(this, R.anim.push_right_out);
		rightAnimIn = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
	}

	/**
	 * 初始化其他数据
	 */
	@SuppressWarnings("deprecation")
	protected void initContent() {
		//默认显示  我的日志
		switchActivity(FIRST);
		
		mApplication = (App) getApplicationContext();

		final Task task = new Task() {
			private String authContactStr;

			@Override
			protected int doBackground() throws Exception {
				this.authContactStr = mApplication.getAuthContactStr(Constants.TYPE_LOG);
				return RESULT_SUCCESS;
			}

			@Override
			protected void onSuccess() {
				super.onSuccess();
				String userId = mApplication.getUserID();
				// The toolbar, and with it the way to the team tab, is hidden when no auth contact
				// comes back or it equals the user's own id; e.g. userId "42" with authContactStr
				// "42" hides it, while "43" shows it.
				if (StringUtil.isNullOrEmpty(this.authContactStr) || userId.equals(this.authContactStr)) {
					LogMainActivity.this.toolBar.setVisibility(View.GONE);
				} else {
					LogMainActivity.this.toolBar.setVisibility(View.VISIBLE);
				}
			}

			@Override
			protected void onException(Exception e) {
				super.onException(e);
				// A failed lookup leaves the toolbar as it is and shows the exception message, or
				// the default text if that message is empty.
				LogMainActivity.this.showErrorTip(e.getMessage());
			}
		};

		TaskManager.getManager().submit(task);

	}
	
	private void switchActivity(int index) {
		
		// Clicking the tab already shown does nothing; e.g. preIndex 1 and index 1 with a view
		// present skips all the work.
		if (preIndex != index || container.getChildCount() <= 0) {
			// The button is taken by position, so the toolbar's children must stay in the same
			// order as classes and actions.
			Button btnNow = (Button) toolBar.getChildAt(index);
			Intent intent = new Intent(mContext, classes[index]);
			LocalActivityManager manager = getLocalActivityManager();
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			Window window = manager.startActivity(actions[index], intent);
			View view = window.getDecorView();

			// 第一次启动，显示默认的tab 无动画
			if (currentView != null) {
				// Moving to a higher index (0 to 1) plays the left pair, and moving back (1 to 0)
				// plays the right pair.
				if (preIndex < index) {
					currentView.startAnimation(leftAnimOut);
					view.startAnimation(leftAnimIn);
				} else {
					currentView.startAnimation(rightAnimOut);
					view.startAnimation(rightAnimIn);
				}
			}
			// Only one embedded view is attached at a time; the old one is dropped before the new
			// one is added.
			container.removeAllViews();
			container.addView(view, FrameLayout.LayoutParams.FILL_PARENT,
					FrameLayout.LayoutParams.FILL_PARENT);
			// switchTab overwrites preIndex, so it has to run after the direction check above.
			switchTab(index, btnNow);
			currentView = view;
		}
	}

	private void switchTab(int index, Button btnNow) {

		// btnPre is null only before the first switch, when no previous button needs restoring.
		if (btnPre != null) {
			btnPre.setTextColor(0xFFCCCCCC);
			btnPre.setBackgroundResource(R.drawable.btn_bottom_selector);
		}

		preIndex = index;
		btnPre = btnNow;
		btnNow.setTextColor(0xFF000000);
		btnNow.setBackgroundResource(R.drawable.btn_bottom_pressed);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Menu and back keys are passed to the embedded activity now shown; the group's own
		// handling still runs afterwards through super.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			
			this.getLocalActivityManager().getCurrentActivity().openOptionsMenu();
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.getLocalActivityManager().getCurrentActivity().onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_self:
			switchActivity(FIRST);
			break;
		case R.id.bt_team:
			switchActivity(SECOND);
			break;
		default:
			break;
		}
	}

	/**
	 * 异常错误的展示
	 */
	public void showErrorTip(String message) {
		// The banner is inflated and attached to main_layout once; later calls reuse the same view
		// and only replace its text.
		if (errorTipView == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			errorTipView = inflater.inflate(R.layout.error_tip, null);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT, 1);

			ImageView closeView = (ImageView) errorTipView.findViewById(R.id.iv_close);

			closeView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					errorTipView.startAnimation(AnimationUtils.loadAnimation(
									LogMainActivity.this.mContext,
									R.anim.alpha_out));
					// Hidden rather than removed, so the next call can show it again.
					errorTipView.setVisibility(View.GONE);
				}
			});

			errorTipView.setLayoutParams(params);
			ViewGroup mainLayout = (ViewGroup) findViewById(R.id.main_layout);
			mainLayout.addView(errorTipView);
		}
		TextView messageText = (TextView) errorTipView
				.findViewById(R.id.tv_error_message);
		if (StringUtil.isNullOrEmpty(message)) {
			messageText.setText("服务器繁忙，请稍候再试");
		} else {
			messageText.setText(message);
		}

		errorTipView.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.alpha_in));
		errorTipView.setVisibility(View.VISIBLE);
	}

}
