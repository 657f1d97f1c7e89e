/*
 * Sends store requests one product group at a time, strictly in sequence. run sends the first
 * group, and each onDone arriving through the shared IAPCallback sends the next. Once no groups
 * remain, the wrapped handler's onDone fires. Results and errors from every request are passed
 * straight to the wrapped handler. Groups are fetched by index when each request is made.
 */
package com.nordanix.plugins.ainapppurchase.tstore;

import android.os.Bundle;

import com.nordanix.plugins.ainapppurchase.common.RequestContext;
import com.nordanix.plugins.ainapppurchase.common.RequestFailedException;
import com.nordanix.plugins.ainapppurchase.common.ResultHandler;
import com.google.common.base.Preconditions;
import com.skplanet.dodo.IapPlugin;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Create a sequence of requests, one for each group of products added,
 * sent one after another.
 */
class RequestTask implements ResultHandler<JSONResponse>, Runnable {

    private final XLogger log = XLoggerFactory.getXLogger(getClass());
    private final List<List<String>> products;
    private final Requester requester;
    private final ResultHandler<JSONResponse> handler;
    /**
     * Position of the next group to send; it only ever increases, so the sequence runs once.
     */
    private int index;
    private final String requestName;
    private final IAPCallback callback;

    public RequestTask(Requester requester, ResultHandler<JSONResponse> handler, String requestName) {
        Preconditions.checkNotNull(requester, "requester == null");
        Preconditions.checkNotNull(handler, "handler == null");
        Preconditions.checkNotNull(requestName, "requestName == null");
        products = new ArrayList<List<String>>();
        this.requester = requester;
        this.handler = handler;
        this.requestName = requestName;
        // The callback is built around this task, so responses reach onResult, onError and onDone
        // here.
        callback = new IAPCallback(this);
    }

    /**
     * Make a request for the current set of products.
     */
    private void makeRequest() {
        // With no groups added, run calls handler.onDone immediately.
        if (index >= products.size()) {
            handler.onDone();
        } else {
            final List<String> products = this.products.get(index);
            // Advanced before sending, so an onDone that comes back through the callback moves to
            // the next group instead of repeating this one.
            ++index;
            final String request = requester.buildRequest(products);
            log.debug("{}, request:\n{}", requestName, request);
            final RequestContext context = new RequestContext()
                    .setRequestType(requestName)
                    .setRequest(request);
            callback.setContext(context);
            final Bundle requestBundle = requester.sendRequest(request, callback);
            try {
                // If the returned bundle fails this check, the handler gets the error and nothing
                // here moves on to the next group.
                RequestUtils.checkRequest(requestBundle);
            } catch (RequestFailedException e) {
                // Adds the request text and request name to the exception's context before passing
                // it on.
                e.getContext().setRequest(request).setRequestType(requestName);
                handler.onError(e);
            }
        }
    }

    public void addProducts(List<String> products) {
        this.products.add(products);
    }

    @Override
    public void onDone() {
        // Each completed response triggers the request for the next group.
        makeRequest();
    }

    @Override
    public void onError(Throwable exception) {
        handler.onError(exception);
    }

    @Override
    public void onResult(JSONResponse result) {
        handler.onResult(result);
    }

    @Override
    public void run() {
        makeRequest();
    }

    public interface Requester {

        /**
         * Turns one group of product IDs into the request string that is logged and sent.
         */
        String buildRequest(List<String> products);

        /**
         * The returned bundle is what makeRequest checks for immediate failure.
         */
        Bundle sendRequest(String request, IapPlugin.RequestCallback callback);
    }
}
