/* Stand-in for the host server's API, which can't be had here. */
package com.inet.config.structure.model;

/** A value with its label. */
public class LocalizedKey {

    private final String key;

    private final String label;

    /**
     * @param key the value
     * @param label the label
     */
    public LocalizedKey( String key, String label ) {
        this.key = key;
        this.label = label;
    }

    /**
     * @return the value
     */
    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        return key.equals( label ) ? key : key + " \"" + label + '"';
    }
}
