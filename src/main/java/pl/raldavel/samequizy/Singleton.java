package pl.raldavel.samequizy;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide cache of post lists, keyed by their url (a null key is allowed).
 */
public class Singleton {

    private static final Singleton instance = new Singleton();
    private final Map<String, DataObject> data = new HashMap<>();

    public static Singleton getInstance() {
        return instance;
    }

    public DataObject get(String key) {
        return data.get(key);
    }

    public void put(String key, DataObject value) {
        data.put(key, value);
    }
}
