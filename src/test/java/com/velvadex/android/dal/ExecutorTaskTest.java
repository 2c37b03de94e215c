/*
 * Exercises ExecutorTask's lifecycle under Robolectric. The first test records which thread runs
 * each callback and shows that a Retriever executed on the Looper-less worker thread answers
 * within execute. The second cancels a sleeping task and checks that onCancelled runs instead of
 * onPostExecute. Both tests poll getStatus while idling the main looper until the task reports
 * FINISHED or ten seconds pass, because the finishing callbacks are expected on the main thread.
 */
package com.velvadex.android.dal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Background work: a task's steps run on the right threads, and a Retriever started from a worker
 * (no Looper) answers at once.
 */
@RunWith(RobolectricTestRunner.class)
public class ExecutorTaskTest {

	@Test
	public void workerHasNoLooperAndResultComesOnTheMainThread() throws Exception {
		// Each callback appends a marker here, and the single string compared at the end fixes
		// both the markers and their order.
		final List<String> steps = new ArrayList<String>();
		// Captured on the test thread, which the "pre true" and "post go true" expectations treat
		// as the main thread, so each callback can compare its own thread against it.
		final Thread main = Thread.currentThread();
		ExecutorTask<String, Void, String> task = new ExecutorTask<String, Void, String>() {
			@Override
			protected void onPreExecute() {
				steps.add("pre " + (Thread.currentThread() == main));
			}

			@Override
			protected String onExecute(String... params) {
				// Built and executed inside onExecute, so it starts on the worker thread rather
				// than the main one.
				Retriever<String, String, ResponseCallback<String>> retriever = new Retriever<String, String, ResponseCallback<String>>() {
					@Override
					protected String retrieveData(String key) {
						return key + "!";
					}
				};
				retriever.setCallback(new ResponseCallback<String>() {
					public void onDataReceived(String data) {
						steps.add("data " + data);
					}

					public void onDataError(int status) {
					}
				});
				// The expected list puts "data go!" before "worker looper null", so the callback
				// must run inside this call rather than be posted for later.
				retriever.execute(params[0]);
				// Looper.myLooper() gives null on a thread that never prepared a Looper, so this
				// records "worker looper null".
				steps.add("worker looper " + Looper.myLooper());
				return params[0];
			}

			@Override
			protected void onPostExecute(String result) {
				steps.add("post " + result + " " + (Thread.currentThread() == main));
			}
		};
		task.execute("go");
		// The task still counts as RUNNING right after execute, since finishing needs the
		// main-looper idling in the loop below.
		assertEquals(ExecutorTask.Status.RUNNING, task.getStatus());
		long end = System.currentTimeMillis() + 10000;
		// Ends as soon as the status is FINISHED; after ten seconds it ends anyway and the
		// assertion below fails instead of the test hanging.
		while (task.getStatus() != ExecutorTask.Status.FINISHED && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Expected order: onPreExecute on the main thread, then the retriever's answer and the
		// worker's null Looper, then onPostExecute with result "go" back on the main thread.
		assertEquals("[pre true, data go!, worker looper null, post go true]", steps.toString());
	}

	@Test
	public void cancelledTaskReportsCancelled() throws Exception {
		final List<String> steps = new ArrayList<String>();
		ExecutorTask<Void, Void, Void> task = new ExecutorTask<Void, Void, Void>() {
			@Override
			protected Void onExecute(Void... params) {
				try {
					// The five-second sleep keeps the task busy, so the cancel below reaches it
					// before it can finish.
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					steps.add("interrupted");
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				steps.add("post");
			}

			@Override
			protected void onCancelled() {
				steps.add("cancelled");
			}
		};
		task.execute();
		// cancel(true) returns true because the task has not finished yet, and the true argument
		// allows the sleeping worker to be interrupted.
		assertTrue(task.cancel(true));
		assertTrue(task.isCancelled());
		long end = System.currentTimeMillis() + 10000;
		while (task.getStatus() != ExecutorTask.Status.FINISHED && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Whether "interrupted" was recorded is left open; only the cancel path is checked, and
		// onPostExecute must not have run.
		assertTrue(steps.contains("cancelled"));
		assertFalse(steps.contains("post"));
	}
}
