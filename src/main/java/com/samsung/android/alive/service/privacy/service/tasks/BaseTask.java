/*
 * Base for background tasks that share a cancellation flag and run under a lock each subclass
 * picks. startTask holds the monitor of whatever getSynchronizationObject returns while doTask
 * runs, so tasks returning the same object run one at a time; the result string of doTask is
 * dropped there.
 */
package com.samsung.android.alive.service.privacy.service.tasks;

import androidx.annotation.RestrictTo;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseTask {

    public static class ResultCode {
        public static final String NO_DATA_TO_PROCESS = "no_data_to_process";
        public static final String SUCCESS = "success";
        public static final String CANCELLED = "cancelled";
    }

    private AtomicBoolean mCancelled;

    protected BaseTask(AtomicBoolean cancelled) {
        mCancelled = cancelled;
    }

    public AtomicBoolean getCancelled() {
        return mCancelled;
    }

    protected boolean isCancelled(){
        return mCancelled.get();
    }

    @RestrictTo(RestrictTo.Scope.TESTS)
    protected void cancel() {
        // The flag object can be shared, so this stops every task holding it.
        mCancelled.set(true);
    }

    protected abstract Object getSynchronizationObject();

    protected abstract String doTask();

    public void startTask() {
        synchronized (getSynchronizationObject()) {
            doTask();
        }
    }
}
