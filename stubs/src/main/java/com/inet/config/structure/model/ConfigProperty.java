/* Stand-in for the host server's API, which can't be had here. */
package com.inet.config.structure.model;

/** A field of the settings page. */
public class ConfigProperty {

    private final int position;

    private final String key;

    private final String type;

    private final String label;

    private final String value;

    private final String placeholder;

    private final String description;

    /**
     * @param position the position in its group
     * @param key the key
     * @param type the type of the field
     * @param label the label
     * @param value the value
     * @param placeholder the hint shown in the empty field, or null
     * @param description the description, or null
     */
    public ConfigProperty( int position, String key, String type, String label, String value, String placeholder, String description ) {
        this.position = position;
        this.key = key;
        this.type = type;
        this.label = label;
        this.value = value;
        this.placeholder = placeholder;
        this.description = description;
    }

    /**
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * @return the value
     */
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return type + ' ' + key + " \"" + label + "\" = " + value + ( placeholder != null ? " [" + placeholder + ']' : "" )
                        + ( description != null ? " - " + description : "" );
    }
}
