/* Stand-in for the host server's API, which can't be had here. */
package com.inet.config;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** The saved configuration values; tells each ConfigValue of a saved change of its key. */
public class Configuration {

    private static final Map<String, String> VALUES = new ConcurrentHashMap<>();

    private static final List<ConfigValue<?>> LISTENERS = new CopyOnWriteArrayList<>();

    /**
     * @param key the key
     * @return the saved value, or null if none is saved
     */
    public static String get( String key ) {
        return VALUES.get( key );
    }

    /**
     * Saves a value, as the settings page does on save, and tells the ConfigValues of the key.
     * @param key the key
     * @param value the value, null removes it
     */
    public static void put( String key, String value ) {
        if( value == null ) {
            VALUES.remove( key );
        } else {
            VALUES.put( key, value );
        }
        for( ConfigValue<?> listener : LISTENERS ) {
            if( listener.getKey().getKey().equals( key ) ) {
                listener.setValue( value );
            }
        }
    }

    static void addListener( ConfigValue<?> value ) {
        LISTENERS.add( value );
    }
}
