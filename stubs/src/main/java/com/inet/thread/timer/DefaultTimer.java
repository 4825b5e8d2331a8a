/* Stand-in for the host server's API, which can't be had here. */
package com.inet.thread.timer;

import java.util.Timer;

/** The timer of the server, on a daemon thread. */
public class DefaultTimer {

    private static final DefaultTimer INSTANCE = new DefaultTimer();

    private final Timer timer = new Timer( "DefaultTimer", true );

    /**
     * @return the timer
     */
    public static DefaultTimer getInstance() {
        return INSTANCE;
    }

    /**
     * Runs the task after the delay, then every period.
     * @param task the task
     * @param delay the delay in milliseconds
     * @param period the period in milliseconds
     */
    public void schedule( DefaultTimerTask task, long delay, long period ) {
        timer.scheduleAtFixedRate( task, delay, period );
    }
}
