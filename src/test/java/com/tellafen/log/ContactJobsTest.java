/*
 * Exercises ContactListActivity over a three-level department tree written straight into the
 * server store. It covers browsing and going back, dialing, search, the mode picked by the "type"
 * extra, multi-select results and the encrypted contact cache. signInWithTree inserts the tree and
 * then signs in again, so the app loads it. rows() maps each adapter item to its visible text: a
 * title, department name or user name. row() and tap() find a row by that text, so with repeated
 * names they take the first match.
 */
package com.tellafen.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.tellafen.crypto.Device;
import com.tellafen.crypto.enroll.alipay.Base64;
import com.tellafen.log.server.entity.Contact;
import com.tellafen.log.server.entity.Dept;
import com.tellafen.log.server.entity.ListTitle;
import com.tellafen.log.util.FileManager;
import com.tellafen.server.Json;
import com.tellafen.server.Main;
import com.tellafen.server.Store;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ContactJobsTest extends AppTestBase {
	/**
	 * Ids of the 张三 and 李四 accounts, set by signInWithTree and compared with the ids a pick
	 * returns.
	 */
	private String zhang, li;

	/** 快办科技 (管理员) > 研发部 (张三) > 测试组 (李四), made on the server; the next sign-in loads it. */
	private MainActivity signInWithTree() throws Exception {
		signIn();
		synchronized (Main.store()) {
			Store s = Main.store();
			// Admin's department is the root 快办科技, the parent of 研发部.
			Object root = s.find("accounts", "username", "admin").get("deptid");
			// insert returns the stored row, and its id becomes the parent of 测试组 on the next
			// line.
			String dev = (String) s.insert("depts", Json.map("divid", divid, "parentid", root, "name", "研发部")).get("id");
			String qa = (String) s.insert("depts", Json.map("divid", divid, "parentid", dev, "name", "测试组")).get("id");
			zhang = (String) s.addAccount(divid, dev, "zhang", "pw", "张三", "13900000002", "").get("id");
			li = (String) s.addAccount(divid, qa, "li", "pw", "李四", "13900000003", "").get("id");
		}
		return switchTo("管理员");
	}

	private ContactListActivity open(int type) throws Exception {
		return (ContactListActivity) open(new Intent(app, ContactListActivity.class).putExtra("type", type));
	}

	private static List<String> rows(ContactListActivity a) {
		ListView list = (ListView) a.findViewById(R.id.lv_contacts);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			out.add(o instanceof ListTitle ? ((ListTitle) o).getText()
					: o instanceof Dept ? ((Dept) o).getDepName() : ((Contact) o).getUserName());
		}
		return out;
	}

	private static View row(ContactListActivity a, String name, int id) {
		ListView list = (ListView) a.findViewById(R.id.lv_contacts);
		// indexOf gives the first row with that text, or -1 when none matches.
		return list.getAdapter().getView(rows(a).indexOf(name), null, list).findViewById(id);
	}

	private void tap(ContactListActivity a, String name) throws Exception {
		ListView list = (ListView) a.findViewById(R.id.lv_contacts);
		list.performItemClick(null, rows(a).indexOf(name), 0);
		runTasks();
	}

	private static void back(Activity a) {
		// Calls onKeyDown directly with a back key-down, so the activity's own back handling runs.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	// 通讯录（type 0）：逐级进入部门再逐级返回，拨打联系人，按姓名搜索，返回即取消
	@Test
	public void browseDialSearchAndCancel() throws Exception {
		MainActivity main = signInWithTree();
		main.onClick(main.findViewById(R.id.bt_contact));
		ContactListActivity a = next(ContactListActivity.class);
		// The top level is a "部门" title followed by the root department.
		assertEquals(Arrays.asList("部门", "快办科技"), rows(a));
		tap(a, "快办科技");
		tap(a, "研发部");
		// Inside a department the rows are a path title, then sub-departments, then members.
		assertEquals(Arrays.asList("快办科技 - 研发部", "测试组", "张三"), rows(a));
		row(a, "张三", R.id.ib_operation).performClick();
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13900000002", dial.getDataString());
		// Each back goes up one level; one level up shows 快办科技's title, 研发部 and 管理员.
		back(a);
		assertEquals(Arrays.asList("快办科技", "研发部", "管理员"), rows(a));
		back(a);
		assertEquals(Arrays.asList("部门", "快办科技"), rows(a));
		type(a, R.id.et_search, "李");
		click(a, R.id.bt_search);
		assertEquals(Arrays.asList("李四"), rows(a));
		// Back from a search result finishes the list with RESULT_CANCELED instead of returning to
		// the tree.
		back(a);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
	}

	// 各调用方的type：0拨号，1、5单选（点中即返回），2、3、4、6多选（底部按钮）
	@Test
	public void everyTypeOpensItsMode() throws Exception {
		signInWithTree();
		for (int type = 0; type <= 6; type++) {
			ContactListActivity a = open(type);
			tap(a, "快办科技");
			// Expected modes: only type 0 shows the dial button, 1 and 5 return on the first tap,
			// and 2, 3, 4 and 6 show the bottom bar.
			boolean many = type == 2 || type == 3 || type == 4 || type == 6, one = type == 1 || type == 5;
			assertEquals("type " + type, many, a.findViewById(R.id.bottom_layout).isShown());
			assertEquals("type " + type, type == 0, row(a, "管理员", R.id.ib_operation).getVisibility() == View.VISIBLE);
			tap(a, "管理员");
			assertEquals("type " + type, one, a.isFinishing());
			if (one) {
				assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
				assertEquals(app.getUserID(), shadowOf(a).getResultIntent().getStringExtra("user_id"));
				assertEquals("管理员", shadowOf(a).getResultIntent().getStringExtra("user_name"));
			} else {
				// Modes that stay open are closed, so each pass opens a fresh activity.
				a.finish();
			}
		}
	}

	// 多选：勾选整个部门（含下级部门）和单个联系人，完成时返回；清空后完成只提示
	@Test
	public void pickManyWithDepartments() throws Exception {
		signInWithTree();
		ContactListActivity a = open(4);
		tap(a, "快办科技");
		// Ticking 研发部 selects its members and those of its sub-department 测试组; runTasks lets that
		// loading finish.
		row(a, "研发部", R.id.cb_check).performClick();
		runTasks();
		tap(a, "管理员");
		// Clear empties the selection, so finish only toasts and the activity stays open.
		click(a, R.id.bt_clear);
		click(a, R.id.bt_finish);
		assertEquals("请至少选择1位联系人！", toast());
		assertFalse(a.isFinishing());
		row(a, "研发部", R.id.cb_check).performClick();
		runTasks();
		tap(a, "管理员");
		click(a, R.id.bt_finish);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Intent result = shadowOf(a).getResultIntent();
		// Ids and names come back as two lists in the same order: 李四 and 张三 from the ticked
		// department, then the tapped 管理员.
		assertEquals(Arrays.asList(li, zhang, app.getUserID()), result.getStringArrayListExtra("user_ids"));
		assertEquals(Arrays.asList("李四", "张三", "管理员"), result.getStringArrayListExtra("user_names"));
	}

	// 多选：两位同名的张三，取消其中一位后返回的编号和姓名仍一一对应
	@Test
	public void pickManyWithSameNames() throws Exception {
		signInWithTree();
		String zhang2;
		synchronized (Main.store()) {
			Object root = Main.store().find("accounts", "username", "admin").get("deptid");
			zhang2 = (String) Main.store().addAccount(divid, (String) root, "zhang2", "pw", "张三", "13900000004", "").get("id");
		}
		switchTo("管理员");
		ContactListActivity a = open(4);
		tap(a, "快办科技");
		// The first 张三 found is zhang2 at the root. Inside 研发部 the other 张三 is tapped twice,
		// selecting then dropping him. Only zhang2's id may remain, still paired with the name 张三.
		tap(a, "张三");
		tap(a, "管理员");
		tap(a, "研发部");
		tap(a, "张三");
		tap(a, "张三");
		click(a, R.id.bt_finish);
		Intent result = shadowOf(a).getResultIntent();
		assertEquals(Arrays.asList(zhang2, app.getUserID()), result.getStringArrayListExtra("user_ids"));
		assertEquals(Arrays.asList("张三", "管理员"), result.getStringArrayListExtra("user_names"));
	}

	// 通讯录以设备中保存的DES密钥加密缓存；重启后服务端未更新时用缓存，服务端更新后重新获取
	@Test
	public void contactsCachedEncryptedAndRefreshed() throws Exception {
		signIn();
		FileManager files = new FileManager(app);
		// The cache is Base64 DES ciphertext and does not contain the name as plain text.
		String cached = files.getFileString("contacts", "contacts.json");
		assertFalse(cached.contains("管理员"));
		Device device = app.getSignCert().getContainer().getDevice();
		// The key comes from the signing device's generateKey with the fixed name shown, and the
		// crypter from createSymCrypter; the result holds the name as UTF-8.
		byte[] plain = device.createSymCrypter("DES", false, device.generateKey("horse_little", "DES"))
				.symCrypt(Base64.decode(cached));
		assertTrue(new String(plain, "UTF-8").contains("管理员"));

		File file = new File(files.getFilePath("contacts", "contacts.json"));
		// A fixed modification time lets the test see whether the cache was rewritten. After a
		// restart with no server change it must be unchanged.
		file.setLastModified(1000000000000L);
		restart();
		next(MainActivity.class);
		ContactListActivity a = open(0);
		tap(a, "快办科技");
		assertEquals(Arrays.asList("快办科技", "管理员"), rows(a));
		assertEquals(1000000000000L, file.lastModified());

		synchronized (Main.store()) {
			Object root = Main.store().find("accounts", "username", "admin").get("deptid");
			Main.store().addAccount(divid, (String) root, "wang", "pw", "王五", "13900000004", "");
		}
		// A new account on the server makes the next restart fetch again, rewriting the file with
		// a later time.
		restart();
		next(MainActivity.class);
		a = open(0);
		tap(a, "快办科技");
		assertEquals(Arrays.asList("快办科技", "管理员", "王五"), rows(a));
		assertTrue(file.lastModified() > 1000000000000L);
	}
}
