package com.miui.zeus.utils.task;

import com.miui.zeus.logger.Logger;

/**
 * A task whose failure is logged with its error message instead of reaching the thread.
 */
public abstract class TaskBase implements Runnable {
    private final String tag;
    private final String errorMessage;

    public TaskBase(String tag, String errorMessage) {
        this.tag = tag;
        this.errorMessage = errorMessage;
    }

    @Override
    public final void run() {
        try {
            execute();
        } catch (Exception e) {
            Logger.error(tag, errorMessage, e);
        }
    }

    protected abstract void execute() throws Exception;
}
