package au.gov.pelmelia.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs tasks on a fixed pool. A task added while the queue is empty starts a new batch, and a
 * separate thread collects that batch's results.
 */
public class ExecutorServiceWrapper<T extends FutureTask<V>, V> {
	private ExecutorService pool;
	private ConcurrentLinkedQueue<T> runningTasks;

	// Set by execute() and read by the pool threads, so they are volatile.
	private volatile AtomicInteger nbTotal = new AtomicInteger(0);
	private volatile AtomicInteger nbExecuted = new AtomicInteger(0);
	// One permit for each taskDone() call that has finished.
	private Semaphore tasksDone = new Semaphore(0);

	public ExecutorServiceWrapper() {
		this(Runtime.getRuntime().availableProcessors());
	}

	public ExecutorServiceWrapper(int nbThreads) {
		this.pool = Executors.newFixedThreadPool(nbThreads);
		this.runningTasks = new ConcurrentLinkedQueue<>();
	}

	// Can be used by sub-classes
	public void onCompleted(List<V> results) {}
	public void onUpdate(T task) {}
	public void onInterruptedException(Exception ex) { ex.printStackTrace(); }
	public void onExecutionException(Exception ex) { ex.printStackTrace(); }

	/**
	 * Add a task at the end of the task queue.
	 * Wait for the task completeness in a background thread
	 *     and call the onCompleted() method upon completion.
	 */
	public synchronized void execute(T task) {
		// This must be read before the add. Only the first task of a batch resets the counters and
		// starts the waiting thread. The lock keeps two callers from both starting a batch.
		boolean wasIdle = this.runningTasks.isEmpty();
		this.runningTasks.add(task);
		if (wasIdle) {
			// Reset the task counters
			this.nbTotal = new AtomicInteger(0);
			this.nbExecuted = new AtomicInteger(0);

			Runnable waitForCompletionTask = new Runnable() {
				@Override
				public void run() {
					List<V> results = new ArrayList<V>(runningTasks.size());
					T task;
					// Tasks added while this blocks on get() join the same batch. Results keep
					// queue order; a failed or cancelled task adds nothing, so the list can be
					// shorter than getTotal(). A task leaves the queue only once it is finished,
					// so execute() does not start a new batch while this one still runs. The removal
					// and the empty check share execute()'s lock, so a task added meanwhile is
					// either waited for here or starts a new batch.
					while ((task=runningTasks.peek()) != null) {
						try {
							results.add(task.get());
						} catch(InterruptedException ex) {
							onInterruptedException(ex);
						} catch(ExecutionException ex) {
							onExecutionException(ex);
						} catch(CancellationException ex) {
							// Cancelled by cancel() or by its caller
						}
						// get() can return before the task's done() calls taskDone(). Waiting for it
						// keeps every taskDone() of this batch on its counters and before
						// onCompleted().
						tasksDone.acquireUninterruptibly();
						synchronized (ExecutorServiceWrapper.this) {
							runningTasks.remove(task);
							if (runningTasks.isEmpty()) {
								break;
							}
						}
					}
					onCompleted(results);
				}
			};

			// Must be raw thread since we are waiting for a bunch of threads completion
			new Thread(waitForCompletionTask).start();
		}

		// This runs after any reset, so this task counts in the new batch. The task starts only
		// then, so it never finishes before it is counted.
		this.nbTotal.incrementAndGet();
		this.pool.execute(task);
	}

	public void taskDone(T task) {
		this.nbExecuted.incrementAndGet();
		try {
			this.onUpdate(task);
		} finally {
			this.tasksDone.release();
		}
	}

	public final int getDone() {
		return this.nbExecuted.intValue();
	}

	public final int getTotal() {
		return this.nbTotal.intValue();
	}

	public final double getProgress() {
		int done = this.getDone();
		double total = this.getTotal();
		// Example: 3 done of 4 gives 0.75; with no tasks it reports 1.0.
		return (total > 0 ? done / total : 1.0d);
	}

	/**
	 * Cancel all tasks of the queue. The waiting thread takes them off the queue, so a task
	 * added before it is done joins the cancelled batch.
	 */
	public void cancel(boolean mayInterrupt) {
		for (T task : this.runningTasks) {
			task.cancel(mayInterrupt);
		}
	}

	/**
	 * Stop processing tasks.
	 * Let the current tasks finished. Do not start any more tasks.
	 */
	public void shutdown() {
		// Let the pool terminate all threads (current and queued)
		this.pool.shutdown();

		try {
			// Wait a while for existing tasks to terminate
			if (!this.pool.awaitTermination(60, TimeUnit.SECONDS)) {
				this.pool.shutdownNow(); // Cancel currently executing tasks

				// Wait a while for tasks to respond to being cancelled
				if (!this.pool.awaitTermination(60, TimeUnit.SECONDS)) {
					throw new IllegalStateException("Pool did not terminate");
				}
			}
		} catch (InterruptedException ie) {
			// (Re-)Cancel if current thread also interrupted
			this.pool.shutdownNow();

			// Preserve interrupt status
			Thread.currentThread().interrupt();
		}
	}
}
