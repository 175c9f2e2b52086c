/*
 * Binds a list of Record objects to rows of attend_list_item, using a view holder stored in each
 * row's tag. Each row shows the record's date, one AttendLayout per attendance entry (padded to at
 * least four), and the total work time, in red when the record is marked bad.
 */
package com.tellafen.log;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellafen.log.server.entity.Attend;
import com.tellafen.log.server.entity.Record;
import com.tellafen.log.ui.AttendLayout;
import com.tellafen.log.util.DateUtil;

import java.util.List;

public class RecordAdapter extends BaseAdapter {
	/**
	 * Caches the row's child views so that reused rows skip findViewById.
	 */
	static class RecordViewHolder {
		TextView dayView;
		LinearLayout attendLayout;
		TextView totalText;
	}
	
	private BaseActivity mActivity;
	private List<Record> records;
	
	public RecordAdapter (BaseActivity activity, List<Record> records) {
		this.mActivity = activity;
		this.records = records;
	}
	
	@Override
	public int getCount() {
		return records.size();
	}
	
	@Override
	public Object getItem(int position) {
		return records.get(position);
	}


	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RecordViewHolder holder = null;
		if (convertView == null) {
			// The holder is created only for freshly inflated rows; recycled rows get it back from
			// their tag.
			convertView = mActivity.getLayoutInflater().inflate(R.layout.attend_list_item, null);
			holder = new RecordViewHolder();
			holder.dayView = (TextView) convertView.findViewById(R.id.tv_day);
			holder.attendLayout = (LinearLayout) convertView.findViewById(R.id.ll_attends);
			holder.totalText = (TextView) convertView.findViewById(R.id.tv_total);
			convertView.setTag(holder);
		} else {
			holder = (RecordViewHolder) convertView.getTag();
		}
		
		Record record = records.get(position);
		holder.dayView.setText(record.getDate());
		// Recycled rows still hold the previous record's cells, so they are cleared before new
		// ones are added.
		holder.attendLayout.removeAllViews();
		List<Attend> attends = record.getAttendList();
		// Pads the record's own list in place with empty Attend objects up to four, so a record
		// with one entry shows one filled cell and three blank ones, and the padding stays in that
		// list.
		while (attends.size() < 4) {
			attends.add(new Attend());
		}
		for (Attend attend : attends) {
			AttendLayout attendLayout = new AttendLayout(mActivity);
			attendLayout.setAttend(attend);
			holder.attendLayout.addView(attendLayout);
		}
		holder.totalText.setText(DateUtil.getHourStr(record.getWorktime()));
		if (record.isBad()) {
			holder.totalText.setTextColor(Color.RED);
		} else {
			holder.totalText.setTextColor(Color.parseColor("#87A91E"));
		}
		return convertView;
	}

	public List<Record> getRecords() {
		return records;
	}

	/**
	 * Only the reference is replaced; the list view redraws after notifyDataSetChanged.
	 */
	public void setRecords(List<Record> records) {
		this.records = records;
	}
}
