/*
 * Exercises ExecutorServiceWrapper through a one-thread subclass that records the
 * done/total/progress string at each update, each completed result list and each execution
 * failure, and releases a latch when a batch completes. Each test queues FutureTaskWrapper tasks
 * that name the pool as their listener. Most tasks wait on a start latch, so the whole batch is
 * queued before any task finishes. The test then waits up to ten seconds for completion, shuts the
 * pool down and compares the records.
 */
package au.gov.pelmelia.concurrent;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ExecutorServiceWrapperTest {
	/** Records what the pool reports; one thread, so the tasks run in order. */
	static class RecordingPool extends ExecutorServiceWrapper<FutureTaskWrapper<String>, String> {
		/**
		 * Synchronized lists, because the callbacks can run on a pool thread while the test thread
		 * reads the lists after the latch opens.
		 */
		final List<String> updates = Collections.synchronizedList(new ArrayList<>());
		final List<List<String>> completed = Collections.synchronizedList(new ArrayList<>());
		final List<Exception> failures = Collections.synchronizedList(new ArrayList<>());
		/**
		 * Counted down in onCompleted only, so awaiting it returns once the first batch result has
		 * been recorded.
		 */
		final CountDownLatch done = new CountDownLatch(1);

		RecordingPool() {
			super(1);
		}

		@Override
		public void onUpdate(FutureTaskWrapper<String> task) {
			// Reads the counters when the callback runs, so the string shows the state after this
			// task: the second of three tasks gives "2/3=" followed by 2/3.0 printed as a double.
			this.updates.add(this.getDone() + "/" + this.getTotal() + "=" + this.getProgress());
		}

		@Override
		public void onCompleted(List<String> results) {
			this.completed.add(results);
			this.done.countDown();
		}

		@Override
		public void onExecutionException(Exception ex) {
			this.failures.add(ex);
		}
	}

	@Test
	void tasksReportEachUpdateAndTheBatchResultsOnce() throws Exception {
		RecordingPool pool = new RecordingPool();
		// Before any task there is nothing to do.
		assertEquals("0/0=1.0", pool.getDone() + "/" + pool.getTotal() + "=" + pool.getProgress());
		// Holding every task until all three are queued makes the total 3 before the first task
		// finishes, so the first update reads 1/3 and not 1/1.
		CountDownLatch start = new CountDownLatch(1);
		for (String name : new String[] {"a", "b", "c"}) {
			pool.execute(new FutureTaskWrapper<String>(() -> {
				start.await();
				return name;
			}, pool));
		}
		start.countDown();

		// A bounded wait, so a batch that never completes fails the test instead of hanging it.
		assertTrue(pool.done.await(10, TimeUnit.SECONDS));
		pool.shutdown();
		// Progress is done divided by total as a double, so 1/3.0 and 2/3.0 are compared through
		// their string forms and the last one is exactly 1.0.
		assertEquals(List.of("1/3=" + (1 / 3.0), "2/3=" + (2 / 3.0), "3/3=1.0"), pool.updates);
		// A single completion, with the results in submission order.
		assertEquals(List.of(List.of("a", "b", "c")), pool.completed);
		assertTrue(pool.failures.isEmpty());
	}

	@Test
	void aFailingTaskIsReportedAndLeftOutOfTheResults() throws Exception {
		RecordingPool pool = new RecordingPool();
		CountDownLatch start = new CountDownLatch(1);
		// This task occupies the single worker until start is released, so all three tasks are
		// queued before any of them runs.
		pool.execute(new FutureTaskWrapper<String>(() -> {
			start.await();
			return "a";
		}, pool));
		// The failure reaches onExecutionException wrapped in another exception, which is why the
		// message is read from its cause below.
		pool.execute(new FutureTaskWrapper<String>(() -> {
			throw new IllegalStateException("broken");
		}, pool));
		pool.execute(new FutureTaskWrapper<String>(() -> "c", pool));
		start.countDown();

		assertTrue(pool.done.await(10, TimeUnit.SECONDS));
		pool.shutdown();
		assertEquals(List.of(List.of("a", "c")), pool.completed);
		assertEquals(1, pool.failures.size());
		assertEquals("broken", pool.failures.get(0).getCause().getMessage());
		// The failed task still counts toward done, so done is 3 while only two results are
		// delivered.
		assertEquals(3, pool.getDone());
	}

	@Test
	void cancelCancelsTheQueuedAndRunningTasks() throws Exception {
		RecordingPool pool = new RecordingPool();
		CountDownLatch start = new CountDownLatch(1);
		// Signals that the first task is really running, so the cancel below finds one running
		// task and two queued ones.
		CountDownLatch running = new CountDownLatch(1);
		pool.execute(new FutureTaskWrapper<String>(() -> {
			running.countDown();
			start.await();
			return "a";
		}, pool));
		List<FutureTaskWrapper<String>> queued = new ArrayList<>();
		for (String name : new String[] {"b", "c"}) {
			FutureTaskWrapper<String> task = new FutureTaskWrapper<String>(() -> {
				start.await();
				return name;
			}, pool);
			queued.add(task);
			pool.execute(task);
		}
		assertTrue(running.await(10, TimeUnit.SECONDS));

		// Cancel comes while every task still waits on start; start is released only afterwards,
		// so no task can have finished before the cancel.
		pool.cancel(true);
		start.countDown();

		assertTrue(pool.done.await(10, TimeUnit.SECONDS));
		pool.shutdown();
		for (FutureTaskWrapper<String> task : queued) {
			assertTrue(task.isCancelled());
		}
		// The batch still completes exactly once, and its result list is empty.
		assertEquals(List.of(List.of()), pool.completed);
	}

	@Test
	void tasksAddedWhileTheBatchRunsJoinIt() throws Exception {
		RecordingPool pool = new RecordingPool();
		CountDownLatch start = new CountDownLatch(1);
		pool.execute(new FutureTaskWrapper<String>(() -> {
			start.await();
			return "a";
		}, pool));
		// The waiting thread is now blocked on the only queued task.
		Thread.sleep(200);
		// Added while the first task is already waiting; the results a and b and a total of 2 show
		// it joins the running batch instead of starting a second one.
		pool.execute(new FutureTaskWrapper<String>(() -> "b", pool));
		start.countDown();

		assertTrue(pool.done.await(10, TimeUnit.SECONDS));
		pool.shutdown();
		assertEquals(List.of(List.of("a", "b")), pool.completed);
		assertEquals(2, pool.getTotal());
	}

	@Test
	void theBatchCompletesOnlyAfterItsLastUpdate() throws Exception {
		// Each update sleeps 200 ms before it records, so the check right after the latch passes
		// only if completion is reported after the last update returns.
		RecordingPool pool = new RecordingPool() {
			@Override
			public void onUpdate(FutureTaskWrapper<String> task) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException ex) {
					throw new IllegalStateException(ex);
				}
				super.onUpdate(task);
			}
		};
		pool.execute(new FutureTaskWrapper<String>(() -> "a", pool));

		assertTrue(pool.done.await(10, TimeUnit.SECONDS));
		// Read with no further wait: the update must already be in the list.
		assertEquals(List.of("1/1=1.0"), pool.updates);
		pool.shutdown();
	}

	@Test
	void tasksSubmittedFromTwoThreadsAtOnceMakeOneBatch() throws Exception {
		// The two first calls meet only in some rounds, so the start is repeated.
		for (int round = 0; round < 100; round++) {
			RecordingPool pool = new RecordingPool();
			CountDownLatch start = new CountDownLatch(1);
			// Both threads leave the barrier together, so their first execute calls race on a
			// fresh pool.
			CyclicBarrier together = new CyclicBarrier(2);
			Runnable submit = () -> {
				try {
					together.await();
					for (int i = 0; i < 10; i++) {
						pool.execute(new FutureTaskWrapper<String>(() -> {
							start.await();
							return "x";
						}, pool));
					}
				} catch (Exception ex) {
					throw new IllegalStateException(ex);
				}
			};
			Thread first = new Thread(submit);
			Thread second = new Thread(submit);
			first.start();
			second.start();
			first.join();
			second.join();
			start.countDown();

			assertTrue(pool.done.await(10, TimeUnit.SECONDS));
			pool.shutdown();
			// Two threads each submit 10 tasks, so one batch must hold 20 tasks and deliver 20
			// results in exactly one completion.
			assertEquals(20, pool.getTotal(), "round " + round);
			assertEquals(1, pool.completed.size(), "round " + round);
			assertEquals(20, pool.completed.get(0).size(), "round " + round);
		}
	}
}
