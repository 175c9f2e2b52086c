/*
 * Shared setup for the message, meeting, log and move-car tests. Before each test a stub media
 * provider is registered and the phone is given a fix with an address. Helpers create small PNG
 * files, attach a picture through the writer's photo dialog, answer the contact picker, and send
 * messages or meetings directly through the server manager. attach and pick take the next start
 * from both the activity's and the application's queues, so each must follow right after the tap
 * that opens the dialog or picker.
 */
package com.tellafen.log;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ListView;

import com.tellafen.log.server.ServerManager;
import com.tellafen.log.server.request.SendMessageRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Helpers of the message, meeting, log and move-car jobs: a located phone, pictures, the contact picker. */
public abstract class OfficeTestBase extends AppTestBase {
	/**
	 * The address of every fix and form here, and the value tests compare stored addresses
	 * against.
	 */
	static final String PLACE = "石家庄市长安区中山东路";

	/** The media scanner the platform asks (Intent.migrateExtraStreamToClipData) for a camera's file:// output. */
	public static class Media extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return b;
		}

		/**
		 * The other operations do nothing: queries return null and changes return 0, so no file
		 * path can be learned through this provider.
		 */
		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			return null;
		}

		public String getType(Uri u) {
			return null;
		}

		public Uri insert(Uri u, ContentValues v) {
			return null;
		}

		public int delete(Uri u, String s, String[] a) {
			return 0;
		}

		public int update(Uri u, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	@Before
	public void locateAndScan() {
		// Registered under the MediaStore authority so lookups made there reach this stub.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		// A fix with the shared address; tests can relocate with a null address to get the
		// not-located case.
		locate(38.04, 114.51, PLACE);
	}

	/** A small PNG file. */
	File png(String name) throws Exception {
		File f = tmp.newFile(name);
		FileOutputStream out = new FileOutputStream(f);
		// A blank 40 by 30 image, which is why tests expect a shown width of 40.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f;
	}

	/** Attaches a picture as MessageWriteActivity's "拍照" (item 0, request 1) or "本地图片" (item 1, request 2) does. */
	void attach(MessageWriteActivity w, int item, File picture) throws Exception {
		w.findViewById(R.id.iv_photo).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
		ShadowActivity.IntentForResult request = shadowOf(w).getNextStartedActivityForResult();
		// The same start is also taken from the application's queue, so later checks see only
		// newer starts.
		shadowOf(app).getNextStartedActivity();
		// Camera is request 1 and gallery is request 2; for example, item 1 gives 2.
		assertEquals(item + 1, request.requestCode);
		Intent data = new Intent().setData(Uri.fromFile(picture));
		// A camera result carries no data: the picture is copied to the EXTRA_OUTPUT file the
		// writer chose, and the result intent is null.
		if (item == 0) {
			Files.copy(picture.toPath(), new File(((Uri) request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
			data = null;
		}
		shadowOf(w).receiveResult(request.intent, Activity.RESULT_OK, data);
	}

	/** Answers the contact picker (ContactListActivity) the caller opened last: checks the named people, "完成"; the caller resumes. */
	void pick(Activity caller, String... names) throws Exception {
		Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
		shadowOf(app).getNextStartedActivity();
		ContactListActivity picker = (ContactListActivity) open(request);
		for (String name : names) {
			type(picker, R.id.et_search, name);
			click(picker, R.id.bt_search);
			ListView list = (ListView) picker.findViewById(R.id.lv_contacts);
			// Each name is searched and the first result row checked, so a name must bring its
			// person to the top.
			list.performItemClick(null, 0, 0);
		}
		click(picker, R.id.bt_finish);
		// The picker's own result code and intent go back to the caller, which is then resumed;
		// runTasks lets any request it starts finish.
		shadowOf(caller).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		new Instrumentation().callActivityOnResume(caller);
		runTasks();
	}

	/** Sends a message (or publishes a meeting) as the signed-in user, as MessageWriteActivity does. */
	void send(String receivers, String content, File image) throws Exception {
		ServerManager.getManager(app).sendMessage(form(receivers, content, image));
	}

	void publish(String receivers, String content) throws Exception {
		ServerManager.getManager(app).sendMeeting(form(receivers, content, null));
	}

	/**
	 * One form for messages and meetings: the sender is the signed-in user, the coordinates and
	 * address are fixed, and the image is set only when given.
	 */
	private SendMessageRequest form(String receivers, String content, File image) {
		SendMessageRequest f = new SendMessageRequest();
		f.setUserid(app.getUserID());
		f.setReceivers(receivers);
		f.setContent(content);
		f.setLatitude("38.04");
		f.setLongitude("114.51");
		f.setAddress(PLACE);
		if (image != null) {
			f.setImagePath(image.getPath());
		}
		return f;
	}
}
