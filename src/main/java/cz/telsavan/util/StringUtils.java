package cz.telsavan.util;

import java.io.InputStream;

public final class StringUtils {

    private StringUtils() {}

    /** The whole stream as text, "" for a null stream: the player library's reader does it. */
    public static String stringFromInputStream(InputStream in) {
        return cz.obrirel.lib_player.utils.SimpleHttpClient.stringFromInputStream(in);
    }
}
