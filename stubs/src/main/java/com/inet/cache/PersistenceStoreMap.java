/* Stand-in for the host server's API, which can't be had here. */
package com.inet.cache;

import com.google.gson.Gson;
import com.inet.cache.serializer.JsonSerializable;
import com.inet.cache.serializer.StringSerializable;
import com.inet.logging.Logger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;

import org.h2.mvstore.MVMap;
import org.h2.mvstore.MVStore;

/**
 * A map kept on disk, one H2 MVStore file per name in the folder that the system property
 * "websource.store" names (default: ".websource-store" in the working folder).
 * Values are kept as "S" and the string, or "J", the class name, a line break and the JSON.
 */
public class PersistenceStoreMap {

    private static final Gson GSON = new Gson();

    private final MVStore store;

    private final MVMap<String, String> map;

    private PersistenceStoreMap( MVStore store ) {
        this.store = store;
        this.map = store.openMap( "entries" );
    }

    /**
     * Opens the store of the given name, creating it where there is none.
     * @param name the name of the store
     * @param log the logger
     * @return the store
     * @throws IOException if the folder can't be created
     */
    public static PersistenceStoreMap createPersistenceStoreMap( String name, Logger log ) throws IOException {
        Path folder = Files.createDirectories( Path.of( System.getProperty( "websource.store", ".websource-store" ) ) );
        MVStore store = MVStore.open( folder.resolve( name + ".mv" ).toString() );
        Runtime.getRuntime().addShutdownHook( new Thread( store::close ) );
        return new PersistenceStoreMap( store );
    }

    /**
     * @param key the key
     * @param value a StringSerializable or JsonSerializable
     */
    public void put( PersistenceKey key, Object value ) {
        String data;
        if( value instanceof StringSerializable str ) {
            data = "S" + str.getValue();
        } else {
            Object obj = ((JsonSerializable)value).getValue();
            data = "J" + obj.getClass().getName() + '\n' + GSON.toJson( obj );
        }
        map.put( key.toString(), data );
    }

    /**
     * @param key the key
     * @return the StringSerializable or JsonSerializable, or null
     */
    public Object get( PersistenceKey key ) {
        String data = map.get( key.toString() );
        if( data == null ) {
            return null;
        }
        if( data.charAt( 0 ) == 'S' ) {
            return new StringSerializable( data.substring( 1 ) );
        }
        int newline = data.indexOf( '\n' );
        try {
            return new JsonSerializable( GSON.fromJson( data.substring( newline + 1 ), Class.forName( data.substring( 1, newline ) ) ) );
        } catch( ClassNotFoundException e ) {
            throw new IllegalStateException( e );
        }
    }

    /**
     * @param key the key
     */
    public void remove( PersistenceKey key ) {
        map.remove( key.toString() );
    }

    /**
     * @return a copy of the keys, which may be iterated while entries are removed
     */
    public Set<PersistenceKey> keySet() {
        Set<PersistenceKey> keys = new LinkedHashSet<>();
        for( String key : map.keySet() ) {
            keys.add( PersistenceKey.createFromDeserializedKey( key ) );
        }
        return keys;
    }

    /**
     * Writes the changes and compacts the file.
     */
    public void compact() {
        store.commit();
        store.compactFile( 1000 );
    }
}
