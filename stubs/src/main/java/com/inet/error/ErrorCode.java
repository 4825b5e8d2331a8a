/* Stand-in for the host server's API, which can't be had here. */
package com.inet.error;

/** Error helpers. */
public class ErrorCode {

    /**
     * Rethrows any throwable unchecked.
     * @param th the throwable
     */
    public static void throwAny( Throwable th ) {
        ErrorCode.<RuntimeException>sneakyThrow( th );
    }

    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> void sneakyThrow( Throwable th ) throws T {
        throw (T)th;
    }
}
