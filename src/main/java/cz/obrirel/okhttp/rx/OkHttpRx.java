package cz.obrirel.okhttp.rx;

import java.io.IOException;

import io.reactivex.Single;
import io.reactivex.functions.Function;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/** OkHttp calls as RxJava Singles: the call runs when subscribed and is cancelled on dispose. */
public final class OkHttpRx {

    private OkHttpRx() {}

    public static Single<Response> get(OkHttpClient client, String url) {
        return from(client, new Request.Builder().url(url).get().build());
    }

    public static Single<Response> from(OkHttpClient client, Request request) {
        return Single.create(emitter -> {
            Call call = client.newCall(request);
            emitter.setCancellable(call::cancel);
            try {
                emitter.onSuccess(call.execute());
            } catch (IOException e) {
                emitter.tryOnError(e);
            }
        });
    }

    /** Reads the body as a JSON object and closes the response. */
    public static Function<Response, JSONObject> asJsonObject() {
        return response -> {
            try (ResponseBody body = response.body()) {
                return new JSONObject(body.string());
            }
        };
    }
}
