package com.facebook;

/**
 * Stand-in for the Facebook SDK's graph response (no registry serves the Facebook SDK): carries the error of a failed request, null on success.
 */
public class GraphResponse {
    private final FacebookException mError;

    public GraphResponse(FacebookException error) {
        mError = error;
    }

    public FacebookException getError() {
        return mError;
    }
}
