/*
 * A small working replacement of the forked Volley core's handle for a queued request: cancelling
 * it cancels the request, and get() waits until the request has delivered, failed or been
 * cancelled. The result itself goes to the request's listener.
 */
package com.android.volley.toolbox;

import com.android.volley.Request;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class RequestFuture implements Future<Void> {

    private final Request<?> request;

    private final CountDownLatch finished = new CountDownLatch(1);

    public RequestFuture(Request<?> request) {
        this.request = request;
    }

    /**
     * The request this handle stands for.
     */
    public Request<?> getRequest() {
        return request;
    }

    /**
     * Marks the request as finished; called by the queue once its delivery has run.
     */
    public void finish() {
        finished.countDown();
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        if (isDone()) {
            return false;
        }
        request.cancel();
        finished.countDown();
        return true;
    }

    @Override
    public boolean isCancelled() {
        return request.isCanceled();
    }

    @Override
    public boolean isDone() {
        return finished.getCount() == 0;
    }

    @Override
    public Void get() throws InterruptedException {
        finished.await();
        return null;
    }

    @Override
    public Void get(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
        if (!finished.await(timeout, unit)) {
            throw new TimeoutException();
        }
        return null;
    }
}
