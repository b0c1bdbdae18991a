package com.sytetix.service.communication.framework;

/**
 * Interface for execution unit. Execution of tasks are managed by an
 * ExecutionService
 */
public interface Task {
	/**
	 * Execute the code represented in the task
	 * 
	 * @return Result of the execution
	 */
	Response execute();

	/**
	 * Return the priority to use in the execution of the task
	 * 
	 * @return Priority of the task
	 */
	int getPriority();

	/**
	 * Set the priority of the task
	 * 
	 * @param priority
	 *            Priority of the task
	 */
	void setPriority(int priority);
}
