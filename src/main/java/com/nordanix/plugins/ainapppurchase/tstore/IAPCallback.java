/*
 * Turns the plugin's request callbacks into calls on a ResultHandler. The response text is parsed
 * as a JSONResponse and routed by its result code, while plugin errors are wrapped in a
 * RequestFailedException built from the request context. setContext must be called before the
 * plugin can answer, because every error path uses the context.
 */
package com.nordanix.plugins.ainapppurchase.tstore;

import com.nordanix.plugins.ainapppurchase.common.RequestContext;
import com.nordanix.plugins.ainapppurchase.common.RequestFailedException;
import com.nordanix.plugins.ainapppurchase.common.ResultHandler;
import com.google.common.base.Preconditions;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;

import org.json.JSONException;

/**
 * Only a response with result code "0000" reaches the handler's onResult, followed by onDone;
 * any other code, a plugin error or a response that does not parse goes to onError.
 */
class IAPCallback implements IapPlugin.RequestCallback {
    private final ResultHandler<JSONResponse> handler;
    /**
     * Set after construction through setContext; a response or error arriving while it is still
     * null would fail on the dereference.
     */
    private RequestContext context;

    public IAPCallback(ResultHandler<JSONResponse> handler) {
        this.handler = Preconditions.checkNotNull(handler, "handler == null");
    }

    public void setContext(RequestContext context) {
        this.context = context;
    }

    @Override
    public void onResponse(IapResponse response) {
        final JSONResponse json;
        try {
            json = new JSONResponse(response.getContentToString());
        } catch (JSONException e) {
            handler.onError(new RequestFailedException(context.setErrorMessage(e.getMessage())));
            return;
        }
        if ("0000".equals(json.getResult().getCode())) {
            handler.onResult(json);
            handler.onDone();
        } else {
            // Reuses onError so a non-success code reaches the handler the same way as a plugin
            // error; no request id is known here, hence null.
            onError(null, json.getResult().getCode(), json.getResult().getMessage());
        }
    }

    @Override
    public void onError(String requestId, String errorCode, String errorMessage) {
        handler.onError(new RequestFailedException(context.setErrorCode(errorCode).setErrorMessage(errorMessage)));
    }
}
