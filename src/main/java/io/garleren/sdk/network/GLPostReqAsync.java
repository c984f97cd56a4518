/*
 * Sends one GLRequest as an HTTP POST of its payload in JSON and passes the outcome to a
 * GLRequestDone. doInBackground fills a Result with the status, the reply text and, on a 2xx reply
 * with a response class, the parsed object. onPostExecute turns a 2xx status into GLRequestSuccess
 * and any other status into GLRequestFailed with the status and text.
 */
package io.garleren.sdk.network;

import android.os.AsyncTask;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a request's payload as JSON with the api token, off the main thread, and reports the
 * result to the GLRequestDone on the main thread.
 */
public class GLPostReqAsync extends AsyncTask<GLRequest, Void, GLPostReqAsync.Result> {

    public static final String TOKEN_HEADER = "X-Api-Token";

    private final String apiToken;
    private final GLRequestDone done;

    /**
     * Carries the outcome from doInBackground to onPostExecute; status stays 0 if no response code
     * was read.
     */
    static class Result {
        int status;
        String text;
        Object responseObject;
    }

    public GLPostReqAsync(String apiToken, GLRequestDone done) {
        this.apiToken = apiToken;
        this.done = done;
    }

    @Override
    protected Result doInBackground(GLRequest... requests) {
        // Only the first request is sent; any further ones given to execute are ignored.
        GLRequest request = requests[0];
        Result result = new Result();
        Gson gson = new Gson();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // With a null token the header is left off rather than sent empty.
            if (apiToken != null) {
                connection.setRequestProperty(TOKEN_HEADER, apiToken);
            }
            // Closing the stream here finishes the body before getResponseCode reads the reply.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(gson.toJson(request.payload).getBytes("UTF-8"));
            }
            result.status = connection.getResponseCode();
            boolean ok = result.status >= 200 && result.status < 300;
            // HttpURLConnection may return a null error stream when the reply has no body; read
            // turns that into an empty string.
            result.text = read(ok ? connection.getInputStream() : connection.getErrorStream());
            // An empty error body is replaced by the status line's message; String.valueOf turns a
            // missing message into the text "null".
            if (!ok && result.text.isEmpty()) {
                result.text = String.valueOf(connection.getResponseMessage());
            }
            // Parsing happens only on success, and a parse failure lands in the catch below.
            if (ok && request.responseClass != null) {
                result.responseObject = gson.fromJson(result.text, request.responseClass);
            }
            connection.disconnect();
        } catch (Exception e) {
            // No reply, or one that could not be read or parsed: reported as status 0.
            if (result.status >= 200 && result.status < 300) {
                // A 2xx status whose body failed to read or parse is reset to 0, so onPostExecute
                // reports a failure. A non-2xx status is kept. A failed connection leaves the
                // initial 0.
                result.status = 0;
            }
            // Some exceptions carry no message, so their own string is used instead.
            result.text = e.getMessage() != null ? e.getMessage() : e.toString();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Result result) {
        // The same 2xx range decides success here as in doInBackground.
        if (result.status >= 200 && result.status < 300) {
            done.GLRequestSuccess(new GLResponse(result.responseObject));
        } else {
            done.GLRequestFailed(result.status, result.text);
        }
    }

    /**
     * Reads the whole stream as UTF-8 and closes it; a null stream reads as empty.
     */
    private static String read(InputStream in) throws java.io.IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }
}
