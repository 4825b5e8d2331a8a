/* Stand-in for the host server's API, which can't be had here. */
package com.inet.config.structure.model;

/** A category of the settings page. */
public class ConfigCategory {

    private final int position;

    private final String key;

    private final String label;

    private final String helpKey;

    /**
     * @param position the position in its group
     * @param key the key
     * @param label the label
     * @param helpKey the key of its help page
     */
    public ConfigCategory( int position, String key, String label, String helpKey ) {
        this.position = position;
        this.key = key;
        this.label = label;
        this.helpKey = helpKey;
    }

    /**
     * @return the key
     */
    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        return key + " \"" + label + "\" #" + position + " help " + helpKey;
    }
}
