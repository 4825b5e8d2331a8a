/* Stand-in for the host server's API, which can't be had here. */
package com.inet.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Keeps the extensions that plug-ins register, per extension type. */
public class ServerPluginManager {

    private final Map<Class<?>, List<Object>> extensions = new LinkedHashMap<>();

    /**
     * Registers an extension.
     * @param type the extension type
     * @param extension the extension
     * @param <T> the extension type
     */
    public <T> void register( Class<T> type, T extension ) {
        extensions.computeIfAbsent( type, t -> new ArrayList<>() ).add( extension );
    }

    /**
     * @param type the extension type
     * @param <T> the extension type
     * @return the extensions registered for the type, in the order of registration
     */
    public <T> List<T> get( Class<T> type ) {
        List<T> result = new ArrayList<>();
        for( Object extension : extensions.getOrDefault( type, List.of() ) ) {
            result.add( type.cast( extension ) );
        }
        return result;
    }

    /**
     * @return the extension types with at least one extension
     */
    public List<Class<?>> getTypes() {
        return new ArrayList<>( extensions.keySet() );
    }
}
