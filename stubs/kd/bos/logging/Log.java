/*
 * Stand-in for the host platform's log, writing through slf4j ({} placeholders).
 */
package kd.bos.logging;

import org.slf4j.Logger;

public final class Log {

    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void info(String message, Object... args) {
        logger.info(message, args);
    }

    public void error(String message, Throwable e) {
        logger.error(message, e);
    }
}
