/* Stand-in for the host server's API, which can't be had here. */
package com.inet.cache;

/** The key of an entry in a PersistenceStoreMap. */
public final class PersistenceKey {

    private final String key;

    private PersistenceKey( String key ) {
        this.key = key;
    }

    /**
     * @param key the string form of the key
     * @return the key
     */
    public static PersistenceKey createFromDeserializedKey( String key ) {
        return new PersistenceKey( key );
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof PersistenceKey other && key.equals( other.key );
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }
}
