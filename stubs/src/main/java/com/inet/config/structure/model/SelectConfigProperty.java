/* Stand-in for the host server's API, which can't be had here. */
package com.inet.config.structure.model;

import java.util.List;

/** A select box with its values. */
public class SelectConfigProperty extends ConfigProperty {

    private final List<LocalizedKey> values;

    /**
     * @param position the position in its group
     * @param key the key
     * @param type the type of the field
     * @param label the label
     * @param value the value
     * @param placeholder the hint shown in the empty field, or null
     * @param values the values to select from
     */
    public SelectConfigProperty( int position, String key, String type, String label, String value, String placeholder, List<LocalizedKey> values ) {
        super( position, key, type, label, value, placeholder, null );
        this.values = values;
    }

    /**
     * @return the values to select from
     */
    public List<LocalizedKey> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return super.toString() + " values " + values;
    }
}
