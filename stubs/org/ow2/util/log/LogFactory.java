/*
 * Stand-in for the outside logging library's LogFactory: only the member that the event bean
 * calls, handing on to java.util.logging.
 */
package org.ow2.util.log;

import java.util.logging.Logger;

public final class LogFactory {

    private LogFactory() {
    }

    /**
     * Gives a Log writing to the java.util.logging logger named after the class.
     */
    public static Log getLog(final Class<?> clazz) {
        return new Log(Logger.getLogger(clazz.getName()));
    }
}
