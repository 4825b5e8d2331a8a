/* Stand-in for the host server's API, which can't be had here. */
package com.inet.logging;

/** Hands out the loggers. */
public class LogManager {

    /**
     * @param name the name of the logger
     * @return the logger
     */
    public static Logger getLogger( String name ) {
        return new Logger( java.util.logging.Logger.getLogger( name ) );
    }
}
