/*
 * Gates output to android.util.Log behind constant flags. The verbose, info and debug methods have
 * empty bodies and ignore their flags, while the warning and error methods forward to Log.w and
 * Log.e when their flags are set.
 */
package com.tordaro.blue.util;

import android.util.Log;

public abstract class ZLog {

	/**
	 * Setting this true turns on the verbose, info and debug flags, but their methods stay empty,
	 * so only the flag values change.
	 */
	public static final boolean ALL_LOGGING_ENABLED = false;

	public static final boolean VERBOSE_ENABLED = false || ALL_LOGGING_ENABLED;
	public static final boolean INFO_ENABLED = false || ALL_LOGGING_ENABLED;
	public static final boolean DEBUG_ENABLED = false || ALL_LOGGING_ENABLED;
	public static final boolean WARNING_ENABLED = true || ALL_LOGGING_ENABLED;
	/**
	 * Always true, since WARNING_ENABLED is itself always true.
	 */
	public static final boolean ERROR_ENABLED = true || WARNING_ENABLED;


	// Verbose, info and debug output is disabled
	public static void VERBOSE(String tag, String message, Throwable t) {
	}

	public static void VERBOSE(String tag, String message) {
	}

	public static void INFO(String tag, String message, Throwable t) {
	}

	public static void INFO(String tag, String message) {
	}

	public static void DEBUG(String tag, String message, Throwable t) {
	}

	public static void DEBUG(String tag, String message) {
	}

	public static void ERROR(String tag, String message, Throwable t) {
		if (ERROR_ENABLED) {
            Log.e(tag, message,t);
		}
	}

	public static void ERROR(String tag, String message) {
		if (ERROR_ENABLED) {
            Log.e(tag, message);
		}
	}

	public static void WARNING(String tag, String message, Throwable t) {
		if (WARNING_ENABLED) {
            Log.w(tag, message,t);
		}
	}

	public static void WARNING(String tag, String message) {
		if (WARNING_ENABLED) {
            Log.w(tag, message);
		}
	}


}
