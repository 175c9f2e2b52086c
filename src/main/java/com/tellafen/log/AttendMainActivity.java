/*
 * Hosts two child activities inside one group screen and swaps between them from a bottom toolbar
 * of two buttons. onCreate loads the layout, wires both buttons to onClick, preloads four slide
 * animations, then shows the first tab. Each switch starts or resumes the child through the
 * group's local activity manager and puts that child's window view in the frame container. The new
 * view slides in from the side the user is moving toward, and the toolbar buttons are restyled.
 * preIndex, btnPre and currentView together record the tab on screen, and MENU and BACK presses go
 * to whichever child is current.
 */
package com.tellafen.log;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class AttendMainActivity extends ActivityGroup implements
		View.OnClickListener {

	/**
	 * Toolbar button of the tab on screen, restyled back to normal when another tab is chosen;
	 * null until the first switch.
	 */
	private Button btnPre;
	/**
	 * Index of the tab on screen; it starts at 0, so the first call with FIRST passes the guard in
	 * switchActivity only because the container is still empty.
	 */
	private int preIndex;

	protected final String ISLOGIN = "isLogin";
	protected final int LOGINED = 1;
	protected final int NOLOGIN = 0;

	private FrameLayout container;
	private View currentView;
	private LinearLayout toolBar;

	private Button attendButton;
	private Button queryButton;

	private final String TAB_ATTEND = "com.tellafen.log.attend";
	private final String TAB_QUERY = "com.tellafen.log.query";

	private final int FIRST = 0;
	private final int SECOND = 1;

	private Animation leftAnimOut;
	private Animation leftAnimIn;
	private Animation rightAnimOut;
	private Animation rightAnimIn;

	/**
	 * Intent actions by tab index; the order must match the toolbar's children, since
	 * switchActivity takes the button with toolBar.getChildAt(now) and the action with
	 * actions[now].
	 */
	private final String[] actions = new String[] { TAB_ATTEND, TAB_QUERY };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.attend_main);

		initLayout();
		initContent();
	}

	protected void initLayout() {
		container = (FrameLayout) findViewById(R.id.main_container);
		toolBar = (LinearLayout) findViewById(R.id.bottom_layout);

		attendButton = (Button) findViewById(R.id.bt_attend);
		attendButton.setOnClickListener(this);

		queryButton = (Button) findViewById(R.id.bt_query);
		queryButton.setOnClickListener(this);

		leftAnimOut = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		leftAnimIn = AnimationUtils.loadAnimation(this, R.anim.push_left_in);

		rightAnimOut = AnimationUtils
				.loadAnimation(this, R.anim.push_right_out);
		rightAnimIn = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
	}

	protected void initContent() {
		switchActivity(FIRST);
	}

	private void switchActivity(int now) {
		// Skips all work when the chosen tab is already shown, e.g. tapping the attend button
		// while tab 0 is displayed does nothing.
		if (preIndex != now || container.getChildCount() <= 0) {
			Button btnNow = (Button) toolBar.getChildAt(now);

			Intent intent = new Intent(actions[now]);

			LocalActivityManager lam = getLocalActivityManager();
			// With SINGLE_TOP and the same id string, a child already running under that id
			// receives the intent instead of being recreated.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			View view = lam.startActivity(actions[now], intent).getDecorView();

			BaseActivity activity = (BaseActivity) lam.getActivity(actions[now]);

			// No animation on the first switch, as nothing is shown yet; a move to a higher index
			// slides left (0 to 1), a move back slides right (1 to 0).
			if (currentView != null) {
				if (preIndex < now) {
					currentView.startAnimation(leftAnimOut);
					view.startAnimation(leftAnimIn);
				} else {
					currentView.startAnimation(rightAnimOut);
					view.startAnimation(rightAnimIn);
				}
			}

			// The frame holds only one child view, so the old tab's view is removed before the new
			// one is added.
			container.removeAllViews();
			container.addView(view, FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT);
			switchTab(now, btnNow);
			// Stored after the animations start, so the next switch slides this view out.
			currentView = view;
		}
	}

	/**
	 * Greys out the previous button and resets its background, then marks the given button black
	 * and pressed and records it and its index as the current tab.
	 */
	private void switchTab(int index, Button btn) {
		if (btnPre != null) {
			btnPre.setTextColor(0xFFCCCCCC);
			btnPre.setBackgroundResource(R.drawable.btn_bottom_selector);
		}
		preIndex = index;
		btnPre = btn;

		btn.setTextColor(0xFF000000);
		btn.setBackgroundResource(R.drawable.btn_bottom_pressed);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU: {
			// MENU opens the current child's options menu, then still falls through to the group's
			// default key handling.
			getLocalActivityManager().getCurrentActivity().openOptionsMenu();
			break;
		}
		case KeyEvent.KEYCODE_BACK: {
			// The child handles BACK first; the group's default handling runs only if the child
			// leaves it unhandled.
			if (getLocalActivityManager().getCurrentActivity().onKeyDown(keyCode,
					event)) {
				return true;
			}
			break;
		}

		default:
			break;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_attend:
			switchActivity(FIRST);
			break;
		case R.id.bt_query:
			switchActivity(SECOND);
			break;

		default:
			break;
		}

	}
}
