package com.nordanix.plugins.ainapppurchase.common;

/**
 * onResult once per response, then onDone once; onError ends the request and no onDone follows.
 */
public interface ResultHandler<T> {

    void onDone();

    void onError(Throwable e);

    void onResult(T result);
}
