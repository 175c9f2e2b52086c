/*
 * Tests inviting phone contacts from settings row 4. PhoneBook serves a fixed contact table. A
 * query on Phone.CONTENT_URI returns the numbers of the contact whose id is args[0]. Any other Uri
 * returns one row per contact. Its other provider methods do nothing, and ConfigJobsTest.Media
 * extends it. rows() shows each list item as "name number", and tick() clicks the first row
 * starting with a name.
 */
package com.tellafen.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.KeyEvent;
import android.widget.ListView;

import com.tellafen.server.Main;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class InviteJobsTest extends AppTestBase {
	/** The phone's contacts as ContactsContract serves them: contacts, then each one's numbers. */
	public static class PhoneBook extends ContentProvider {
		/**
		 * Rows are id, name, number. Rows of one contact must be adjacent, since the contact query
		 * drops a row only when its id equals the previous row's.
		 */
		static final String[][] PEOPLE = {{"1", "赵六", "+86 139-0000-0005"}, {"2", "钱七", "010-12345678"},
				{"2", "钱七", "13900000006"}, {"3", "孙八", "13900000007"}};

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			boolean phones = uri.equals(Phone.CONTENT_URI);
			MatrixCursor c = new MatrixCursor(phones ? new String[] {Phone.NUMBER}
					: new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
			for (int i = 0; i < PEOPLE.length; i++) {
				// args[0] is read as the contact id, so a phone query without selection args
				// throws.
				if (phones && PEOPLE[i][0].equals(args[0])) {
					c.addRow(new Object[] {PEOPLE[i][2]});
				} else if (!phones && (i == 0 || !PEOPLE[i][0].equals(PEOPLE[i - 1][0]))) {
					c.addRow(new Object[] {PEOPLE[i][0], PEOPLE[i][1]});
				}
			}
			return c;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static List<String> rows(InviteActivity a) {
		ListView list = (ListView) a.findViewById(R.id.list);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			ContactInfo c = (ContactInfo) list.getAdapter().getItem(i);
			out.add(c.getContactName() + " " + c.getUserNumber());
		}
		return out;
	}

	private static void tick(InviteActivity a, String name) {
		ListView list = (ListView) a.findViewById(R.id.list);
		int i = 0;
		// No bound: if no row starts with the name, get() throws IndexOutOfBoundsException.
		while (!rows(a).get(i).startsWith(name)) {
			i++;
		}
		// Passes a freshly built row view rather than null, unlike the other item clicks here.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	// 设置→邀请新用户：手机通讯录中的手机号码，勾选、取消、搜索后发出邀请；被邀请人随即成为本单位的用户
	@Test
	public void invitesPhoneContacts() throws Exception {
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
		MainActivity main = signIn();
		main.onClick(main.findViewById(R.id.bt_config));
		ConfigActivity config = next(ConfigActivity.class);
		ListView menu = (ListView) config.findViewById(R.id.lv_menu);
		menu.performItemClick(null, 4, 4);
		InviteActivity a = next(InviteActivity.class);
		// Only mobile numbers appear. 赵六's is shown without the +86 prefix and dashes, and 钱七's
		// 010 landline is left out.
		assertEquals(Arrays.asList("钱七 13900000006", "孙八 13900000007", "赵六 13900000005"), rows(a));
		click(a, R.id.btn_invite);
		assertEquals("请选择要邀请的人员信息！", toast());

		tick(a, "赵六");
		tick(a, "钱七");
		// A second tick drops 钱七 again, so no account is made for his number.
		tick(a, "钱七");
		type(a, R.id.et_search, "孙");
		// After the search narrows the list, ticking 孙八 adds to the choices made before it.
		click(a, R.id.bt_search);
		assertEquals(Arrays.asList("孙八 13900000007"), rows(a));
		tick(a, "孙八");
		click(a, R.id.btn_invite);
		assertEquals("邀请已成功发送，被邀请人将会收到一条邀请短信通知！", toast());
		assertTrue(a.isFinishing());
		// The sms helper gives the text sent to the number, which must be non-empty.
		assertTrue(sms("13900000005").length() > 0);
		synchronized (Main.store()) {
			for (String[] p : new String[][] {{"赵六", "13900000005"}, {"孙八", "13900000007"}}) {
				Map<String, Object> account = Main.store().find("accounts", "mobilephone", p[1]);
				assertEquals(p[0], account.get("name"));
				assertEquals(divid, account.get("divid"));
			}
			assertEquals(null, Main.store().find("accounts", "mobilephone", "13900000006"));
		}
		// Back on the settings screen now finishes it.
		config.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(config.isFinishing());
	}
}
