package cz.obrirel.anuc;

import static cz.obrirel.anuc.AnucValues.isAbsent;
import static cz.obrirel.anuc.AnucValues.require;

import org.json.JSONArray;

/**
 * An array of an anuc response. getStruct(i) gives null for an element that is not a struct; the other getters
 * follow the rules of {@link AnucStruct}, a default standing for an element that is missing or null.
 */
public final class AnucArray {

    private final JSONArray mJson;

    AnucArray(JSONArray json) {
        mJson = json;
    }

    private Object opt(int index) {
        return mJson.opt(index);
    }

    private static String name(int index) {
        return "[" + index + "]";
    }

    public int getLength() {
        return mJson.length();
    }

    public AnucStruct getStruct(int index) {
        return getStruct(index, null);
    }

    public AnucStruct getStruct(int index, AnucStruct def) {
        Object value = opt(index);
        return value instanceof org.json.JSONObject ? AnucValues.struct(value, name(index)) : def;
    }

    public AnucArray getArray(int index, AnucArray def) {
        return isAbsent(opt(index)) ? def : AnucValues.array(opt(index), name(index));
    }

    public String getString(int index) {
        return AnucValues.string(require(opt(index), name(index)), name(index));
    }

    public String getString(int index, String def) {
        return isAbsent(opt(index)) ? def : AnucValues.string(opt(index), name(index));
    }

    public long getLong(int index) {
        return AnucValues.integer(require(opt(index), name(index)), name(index));
    }

    public long getLong(int index, long def) {
        return isAbsent(opt(index)) ? def : AnucValues.integer(opt(index), name(index));
    }

    public double getDouble(int index) {
        return AnucValues.number(require(opt(index), name(index)), name(index));
    }

    @Override
    public String toString() {
        return mJson.toString();
    }
}
