/* Stand-in for the host server's API, which can't be had here. */
package com.inet.config;

/**
 * The current value of a configuration key, kept up to date on every saved change.
 * @param <T> the type of the value
 */
public class ConfigValue<T> {

    private final ConfigKey key;

    private volatile T value;

    /**
     * Takes the current saved value and listens to its changes.
     * @param key the key
     */
    public ConfigValue( ConfigKey key ) {
        this.key = key;
        setValue( Configuration.get( key.getKey() ) );
        Configuration.addListener( this );
    }

    /**
     * @return the current value
     */
    public T get() {
        return value;
    }

    ConfigKey getKey() {
        return key;
    }

    /**
     * Converts and keeps a saved value.
     * @param strValue the saved string, null for the default
     */
    @SuppressWarnings( "unchecked" )
    protected void setValue( String strValue ) {
        value = (T)key.convert( strValue );
    }
}
