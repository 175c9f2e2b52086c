/*
 * Records uncaught exceptions as property files in the app's files directory and later uploads and
 * deletes them. init installs the shared instance as the process-wide default handler and keeps
 * the previous handler. On a crash, uncaughtException writes a report only when the bug-report
 * switch is on, then always passes the exception to the previous handler. Later,
 * getCrashReportFiles lists the saved reports, sendCrashReportsToServer uploads them, and
 * clearCrashReports deletes them.
 */
package com.tellafen.log;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.tellafen.log.server.ServerManager;
import com.tellafen.log.util.ConfigUtil;
import com.tellafen.log.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Properties;

/**
 * 未捕获异常的处理类
 * 错误报告以Properties文件保存在getFilesDir()下，下次启动时由MainActivity提示上传
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * The same suffix is used to name reports and to find them, so the two must stay in step.
	 */
	private static final String CRASH_REPORTER_EXTENSION = ".cr";

	private static CrashHandler INSTANCE = new CrashHandler();

	private Context mContext;
	// 系统默认的处理类，报告保存后交给它结束进程
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	public void init(Context context) {
		mContext = context;
		// 重复初始化（如测试中新建的App）时不把自己串成默认处理类
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			// Any failure while checking the switch or writing the report is swallowed, so the
			// previous handler still gets the crash.
			if (isReportEnabled()) {
				saveCrashInfoToFile(ex);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

	// 错误反馈开关：设置页保存的config/bug_report，未设置时取配置文件的bug_report
	private boolean isReportEnabled() {
		String bugReport = ConfigUtil.getString(mContext, "config", App.BUG_REPORT);
		if (StringUtil.isNullOrEmpty(bugReport)) {
			// This cast requires the Context given to init to be the App instance itself.
			bugReport = ((App) mContext).getProperty(App.BUG_REPORT);
		}
		// Only "true", in any case, enables reports; null or any other text disables them.
		return Boolean.parseBoolean(bugReport);
	}

	private void saveCrashInfoToFile(Throwable ex) throws Exception {
		Properties info = new Properties();
		PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
		info.setProperty("VERSION_NAME", String.valueOf(pi.versionName));
		info.setProperty("VERSION_CODE", String.valueOf(pi.versionCode));
		info.setProperty("MODEL", String.valueOf(Build.MODEL));
		info.setProperty("ANDROID_VERSION", String.valueOf(Build.VERSION.RELEASE));
		long time = System.currentTimeMillis();
		info.setProperty("TIME", String.valueOf(time));
		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		ex.printStackTrace(printWriter);
		printWriter.close();
		info.setProperty("STACK_TRACE", writer.toString());

		// Timestamps of equal digit count sort as text in time order, so getCrashReportFiles
		// returns the oldest report first.
		String fileName = "crash-" + time + CRASH_REPORTER_EXTENSION;
		FileOutputStream out = new FileOutputStream(new File(mContext.getFilesDir(), fileName));
		try {
			info.store(out, "");
		} finally {
			out.close();
		}
	}

	/**
	 * 错误报告的文件名（相对于getFilesDir()）
	 */
	public String[] getCrashReportFiles(Context ctx) {
		String[] names = ctx.getFilesDir().list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(CRASH_REPORTER_EXTENSION);
			}
		});
		// File.list returns null when the directory cannot be read, and this becomes an empty
		// array so callers can loop without checking.
		if (names == null) {
			return new String[0];
		}
		Arrays.sort(names);
		return names;
	}

	// 逐个上传错误报告，任一失败即抛出
	public void sendCrashReportsToServer(Context ctx) throws Exception {
		// Files are only uploaded here, not removed; clearCrashReports must be called separately
		// after a full success, or sent reports will be uploaded again.
		for (String name : getCrashReportFiles(ctx)) {
			ServerManager.getManager(ctx).sendCrashReport(new File(ctx.getFilesDir(), name));
		}
	}

	public void clearCrashReports(Context ctx) {
		for (String name : getCrashReportFiles(ctx)) {
			// The result of delete is ignored, so a file that cannot be deleted is simply listed
			// again next time.
			new File(ctx.getFilesDir(), name).delete();
		}
	}
}
