// Plain stand-in for the Skobbler map SDK class SKLogging (the real renderer can't run here).
package com.skobbler.ngx.util;

public class SKLogging {
	private static boolean logsEnabled;

	public static void enableLogs(boolean enabled) {
		// Only stores the flag, whereas the SDK's enableLogs switches its own log output on or
		// off.
		logsEnabled = enabled;
	}
}
