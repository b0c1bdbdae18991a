package com.sytetix.service.communication.framework;

/**
 * RequestResolver factory to distribute Request instances
 *
 */
public interface ResolverFactory {
    /**
     * A null result means no resolver; the request then produces no response event.
     */
    RequestResolver getResolverFor(Request request);
}
