/* Stand-in for the host server's API, which can't be had here. */
package com.inet.config.structure.model;

/** A button of the settings page. */
public class ConfigAction {

    private final String key;

    private final String label;

    /**
     * @param key the key the provider's action gets
     * @param label the label
     */
    public ConfigAction( String key, String label ) {
        this.key = key;
        this.label = label;
    }

    /**
     * An action of the page itself, such as adding a table row.
     * @param label the label
     */
    public ConfigAction( String label ) {
        this( null, label );
    }

    @Override
    public String toString() {
        return key == null ? '"' + label + '"' : key + " \"" + label + '"';
    }
}
