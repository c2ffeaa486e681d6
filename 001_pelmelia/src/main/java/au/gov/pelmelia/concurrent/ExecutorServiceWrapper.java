package au.gov.pelmelia.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs FutureTask jobs on a fixed thread pool and reports their results in one batch. Tasks that
 * start while a batch is already waiting join that batch.
 */
public class ExecutorServiceWrapper<T extends FutureTask<V>, V> {
	private ExecutorService pool;
	private ConcurrentLinkedQueue<T> runningTasks;

	private AtomicInteger nbTotal = null;
	private AtomicInteger nbExecuted = null;

	public ExecutorServiceWrapper() {
		this(Runtime.getRuntime().availableProcessors());
	}

	public ExecutorServiceWrapper(int nbThreads) {
		this.pool = Executors.newFixedThreadPool(nbThreads);
		this.runningTasks = new ConcurrentLinkedQueue<T>();
	}

	public void onCompleted(List<V> results) {
		// Do nothing
	}

	public void onUpdate(T task) {
		// Do nothing
	}

	public void onInterruptedException(Exception ex) {
		ex.printStackTrace();
	}

	public void onExecutionException(Exception ex) {
		ex.printStackTrace();
	}

	public void execute(T task) {
		// Checked before the add, so only the first task of a batch resets the counters and starts
		// the waiting thread.
		boolean wasIdle = this.runningTasks.isEmpty();

		this.runningTasks.add(task);
		this.pool.execute(task);

		if (wasIdle) {
			this.nbTotal = new AtomicInteger(0);
			this.nbExecuted = new AtomicInteger(0);

			// Waits for every queued task, then reports all the results at once
			Runnable waitForCompletionTask = new Runnable() {
				@Override
				public void run() {
					T task;
					List<V> results = new ArrayList<V>(runningTasks.size());
					// Keeps polling until the queue is empty, so tasks added while earlier ones
					// are still running are collected too. Failed tasks add nothing, so the result
					// list can be shorter than the task count.
					while ((task = runningTasks.poll()) != null) {
						try {
							results.add(task.get());
						} catch (InterruptedException ex) {
							onInterruptedException(ex);
						} catch (ExecutionException ex) {
							onExecutionException(ex);
						}
					}
					onCompleted(results);
				}
			};
			new Thread(waitForCompletionTask).start();
		}

		this.nbTotal.incrementAndGet();
	}

	/**
	 * Nothing here calls this. Each task must call it itself to move the progress counter.
	 */
	public void taskDone(T task) {
		this.nbExecuted.incrementAndGet();
		this.onUpdate(task);
	}

	public final int getDone() {
		return this.nbExecuted.intValue();
	}

	public final int getTotal() {
		return this.nbTotal.intValue();
	}

	public final double getProgress() {
		int done = this.getDone();
		double total = (double)this.getTotal();
		// With no tasks counted, progress is 1.0. For example, 3 done out of 4 gives 0.75.
		return total > 0.0d ? done / total : 1.0d;
	}

	public void cancel(boolean mayInterrupt) {
		T task;
		while ((task = this.runningTasks.poll()) != null) {
			task.cancel(mayInterrupt);
		}
	}

	/**
	 * Waits up to 60 seconds for running tasks to finish. If they don't, it interrupts them and
	 * waits another 60 seconds.
	 */
	public void shutdown() {
		pool.shutdown();
		try {
			if (!pool.awaitTermination(60, TimeUnit.SECONDS)) {
				pool.shutdownNow();
				if (!pool.awaitTermination(60, TimeUnit.SECONDS)) {
					throw new IllegalStateException("Pool did not terminate");
				}
			}
		} catch (InterruptedException ie) {
			// (Re-)Cancel if current thread also interrupted
			pool.shutdownNow();
			// Preserve interrupt status
			Thread.currentThread().interrupt();
		}
	}
}
