package cz.obrirel.libmapy.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public final class SystemUtils {
    private SystemUtils() {}

    /** The device's memory in bytes (MemTotal of /proc/meminfo), or the JVM's maximum heap when unreadable. */
    public static long getTotalRAM() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.startsWith("MemTotal:")) {
                    return Long.parseLong(line.replaceAll("[^0-9]", "")) * 1024;
                }
            }
        } catch (IOException | NumberFormatException e) {
            // fall through
        }
        return Runtime.getRuntime().maxMemory();
    }
}
