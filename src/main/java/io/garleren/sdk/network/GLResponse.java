package io.garleren.sdk.network;

/**
 * A successful reply, parsed into the request's response class; null when there was none.
 */
public class GLResponse {
    public final Object responseObject;

    /**
     * Also null when the request had no response class.
     */
    public GLResponse(Object responseObject) {
        this.responseObject = responseObject;
    }
}
