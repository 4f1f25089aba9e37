/*
 * Implements AnucStruct over an org.json JSONObject by looking up each key with opt and passing
 * the value through the AnucValues checks. A getter without a default requires the value and then
 * checks its type. A getter with a default returns the default only for a missing or JSON-null
 * value and still throws on a wrong type. Nested objects and arrays are wrapped anew on each call.
 */
package cz.obrirel.anuc;

import static cz.obrirel.anuc.AnucValues.isAbsent;
import static cz.obrirel.anuc.AnucValues.require;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONObject;

/** An {@link AnucStruct} over a JSON object. */
public final class JsonAnucStruct implements AnucStruct {

    private final JSONObject mJson;

    private JsonAnucStruct(JSONObject json) {
        mJson = json;
    }

    public static JsonAnucStruct fromJsonObject(JSONObject json) {
        return new JsonAnucStruct(json);
    }

    private Object opt(String key) {
        return mJson.opt(key);
    }

    @Override
    public AnucStruct getStruct(String key) {
        // A missing or null key throws from require before the type check, so the message reads
        // "No element with name" plus the key rather than naming a type.
        return AnucValues.struct(require(opt(key), key), key);
    }

    @Override
    public AnucStruct getStruct(String key, AnucStruct def) {
        // The default covers absence only: for {"a": 5}, getStruct("a", def) throws instead of
        // returning def.
        return isAbsent(opt(key)) ? def : AnucValues.struct(opt(key), key);
    }

    @Override
    public AnucArray getArray(String key) {
        return AnucValues.array(require(opt(key), key), key);
    }

    @Override
    public AnucArray getArray(String key, AnucArray def) {
        return isAbsent(opt(key)) ? def : AnucValues.array(opt(key), key);
    }

    @Override
    public String getString(String key) {
        return AnucValues.string(require(opt(key), key), key);
    }

    @Override
    public String getString(String key, String def) {
        return isAbsent(opt(key)) ? def : AnucValues.string(opt(key), key);
    }

    @Override
    public long getLong(String key) {
        return AnucValues.integer(require(opt(key), key), key);
    }

    @Override
    public long getLong(String key, long def) {
        return isAbsent(opt(key)) ? def : AnucValues.integer(opt(key), key);
    }

    @Override
    public int getInt(String key) {
        // The long is narrowed by a plain cast, so a value outside the int range wraps: 2147483648
        // reads as -2147483648.
        return (int) getLong(key);
    }

    @Override
    public int getInt(String key, int def) {
        // def is widened to long and narrowed back, so it comes out unchanged.
        return (int) getLong(key, def);
    }

    @Override
    public double getDouble(String key) {
        return AnucValues.number(require(opt(key), key), key);
    }

    @Override
    public double getDouble(String key, double def) {
        return isAbsent(opt(key)) ? def : AnucValues.number(opt(key), key);
    }

    @Override
    public boolean getBoolean(String key) {
        return AnucValues.bool(require(opt(key), key), key);
    }

    @Override
    public boolean getBoolean(String key, boolean def) {
        return isAbsent(opt(key)) ? def : AnucValues.bool(opt(key), key);
    }

    @Override
    public boolean containsKey(String key) {
        // has is true for a key whose value is JSON null, while the getters treat that same key as
        // absent.
        return mJson.has(key);
    }

    @Override
    public Set<String> getKeys() {
        Set<String> keys = new LinkedHashSet<>();
        // The LinkedHashSet keeps the order the JSONObject iterator gives, and it is a new set, so
        // changing it does not touch the JSON.
        mJson.keys().forEachRemaining(keys::add);
        return keys;
    }

    @Override
    public String toString() {
        return mJson.toString();
    }
}
