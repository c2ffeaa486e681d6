/*
 * A JavaFX Task base whose FutureTask done() hook calls its ExecutorServiceWrapper's taskDone(),
 * so the wrapper counts it and can finish its batch.
 */
package au.gov.pelmelia.concurrent;

import javafx.concurrent.Task;

public abstract class TaskWrapper<V> extends Task<V> {
	ExecutorServiceWrapper<TaskWrapper<V>, V> poolWrapper;
	protected TaskWrapper(ExecutorServiceWrapper<TaskWrapper<V>, V> poolWrapper) {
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
