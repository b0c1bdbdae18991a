package com.sytetix.service.communication.framework;

/**
 * Indentify the current state of a request
 *
 */
public final class RequestState {
	// Build set of incremental IDs
	private static int nextID = 0;
	private int id;
	private String desc;

	private RequestState(int id, String desc) {
		this.id = id;
		this.desc = desc;
	}

	/**
	 * Create a new request state with the next incremental ID.
	 * @param descriptor Description of the state
	 * @return The new request state
	 */
	public synchronized static RequestState newRequestState(String descriptor) {
		// Ids follow declaration order, from CREATED 0 to RESPONSE_DISPATCHED 5, so RESOLVED (3)
		// comes before RESOLVING (4). nextID must stay declared above the constants, or its
		// initializer would reset it after them.
		return new RequestState(nextID++, descriptor);
	}

	// Common states
	public static final RequestState CREATED = newRequestState("CREATED");
	public static final RequestState SUBMITTED = newRequestState("SUBMITTED");
	public static final RequestState CANCELLED = newRequestState("CANCELLED");
	public static final RequestState RESOLVED = newRequestState("RESOLVED");
	public static final RequestState RESOLVING = newRequestState("RESOLVING");
	public static final RequestState RESPONSE_DISPATCHED = newRequestState("RESPONSE_DISPATCHED");

	public int getId() {
		return id;
	}

	@Override
	public String toString() {
		return "RequestState{" +
				"id=" + id +
				", desc='" + desc + '\'' +
				'}';
	}
}
