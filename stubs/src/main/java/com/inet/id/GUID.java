/* Stand-in for the host server's API, which can't be had here. */
package com.inet.id;

import java.util.UUID;

/** A unique id that reads back from its string. */
public final class GUID {

    private final UUID id;

    private GUID( UUID id ) {
        this.id = id;
    }

    /**
     * @return a new unique id
     */
    public static GUID generateNew() {
        return new GUID( UUID.randomUUID() );
    }

    /**
     * @param str the string of an id
     * @return the id
     * @throws IllegalArgumentException if the string is no id
     */
    public static GUID valueOf( String str ) {
        return new GUID( UUID.fromString( str ) );
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof GUID other && id.equals( other.id );
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
