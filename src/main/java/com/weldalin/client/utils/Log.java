/*
 * Forwards messages to android.util.Log and takes each tag from the stack trace at call time.
 */
package com.weldalin.client.utils;

/**
 * Wraps the original Log and tags every entry with the calling class name.
 * Errors are always logged; debug, info and warning output only in DEBUG_MODE.
 */
public class Log {
	/**
	 * As a false constant it turns d, i and w into no-ops, though callers still build their
	 * message strings.
	 */
	public final static boolean DEBUG_MODE = false;
	
	public static void e(String text) {
        StackTraceElement stackTrace[] = Thread.currentThread().getStackTrace();
        
        // Index 3 is taken as the caller's frame, so calling these methods through another helper
        // would tag entries with that helper's class.
        StackTraceElement elem = stackTrace[3];
        
    	android.util.Log.e(elem.getClassName(), text);
	}
	
	public static void e(String text, Throwable tr) {
        StackTraceElement stackTrace[] = Thread.currentThread().getStackTrace();
        
        StackTraceElement elem = stackTrace[3];
        
    	android.util.Log.e(elem.getClassName(), text, tr);
	}	
	
	public static void d(String text) {
        // d, i and w repeat the same lookup, only inside the DEBUG_MODE check.
        if (DEBUG_MODE) {
        	StackTraceElement stackTrace[] = Thread.currentThread().getStackTrace();
        	
        	StackTraceElement elem = stackTrace[3];
        	
        	android.util.Log.d(elem.getClassName(), text);
        }
	}
	
	public static void i(String text) {
        if (DEBUG_MODE) {
        	StackTraceElement stackTrace[] = Thread.currentThread().getStackTrace();
        	
        	StackTraceElement elem = stackTrace[3];
        	
        	android.util.Log.i(elem.getClassName(), text);
        }
	}
	
	public static void w(String text) {
        if (DEBUG_MODE) {
        	StackTraceElement stackTrace[] = Thread.currentThread().getStackTrace();
        	
        	StackTraceElement elem = stackTrace[3];
        	
        	android.util.Log.w(elem.getClassName(), text);
        }
	}	
}
