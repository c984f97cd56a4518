package io.garleren.sdk.network;

/**
 * A payload, where it is posted, and the class that a successful reply is parsed into (null for
 * none).
 */
public class GLRequest {
    public final GLRequestPayload payload;
    public final String url;
    public final Class<?> responseClass;

    /**
     * The url is opened as given; nothing is added to it before posting.
     */
    public GLRequest(GLRequestPayload payload, String url, Class<?> responseClass) {
        this.payload = payload;
        this.url = url;
        this.responseClass = responseClass;
    }
}
