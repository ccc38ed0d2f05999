/*
 * Holds what a processor reports back. It is built either from a thrown exception or from a
 * Response, and setters fill in the resource and the new-local-entry flag afterwards.
 */
package oracle.mobile.cloud.internal.rest;

import oracle.mobile.cloud.internal.SyncResource;

/**
 * The outcome of a processor: status, resource or body string, and the error when there is one.
 */
public class RestMethodResult {

    /**
     * Stays -1 until set; a result built from an exception keeps it.
     */
    private int statusCode = -1;
    private String errorMessage;
    private Exception exception;
    private SyncResource resource;
    private String responseString;
    private boolean newLocalEntry;

    public RestMethodResult(Exception exception) {
        this.exception = exception;
    }

    public RestMethodResult(Response response) {
        this.statusCode = response.getStatusCode();
        this.responseString = response.getResponseString();
        // Any status from 400 up yields an error message: 404 with body "missing" gives "HTTP 404:
        // missing", and with no body just "HTTP 404". Codes below 400 leave it null.
        if (statusCode >= 400) {
            errorMessage = "HTTP " + statusCode + (responseString != null ? ": " + responseString : "");
        }
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Exception getException() {
        return exception;
    }

    public SyncResource getResource() {
        return resource;
    }

    public void setResource(SyncResource resource) {
        this.resource = resource;
    }

    public String getResponseString() {
        return responseString;
    }

    public boolean isNewLocalEntry() {
        return newLocalEntry;
    }

    public void setNewLocalEntry(boolean newLocalEntry) {
        this.newLocalEntry = newLocalEntry;
    }
}
