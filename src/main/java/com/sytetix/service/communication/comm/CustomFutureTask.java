/*
 * Lets a FutureTask sit in a priority queue by handing its ordering to the wrapped TaskCallable,
 * whose comparison uses task priority.
 */
package com.sytetix.service.communication.comm;

import java.util.concurrent.FutureTask;

/**
 * To compare the priority of FutureTask
 */
class CustomFutureTask extends FutureTask<Object> implements Comparable<CustomFutureTask> {
	  private TaskCallable taskCall;

	  public CustomFutureTask(TaskCallable taskCall) {
	    super(taskCall);
	    this.taskCall = taskCall;
	  }

	  @Override
	  public int compareTo(CustomFutureTask other) {
	    return this.taskCall.compareTo(other.taskCall);
	  }
}
