/*
 * A list row that shows one attendance record's time and address, colored by check-in or check-out
 * type. When tapped, it opens the map screen at the record's location. The context must be a
 * BaseActivity, because initView casts it and the click handler starts an activity for a result
 * through it.
 */
package com.tellafen.log.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellafen.log.BaseActivity;
import com.tellafen.log.Constants;
import com.tellafen.log.MapViewActivity;
import com.tellafen.log.R;
import com.tellafen.log.server.entity.Attend;
import com.tellafen.log.util.StringUtil;

@SuppressLint("NewApi")
public class AttendLayout extends LinearLayout {


	private TextView timeText;
	private TextView addressText;
	private LayoutInflater inflater;
	private BaseActivity mActivity;
	
	public AttendLayout(Context context) {
		super(context);
		initView(context);
	}
	
	public AttendLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initView(context);
	}
	
	public AttendLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initView(context);
	}

	private void initView(Context context) {

		// The cast throws ClassCastException for any context that is not a BaseActivity.
		mActivity = (BaseActivity) context;
		if(inflater==null)
		{
			inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		}
		inflater.inflate(R.layout.attend_list_record, this);
		
		timeText = (TextView)findViewById(R.id.tv_time);
		addressText = (TextView)findViewById(R.id.tv_address);
		
	}
	
	public void setAttend(final Attend attend)
	{
		String time = attend.getTime();
		// With no time, the row shows gray placeholder text and an empty address, and this call
		// sets no click listener, so one set by an earlier call stays in place.
		if(StringUtil.isNullOrEmpty(time))
		{
			timeText.setText("无");
			timeText.setTextColor(Color.GRAY);
			addressText.setText("");
		}else{
			timeText.setText(attend.getTime());
			addressText.setText(attend.getAddress());
			// Types other than check-in and check-out keep whatever text colors the views already
			// had.
			if(attend.getType() == Constants.TYPE_CHECKIN)
			{
				timeText.setTextColor(Color.parseColor("#87AA1E"));
				addressText.setTextColor(Color.parseColor("#87AA1E"));
			}else if(attend.getType() == Constants.TYPE_CHECKOUT)
			{
				timeText.setTextColor(Color.parseColor("#F3AD35"));
				addressText.setTextColor(Color.parseColor("#F3AD35"));
			}
			
			// The listener captures this attend and passes its longitude, latitude and address as
			// extras; the result comes back to the activity under REQUEST_SHOW_MAP.
			setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mActivity, MapViewActivity.class);
					intent.putExtra("longitude", attend.getLatlng().longitude);
					intent.putExtra("latitude", attend.getLatlng().latitude);
					intent.putExtra("message", attend.getAddress());
					mActivity.startActivityForResult(intent, Constants.REQUEST_SHOW_MAP);
				}
			});
		}
	}
}
