/*
 * Edits one reminder: a time, text content, and either a single date or a set of weekdays when
 * "repeat" is checked. initContent fills the form from NotifyDB when the intent carries a positive
 * "notifyId", otherwise from the current time and today's date with days 1–5 preselected. The time
 * and date text views hold the state as formatted strings: the pickers read their start values
 * from them and write back into them, while dayList holds the chosen weekdays, toggled by seven
 * generated views. The title's right button turns the form into a Notify, checks it, saves it,
 * broadcasts "com.tellafen.log.notify" and shows how long until the reminder fires.
 */
package com.tellafen.log;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.tellafen.log.db.DBException;
import com.tellafen.log.db.NotifyDB;
import com.tellafen.log.server.entity.Notify;
import com.tellafen.log.service.DaemonService;
import com.tellafen.log.util.DateUtil;
import com.tellafen.log.util.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@SuppressLint("NewApi")
public class NotifyWriteActivity extends BaseActivity {
	private TextView timeText;
	private TextView dateText;
	private TextView setDateText;
	private CheckBox repeatBox;
	private RelativeLayout dateLayout;
	private LinearLayout weekLayout;
	private EditText contentText;
	
	private int id;
	/**
	 * Weekday numbers 1–7 chosen for a repeating reminder; each also serves as the id of its
	 * weekday view.
	 */
	private List<Integer> dayList;
	/**
	 * These listeners are assigned later in initContent than the click handlers that use them,
	 * which works because the handlers read the fields only when clicked.
	 */
	private TimePickerDialog.OnTimeSetListener timeSetListener;
	private DatePickerDialog.OnDateSetListener dateSetListener;
	
	@Override
	protected void initLayout() {
		super.initLayout();
		setContentView(R.layout.notify_write);
		timeText = (TextView) findViewById(R.id.tv_time);
		contentText = (EditText) findViewById(R.id.et_content);
		dateText = (TextView) findViewById(R.id.tv_date);
		setDateText = (TextView) findViewById(R.id.tv_setdate);
		repeatBox = (CheckBox) findViewById(R.id.cb_repeat);
		dateLayout = (RelativeLayout) findViewById(R.id.rl_date);
		weekLayout = (LinearLayout) findViewById(R.id.ll_week);
		
		initTitle("设置提醒", R.drawable.btn_accept);
	}
	
	@Override
	protected void initContent() {
		super.initContent();
		
		dayList = new ArrayList<Integer>();
		
		timeText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is "HH:mm", written by onTimeSet or by formatDate("kk:mm"), so
				// splitting on ':' gives the hour and minute; the final true opens a 24-hour
				// picker.
				String[] timeArr = timeText.getText().toString().split(":");
				int hour = Integer.parseInt(timeArr[0]);
				int minute = Integer.parseInt(timeArr[1]);
				
				TimePickerDialog dialog = new TimePickerDialog(mContext, timeSetListener, hour, minute, true);
				dialog.show();
			}
		});
		
		setDateText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker starts from the date currently shown, parsed back with the same
				// pattern it was written with.
				Calendar calendar = DateUtil.getCalendar("yyyy年MM月dd日", dateText.getText().toString());
				DatePickerDialog dialog = new DatePickerDialog(mContext, dateSetListener, calendar.get(Calendar.YEAR),
						calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
				
				// Today is the earliest selectable day; if setting it throws, the trace is printed
				// and the dialog still opens without the limit.
				try {
					DatePicker datePicker = dialog.getDatePicker();
					datePicker.setMinDate(new Date().getTime());
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				dialog.show();
			}
		});
		
		repeatBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Repeating reminders choose weekdays, one-off reminders choose a date, so only
				// one of the two rows is visible at a time.
				if(isChecked) {
					dateLayout.setVisibility(View.GONE);
					weekLayout.setVisibility(View.VISIBLE);
				} else {
					dateLayout.setVisibility(View.VISIBLE);
					weekLayout.setVisibility(View.GONE);
				}
			}
		});
		
		timeSetListener = new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				// getDateStr pads each part to two digits, e.g. 9 and 5 become "09:05", keeping
				// the format that the click handler above splits.
				timeText.setText(getDateStr(hourOfDay) + ":" + getDateStr(minute));
			}
		};
		
		dateSetListener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				dateText.setText(DateUtil.formatDate("yyyy年MM月dd日",
						year, monthOfYear, dayOfMonth));
			}
		};
		
		// The id arrives as a long extra and is narrowed to int; a missing extra gives -1, so any
		// id that is not positive means a new reminder.
		id = (int) getIntent().getLongExtra("notifyId", -1);
		try {
			if(id > 0) {
				Notify notify = NotifyDB.getById(mApplication.getDataBase(), id);
				timeText.setText(notify.getTime());
				contentText.setText(notify.getContent());
				//是否重复
				if(notify.getRepeat() == 1) {
					repeatBox.setChecked(true);
					String[] dayArr = notify.getDate().split(",");
					for(String day : dayArr) {
						dayList.add(Integer.parseInt(day));
					}
					dateText.setText(DateUtil.formatDate("yyyy年MM月dd日"));
				} else {
					// A one-off reminder stores its formatted date; Monday to Friday are still
					// preselected in case the user switches to repeat.
					dateText.setText(notify.getDate());
					repeatBox.setChecked(false);
					dayList.add(1);
					dayList.add(2);
					dayList.add(3);
					dayList.add(4);
					dayList.add(5);
				}
			} else {
				timeText.setText(DateUtil.formatDate("kk:mm"));
				dateText.setText(DateUtil.formatDate("yyyy年MM月dd日"));
				dayList.add(1);
				dayList.add(2);
				dayList.add(3);
				dayList.add(4);
				dayList.add(5);
			}
		} catch (DBException e) {
			e.printStackTrace();
		}
		
		// Each of the seven views has width 0 and weight 1, so they share the row equally; green
		// marks a day in dayList and gray one that is not.
		for(int i=1; i<=7; i++) {
			TextView weekText = new TextView(mContext);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.weight = 1;
			weekText.setId(i);
			weekText.setLayoutParams(params);
			if(dayList.contains(i)) {
				weekText.setTextColor(getResources().getColor(R.color.text_green));
			} else {
				weekText.setTextColor(getResources().getColor(R.color.text_light_gray));
			}
			weekText.setTextSize(14);
			weekText.setText(DateUtil.getWeekStr(i));
			
			// A boxed Integer is kept so that dayList.remove(index) removes the value; with a
			// plain int, remove(3) would drop the element at position 3.
			final Integer index = Integer.valueOf(i);
			weekText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TextView textView = (TextView)v;
					if(dayList.contains(index)) {
						dayList.remove(index);
						textView.setTextColor(getResources().getColor(R.color.text_light_gray));
					} else {
						dayList.add(index);
						textView.setTextColor(getResources().getColor(R.color.text_green));
					}
				}
			});
			
			weekLayout.addView(weekText);
		}
	}
	
	@Override
	public void onRightBtnClicked() {
		super.onRightBtnClicked();
		try {
			Calendar calendar = Calendar.getInstance();
			Notify notify = new Notify();
			// For a new reminder this is still -1.
			notify.setId(id);
			notify.setTime(timeText.getText().toString());
			notify.setContent(contentText.getText().toString());
			if(repeatBox.isChecked()) {
				notify.setRepeat(1);
				// A repeating reminder with no weekday left is refused with a toast; the early
				// return skips saving and confirmQuit, so the screen stays open.
				if(dayList == null || dayList.size() <= 0) {
					Toast.makeText(mContext, "请至少选择一天！", Toast.LENGTH_LONG).show();
					return;
				}
				// Sorting makes the saved day list ascending whatever the tap order, e.g. taps 5,
				// 1, 3 are stored as 1, 3, 5.
				Collections.sort(dayList);
				notify.setDate(StringUtil.getListString(dayList));
				// 下一次提醒时间与闹钟相同，本周的日子都已过时在下周
				calendar = DaemonService.getNextTime(notify);
			} else {
				notify.setRepeat(0);
				notify.setDate(dateText.getText().toString());
				
				// Date and time are joined with a space to match the combined pattern, so the
				// one-off reminder can be compared with now.
				String dateTime = dateText.getText().toString() + " " + timeText.getText().toString();
				calendar = DateUtil.getCalendar("yyyy年MM月dd日 kk:mm", dateTime);
				// A one-off time earlier than now is refused with a toast and nothing is saved.
				if(calendar.before(Calendar.getInstance())) {
					Toast.makeText(mContext, "提醒时间不能早于当前时间！", Toast.LENGTH_LONG).show();
					return;
				}
			}
			NotifyDB.insertOrUpdate(mApplication.getDataBase(), notify);
			// Milliseconds from now to the reminder, shown through DateUtil.formatTime in the
			// confirmation toast.
			long timeStamp = calendar.getTimeInMillis() - System.currentTimeMillis();
			Toast.makeText(mContext, "收到！您将在" + DateUtil.formatTime(timeStamp) + "后收到提醒", Toast.LENGTH_LONG).show();
			sendBroadcast(new Intent("com.tellafen.log.notify"));
		} catch (DBException e) {
			e.printStackTrace();
			showErrorTip(e);
			return;
		}
		confirmQuit();
	}
	
	/**
	 * Pads values 0–9 with a leading zero, e.g. 7 gives "07" and 12 stays "12".
	 */
	private String getDateStr(int date) {
		String dateStr = date + "";
		if((date / 10) <= 0) {
			dateStr = "0" + dateStr;
		}
		return dateStr;
	}
}
