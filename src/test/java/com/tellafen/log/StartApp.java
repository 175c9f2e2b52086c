package com.tellafen.log;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app as Android does (App, then the launcher activity of the manifest, then every activity it
 * opens) against the server already running on the ports of kuaiban365.properties, and prints the screen
 * it reached. Not a test of the suite (README: mvn ... -Dtest=StartApp).
 */
public class StartApp extends AppTestBase {
	@Override
	protected boolean ownServer() {
		return false;
	}

	@Test
	public void start() throws Exception {
		Activity screen = launch();
		for (Intent i; (i = startedIntent()) != null;) {
			screen = open(i);
		}
		StringBuilder s = new StringBuilder("screen reached: " + screen.getClass().getSimpleName() + "\n");
		texts(screen.getWindow().getDecorView(), s);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (d != null && d.isShowing()) {
			s.append("dialog: ").append(shadowOf(d).getMessage()).append('\n');
		}
		System.out.println(s);
	}

	private static void texts(View v, StringBuilder s) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), s);
			}
		} else if (v instanceof TextView) {
			TextView t = (TextView) v;
			CharSequence text = t instanceof EditText && t.length() == 0 ? "(" + t.getHint() + ")" : t.getText();
			if (text.length() > 0) {
				s.append("  ").append(t instanceof EditText || !t.isClickable() ? text : "[" + text + "]").append('\n');
			}
		}
	}
}
