/*
 * Builds the URL-encoded query string of a call from name and value pairs.
 */
package cz.obrirel.anuc;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** A named parameter of a call. */
public class AnucPair {

    public final String name;
    public final String value;

    public AnucPair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * The number is sent as decimal text, for example 42 becomes "42".
     */
    public AnucPair(String name, int value) {
        this(name, String.valueOf(value));
    }

    /** "name=value&..." with both URL-encoded; "" for no pairs. A null value is sent empty. */
    public static String buildQuery(AnucPair... pairs) {
        StringBuilder query = new StringBuilder();
        try {
            for (AnucPair pair : pairs) {
                if (query.length() > 0) {
                    query.append('&');
                }
                // URLEncoder uses form encoding, so name "a b" with value "x&y" gives a+b=x%26y;
                // only a null value is allowed, and a null name makes encode throw.
                query.append(URLEncoder.encode(pair.name, "UTF-8")).append('=')
                        .append(pair.value == null ? "" : URLEncoder.encode(pair.value, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported by the platform, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
        return query.toString();
    }
}
