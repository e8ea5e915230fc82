/*
 * Keeps a static reference to the running Application, installs a CrashHandler for uncaught
 * exceptions and logs startup.
 */
package tv.justin;

import android.app.Application;

import tv.justin.error.CrashHandler;
import tv.justin.util.JLog;

public class JTVApplication extends Application {
    private static volatile JTVApplication instance;

    public static JTVApplication getInstance() {
        // Null until onCreate has run.
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
        JLog.warn("Streaming-App", "Application start.");
    }
}
