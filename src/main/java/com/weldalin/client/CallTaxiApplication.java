/*
 * Enables multidex loading as soon as the base context is attached. It also installs a
 * process-wide crash hook that records an app-killed flag in the default shared preferences and
 * then passes the crash on to the handler that was in place before.
 */
package com.weldalin.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.weldalin.client.utils.Log;

public class CallTaxiApplication extends MultiDexApplication {
    public static final String PREFS_APP_KILLED = "com.weldalin.client.appKilled";

    private class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {
        /**
         * Read when the handler object is built in onCreate, so it is the previous default
         * handler, not this one.
         */
        private Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            Log.d("uncaughtException");

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(CallTaxiApplication.this).edit();
            editor.putBoolean(PREFS_APP_KILLED, true);
            // commit writes synchronously, so the flag is stored before the delegated handler lets
            // the process die.
            editor.commit();

            defaultHandler.uncaughtException(thread, ex);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler());
    }

    @Override
    protected void attachBaseContext(final Context base) {
        super.attachBaseContext(base);

        // Runs in attachBaseContext, before onCreate, so classes in secondary dex files are
        // loadable once app code starts.
        MultiDex.install(this);
    }
}
