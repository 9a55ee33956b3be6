package hk.norlelor.lookupdater;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.file.Paths;

// The start: plays the device (storage in target/device/storage, the apps of -Dinstalled) and the
// app that asks UService for an update, then prints what came of it. Left out of the test run:
// mvn -q test -Dtest=UpdateExample -Dapk=FILE -Dpackage=PKG -Dactivity=ACTIVITY -Dinstalled=PKG/ACTIVITY,...
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class UpdateExample extends DeviceTest {

    @Test
    public void update() throws Exception {
        // The storage lives under target, relative to the working directory, so the log can be
        // read after the run.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("target/device/storage").toAbsolutePath());
        // A missing property gives one empty entry, which is skipped. An entry without "/" throws
        // at pair[1].
        for (String app : System.getProperty("installed", "").split(",")) {
            String[] pair = app.split("/");
            if (!app.isEmpty()) {
                install(pair[0], pair[1]);
            }
        }

        // A missing -Dapk passes a null path, and the service then logs "no data specified".
        UService service = start(System.getProperty("apk"),
                System.getProperty("package"), System.getProperty("activity"));

        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent started = startedActivity();
        // "none" marks a service that never went to the foreground or started no activity.
        System.out.println("notification: " + (notification == null ? "none"
                : notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        System.out.println("activity started: " + (started == null ? "none"
                : started.getComponent().flattenToString()));
        System.out.println("log:\n" + logText());
    }
}
