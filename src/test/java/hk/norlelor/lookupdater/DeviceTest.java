package hk.norlelor.lookupdater;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Environment;

import hk.norlelor.util.DTLogger;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

// The host's part for the tests and the example: a device whose storage is mounted, a new process
// for the logger before each test, other apps installed with their launch activities, and
// UService started as Android starts it for another app.
public abstract class DeviceTest {
    private Thread.UncaughtExceptionHandler mHandler;

    @Before
    public void boot() throws Exception {
        // UApplication makes itself the default handler when it starts, so the one in place before
        // the test is kept and put back afterwards.
        mHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Clearing the logger singleton stands in for a new process; otherwise every test after
        // the first would get "Logger already initiated".
        Field instance = DTLogger.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Each test starts on mounted storage, and a test can change that before the app is
        // created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(mHandler);
    }

    static File appFolder() {
        return new File(Environment.getExternalStorageDirectory(), "DTLogger/hk.norlelor.lookupdater");
    }

    // the newest log; DTLogger writes with writeChars: two bytes a char
    static String logText() throws Exception {
        // The names carry the time from year to second, zero-padded, so sorting them by name sorts
        // them by age. With no folder or no matching file this throws rather than returning empty.
        File[] logs = appFolder().listFiles((dir, name) -> name.matches("log_.*\\.txt"));
        Arrays.sort(logs);
        return new String(Files.readAllBytes(logs[logs.length - 1].toPath()), StandardCharsets.UTF_16BE);
    }

    // activityName null: the package has no launch activity
    static void install(String packageName, String activityName) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        pm.installPackage(info);
        if (activityName != null) {
            ComponentName launcher = new ComponentName(packageName, activityName);
            pm.addActivityIfNotPresent(launcher);
            // A package counts as having a launch activity only with MAIN plus LAUNCHER on it.
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(launcher, filter);
        }
    }

    // as Android starts a service for another app; IntentService works on its own thread
    static UService start(String path, String packageName, String activityName) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UService.class)
                .putExtra(UService.TAG_PATH, path)
                .putExtra(UService.TAG_PACKAGE, packageName)
                .putExtra(UService.TAG_ACTIVITY, activityName);
        // The poll runs every 20 ms with no time limit, so a service that never calls stopSelf
        // hangs the test.
        UService service = Robolectric.buildService(UService.class, intent).create().startCommand(0, 1).get();
        while (!shadowOf(service).isStoppedBySelf()) {
            Thread.sleep(20);
        }
        return service;
    }

    static Intent startedActivity() {
        // Each call takes the next started activity off the queue, and gives null once it is
        // empty.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
