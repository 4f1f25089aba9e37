/*
 * Shared type checks behind the getters of JsonAnucStruct and AnucArray. isAbsent treats both a
 * missing value and JSON null as absent, and require turns absence into an error. Each converter
 * accepts only its own Java types and otherwise throws NoElementOfTypeWithName, naming the key or
 * index. No converter coerces between types.
 */
package cz.obrirel.anuc;

import cz.obrirel.anuc.exceptions.AnucExceptions;

import org.json.JSONArray;
import org.json.JSONObject;

/** The type rules shared by structs and arrays: a value converted to the type asked for, or an error. */
final class AnucValues {

    private AnucValues() {}

    static boolean isAbsent(Object value) {
        // JSONObject.NULL is the sentinel org.json stores for a JSON null; it differs from the
        // Java null that opt returns for a missing key or index.
        return value == null || value == JSONObject.NULL;
    }

    static Object require(Object value, String name) {
        if (isAbsent(value)) {
            throw new AnucExceptions.NoElementOfTypeWithName("No element with name " + name);
        }
        return value;
    }

    static AnucExceptions.NoElementOfTypeWithName wrongType(String name, String type) {
        return new AnucExceptions.NoElementOfTypeWithName("No element of type " + type + " with name " + name);
    }

    static AnucStruct struct(Object value, String name) {
        if (value instanceof JSONObject) {
            return JsonAnucStruct.fromJsonObject((JSONObject) value);
        }
        throw wrongType(name, "struct");
    }

    static AnucArray array(Object value, String name) {
        if (value instanceof JSONArray) {
            return new AnucArray((JSONArray) value);
        }
        throw wrongType(name, "array");
    }

    static String string(Object value, String name) {
        if (value instanceof String) {
            return (String) value;
        }
        throw wrongType(name, "string");
    }

    static long integer(Object value, String name) {
        // Only integral boxes pass: 3 gives 3L, but a Double such as 3.0 or the string "3" throws,
        // so a whole number written with a decimal point is rejected.
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        throw wrongType(name, "int");
    }

    static double number(Object value, String name) {
        // Any Number passes, so an integer 3 reads as 3.0 here.
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        throw wrongType(name, "double");
    }

    static boolean bool(Object value, String name) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        throw wrongType(name, "boolean");
    }
}
