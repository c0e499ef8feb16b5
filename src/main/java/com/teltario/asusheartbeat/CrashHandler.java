package com.teltario.asusheartbeat;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Debug-mode crash log. init makes the one instance the default uncaught-exception handler; a
 * crash is written with its time and stack trace to a file in /sdcard/HBP_Log, then handed on to
 * the handler that was there before, so the app still ends as it would have.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String LOG_PATH = "/sdcard/HBP_Log";
    private static final CrashHandler INSTANCE = new CrashHandler();

    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private Context mContext;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Every screen calls this in debug mode, so the previous handler is kept only when it is not
     * this one already.
     */
    public void init(Context context) {
        mContext = context.getApplicationContext();
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current != this) {
            mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        saveCrashInfo(thread, ex);
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }

    // Writes crash-<time>.log; a log that can't be written is skipped so the crash still goes on.
    private void saveCrashInfo(Thread thread, Throwable ex) {
        Date now = new Date();
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(now);
        String fileName = "crash-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault()).format(now) + ".log";
        try {
            File dir = new File(LOG_PATH);
            dir.mkdirs();
            PrintWriter writer = new PrintWriter(new FileWriter(new File(dir, fileName)));
            writer.println(time + " " + mContext.getPackageName() + " thread " + thread.getName());
            ex.printStackTrace(writer);
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
