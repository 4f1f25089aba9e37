package cz.obrirel.anuc;

import java.util.Set;

/**
 * A structure (JSON object) of an anuc response. A getter with a default returns it only when the key is absent
 * (or null); a key of another type throws {@link cz.obrirel.anuc.exceptions.AnucExceptions.NoElementOfTypeWithName},
 * and so does a getter without a default for an absent key.
 */
public interface AnucStruct {

    AnucStruct getStruct(String key);

    AnucStruct getStruct(String key, AnucStruct def);

    AnucArray getArray(String key);

    AnucArray getArray(String key, AnucArray def);

    String getString(String key);

    String getString(String key, String def);

    long getLong(String key);

    long getLong(String key, long def);

    int getInt(String key);

    int getInt(String key, int def);

    double getDouble(String key);

    double getDouble(String key, double def);

    boolean getBoolean(String key);

    boolean getBoolean(String key, boolean def);

    boolean containsKey(String key);

    Set<String> getKeys();
}
