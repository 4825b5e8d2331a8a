/* Stand-in for the host server's API, which can't be had here. */
package com.inet.cache.serializer;

/** A value of a PersistenceStoreMap that is stored as JSON with its class. */
public class JsonSerializable {

    private final Object value;

    /**
     * @param value the value
     */
    public JsonSerializable( Object value ) {
        this.value = value;
    }

    /**
     * @return the value
     */
    public Object getValue() {
        return value;
    }
}
