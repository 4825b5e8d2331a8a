/* Stand-in for the host server's API, which can't be had here. */
package com.inet.cache.serializer;

/** A string value of a PersistenceStoreMap. */
public class StringSerializable {

    private final String value;

    /**
     * @param value the value
     */
    public StringSerializable( String value ) {
        this.value = value;
    }

    /**
     * @return the value
     */
    public String getValue() {
        return value;
    }
}
