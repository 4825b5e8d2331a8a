/* Stand-in for the host server's API, which can't be had here. */
package com.inet.config;

import com.google.gson.Gson;

/** A configuration key with its default value and the type of its values. */
public class ConfigKey {

    private static final Gson GSON = new Gson();

    private final String key;

    private final String defaultValue;

    private final Class<?> type;

    /**
     * @param key the key
     * @param defaultValue the value while none is saved
     * @param type the type of the values
     */
    public ConfigKey( String key, String defaultValue, Class<?> type ) {
        this.key = key;
        this.defaultValue = defaultValue;
        this.type = type;
    }

    /**
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * @return the value while none is saved
     */
    public String getDefault() {
        return defaultValue;
    }

    /**
     * Turns a stored string into the type of this key.
     * @param value the stored string, null for the default
     * @return the value: an Integer, a String or the type read from JSON
     */
    public Object convert( String value ) {
        String str = value == null ? defaultValue : value;
        if( type == Integer.class ) {
            return Integer.valueOf( str.trim() );
        }
        if( type == String.class ) {
            return str;
        }
        return GSON.fromJson( str, type );
    }
}
