package com.tellafen.log.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskManagerTest {
	private Thread worker;
	private Thread callback;
	private Exception delivered;

	private void runToEnd(Task task) throws InterruptedException {
		task.setName("task-" + System.nanoTime());
		TaskManager.getManager().submit(task);
		long end = System.currentTimeMillis() + 5000;
		while (TaskManager.getManager().findRunningTask(task.getName()) != null && System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void successIsDeliveredOnMainThread() throws Exception {
		Task task = new Task() {
			protected int doBackground() {
				worker = Thread.currentThread();
				return RESULT_SUCCESS;
			}

			protected void onSuccess() {
				callback = Thread.currentThread();
			}
		};
		runToEnd(task);
		assertSame(Looper.getMainLooper().getThread(), callback);
		assertNotSame(callback, worker);
		assertEquals(Task.STATUS_SUCCESS, task.getStatus());
	}

	@Test
	public void throwingTaskDeliversOnException() throws Exception {
		final Exception boom = new IllegalStateException("boom");
		Task task = new Task() {
			protected int doBackground() throws Exception {
				throw boom;
			}

			protected void onSuccess() {
				callback = Thread.currentThread();
			}

			protected void onException(Exception ex) {
				delivered = ex;
			}
		};
		runToEnd(task);
		assertSame(boom, delivered);
		assertNull(callback);
		assertEquals(Task.STATUS_EXCEPTION, task.getStatus());
	}
}
