/*
 * Covers the message screens against the in-process server: paging and refreshing the list,
 * showing it from the local cache before the server answers, replying to a message and to a
 * reply's author, copying, opening a link, photo and place, and filtering by head or through the
 * picker. Further tests cover writing a message with pictures from a documents provider, the
 * camera and the gallery. Others check that each account caches messages in its own database, that
 * offline replies report failure, and that images are fetched once and then served from the file
 * cache.
 */
package com.tellafen.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tellafen.log.cache.FileCache;
import com.tellafen.log.server.ServerManager;
import com.tellafen.log.server.request.ReplyRequest;
import com.tellafen.log.server.request.SetUserConfigRequest;
import com.tellafen.log.service.DaemonService;
import com.tellafen.server.Main;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class MessageJobsTest extends OfficeTestBase {

	/**
	 * Reports every adapter row as visible and then goes idle, which is how the list activity
	 * decides to fetch the next page.
	 */
	static void scrollToEnd(MessageListActivity l) {
		ListView v = l.messageList;
		int n = v.getAdapter().getCount();
		l.onScroll(v, 0, n, n);
		l.onScrollStateChanged(v, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/**
	 * Builds the view of the first message whose content starts with the prefix, so a short prefix
	 * can match the HTML message without its markup; fails the test when nothing matches.
	 */
	View row(MessageListActivity l, String content) {
		for (int i = 0; i < l.messages.size(); i++) {
			if (l.messages.get(i).getContent().startsWith(content)) {
				return l.messageAdapter.getView(i, null, l.messageList);
			}
		}
		throw new AssertionError("no row " + content);
	}

	/**
	 * Every reply whose content equals the text, read under the store lock.
	 */
	List<Map<String, Object>> replies(String content) {
		synchronized (Main.store()) {
			return Main.store().findAll("replies", "content", content);
		}
	}

	@Test
	public void listPagesRepliesFiltersAndOpens() throws Exception {
		signIn();
		String admin = app.getUserID();
		signInColleague("张三", "13900000002");
		String zhang = app.getUserID();
		// Sent while the colleague is signed in, so these go from the colleague to the first
		// account; with the HTML message and the one sent later there are twelve, more than a page
		// of ten.
		for (int i = 1; i <= 10; i++) {
			send(admin, "消息" + i, null);
		}
		String html = "见<a href=\"http://example.com/a\">网页</a>";
		send(admin, html, png("a.png"));
		// The reply is posted while the colleague is still signed in; the cached list later shows
		// it under the HTML message.
		ReplyRequest r = new ReplyRequest();
		synchronized (Main.store()) {
			r.setReplyid((String) Main.store().find("messages", "content", html).get("id"));
		}
		r.setContent("请看");
		ServerManager.getManager(app).replyMessage(r);
		MainActivity main = switchTo("管理员");
		send(zhang, "我的消息", null);
		main.onClick(main.findViewById(R.id.bt_message));
		MessageListActivity list = next(MessageListActivity.class);
		// The first page holds ten, newest first, and the account's own message shows its author
		// as the word for "me".
		assertEquals(10, list.messages.size());
		assertEquals("我的消息", list.messages.get(0).getContent());
		assertEquals("我", ((TextView) row(list, "我的").findViewById(R.id.tv_name)).getText().toString());
		scrollToEnd(list);
		runTasks();
		assertEquals(12, list.messages.size());
		assertEquals("消息1", list.messages.get(11).getContent());
		// refresh, then page past the first again
		click(list, R.id.iv_left);
		// A refresh drops back to the first page, and scrolling must still fetch the remaining
		// two.
		assertEquals(10, list.messages.size());
		scrollToEnd(list);
		runTasks();
		assertEquals(12, list.messages.size());

		// shown from the cache before the server answers
		list.finish();
		ActivityController<MessageListActivity> again = Robolectric.buildActivity(MessageListActivity.class,
				new Intent(app, MessageListActivity.class)).setup();
		list = again.get();
		// The new activity shows ten cached rows, with the reply, straight after setup; runTasks
		// then lets the server answer.
		assertEquals(10, list.messages.size());
		assertEquals("请看", list.messages.get(1).getReplies().get(0).getContent());
		runTasks();

		// reply to a message, and to a reply's author
		View row = row(list, "见");
		row.findViewById(R.id.bt_show_reply).performClick();
		type(list, R.id.et_content, "收到");
		click(list, R.id.bt_reply);
		assertEquals("消息回复成功！", toast());
		// The reply is stored with the signed-in first account as its author.
		assertEquals(admin, replies("收到").get(0).get("userid"));
		((ViewGroup) row.findViewById(R.id.ll_reply)).getChildAt(0).performClick();
		assertEquals("回复:张三", ((EditText) list.findViewById(R.id.et_content)).getHint().toString());
		type(list, R.id.et_content, "好的");
		click(list, R.id.bt_reply);
		assertEquals(zhang, replies("好的").get(0).get("replyto"));

		// copy, link, photo, place
		TextView content = (TextView) row.findViewById(R.id.tv_content);
		// A long click copies the raw content, markup included.
		content.performLongClick();
		assertEquals("内容已复制", toast());
		ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertTrue(clip.getPrimaryClip().getItemAt(0).getText().toString().startsWith("见<a"));
		((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class)[0].onClick(content);
		Intent web = shadowOf(list).getNextStartedActivity();
		assertEquals("http://example.com/a", web.getDataString());
		// Each outside activity is answered and the list paused and resumed, as when the user
		// comes back, before the next tap.
		shadowOf(list).receiveResult(web, Activity.RESULT_CANCELED, null);
		again.pause().resume();
		row.findViewById(R.id.iv_photo).performClick();
		Intent photo = shadowOf(list).getNextStartedActivity();
		assertEquals("image/*", photo.getType());
		// The photo viewer gets the file cached under the message's image URL.
		assertEquals(new FileCache(app).getFile(list.messages.get(1).getImageUrl()).getPath(), photo.getData().getPath());
		again.pause().resume();
		row.findViewById(R.id.tv_location).performClick();
		Intent place = shadowOf(list).getNextStartedActivity();
		assertEquals(MapViewActivity.class.getName(), place.getComponent().getClassName());
		// The place screen receives the message's stored coordinates as double extras.
		assertEquals(38.04, place.getDoubleExtra("latitude", 0), 1e-9);
		assertEquals(114.51, place.getDoubleExtra("longitude", 0), 1e-9);
		shadowOf(list).receiveResult(place, Activity.RESULT_CANCELED, null);
		again.pause().resume();

		// filter by a head, clear; filter through the picker
		row(list, "消息3").findViewById(R.id.iv_head).performClick();
		runTasks();
		assertEquals(10, list.messages.size());
		assertEquals(11, list.total);
		list.clearSearch();
		runTasks();
		assertEquals(12, list.total);
		list.searchBar.findViewById(R.id.tv_search).performClick();
		// Picking the first account as sender leaves its one message, and the search bar shows the
		// chosen name.
		pick(list, "管理员");
		assertEquals(1, list.messages.size());
		assertEquals("管理员", list.searchBar.getText());
	}

	/**
	 * The colleague writes to the first account, checking the empty hint, the refusal of an empty
	 * send, pictures from a documents provider, the camera and the gallery, and a send that
	 * resolves the place before the picker opens.
	 */
	@Test
	public void writesMessageWithPhotoToColleague() throws Exception {
		signIn();
		String admin = app.getUserID();
		MainActivity main = signInColleague("张三", "13900000002");
		main.onClick(main.findViewById(R.id.bt_message));
		MessageListActivity list = next(MessageListActivity.class);
		assertEquals(View.VISIBLE, list.emptyLayout.getVisibility());
		assertEquals("点击+号，发送消息", ((TextView) list.findViewById(R.id.tv_empty)).getText().toString());
		// A fix with no address, so the writer shows its not-located text.
		locate(38.04, 114.51, null);
		click(list, R.id.iv_right);
		MessageWriteActivity write = next(MessageWriteActivity.class);
		assertEquals("当前位置：未定位", ((TextView) write.findViewById(R.id.tv_location)).getText().toString());
		click(write, R.id.iv_right);
		assertEquals("请输入内容或点击+上传图片", toast());
		// a picture of the downloads provider: its document id has no colon, MediaStore doesn't know it
		Uri doc = DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "1234");
		ProviderInfo downloads = new ProviderInfo();
		downloads.authority = doc.getAuthority();
		downloads.packageName = "com.android.providers.downloads";
		downloads.name = Media.class.getName(); // knows no file path
		shadowOf(app.getPackageManager()).addOrUpdateProvider(downloads);
		shadowOf(app.getPackageManager()).addIntentFilterForProvider(new ComponentName(downloads.packageName, downloads.name),
				new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
		byte[] picture = Files.readAllBytes(png("doc.png").toPath());
		// The resolver serves the PNG bytes for the document URI, so the writer can read the
		// picture only as a stream.
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(doc, () -> new ByteArrayInputStream(picture));
		write.findViewById(R.id.iv_photo).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		Intent request = shadowOf(write).getNextStartedActivityForResult().intent;
		shadowOf(app).getNextStartedActivity();
		shadowOf(write).receiveResult(request, Activity.RESULT_OK, new Intent().setData(doc));
		// The 40-pixel-wide test PNG is shown at full width, so it was decoded from that stream.
		assertEquals(40, shownWidth(write.getWindow().getDecorView(), R.id.iv_photo));
		attach(write, 0, png("camera.png"));
		attach(write, 1, png("gallery.png"));
		assertTrue(((ImageView) write.findViewById(R.id.iv_photo)).getDrawable() instanceof BitmapDrawable);
		type(write, R.id.et_content, "周末加班");
		// located at the send: it goes on to the contact picker; cancelled there, send can be tapped again
		locate(38.04, 114.51, PLACE);
		click(write, R.id.iv_right);
		assertEquals("当前位置：" + PLACE, ((TextView) write.findViewById(R.id.tv_location)).getText().toString());
		// Cancelling the picker must leave the send button enabled so the user can tap it again.
		shadowOf(write).receiveResult(shadowOf(write).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		shadowOf(app).getNextStartedActivity();
		assertTrue(write.findViewById(R.id.iv_right).isEnabled());
		click(write, R.id.iv_right);
		pick(write, "管理员");
		assertEquals("发送成功！", toast());
		assertTrue(write.isFinishing());
		synchronized (Main.store()) {
			Map<String, Object> m = Main.store().find("messages", "content", "周末加班");
			assertEquals(PLACE, m.get("address"));
			// Only the picked account is stored as receiver, along with the place and the uploaded
			// image.
			assertEquals(Arrays.asList(admin), m.get("receivers"));
			assertTrue(Main.store().getFile((String) m.get("image")).length > 0);
		}
		main = switchTo("管理员");
		main.onClick(main.findViewById(R.id.bt_message));
		list = next(MessageListActivity.class);
		assertEquals("周末加班", list.messages.get(0).getContent());
		assertEquals("张三", list.messages.get(0).getUserName());
	}

	// 每人的消息缓存在自己的数据库：管理员退出后同事登录取到的消息，重新启动后仍在同事的缓存中
	@Test
	public void eachUserCachesMessagesInOwnDatabase() throws Exception {
		signIn();
		Robolectric.buildService(DaemonService.class).create();
		MainActivity main = signInColleague("张三", "13900000002");
		send(app.getUserID(), "我的便条", null);
		main.onClick(main.findViewById(R.id.bt_message));
		next(MessageListActivity.class);
		restart();
		main = next(MainActivity.class);
		// With the server stopped, the list can come only from the colleague's own database.
		Main.stop();
		main.onClick(main.findViewById(R.id.bt_message));
		MessageListActivity list = next(MessageListActivity.class);
		assertEquals("我的便条", list.messages.get(0).getContent());
		// 离线回复：提示失败，不提示成功
		row(list, "我的便条").findViewById(R.id.bt_show_reply).performClick();
		type(list, R.id.et_content, "收到");
		click(list, R.id.bt_reply);
		// The failure appears as an error tip on the list, and no success toast follows it.
		assertEquals("消息回复失败，请与管理员联系！", errorTip(list));
		assertNotEquals("消息回复成功！", toast());
	}

	/**
	 * Width of the bitmap an image view shows, or 0 when it shows no bitmap.
	 */
	static int shownWidth(View row, int id) {
		Drawable d = ((ImageView) row.findViewById(id)).getDrawable();
		return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null ? ((BitmapDrawable) d).getBitmap().getWidth() : 0;
	}

	@Test
	public void imagesAreFetchedOnceAndShownFromCache() throws Exception {
		signIn();
		String admin = app.getUserID();
		signInColleague("张三", "13900000002");
		// The colleague uploads a head picture as a user config entry and sends a photo, so both
		// images appear on the first account's row.
		SetUserConfigRequest head = new SetUserConfigRequest();
		head.setUserid(app.getUserID());
		head.setKey("head");
		head.setAttachment(png("head.png").getPath());
		head.setDescription("头像");
		ServerManager.getManager(app).setUserConfig(head);
		send(admin, "带图", png("photo.png"));
		MainActivity main = switchTo("管理员");
		// The first round fetches from the server and fills the file cache. The server's files are
		// then deleted, so the second round can show 40-pixel images only from the cache.
		for (int round = 0; round < 2; round++) {
			main.onClick(main.findViewById(R.id.bt_message));
			MessageListActivity list = next(MessageListActivity.class);
			View row = row(list, "带图");
			// runTasks lets the image loads finish before their widths are read.
			runTasks();
			assertEquals(40, shownWidth(row, R.id.iv_head));
			assertEquals(40, shownWidth(row, R.id.iv_photo));
			assertTrue(new FileCache(app).getFile(list.messages.get(0).getImageUrl()).exists());
			list.finish();
			// the server loses its files: the second round shows them from the cache
			for (File f : new File(serverData, "files").listFiles()) {
				assertTrue(f.delete());
			}
		}
	}
}
