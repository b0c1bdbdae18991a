/*
 * Carries the numeric outcome of one Request together with that request, plus an exception that
 * can be set after construction. Status and request are fixed when the object is built; only the
 * internal error can change afterwards.
 */
package com.sytetix.service.communication.framework;

/**
 * Result of resolving a Request. Requests with a specific result extend it.
 * <p>
 * The status is 0 for success, -1 when the server could not be reached, -2 for an internal error
 * (then the exception is kept as the internal error), or the HTTP status code a request reports.
 * </p>
 */
public class Response {

    private final int status;
    private final Request request;
    /**
     * Null unless setInternalError was called, which goes with status -2.
     */
    private Exception internalError;

    public Response(int status, Request request) {
        this.status = status;
        this.request = request;
    }

    public int getStatus() {
        return status;
    }

    public Request getRequest() {
        return request;
    }

    public Exception getInternalError() {
        return internalError;
    }

    public void setInternalError(Exception internalError) {
        this.internalError = internalError;
    }

    @Override
    public String toString() {
        // The internal error is not part of this text.
        return "Response{" +
                "status=" + status +
                ", request=" + request +
                '}';
    }
}
