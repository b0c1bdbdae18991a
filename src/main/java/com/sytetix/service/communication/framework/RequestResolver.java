package com.sytetix.service.communication.framework;

/**
 *  Components that implements this interface are used to resolve Request requests
 */
public interface RequestResolver {
    /**
     * Definition of the operation 
     *
     * @return Response obtain for the request
     */
    Response resolveRequest(Request request) throws ResolveException;
}
