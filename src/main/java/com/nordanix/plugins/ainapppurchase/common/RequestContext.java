/*
 * Collects, through chainable setters, what a store request was and how it failed, so that
 * toString can serve as an error message. Only the error code can be read back; the other values
 * appear only in the string.
 */
package com.nordanix.plugins.ainapppurchase.common;

import com.google.common.base.Objects;

/**
 * What was asked and what the store answered, for error reports.
 */
public class RequestContext {
    private String _requestType;
    private String _request;
    private String _errorCode;
    private String _errorMessage;

    public RequestContext setRequestType(String requestType) {
        _requestType = requestType;
        return this;
    }

    public RequestContext setRequest(String request) {
        _request = request;
        return this;
    }

    public String getErrorCode() {
        return _errorCode;
    }

    public RequestContext setErrorCode(String errorCode) {
        _errorCode = errorCode;
        return this;
    }

    public RequestContext setErrorMessage(String errorMessage) {
        _errorMessage = errorMessage;
        return this;
    }

    /**
     * Lists requestType, errorCode, errorMessage and then request, in that order; unset values
     * print as null.
     */
    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("requestType", _requestType)
                .add("errorCode", _errorCode)
                .add("errorMessage", _errorMessage)
                .add("request", _request)
                .toString();
    }
}
