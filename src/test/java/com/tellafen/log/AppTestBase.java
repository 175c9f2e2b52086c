package com.tellafen.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.tellafen.log.server.ServerManager;
import com.tellafen.log.task.Task;
import com.tellafen.log.task.TaskManager;
import com.tellafen.server.Main;
import com.tellafen.server.Sms;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.net.BindException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/** The app as Android starts it (App, then activities from the Intents it starts) against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.Geo.class)
public abstract class AppTestBase {
	/** Account password; the app protects a certificate it enrols with it too, so it is the certificate's PIN */
	public static final String PIN = "pw123456";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	protected App app;
	/** The server's data folder (files/ holds e.g. update-2.0.apk). */
	protected File serverData;
	/** The company made by signIn(). */
	protected String divid;

	/** Android's Geocoder answers the address given to locate(). */
	@Implements(Geocoder.class)
	public static class Geo {
		static List<Address> at;

		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			return at;
		}
	}

	/** The phone is now at lat/lng (LocationManager's last known GPS fix), which the Geocoder names address (null: none). */
	protected void locate(double lat, double lng, String address) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
		Geo.at = null;
		if (address != null) {
			Address a = new Address(Locale.CHINA);
			a.setAddressLine(0, address);
			Geo.at = Collections.singletonList(a);
		}
	}

	/** false: use a server already running on the ports of kuaiban365.properties. */
	protected boolean ownServer() {
		return true;
	}

	@Before
	public void startApp() throws Exception {
		app = (App) RuntimeEnvironment.getApplication();
		resetSingletons();
		Geo.at = null;
		// ActivityGroup children (LocalActivityManager) start only with the sdk-sandbox flags off
		Class<?> ff = Class.forName("com.android.sdksandbox.flags.FeatureFlags");
		field(Class.forName("com.android.sdksandbox.flags.Flags"), "FEATURE_FLAGS").set(null,
				Proxy.newProxyInstance(ff.getClassLoader(), new Class<?>[] { ff }, (o, m, a) -> false));
		if (!ownServer()) {
			return;
		}
		serverData = tmp.newFolder("server-data");
		int a = new URL(app.getProperty(App.SERVER_BASE_URL)).getPort(), ca = new URL(app.getProperty(App.ONLINE_URL)).getPort();
		// the ports are fixed: wait while another test run (or the README's server) holds them
		for (long end = System.currentTimeMillis() + 300000;; Thread.sleep(200)) {
			try {
				Main.start(a, ca, serverData);
				return;
			} catch (BindException e) {
				Main.stop();
				if (System.currentTimeMillis() > end) {
					throw new IllegalStateException("ports " + a + "/" + ca + " stay busy", e);
				}
			}
		}
	}

	private static void resetSingletons() throws Exception {
		Constructor<TaskManager> c = TaskManager.class.getDeclaredConstructor();
		c.setAccessible(true);
		set(TaskManager.class, "manager", c.newInstance());
		set(com.tellafen.crypto.ProviderManager.Factory.class, "manager", null);
		set(com.tellafen.log.controller.ContactController.class, "controller", null);
		set(com.tellafen.log.controller.LocationController.class, "manager", null);
		set(com.tellafen.log.controller.NotificationController.class, "controller", null);
		set(com.tellafen.log.db.DatabaseHelper.class, "helper", null);
		set(com.tellafen.log.db.DatabaseHelper.class, "db", null);
		set(com.tellafen.log.util.PhoneInfo.class, "instance", null);
		field(ServerManager.class, "context").set(get(ServerManager.class, null, "manager"), null);
		Class<?> ca = com.tellafen.crypto.enroll.server.ServerManager.class;
		field(ca, "handler").set(get(ca, null, "manager"), null);
		((Map<?, ?>) get(Sms.class, null, "LAST")).clear();
	}

	/**
	 * As if the process were killed and the app started again from the launcher: every screen finished, the
	 * singletons and App's in-memory state dropped, App.onCreate, then launch(). Preferences and files stay.
	 */
	protected Activity restart() throws Exception {
		app.finishAllActivity();
		stopTasks();
		resetSingletons();
		for (Field f : App.class.getDeclaredFields()) {
			if (!Modifier.isStatic(f.getModifiers()) && !f.getType().isPrimitive()) {
				f.setAccessible(true);
				f.set(app, null);
			}
		}
		app.onCreate();
		return launch();
	}

	@After
	public void stopApp() throws Exception {
		if (ownServer()) {
			Main.stop();
		}
		stopTasks();
		resetSingletons();
	}

	/** Cancels the Tasks, ends the pool's threads (a left countdown posts into later screens and tests), idles. */
	private static void stopTasks() throws Exception {
		for (Task t : running()) {
			t.cancel();
		}
		ExecutorService pool = (ExecutorService) get(TaskManager.class, TaskManager.getManager(), "executorService");
		pool.shutdownNow();
		assertTrue("tasks still running: " + running(), pool.awaitTermination(10, java.util.concurrent.TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the submitted Tasks and their callbacks until none is left (a running 60 s countdown is left running). */
	protected void runTasks() throws Exception {
		for (long end = System.currentTimeMillis() + 60000;; Thread.sleep(10)) {
			boolean busy = busy();
			shadowOf(Looper.getMainLooper()).idle();
			if (!busy && !busy()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
					System.err.println(e.getKey() + " " + java.util.Arrays.toString(e.getValue()).replace(", ", "\n\t"));
				}
				fail("tasks still running: " + running());
			}
		}
	}

	/** The launcher activity from the manifest, as Android starts it; its tasks run. */
	protected Activity launch() throws Exception {
		return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** The activity the app started last (newest Intent of the started-activities queue, which is then emptied), set up; its tasks run. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T next(Class<T> expected) throws Exception {
		Intent intent = startedIntent();
		assertNotNull("no activity started, expected " + expected.getSimpleName(), intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return (T) open(intent);
	}

	/** The newest Intent of the started-activities queue (null if none); the older ones are dropped. */
	protected Intent startedIntent() {
		Intent intent = shadowOf(app).getNextStartedActivity();
		while (shadowOf(app).getNextStartedActivity() != null) {
			// the queue gives the newest first
		}
		return intent;
	}

	/** The last started Intent of that service (drains the started-services queue): created, started, its tasks run. */
	protected <T extends Service> T service(Class<T> c) throws Exception {
		Intent intent = null;
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			if (c.getName().equals(i.getComponent().getClassName())) {
				intent = i;
			}
		}
		assertNotNull("not started: " + c.getSimpleName(), intent);
		T s = Robolectric.buildService(c, intent).create().startCommand(0, 1).get();
		runTasks();
		return s;
	}

	protected Activity open(Intent intent) throws Exception {
		Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity a = Robolectric.buildActivity(c, intent).setup().get();
		runTasks();
		return a;
	}

	protected static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Clicks the view and runs the tasks it starts. */
	protected void click(Activity a, int id) throws Exception {
		View v = a.findViewById(id);
		if (!v.performClick()) {
			fail("view not clickable: " + a.getResources().getResourceEntryName(id));
		}
		runTasks();
	}

	/** The text of the error tip (BaseActivity.showErrorTip) shown on the screen, or null. */
	protected static String errorTip(Activity a) {
		TextView t = (TextView) a.findViewById(R.id.tv_error_message);
		return t == null || !t.isShown() ? null : t.getText().toString();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The last SMS the server "sent" to the phone, from after its last colon (a code or password). */
	protected static String sms(String phone) {
		String text = Sms.last(phone);
		assertNotNull("no SMS to " + phone, text);
		return text.substring(Math.max(text.lastIndexOf('：'), text.lastIndexOf(':')) + 1);
	}

	/**
	 * A new company and its administrator, registered from LoginActivity through AdminRegisterActivity
	 * (certificate issued and installed, signed login); ends on MainActivity with its start-up tasks run.
	 */
	protected MainActivity signIn() throws Exception {
		return signIn("快办科技", "admin", "管理员", "13800000001");
	}

	protected MainActivity signIn(String company, String username, String realName, String phone) throws Exception {
		LoginActivity login = (LoginActivity) open(new Intent(app, LoginActivity.class));
		click(login, R.id.bt_registadmin);
		AdminRegisterActivity reg = next(AdminRegisterActivity.class);
		type(reg, R.id.et_phonenum, phone);
		click(reg, R.id.btn_getcaptcha);
		type(reg, R.id.et_adminname, username);
		type(reg, R.id.et_adminPWD, PIN);
		type(reg, R.id.et_readminPWD, PIN);
		type(reg, R.id.et_campany, company);
		type(reg, R.id.et_realname, realName);
		type(reg, R.id.et_captcha, sms(phone));
		click(reg, R.id.bt_adminregister);
		MainActivity main = next(MainActivity.class);
		synchronized (Main.store()) {
			divid = (String) Main.store().find("companies", "name", company).get("id");
		}
		return main;
	}

	/**
	 * Signs the current user out as the settings' quit does, then a colleague of signIn()'s company
	 * (account made as an invitation makes it, password PIN) enrols on this phone through
	 * LoginActivity's new-user path: certificate applied for, check code, certificate, login; ends on MainActivity.
	 */
	protected MainActivity signInColleague(String name, String phone) throws Exception {
		synchronized (Main.store()) {
			Map<String, Object> admin = Main.store().find("accounts", "divid", divid);
			Main.store().addAccount(divid, (String) admin.get("deptid"), phone, PIN, name, phone, "");
		}
		LoginActivity login = signOut();
		if (login.findViewById(R.id.bt_registadmin).isShown()) {
			click(login, R.id.bt_registnewuser);
		} else {
			click(login, R.id.bt_regist);
		}
		type(login, R.id.et_username, phone);
		type(login, R.id.et_password, PIN);
		type(login, R.id.et_divid, divid);
		click(login, R.id.bt_login);
		type(login, R.id.et_checkcode, sms(phone));
		click(login, R.id.bt_login);
		return next(MainActivity.class);
	}

	/** Signs out and back in with the certificate on this phone issued to realName (its PIN is the account password). */
	protected MainActivity switchTo(String realName) throws Exception {
		LoginActivity login = signOut();
		Spinner certs = (Spinner) login.findViewById(R.id.sp_certSelect);
		for (int i = 0; i < certs.getCount(); i++) {
			if (realName.equals(certs.getItemAtPosition(i))) {
				certs.setSelection(i);
				shadowOf(Looper.getMainLooper()).idle();
				type(login, R.id.et_password, PIN);
				click(login, R.id.bt_login);
				return next(MainActivity.class);
			}
		}
		throw new AssertionError("no certificate of " + realName);
	}

	/** As the settings' quit: logout, finish every screen, LoginActivity. */
	protected LoginActivity signOut() throws Exception {
		app.logout();
		app.finishAllActivity();
		return (LoginActivity) open(new Intent(app, LoginActivity.class));
	}

	private boolean busy() throws Exception {
		for (Task t : running()) {
			if (!countdown(t)) {
				return true;
			}
		}
		return false;
	}

	/** The 60 s "get the code again" countdown of LoginActivity / AdminRegisterActivity. */
	private static boolean countdown(Task t) {
		try {
			Object screen = get(t.getClass(), t, "this$0");
			return get(screen.getClass(), screen, "recountTask") == t;
		} catch (Exception e) {
			return false;
		}
	}

	@SuppressWarnings("unchecked")
	private static List<Task> running() throws Exception {
		TaskManager m = TaskManager.getManager();
		synchronized (m) {
			return new ArrayList<Task>((List<Task>) get(TaskManager.class, m, "runningTasks"));
		}
	}

	private static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static Object get(Class<?> c, Object o, String name) throws Exception {
		return field(c, name).get(o);
	}

	private static void set(Class<?> c, String name, Object value) throws Exception {
		field(c, name).set(null, value);
	}
}
