/*
 * Runs one GET call off the main thread and delivers its outcome back on the main thread. execute
 * builds a CallRequest from getMethod and the given config. On a shared pool thread, call opens
 * the connection through the config's wrapper and reads the status; only for a 2xx status does it
 * read the body and turn it into data with the config's unmarshaller. The subclass's handleResult
 * runs on that same worker thread. Its result, or any AnucException, goes to onPostExecute or
 * handleAnucException through a handler bound to the main looper.
 */
package cz.obrirel.anuc;

import android.os.Handler;
import android.os.Looper;

import cz.obrirel.anuc.connectionwrapper.BasicHttpConnectionWrapper;
import cz.obrirel.anuc.exceptions.AnucConnectionException;
import cz.obrirel.anuc.exceptions.AnucException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One call and what to do with its answer. {@link #execute(AnucConfig)} sends a GET to {@link #getMethod()} on a
 * worker thread through the configuration's connection wrapper, unmarshals a successful (2xx) body with its
 * unmarshaller and hands the response to {@link #handleResult} there; {@link #onPostExecute} or
 * {@link #handleAnucException} then run on the main thread.
 */
public abstract class AnucCallHandler<T> {

    /**
     * One cached pool is shared by every handler and reuses idle threads; its threads are daemons,
     * so a call still running does not keep the process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "anuc-call");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Built with the main looper explicitly, so the handler can be created on any thread and still
     * posts to the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /** The URL of the call. */
    protected abstract String getMethod();

    /**
     * Called on the worker thread, not the main thread; resp.data stays null when the status is
     * not 2xx, so check resp.status before using it.
     */
    protected abstract T handleResult(CallRequest req, CallResponse<ResponseData> resp);

    protected void onPostExecute(CallRequest req, T result) {
    }

    protected void handleAnucException(CallRequest req, AnucException e) {
    }

    public void execute(AnucConfig config) {
        final CallRequest request = new CallRequest(getMethod(), config);
        EXECUTOR.execute(() -> {
            try {
                // Only AnucException is caught here; a runtime exception from handleResult, such
                // as a missing key in the data, ends the worker task and neither callback runs.
                T result = handleResult(request, call(request));
                mMainHandler.post(() -> onPostExecute(request, result));
            } catch (AnucException e) {
                mMainHandler.post(() -> handleAnucException(request, e));
            }
        });
    }

    private static CallResponse<ResponseData> call(CallRequest request) throws AnucException {
        BasicHttpConnectionWrapper wrapper = request.config.getConnectionWrapper();
        // This must come before prepareConnection, which reads the timeouts from the wrapper's
        // configuration.
        wrapper.setConfiguration(request.config);
        HttpURLConnection connection = wrapper.prepareConnection(request.method, "GET", false);
        try {
            CallResponse<ResponseData> response = new CallResponse<>();
            response.status = connection.getResponseCode();
            // Integer division keeps the hundreds digit: 204 / 100 == 2 reads the body, while 304
            // or 404 leave data null and the response is still returned.
            if (response.status / 100 == 2) {
                response.data = request.config.getUnmarschaller()
                        .unmarschall(connection.getContentType(), read(connection.getInputStream()));
            }
            return response;
        } catch (IOException e) {
            // An I/O failure, including a timeout during getResponseCode or while reading, becomes
            // an AnucConnectionException with the original as its cause.
            throw new AnucConnectionException(e.toString(), e);
        } finally {
            // Runs on success and on every failure, so the connection is released even when
            // unmarshalling throws.
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try (InputStream input = in) {
            for (int n; (n = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        // The whole body is buffered before decoding, so a multi-byte UTF-8 character split across
        // two 8192-byte reads still decodes correctly; the charset in the content type is not
        // consulted.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
