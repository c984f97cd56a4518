/*
 * Reports a request's outcome: a parsed response, or a failure status and text.
 */
package io.garleren.sdk.network;

public interface GLRequestDone {
    void GLRequestSuccess(GLResponse response);
    void GLRequestFailed(int status, String text);
}
