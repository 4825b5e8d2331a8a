/* Stand-in for the host server's API, which can't be had here. */
package com.inet.config.structure.provider;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;

/** The values the settings page shows. */
public class ConfigStructureSettings {

    /**
     * @param key the key
     * @return the saved value, or the default
     */
    public String getValue( ConfigKey key ) {
        String value = Configuration.get( key.getKey() );
        return value != null ? value : key.getDefault();
    }
}
