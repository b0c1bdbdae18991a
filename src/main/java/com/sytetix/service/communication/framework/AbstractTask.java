/*
 * Base for tasks that carry a mutable integer priority, so subclasses implement only execute().
 */
package com.sytetix.service.communication.framework;

/**
 * Task that keeps its priority; subclasses only implement execute(). Lower values run first (see
 * Priority).
 */
public abstract class AbstractTask implements Task {

    /**
     * Not final, because setPriority may change it after construction.
     */
    private int priority;

    public AbstractTask(int priority) {
        this.priority = priority;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public void setPriority(int priority) {
        this.priority = priority;
    }
}
