package com.nordanix.plugins.ainapppurchase.common;

import com.google.common.base.Preconditions;

public class RequestFailedException extends Exception {
    private final RequestContext _context;

    public RequestFailedException(RequestContext context) {
        _context = Preconditions.checkNotNull(context, "context == null");
    }

    /**
     * Built on each call, since the context is filled in after the exception is made.
     */
    @Override
    public String getMessage() {
        return _context.toString();
    }

    public RequestContext getContext() {
        return _context;
    }
}
