/*
 * Lets the user pick phone contacts and send them an invitation through the server. On create, a
 * background task reads contacts from the device's contacts provider and then from the SIM card
 * into contactList. It keeps only numbers that start with 1 and have at least 11 characters, then
 * sorts them by name and shows them. Tapping a row toggles its check box and adds or removes a
 * ContactInfo built from the row's text in chosenList. The invite button joins the chosen numbers
 * and names into comma-separated fields, which the invite task reads on its background thread.
 */
package com.tellafen.log;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellafen.log.server.ServerManager;
import com.tellafen.log.server.request.InviteUserRequest;
import com.tellafen.log.task.Task;
import com.tellafen.log.task.TaskManager;
import com.tellafen.log.util.ConfigUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class InviteActivity extends BaseActivity {
	private ListView listView;
	// 将系统的联系人数据信息加载到联系人列表
	private Cursor mCursor = null;
	private ContactAdapter ca;// 数据适配对象
	/**
	 * Filled by getcontactTask, sorted in its onSuccess, and scanned by the search button.
	 */
	private List<Object> contactList = new ArrayList<Object>();// 全部联系人信息
	/**
	 * Contacts the user has ticked, built from each row's visible text rather than taken from the
	 * adapter's items.
	 */
	private List<Object> chosenList = new ArrayList<Object>();
	private TextView emptytextView;
	private TextView searchText;
	/**
	 * Comma-joined numbers and names of the chosen contacts, rebuilt on each invite click and read
	 * by inviteUserTask.doBackground.
	 */
	private String mobilephones;
	private String names;
	/**
	 * Search matches; cleared and refilled on each search, and also the backing list of the first
	 * adapter made in initContent.
	 */
	private List<Object> currentItems;// 缓存联系人
	private Boolean isSearchResult;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invite);

		listView = (ListView) this.findViewById(R.id.list);
		Button btn_add = (Button) this.findViewById(R.id.btn_invite);
		ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
		searchText = (TextView) this.findViewById(R.id.et_search);
		Button btn_search = (Button) this.findViewById(R.id.bt_search);

		initTitle("\u9080\u8bf7\u65b0\u540c\u4e8b");
		this.mobilephones = "";
		this.names = "";
		// Contacts are loaded off the UI thread; the list view only gets its adapter in the task's
		// onSuccess.
		TaskManager.getManager().submit(getcontactTask);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				LinearLayout layout = (LinearLayout) view;
				CheckBox cb = (CheckBox) view.findViewById(R.id.check);// get the CheckBox, in order to change its state

				ContactInfo contactInfo = new ContactInfo();
				TextView mname = (TextView) view.findViewById(R.id.mname);
				contactInfo.setContactName(mname.getText().toString());
				TextView msisdn = (TextView) view.findViewById(R.id.msisdn);
				// Strips the fixed label prefix the row shows before the number, so only the
				// number itself is stored.
				contactInfo.setUserNumber(msisdn.getText().toString().replace("\u624b\u673a: ", ""));

				// The click handler, not the CheckBox, drives the state: unchecking removes the
				// contact from chosenList and checking adds it.
				if (cb.isChecked()) {
					cb.setChecked(false);
					chosenList.remove(contactInfo);// invert
				} else {
					cb.setChecked(true);
					chosenList.add(contactInfo);
				}
			}
		});

		btn_search.setOnClickListener(btnClick);
		btn_add.setOnClickListener(btnClick);
		iv_back.setOnClickListener(btnClick);
	}

	protected void initContent() {
		super.initContent();

		currentItems = new ArrayList<Object>();
		ca = new ContactAdapter(mContext, currentItems);
	}

	private View.OnClickListener btnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_invite:
				// 邀请同事
				mobilephones = "";
				names = "";
				// Example: chosen numbers A and B with names X and Y give mobilephones "A,B" and
				// names "X,Y"; no comma follows the last item.
				for (int i = 0; i < chosenList.size(); i++) {
					mobilephones = mobilephones + ((ContactInfo) chosenList.get(i)).getUserNumber();
					names = names + ((ContactInfo) chosenList.get(i)).getContactName();
					if (i < chosenList.size() - 1) {
						mobilephones = mobilephones + ",";
						names = names + ",";
					}
				}

				if (chosenList.size() > 0) {
					// Skips submitting while the task reports running and not finished, so
					// repeated taps do not queue a second send.
					if (!inviteUserTask.isRunning() || inviteUserTask.isFinished()) {
						TaskManager.getManager().submit(inviteUserTask);
					}
				} else {
					// With nothing chosen, only a toast is shown and no request is made.
					Toast.makeText(InviteActivity.this, "\u8bf7\u9009\u62e9\u8981\u9080\u8bf7\u7684\u4eba\u5458\u4fe1\u606f\uff01", Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.iv_back:
				mApplication.finishActivity();
				break;
			case R.id.bt_search:
				// Filters the full contactList by plain substring match on the name; an empty
				// query matches every contact.
				isSearchResult = true;
				currentItems.clear();
				String searchStr = searchText.getText().toString();

				if (contactList != null) {
					for (Object contact : contactList) {
						if (((ContactInfo) contact).getContactName().contains(searchStr)) {
							currentItems.add(contact);
						}
					}
				}
				// Matches replace the list with a new adapter over currentItems; with no match the
				// empty view is shown instead.
				if (currentItems != null && currentItems.size() > 0) {
					ca = new ContactAdapter(InviteActivity.this, currentItems);
					listView.setAdapter(ca);
					listView.setTextFilterEnabled(true);
					showList();

				} else {
					showEmptyView();
				}
				break;
			}
		}
	};

	Task getcontactTask = new Task() {
		@Override
		protected int doBackground() throws Exception {

			// 获取手机联系人
			GetLocalContact();

			// 获取sim里面的联系人
			GetSimContact("content://icc/adn");
			return RESULT_SUCCESS;
		}

		@Override
		protected void onBegin() {
			startLoading("\u6b63\u5728\u67e5\u627e\u901a\u8baf\u5f55\uff0c\u8bf7\u7a0d\u5019");
		}

		@Override
		protected void onSuccess() {
			super.onSuccess();
			stopLoading();

			// 没有联系人时不更新列表
			if (contactList.size() == 0)
				return;
			// Sorts by name with Mycomparator before binding, so the list appears in collated name
			// order.
			Comparator comp = new Mycomparator();
			Collections.sort(contactList, comp);
			ca = new ContactAdapter(InviteActivity.this, contactList);
			listView.setAdapter(ca);
			listView.setTextFilterEnabled(true);
		}
	};

	Task inviteUserTask = new Task() {

		private InviteUserRequest form;

		@Override
		protected int doBackground() throws Exception {
			form = new InviteUserRequest();
			// User id read through ConfigUtil from the "config" store under key "userId".
			String userid = ConfigUtil.getString(InviteActivity.this, "config", "userId");
			form.setMobilephones(mobilephones);// 获取邀请新同事的联系方式
			form.setNames(names);
			form.setUserid(userid);
			ServerManager.getManager(InviteActivity.this).inviteUser(form);

			return RESULT_SUCCESS;
		}

		@Override
		protected void onSuccess() {
			Toast.makeText(InviteActivity.this, "\u9080\u8bf7\u5df2\u6210\u529f\u53d1\u9001\uff0c\u88ab\u9080\u8bf7\u4eba\u5c06\u4f1a\u6536\u5230\u4e00\u6761\u9080\u8bf7\u77ed\u4fe1\u901a\u77e5\uff01", Toast.LENGTH_LONG).show();
			// Closes the screen after a successful send; onError and onException instead show the
			// same failure toast and keep the screen open.
			mApplication.finishActivity();
		}

		@Override
		protected void onError(int error, String message) {
			Toast.makeText(InviteActivity.this, "\u9080\u8bf7\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e\u3002", Toast.LENGTH_LONG).show();
		}

		@Override
		protected void onException(Exception e) {
			Toast.makeText(InviteActivity.this, "\u9080\u8bf7\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e\u3002", Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * For each contact, runs a second query for its phone rows by CONTACT_ID; each number is
	 * cleaned by dealNumber and kept only if IsUserNumber accepts it, so one contact can add
	 * several entries.
	 */
	private void GetLocalContact() {
		ContentResolver cr = getContentResolver();
		// 通过ContentResolver 进行query得到Cursor
		Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
		while (cursor.moveToNext())
		{
			int nameFieldColumnIndex = cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
			String contactName = cursor.getString(nameFieldColumnIndex);
			int id = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts._ID));// 获取联系人的ID
			Cursor phone = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
					new String[] { Integer.toString(id) }, null);

			while (phone.moveToNext()) {
				// get number from cursor array
				ContactInfo cci = new ContactInfo();
				cci.contactName = contactName;
				String strPhoneNumber = phone.getString(phone
						.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				strPhoneNumber = dealNumber(strPhoneNumber);// 去掉分隔符和国家代码

				cci.isChecked = false;
				// 只保留手机号码
				if (IsUserNumber(strPhoneNumber)) {
					cci.setUserNumber(strPhoneNumber);
					contactList.add(cci);
				}
			}
			// Closes the per-contact phone cursor on every pass so cursors do not pile up across
			// contacts.
			phone.close();
		}
		cursor.close();
	}

	/**
	 * Reads SIM contacts from the given provider URI; any failure is only logged, so loading still
	 * succeeds with the phone contacts alone.
	 */
	private void GetSimContact(String uriString) {

		try {
			// 获得SIM卡的URI
			Intent intent = new Intent();
			intent.setData(Uri.parse(uriString));
			// 依据URI获得到SIM卡的Uri
			Uri uri = intent.getData();

			mCursor = getContentResolver().query(uri, null, null, null, null);
			if (mCursor != null) {
				while (mCursor.moveToNext()) {
					ContactInfo sci = new ContactInfo();

					// 获得列名
					int nameFieldColumnIndex = mCursor.getColumnIndex("name");
					String name = mCursor.getString(nameFieldColumnIndex);
					sci.contactName = name;

					// 获得号码
					int numberFieldColumnIndex = mCursor.getColumnIndex(ContactsContract.PhoneLookup.NUMBER);
					String phone = mCursor.getString(numberFieldColumnIndex);
					sci.userNumber = phone;
					sci.isChecked = false;
					// A SIM entry is added only if its number is accepted and not already loaded,
					// compared by exact string.
					if (IsUserNumber(sci.userNumber) && !IsContain(contactList, sci.userNumber)) {
						contactList.add(sci);
					}

				}
			}
		} catch (Exception E) {
			Log.i("i", E.toString());
		} finally {
			if (mCursor != null) {
				mCursor.close();
			}
		}
	}

	/**
	 * Linear scan by exact number match, run once for each SIM entry.
	 */
	private boolean IsContain(List<Object> list, String userNumber) {
		int i = 0;
		for (; i < list.size(); i++) {
			if (userNumber.equals(((ContactInfo) list.get(i)).userNumber))
				return true;
		}
		return false;
	}

	// 按联系人姓名比较
	public class Mycomparator implements Comparator {
		/**
		 * Orders by contactName with a Collator for Locale.CHINA, created anew on each call.
		 */
		public int compare(Object o1, Object o2) {
			ContactInfo c1 = (ContactInfo) o1;
			ContactInfo c2 = (ContactInfo) o2;
			Comparator cmp = Collator.getInstance(Locale.CHINA);
			return cmp.compare(c1.contactName, c2.contactName);// 升序排列
		}
	}

	/*
	 * 只筛选以1开头且至少11位的号码
	 */
	public static boolean IsUserNumber(String num) {
		// Example: "13800000000" (11 characters, starts with 1) passes; "0101234567" and null
		// fail.
		if (num != null && num.length() >= 11) {
			if (num.startsWith("1"))
				return true;
		}
		return false;
	}

	/**
	 * Removes dashes and spaces, then drops a leading +86 or 86. Example: "+86 138-0000-0000"
	 * becomes "+8613800000000", then "13800000000". Null gives an empty string.
	 */
	public static String dealNumber(String number) {
		String strPhoneNumber = "";
		if (number != null) {
			strPhoneNumber = number.replaceAll("-", "");
			strPhoneNumber = strPhoneNumber.replaceAll(" ", "");
			if (strPhoneNumber.startsWith("+86"))
				strPhoneNumber = strPhoneNumber.substring(3);
			else if (strPhoneNumber.startsWith("86"))
				strPhoneNumber = strPhoneNumber.substring(2);
			else if (strPhoneNumber.startsWith("86"))
				strPhoneNumber = strPhoneNumber.substring(2);
		}
		return strPhoneNumber;
	}

}
