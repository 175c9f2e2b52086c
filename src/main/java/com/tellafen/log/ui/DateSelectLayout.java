/*
 * Shows a date string in the yyyy年MM月dd日 pattern and lets the user pick another date, no later
 * than now, from a DatePickerDialog opened by the choose icon. initDate must be called before the
 * icon does anything. A pick that changes the shown text also notifies the activity through
 * onDateSelected.
 */
package com.tellafen.log.ui;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellafen.log.BaseActivity;
import com.tellafen.log.R;
import com.tellafen.log.util.DateUtil;

import java.util.Calendar;
import java.util.Date;

public class DateSelectLayout extends LinearLayout {

	private TextView dateText;
	private ImageView chooseImage;
	
	/**
	 * The current selection as formatted text; the click handler parses it back to preset the
	 * dialog, so it must stay in the pattern.
	 */
	private String startDate;
	
	//实现日期设置的回调监听
	private DatePickerDialog.OnDateSetListener dataSetListener;
	private LayoutInflater inflater;
	private BaseActivity mActivity;
	private Calendar calendar;

	public DateSelectLayout(Context context) {
		super(context);
		initView(context);
	}
	
	public DateSelectLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initView(context);
	}
	
	private void initView(Context context) {

		mActivity = (BaseActivity) context;
		if(inflater==null)
		{
			inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		inflater.inflate(R.layout.date_selector, this);
		
		dateText = (TextView)findViewById(R.id.tv_date);
		chooseImage = (ImageView)findViewById(R.id.iv_choose);
	}
	
	/**
	 * 初始化选择的日期，定义当前日期选择点击事件的处理流程
	 */
	public void initDate(String date)
	{
		calendar = Calendar.getInstance();
		// A null or empty argument falls back to DateUtil.formatDate called with only the pattern.
		if(date == null || "".equals(date))
		{
			startDate = DateUtil.formatDate("yyyy年MM月dd日");
		}else{
			startDate = date;
		}
		dateText.setText(startDate);
		
		//设置选择按钮的点击事件处理流程，弹出日期选择对话框
		chooseImage.setOnClickListener(new OnClickListener() {
			// The field dataSetListener is read when the icon is clicked, not when this listener
			// is set, so the assignment further down still takes effect.
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				
		        // startDate is parsed again on each click, so the dialog opens on the last chosen
		        // date.
		        calendar = DateUtil.getCalendar("yyyy年MM月dd日", startDate);
				// Calendar.MONTH is zero-based, the same convention as DatePickerDialog's month
				// argument.
				DatePickerDialog pa = new DatePickerDialog(mActivity, dataSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
				try {
					DatePicker dp = pa.getDatePicker();
					Date now = new Date();
					// The maximum date of now blocks picking future days; if anything in this
					// block throws, the dialog is not shown and only a stack trace is printed.
					dp.setMaxDate(now.getTime());
					pa.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		//这里注意，回调要返回三个值：年，月和日
		dataSetListener =new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year,
					int monthOfYear, int dayOfMonth) {
				// monthOfYear arrives zero-based from the picker and is passed to
				// DateUtil.formatDate unchanged.
				startDate = DateUtil.formatDate("yyyy年MM月dd日", year, monthOfYear, dayOfMonth);
				// Only a date whose text differs from the shown one updates the view and notifies
				// the activity.
				if(!startDate.equals(dateText.getText()))
				{
					dateText.setText(startDate);
					mActivity.onDateSelected();
				}
			}
		};
	}

	/**
	 * 获取当前的开始日期
	 * @return
	 */
	public String getStartDate()
	{
		return startDate;
	}

}
