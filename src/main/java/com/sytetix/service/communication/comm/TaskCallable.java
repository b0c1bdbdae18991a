/*
 * Wraps a Task as a Callable that returns its execute result, and orders instances by the Task's
 * getPriority value.
 */
package com.sytetix.service.communication.comm;

import com.sytetix.service.communication.framework.Task;

import java.util.concurrent.Callable;

/**
 * To compare the priority of Callable
 */
class TaskCallable implements Callable<Object> ,Comparable<TaskCallable> {
	
	
	private Task t;
	
	TaskCallable(Task t){
		this.t=t;
	}

	@Override
	public Object call() throws Exception {
		return t.execute();
	}

	
	@Override
	public int compareTo(TaskCallable o) {
		int thisVal = this.t.getPriority();
		int anotherVal = o.t.getPriority();
		// A lower priority value sorts first: priorities 1 and 5 give -1.
		return (thisVal<anotherVal ? -1 : (thisVal==anotherVal ? 0 : 1));
	}
	
	
	 
}
