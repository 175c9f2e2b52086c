/*
 * Binds a list of phone contacts to reusable rows that each show a name, a labelled number and a
 * check box. getView casts every list element to ContactInfo and ties that row's check box to the
 * element's isChecked field in both directions, so what is selected can be read back from the list
 * passed to the constructor.
 */
package com.tellafen.log;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.List;

/**
 * 邀请页的手机联系人列表
 * 勾选状态记在ContactInfo.isChecked中，行复用时按它显示
 */
public class ContactAdapter extends BaseAdapter {

	/**
	 * Held by reference, not copied, and every element must be a ContactInfo or getView fails on
	 * the cast.
	 */
	private List<Object> contacts;
	private LayoutInflater inflater;

	public ContactAdapter(Context context, List<Object> contacts) {
		this.contacts = contacts;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return contacts.size();
	}

	@Override
	public Object getItem(int position) {
		return contacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids follow list order rather than contact identity.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.contact_list_new, parent, false);
		}
		final ContactInfo info = (ContactInfo) contacts.get(position);
		((TextView) convertView.findViewById(R.id.mname)).setText(info.getContactName());
		// InviteActivity取号码时去掉这个前缀
		((TextView) convertView.findViewById(R.id.msisdn)).setText("\u624b\u673a: " + info.getUserNumber());
		CheckBox check = (CheckBox) convertView.findViewById(R.id.check);
		// 先去掉旧监听，避免复用行时改动上一个联系人的状态
		check.setOnCheckedChangeListener(null);
		// The check box is set while no listener is attached, so showing the stored state does not
		// write it back into this or an earlier row's contact.
		check.setChecked(info.isChecked);
		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Writes straight into the shared ContactInfo, so the choice survives the row
				// being scrolled away and reused.
				info.isChecked = isChecked;
			}
		});
		return convertView;
	}
}
