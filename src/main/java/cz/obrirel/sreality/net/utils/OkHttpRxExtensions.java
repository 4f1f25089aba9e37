/*
 * Makes an OkHttpRx response fail when its status is not accepted. Each returned function goes
 * into the map chain of a Single; a rejected response is closed, and its code is thrown as an
 * HttpStatusException, which ends the chain with that error. checkHttpStatus passes any 2xx code,
 * and checkHttpStatus200 passes only 200.
 */
package cz.obrirel.sreality.net.utils;

import io.reactivex.functions.Function;
import okhttp3.MediaType;
import okhttp3.Response;

/** Status checks for OkHttpRx responses: a response that fails them fails the Single with its status. */
public final class OkHttpRxExtensions {

    public static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");

    private OkHttpRxExtensions() {}

    public static class HttpStatusException extends Exception {

        public final int status;

        public HttpStatusException(int status) {
            super("HTTP status " + status);
            this.status = status;
        }
    }

    /** Passes any 2xx response. */
    public static Function<Response, Response> checkHttpStatus() {
        return response -> check(response, response.isSuccessful());
    }

    /** Passes only 200. */
    public static Function<Response, Response> checkHttpStatus200() {
        return response -> check(response, response.code() == 200);
    }

    private static Response check(Response response, boolean passes) throws HttpStatusException {
        if (!passes) {
            // The response is closed before the throw because no later step gets it to release its
            // body.
            response.close();
            throw new HttpStatusException(response.code());
        }
        return response;
    }
}
