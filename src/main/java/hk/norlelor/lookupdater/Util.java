/*
 * Installs an APK and relaunches an app using root. Each shell line runs in its own su process,
 * and the install is wrapped between switching /system to read-write and back to read-only. The
 * launch helpers look up a package's launch intent through the package manager.
 */
package hk.norlelor.lookupdater;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import hk.norlelor.util.TLog;

import java.io.DataOutputStream;
import java.io.IOException;

public class Util {

    /**
     * For a path such as /x/a'b.apk the command becomes pm install -r '/x/a'\''b.apk', which
     * closes the quote, adds an escaped quote and reopens it; -r replaces an already installed
     * package.
     */
    public static void installApp(@NonNull final Context context, @NonNull final String path) {
        // quote the path so the shell treats it as a single argument
        String[] cmd = {
                "pm install -r '" + path.replace("'", "'\\''") + "'",
                "sync"
        };

        // mount, install and remount run in this order, and since none reports failure, remount
        // still runs after a failed install.
        mount();

        shell(cmd);

        remount();
    }

    public static void startApp(@NonNull final Context context, @NonNull final String packageName) {
        Intent intent = getIntent(context, packageName);
        if(intent != null) {
            context.startActivity(intent);
        }
    }

    public static Intent getIntent(@NonNull final  Context context, @NonNull final String packageName) {
        Intent result = null;

        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if(intent != null) {
            // Only use the launch intent if it resolves to an activity
            ComponentName cn = intent.resolveActivity(context.getPackageManager());
            if(cn != null) {
                result = intent;
            }
        }

        return result;
    }

    private static void mount() {
        // sleep 3 runs in its own su process, so it only holds back the next command by about
        // three seconds.
        String[] cmd = {
                "mount -o rw,remount /system",
                "sleep 3"
        };

        shell(cmd);
    }

    private static void remount() {
        String[] cmd = {
                "mount -o ro,remount /system"
        };

        shell(cmd);
    }

    private static void shell(String [] cmdAry) {
        for (String cmd : cmdAry) {
            su(cmd);
        }
    }

    /**
     * Starts a fresh su shell, writes the command and exit to its stdin, then blocks until the
     * shell ends and logs its exit code; IO and interrupt errors are printed and swallowed.
     */
    private static void su(String cmd) {
        TLog.dt(UService.TAG, "su: " + cmd);

        DataOutputStream dos;
        try {
            Process p = Runtime.getRuntime().exec("su");
            dos = new DataOutputStream(p.getOutputStream());
            dos.writeBytes(cmd + "\n");
            dos.writeBytes("exit\n");
            dos.flush();
            try {
                TLog.dt(UService.TAG, "su result: " + p.waitFor());
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            dos.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
