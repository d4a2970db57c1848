/*
 * The pool that runs the scheduler's work of one message type.
 */
package kd.bos.schedule.message;

import kd.bos.resource.balancer.KDThreadPool;

public class SchThreadPoolWrapper {
	private final KDThreadPool pool;

	public SchThreadPoolWrapper(KDThreadPool pool) {
		this.pool = pool;
	}

	public void execute(Runnable runnable) {
		pool.execute(runnable);
	}
}
