/*
 * Shows a stored crash record. It loads the properties file named by the "crashFileName" extra
 * from the app's private files directory and prints one key=value line per entry, leaving the view
 * empty if any step fails.
 */
package com.tellafen.log;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

/**
 * 错误日志查看页面
 * 
 */
public class CrashViewerActivity extends Activity {

	private Properties prop = new Properties();

	private TextView contentText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crash_viewer);

		contentText = (TextView) findViewById(R.id.tv_content);

		String crashFileName = getIntent().getStringExtra("crashFileName");
		File baseDir = getFilesDir();
		File crashFile = new File(baseDir, crashFileName);
		InputStream in = null;
		StringBuffer content = new StringBuffer();
		try {
			// The resolved path must lie inside the files directory. The trailing separator also
			// rejects a sibling such as "files2", which would otherwise pass a bare prefix check.
			if (!crashFile.getCanonicalPath().startsWith(baseDir.getCanonicalPath() + File.separator)) {
				return;
			}
			in = new FileInputStream(crashFile);
			prop.load(in);

			Set<Object> keySet = prop.keySet();
			Iterator<Object> it = keySet.iterator();
			// Properties is hash-based, so the lines come out in hash order rather than in file
			// order.
			while (it.hasNext()) {
				Object key = it.next();
				Object value = prop.get(key);
				content.append(key.toString()).append("=").append(value.toString()).append("\n");
			}
			contentText.setText(content.toString());
		} catch (Exception ex) {
			// 读取失败时不显示内容
		} finally {
			// The stream is closed here on every exit from the try, including the early return,
			// where it was never opened and is still null.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
