/*
 * Runs Task objects on a fixed pool of poolSize threads, wrapping each in a TaskCallable so queued
 * work can be ordered by task priority; the Future from submit is discarded, so callers see no
 * result or failure.
 */
package com.sytetix.service.communication.comm;

import com.sytetix.service.communication.framework.ExecutionService;
import com.sytetix.service.communication.framework.Task;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Default execution service for android
 * 
 * 
 */
public class AndroidExecutionService implements ExecutionService {

	private ThreadPoolExecutor executorService;
	
	/**
	 * Creates a fixed-size pool whose queued tasks are ordered by priority.
	 * 
	 * @param poolSize
	 */
	public AndroidExecutionService( int poolSize) {
		// PriorityBlockingQueue is unbounded, so 100 is only the starting capacity; with core and
		// maximum size equal, extra tasks wait here instead of adding threads.
		PriorityBlockingQueue<Runnable> queue = new PriorityBlockingQueue<Runnable>(100);
		executorService = new CustomThreadPoolExecutor(poolSize , poolSize , 0, TimeUnit.MILLISECONDS ,queue);
		}

	
	/*
	 * @see com.sytetix.service.communication.framework.ExecutionService#postTask(com.sytetix.service.communication.framework.Task)
	 */
	@Override
	@SuppressWarnings("unused")
	public void postTask(Task t) {
		TaskCallable callable = new TaskCallable(t){

			@Override
			public Object call() throws Exception {
				return t.execute();
			}

			public void run() {
				t.execute();
			}
	    	
	    };
		executorService.submit(callable);
	}
		

}
