/* Stand-in for the host server's API, which can't be had here. */
package com.inet.classloader;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** The messages of a resource bundle. */
public class I18nMessages {

    private final String bundleName;

    private final Class<?> owner;

    /**
     * @param bundleName the name of the bundle
     * @param owner a class whose class loader finds the bundle
     */
    public I18nMessages( String bundleName, Class<?> owner ) {
        this.bundleName = bundleName;
        this.owner = owner;
    }

    /**
     * @param key the key
     * @param args the arguments of the message
     * @return the formatted message, or the key itself if the bundle has none
     */
    public String getMsg( String key, Object... args ) {
        String msg;
        try {
            msg = ResourceBundle.getBundle( bundleName, java.util.Locale.getDefault(), owner.getClassLoader() ).getString( key );
        } catch( MissingResourceException e ) {
            return key;
        }
        return args.length == 0 ? msg : MessageFormat.format( msg, args );
    }
}
