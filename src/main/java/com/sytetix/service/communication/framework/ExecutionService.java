package com.sytetix.service.communication.framework;

/**
 * Interface to interact with an Executor for executing Tasks
 *
 */
public interface ExecutionService {
    /**
     * RequestManager posts both request tasks and event tasks here, with their priority already
     * set.
     */
    void postTask(Task task);
}
