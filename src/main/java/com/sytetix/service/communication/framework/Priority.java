package com.sytetix.service.communication.framework;

/**
 * Helper class that contains constants to define execution priority for different tasks
 *
 */
public final class Priority {
	private Priority()
	{
		
	}
	
	/**
	 * Lower values name higher priority; the ExecutionService decides how they are ordered.
	 */
	public static final int HIGHEST = Integer.MIN_VALUE;
	public static final int HIGH = -1;
	public static final int NORMAL = 0;
	public static final int LOW = 1;
	public static final int LOWEST = Integer.MAX_VALUE;
}
