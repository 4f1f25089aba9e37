/*
 * Runs an external process with its error output merged into standard output. It reads the
 * combined stream to the end, waits for the exit and decodes the bytes as UTF-8.
 */
package cz.telsavan.storage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Runs a command and gives its standard output as text, or "" when it can't be run. */
public final class CommandLine {

    private CommandLine() {}

    public static String execute(String... cmd) {
        try {
            // With both streams merged there is one pipe to drain, so the process cannot stall on
            // a full, unread error pipe.
            Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            // The exit code is ignored: a failing command returns whatever it printed.
            process.waitFor();
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return "";
        }
    }
}
