/*
 * Checks UApplication as the lazily created application: lines logged before it exists are written
 * once the logger starts, memory callbacks and crashes are logged, the logger refuses unmounted
 * storage and a second init, and old logs are pruned by size. DeviceTest resets the logger before
 * each test, and with lazy loading getApplication() is the moment onCreate runs.
 */
package hk.norlelor.lookupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.os.Environment;
import android.os.Process;

import hk.norlelor.util.DTLogger;
import hk.norlelor.util.TLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class UApplicationTest extends DeviceTest {

    @Test
    public void startLogsPostponedLinesAndMemoryCallbacks() throws Exception {
        // Logged before getApplication() creates the app, so no logger exists yet and the line
        // must be held back; the regex checks that it lands ahead of the onCreate line.
        TLog.dt("Before", "postponed line");
        UApplication app = (UApplication) RuntimeEnvironment.getApplication();
        app.onTrimMemory(15);

        String log = logText();
        assertTrue(log, log.matches("(?s).*Before : postponed line.*UApplication : onCreate -> done.*"));
        assertTrue(log, log.contains("UApplication : onTrimMemory() -> level = 15"));
        // onCreate is expected to install the app itself as the default handler; DeviceTest puts
        // the old handler back after each test.
        assertEquals(app, Thread.getDefaultUncaughtExceptionHandler());
    }

    @Test
    public void loggerRefusesUnmountedStorageAndSecondInit() throws Exception {
        // the app still starts, and the refusal waits in the postponed lines
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        UApplication app = (UApplication) RuntimeEnvironment.getApplication();
        assertEquals(app, Thread.getDefaultUncaughtExceptionHandler());
        assertEquals("No mounted media", assertThrows(IllegalStateException.class,
                () -> DTLogger.init(new ContextWrapper(null))).getMessage());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The app's own init failed on the removed storage, so this first successful init writes
        // the held refusal into the new log.
        DTLogger.init(app);
        String log = logText();
        assertTrue(log, log.contains("No mounted media"));
        assertEquals("Logger already initiated", assertThrows(IllegalStateException.class,
                () -> DTLogger.init(app)).getMessage());
    }

    @Test
    @SuppressWarnings("removal")
    public void crashLogsThreadAndTraceThenEndsProcess() throws Exception {
        UApplication app = (UApplication) RuntimeEnvironment.getApplication();
        SecurityManager previous = System.getSecurityManager();
        // Turns System.exit into an exception so the test JVM keeps running; checkPermission
        // allows everything so the previous manager can be put back in the finally block.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
        try {
            Thread worker = new Thread("worker-7");
            SecurityException exit = assertThrows(SecurityException.class,
                    () -> app.uncaughtException(worker, new RuntimeException("boom")));
            // The handler is expected to end the process with status 1.
            assertEquals("exit 1", exit.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }

        String log = logText();
        assertTrue(log, log.contains("uncaughtException() -> thread = worker-7"));
        // A tab-indented "at" right after the message shows that the full stack trace is logged,
        // not just the message.
        assertTrue(log, log.contains("java.lang.RuntimeException: boom\n\tat "));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void initDeletesOldestFilesFromAFolderOver50MB() throws Exception {
        File folder = appFolder();
        folder.mkdirs();
        for (int i = 0; i < 6; i++) {
            // Fixed-width date names sort oldest first, so index 0 is the oldest file.
            File log = new File(folder, "log_2025_01_0" + i + "_10_00_00.txt");
            try (RandomAccessFile old = new RandomAccessFile(log, "rw")) {
                // Six files of 10 MiB make 60 MiB; only the three newest, 30 MiB in all, are
                // expected to remain.
                old.setLength(10L * 1024 * 1024);
            }
        }

        RuntimeEnvironment.getApplication();

        // The filter keeps only the planted files, leaving out the log that init itself creates.
        String[] kept = folder.list((dir, name) -> name.startsWith("log_2025"));
        Arrays.sort(kept);
        assertEquals("[log_2025_01_03_10_00_00.txt, log_2025_01_04_10_00_00.txt, log_2025_01_05_10_00_00.txt]",
                Arrays.toString(kept));
    }
}
