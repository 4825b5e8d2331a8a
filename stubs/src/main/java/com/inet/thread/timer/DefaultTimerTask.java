/* Stand-in for the host server's API, which can't be had here. */
package com.inet.thread.timer;

import com.inet.logging.LogManager;

import java.util.TimerTask;

/** A task of the DefaultTimer; a cancelled task runs no more. */
public abstract class DefaultTimerTask extends TimerTask {

    /**
     * The work of the task.
     * @throws Throwable if it fails; the failure is logged
     */
    public abstract void runImpl() throws Throwable;

    @Override
    public final void run() {
        try {
            runImpl();
        } catch( Throwable th ) {
            LogManager.getLogger( "timer" ).error( "Timer task failed", th );
        }
    }
}
