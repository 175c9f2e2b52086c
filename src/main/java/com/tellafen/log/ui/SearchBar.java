/*
 * A search field that opens the contact list when tapped and clears itself when the trailing clear
 * icon is touched. init wires both listeners and passes the given type on to ContactListActivity.
 * showClearButton toggles the icon and the flag that the touch listener checks.
 */
package com.tellafen.log.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellafen.log.BaseActivity;
import com.tellafen.log.Constants;
import com.tellafen.log.ContactListActivity;
import com.tellafen.log.R;

public class SearchBar extends LinearLayout {

	private TextView searchText;
	
	private LayoutInflater inflater;
	private boolean isIconShowing;
	private Drawable clearIcon;
	
	private BaseActivity mActivity;
	
	
	public SearchBar(Context context) {
		super(context);
		initView(context);
	}
	
	public SearchBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initView(context);
	}

	private void initView(Context context) {

		mActivity = (BaseActivity) context;
		if(inflater==null)
		{
			inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		}
		
		inflater.inflate(R.layout.search_bar, this);
		
		searchText = (TextView)findViewById(R.id.tv_search);
		// Loaded once here and reused each time showClearButton turns the icon on.
		clearIcon = getResources().getDrawable(R.drawable.icon_clear);
	}
	
	/**
	 * 设置搜索框的点击事件和清除图标的触摸事件
	 */
	public void init(final int type)
	{
		searchText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent resultIntent = new Intent(mActivity, ContactListActivity.class);
				resultIntent.putExtra("type", type);
				mActivity.startActivityForResult(resultIntent, Constants.REQUEST_CHOOSE_CONTACT);
			}
		});
		
		searchText.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean flag = false;
				// While the icon is hidden this returns false, so the click listener still opens
				// the contact list.
				if(isIconShowing)
				{
					switch(event.getAction())
					{
					case MotionEvent.ACTION_UP:
						int curX = (int)event.getX();
						// The last 100 pixels of the view's width count as the icon; for a field
						// 600 pixels wide, a release at x above 500 clears it. Returning true
						// consumes that release, so no click follows.
						if(curX > (v.getWidth() - 100))
						{
							searchText.setText("");
							mActivity.clearSearch();
							flag = true;
						}
						break;
					}
				}
				return flag;
			}
		});
	}
	
	public void showClearButton(boolean show)
	{
		if(show)
		{
			searchText.setCompoundDrawablesWithIntrinsicBounds(null, null, clearIcon, null);
		}else{
			searchText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}
		// Kept in step with the drawable so the touch listener only reacts while the icon is
		// visible.
		isIconShowing = show;
	}
	
	public void setText(String text)
	{
		searchText.setText(text);
	}
	
	/**
	 * Returns the displayed text, which is empty after the clear icon is used.
	 */
	public String getText()
	{
		return searchText.getText().toString();
	}
}
