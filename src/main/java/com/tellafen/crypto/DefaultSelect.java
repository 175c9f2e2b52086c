/*
 * Fallback chooser that shows certificates by subject CN, or devices by label, in a list dialog on
 * the main thread while the calling thread waits on a latch. The device selector returned by
 * devices() shares this object's context field, so setContext on either one changes both. The
 * returned index follows the order of the input list.
 */
package com.tellafen.crypto;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.tellafen.crypto.exception.CancelException;
import com.tellafen.crypto.exception.DeviceException;

import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * 没有指定选择器时的证书选择：在界面线程弹出证书名称（CN）列表，调用线程等待选择；取消时抛出CancelException<br>
 * devices()给出按设备标签选择的DeviceSelect<br>
 * 在界面线程调用时无法等待，视为取消
 */
class DefaultSelect implements CertSelect {
	private Context context;

	@Override
	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public int select(List<Cert> certs) throws CancelException {
		String[] names = new String[certs.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = certs.get(i).getSubjectDN().getItem("CN", 0);
		}
		return select("请选择证书", names);
	}

	DeviceSelect devices() {
		return new DeviceSelect() {
			@Override
			public void setContext(Context context) {
				DefaultSelect.this.context = context;
			}

			@Override
			public int select(List<Device> devices) throws CancelException {
				String[] names = new String[devices.size()];
				try {
					for (int i = 0; i < names.length; i++) {
						names[i] = devices.get(i).getDeviceInfo().getLabel();
					}
				} catch (DeviceException e) {
					// If any device's info cannot be read, the whole choice is reported as a
					// cancel instead of showing a partial list.
					throw new CancelException(e);
				}
				return DefaultSelect.this.select("请选择设备", names);
			}
		};
	}

	private int select(final String title, final String[] names) throws CancelException {
		// Waiting on the main thread would stop the dialog from ever showing, so this case counts
		// as a cancel.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new CancelException();
		}
		final int[] choice = { -1 };
		final CountDownLatch done = new CountDownLatch(1);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title)
						.setItems(names, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								choice[0] = which;
							}
						}).setNegativeButton("取消", null).create();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						done.countDown();
					}
				});
				dialog.show();
			}
		});
		try {
			done.await();
		} catch (InterruptedException e) {
			throw new CancelException(e);
		}
		// An item click sets the index and closes the dialog; the cancel button or back key closes
		// it with the choice still -1.
		if (choice[0] < 0) {
			throw new CancelException();
		}
		return choice[0];
	}
}
