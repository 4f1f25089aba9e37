/*
 * Checks the typed getters of a struct parsed from one JSON object. A default is used only for an
 * absent or null key, and a value of another type throws. Integers read as long and as double. An
 * array element of the wrong kind gives null or the default. Query building from key-value pairs
 * is checked as well.
 */
package cz.obrirel.anuc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import cz.obrirel.anuc.exceptions.AnucExceptions;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The type rules the parsers rely on. */
@RunWith(RobolectricTestRunner.class)
public class AnucStructTest {

    /**
     * One fixture covers every case: a string, a large integer, an integer latitude, an explicit
     * null and a mixed array.
     */
    private final AnucStruct struct = parse(
            "{\"name\":\"Byt\",\"price\":6500000,\"lat\":50,\"gone\":null,\"items\":[{\"a\":1},\"x\",3]}");

    private static AnucStruct parse(String json) {
        try {
            return JsonAnucStruct.fromJsonObject(new JSONObject(json));
        } catch (org.json.JSONException e) {
            // Turns the checked parse exception into a failure, so the field can be set up inline.
            throw new AssertionError(e);
        }
    }

    @Test
    public void defaultOnlyWhenTheKeyIsAbsent() {
        assertEquals("-", struct.getString("missing", "-"));
        // An explicit JSON null counts as a missing key.
        assertEquals("-", struct.getString("gone", "-"));
        assertEquals("Byt", struct.getString("name", "-"));
        // A present value of another type throws instead of falling back to the default.
        assertThrows(AnucExceptions.NoElementOfTypeWithName.class, () -> struct.getString("price", "-"));
        assertThrows(AnucExceptions.NoElementOfTypeWithName.class, () -> struct.getStruct("name", null));
        assertThrows(AnucExceptions.NoElementOfTypeWithName.class, () -> struct.getLong("missing"));
    }

    @Test
    public void integersServeAsLongsAndDoublesButNotAsStrings() {
        assertEquals(6500000L, struct.getLong("price", 0));
        assertEquals(50.0, struct.getDouble("lat", 0), 0);
        assertThrows(AnucExceptions.NoElementOfTypeWithName.class, () -> struct.getLong("name", 0));
    }

    @Test
    public void arrayElementsThatAreNoStructGiveNull() {
        AnucArray items = struct.getArray("items");
        assertEquals(3, items.getLength());
        assertEquals(1L, items.getStruct(0).getLong("a"));
        // Unlike the struct getters, an array getter returns null for an element that is not a
        // struct, instead of throwing.
        assertNull(items.getStruct(1));
        assertEquals("x", items.getString(1));
        assertEquals(3L, items.getLong(2, 0));
        // Index 5 lies past the three elements, so the default 7 comes back.
        assertEquals(7L, items.getLong(5, 7));
    }

    @Test
    public void buildQueryEncodes() {
        assertEquals("", AnucPair.buildQuery());
        // Spaces become '+', non-ASCII letters go as percent-encoded UTF-8 bytes and '|' is
        // encoded too. Numbers become text, and the pairs are joined with '&' in argument order.
        assertEquals("phrase=Brno+m%C4%9Bsto&count=20&category=a%7Cb",
                AnucPair.buildQuery(new AnucPair("phrase", "Brno město"), new AnucPair("count", 20),
                        new AnucPair("category", "a|b")));
    }
}
