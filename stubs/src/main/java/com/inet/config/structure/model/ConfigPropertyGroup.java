/* Stand-in for the host server's API, which can't be had here. */
package com.inet.config.structure.model;

import java.util.Arrays;
import java.util.List;

/** A group of properties of a category, with its actions. */
public class ConfigPropertyGroup {

    private final int position;

    private final String key;

    private final String label;

    private final List<ConfigAction> actions;

    /**
     * @param position the position in its category
     * @param key the key
     * @param label the label
     * @param actions the buttons of the group
     */
    public ConfigPropertyGroup( int position, String key, String label, ConfigAction... actions ) {
        this.position = position;
        this.key = key;
        this.label = label;
        this.actions = Arrays.asList( actions );
    }

    /**
     * @return the key
     */
    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        return key + " \"" + label + "\" #" + position + " actions " + actions;
    }
}
