/*
 * Sets up process-wide state at app start. It keeps the application context in a static field for
 * code that has no context of its own, starts the file logger, and installs itself as the default
 * handler for uncaught exceptions, so any crash on any thread is logged before the process is
 * ended.
 */
package hk.norlelor.lookupdater;

import android.app.Application;
import android.content.Context;
import android.os.Process;

import hk.norlelor.util.DTLogger;
import hk.norlelor.util.TLog;

public class UApplication extends Application implements Thread.UncaughtExceptionHandler {

    private static final String TAG = UApplication.class.getSimpleName();

    private static Context mContext;

    public static Context getContext() {
        return mContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before DTLogger.init and before any service runs, so UService's calls to
        // getContext get a non-null context; it stays null until onCreate.
        mContext = getApplicationContext();

        try {
            // init throws IllegalStateException when storage isn't mounted or a folder or file
            // can't be made; catching it lets startup go on, and TLog lines then stay queued in
            // DTLogger.
            DTLogger.init(mContext);
        } catch (IllegalStateException e) {
            TLog.e(TAG, "onCreate -> no log file", e);
        }

        Thread.setDefaultUncaughtExceptionHandler(this); // 버그 처리

        TLog.dt(TAG, "onCreate -> done");
    }

    // 종료 시, 호출은 되지 않음
    @Override
    public void onTerminate() {
        super.onTerminate();
        TLog.dt(TAG, "onTerminate()");
    }

    // 메모리 부족 시
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        TLog.dt(TAG, "onLowMemory()");
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        TLog.dt(TAG, "onTrimMemory() -> level = " + level);
    }


    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // The crash is written to logcat and the file log before the process is killed.
        TLog.e(TAG, "uncaughtException() -> thread = " + t.getName(), e);

        // 앱 종료
        Process.killProcess(Process.myPid());
        System.exit(1);
    }
}
