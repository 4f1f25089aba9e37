// Part of the stand-in servers (stubs/server/java): a bare HTTP/1.1 server on this machine's loopback, one request
// per connection. It takes the raw request target as the app sends it, '|' included (the JDK's HTTP server refuses
// that character), and hands each request to the stand-in's handler.
package stubs.http;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

public final class LoopbackHttpServer {

    /** One request: method, raw target (path and query), headers with lower-case names, and body. */
    public static final class Request {
        public final String method;
        public final String target;
        public final Map<String, String> headers;
        public final String body;

        Request(String method, String target, Map<String, String> headers, String body) {
            this.method = method;
            this.target = target;
            this.headers = headers;
            this.body = body;
        }
    }

    /** One answer; location is sent as the Location header when not null. */
    public static final class Response {
        final int status;
        final String contentType;
        final byte[] body;
        final String location;

        public Response(int status, String contentType, byte[] body, String location) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
            this.location = location;
        }
    }

    private final ServerSocket mServer;
    private final Function<Request, Response> mHandler;
    private final ExecutorService mWorkers;

    public LoopbackHttpServer(int port, String threadName, Function<Request, Response> handler) throws IOException {
        mServer = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        mHandler = handler;
        mWorkers = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, threadName);
            t.setDaemon(true);
            return t;
        });
        mWorkers.execute(() -> {
            while (!mServer.isClosed()) {
                try {
                    Socket socket = mServer.accept();
                    mWorkers.execute(() -> serve(socket));
                } catch (IOException e) {
                    // closed
                }
            }
        });
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + mServer.getLocalPort();
    }

    private void serve(Socket socket) {
        try (Socket s = socket; InputStream in = new BufferedInputStream(s.getInputStream());
             OutputStream out = s.getOutputStream()) {
            String[] requestLine = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String line; !(line = readLine(in)).isEmpty(); ) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
            // Unlike a full HTTP/1.1 server, it reads a request body only by its Content-Length
            // header, so a chunked body is not decoded and counts as empty.
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            Response answer = mHandler.apply(new Request(requestLine[0], requestLine[1], headers,
                    new String(body, StandardCharsets.UTF_8)));
            // Every status line carries the reason phrase X instead of the standard phrase for the
            // code, and every answer closes the connection rather than keeping it alive for
            // further requests.
            String head = "HTTP/1.1 " + answer.status + " X\r\nContent-Type: " + answer.contentType + "\r\n"
                    + (answer.location != null ? "Location: " + answer.location + "\r\n" : "")
                    + "Content-Length: " + answer.body.length + "\r\nConnection: close\r\n\r\n";
            out.write(head.getBytes(StandardCharsets.US_ASCII));
            out.write(answer.body);
        } catch (IOException | RuntimeException e) {
            // the client went away
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1 && b != '\n'; ) {
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.UTF_8);
    }
}
