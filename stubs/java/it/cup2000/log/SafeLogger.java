/*
 * Stand-in for the maker's logging helper, which no registry serves: logs through the given log4j
 * logger and never lets a failure of logging reach the caller.
 */
package it.cup2000.log;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public final class SafeLogger {

	private SafeLogger() {
	}

	public static void debug(Logger logger, Object message) {
		log(logger, Level.DEBUG, message, null);
	}

	public static void warn(Logger logger, Object message) {
		log(logger, Level.WARN, message, null);
	}

	public static void error(Logger logger, Object message) {
		log(logger, Level.ERROR, message, null);
	}

	public static void error(Logger logger, Object message, Throwable t) {
		log(logger, Level.ERROR, message, t);
	}

	private static void log(Logger logger, Level level, Object message, Throwable t) {
		try {
			logger.log(level, message, t);
		} catch (Throwable ignored) {
			// logging must never break the caller
		}
	}
}
