/*
 * Checks that TaskManager runs doBackground off the main thread and then delivers onSuccess, or
 * onException with the thrown exception, on the main looper. It also checks that a group whose
 * tasks both finish before the main thread handles them calls its group onSuccess once. Each test
 * submits its work, polls findRunningTask until the name is gone, then idles the main looper so
 * that posted callbacks run.
 */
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

	/**
	 * A unique name per call keeps findRunningTask from matching a task from another test. Polling
	 * every 5 ms stops after 5 s even if the task is still running, in which case the assertions
	 * that follow fail. The final idle runs the callbacks posted to the main thread.
	 */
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
		// doBackground must have run on a thread other than the main thread.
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
		// onSuccess must not run when doBackground throws.
		assertNull(callback);
		assertEquals(Task.STATUS_EXCEPTION, task.getStatus());
	}

	// 同组的两个任务都在界面线程处理成功消息之前完成：任务组的成功函数只调用一次
	@Test
	public void groupSucceedsOnceWhenTasksFinishTogether() throws Exception {
		// A one-element array, so the anonymous subclass can change the count.
		final int[] groupSuccess = {0};
		Tasks group = new Tasks() {
			void onSuccess() {
				groupSuccess[0]++;
			}
		};
		for (int i = 0; i < 2; i++) {
			Task task = new Task() {
				protected int doBackground() {
					return RESULT_SUCCESS;
				}
			};
			// Both tasks share the name "group", so the wait below lasts while either one is still
			// running.
			task.setName("group");
			group.addTask(task);
		}
		TaskManager.getManager().submit(group);
		long end = System.currentTimeMillis() + 5000;
		while (TaskManager.getManager().findRunningTask("group") != null && System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
		// Both success messages are handled in this single idle, which is the case where the
		// group's onSuccess must still run only once.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, groupSuccess[0]);
	}
}
