/* Stand-in for the host server's API, which can't be had here. */
package com.inet.logging;

import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * A logger on java.util.logging: INFO and up go to stderr, DEBUG (FINE) is hidden there but reaches
 * other handlers of the logger where its level lets it pass.
 */
public class Logger {

    private final java.util.logging.Logger log;

    Logger( java.util.logging.Logger log ) {
        this.log = log;
        synchronized( log ) {
            if( log.getUseParentHandlers() ) {
                log.setUseParentHandlers( false );
                ConsoleHandler handler = new ConsoleHandler();
                handler.setFormatter( new Formatter() {
                    @Override
                    public String format( LogRecord rec ) {
                        String text = '[' + rec.getLoggerName() + "] " + rec.getLevel() + ' ' + rec.getMessage() + System.lineSeparator();
                        return rec.getThrown() == null ? text : text + "    " + rec.getThrown() + System.lineSeparator();
                    }
                } );
                log.addHandler( handler );
            }
        }
    }

    /**
     * @param msg the message
     */
    public void debug( String msg ) {
        log.fine( msg );
    }

    /**
     * @param msg the message
     */
    public void info( String msg ) {
        log.info( msg );
    }

    /**
     * @param msg the message
     * @param th the cause
     */
    public void info( String msg, Throwable th ) {
        log.log( Level.INFO, msg, th );
    }

    /**
     * @param msg the message
     * @param th the cause
     */
    public void error( String msg, Throwable th ) {
        log.log( Level.SEVERE, msg, th );
    }
}
