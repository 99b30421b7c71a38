/*
 * Stand-in for the outside logging library's Log: only the member that the event bean calls,
 * handing on to java.util.logging.
 */
package org.ow2.util.log;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {

    private final Logger logger;

    Log(final Logger logger) {
        this.logger = logger;
    }

    /**
     * Logs the message's string form at FINE.
     */
    public void debug(final Object message) {
        logger.log(Level.FINE, String.valueOf(message));
    }
}
