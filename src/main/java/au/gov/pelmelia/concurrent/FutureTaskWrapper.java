/*
 * Wraps a Callable or Runnable for an ExecutorServiceWrapper. FutureTask runs done() once the task
 * completes, fails or is cancelled. done() then calls taskDone(), which counts the task and
 * releases the permit the wrapper's waiting thread needs.
 */
package au.gov.pelmelia.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class FutureTaskWrapper<V> extends FutureTask<V> {
	ExecutorServiceWrapper<FutureTaskWrapper<V>, V> poolWrapper;
	public FutureTaskWrapper(Callable<V> callable, ExecutorServiceWrapper<FutureTaskWrapper<V>, V> poolWrapper) {
		super(callable);
		this.poolWrapper = poolWrapper;
	}

	public FutureTaskWrapper(Runnable runnable, V result, ExecutorServiceWrapper<FutureTaskWrapper<V>, V> poolWrapper) {
		super(runnable, result);
		this.poolWrapper = poolWrapper;
	}

	/**
	 * Called by Java when the task is finished.
	 */
	@Override
	protected void done() {
		super.done();
		this.poolWrapper.taskDone(this);
	}
}
