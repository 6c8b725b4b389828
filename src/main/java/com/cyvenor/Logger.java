/*
 * Each overload only picks a priority and forwards to write, so the line format is changed in
 * write alone. errorMessage and logError are plain aliases of error. log, logException and
 * logElapsed write at DEBUG priority whether ApiClient.DEBUG is set or not; the debug family does
 * not.
 */
package com.cyvenor;

import android.util.Log;

/**
 * The SDK's log: every line goes to android.util.Log under Settings2.logTag, prefixed with the
 * caller's tag when one is given. The debug lines are written only while ApiClient.DEBUG is true.
 */
final class Logger {

	/**
	 * Only the static methods are used; no instance is made.
	 */
	private Logger() {}

	protected static void info(String message) {
		write(Log.INFO, null, message, null);
	}

	protected static void info(String tag, String message) {
		write(Log.INFO, tag, message, null);
	}

	protected static void info(String tag, String message, Throwable throwable) {
		write(Log.INFO, tag, message, throwable);
	}

	protected static void info(String tag, String message, long startMillis) {
		write(Log.INFO, tag, elapsed(message, startMillis), null);
	}

	protected static void warn(String message) {
		write(Log.WARN, null, message, null);
	}

	protected static void warn(String tag, String message) {
		write(Log.WARN, tag, message, null);
	}

	protected static void error(String message) {
		write(Log.ERROR, null, message, null);
	}

	protected static void error(String tag, String message) {
		write(Log.ERROR, tag, message, null);
	}

	protected static void errorMessage(String message) {
		error(message);
	}

	protected static void logError(String message) {
		error(message);
	}

	protected static void log(String message) {
		write(Log.DEBUG, null, message, null);
	}

	protected static void log(String tag, String message) {
		write(Log.DEBUG, tag, message, null);
	}

	protected static void log(String tag, String message, Throwable throwable) {
		write(Log.DEBUG, tag, message, throwable);
	}

	protected static void logElapsed(String tag, String message, long startMillis) {
		write(Log.DEBUG, tag, elapsed(message, startMillis), null);
	}

	protected static void logException(String tag, String message, Throwable throwable) {
		write(Log.DEBUG, tag, message, throwable);
	}

	protected static void debug(String message) {
		debug(null, message, null);
	}

	protected static void debug(String tag, String message) {
		debug(tag, message, null);
	}

	/**
	 * The single gate for the debug family. debug(String), debug(String, String), debugElapsed and
	 * debugException all pass through here, so they stay silent together.
	 */
	protected static void debug(String tag, String message, Throwable throwable) {
		if (ApiClient.DEBUG) {
			write(Log.DEBUG, tag, message, throwable);
		}
	}

	/**
	 * The elapsed text, with its clock read, is built before the DEBUG check, so that work happens
	 * even when nothing is written.
	 */
	protected static void debugElapsed(String tag, String message, long startMillis) {
		debug(tag, elapsed(message, startMillis), null);
	}

	protected static void debugException(String tag, String message, Throwable throwable) {
		debug(tag, message, throwable);
	}

	/**
	 * Example: message "Loaded" with a start 250 ms ago gives "Loaded (250 ms)".
	 */
	private static String elapsed(String message, long startMillis) {
		return message + " (" + (System.currentTimeMillis() - startMillis) + " ms)";
	}

	private static void write(int priority, String tag, String message, Throwable throwable) {
		// A null tag adds no brackets, so the line is the bare message.
		String line = (tag != null ? "[" + tag + "] " : "") + message;
		if (throwable != null) {
			// The stack trace follows on new lines inside the same log entry, not as a separate
			// entry.
			line += "\n" + Log.getStackTraceString(throwable);
		}
		Log.println(priority, Settings2.logTag, line);
	}
}
