/*
 * Runs UService through DeviceTest.start, as another app would start it, and checks both outcomes:
 * with a launchable package and a path it copies the file, shows the foreground notification and
 * relaunches the package's activity. Without a launch activity or without a path, it does none of
 * this and logs why.
 */
package hk.norlelor.lookupdater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class UServiceTest extends DeviceTest {

    @Test
    public void updateInstallsTheQuotedPathAndRestartsTheApp() throws Exception {
        install("com.example.app", "com.example.app.Main");
        // The apostrophe and space mean the path has to be quoted to arrive intact.
        File apk = new File(Files.createTempDirectory("apks").toFile(), "it's my app.apk");
        // Random bytes tie the copy found later to this exact file.
        byte[] content = UUID.randomUUID().toString().getBytes();
        Files.write(apk.toPath(), content);

        UService service = start(apk.getPath(), "com.example.app", "com.example.app.Main");

        assertArrayEquals(content, Files.readAllBytes(new File("target/device/apps", apk.getName()).toPath()));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("LookUpdater", notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals("com.example.app.Main", startedActivity().getComponent().getClassName());
    }

    @Test
    public void noLaunchActivityOrNoPathInstallsNothing() throws Exception {
        install("com.example.hidden", null);
        // With no launch activity, the service is expected to stop before it goes to the
        // foreground.
        UService service = start("/tmp/hidden.apk", "com.example.hidden", "com.example.hidden.Main");
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertNull(startedActivity());

        install("com.example.app", "com.example.app.Main");
        start(null, "com.example.app", "com.example.app.Main");
        assertNull(startedActivity());

        String log = logText();
        assertTrue(log, log.contains("UService : onHandleIntent() -> cannot start foreground service"));
        assertTrue(log, log.contains("UService : onHandleIntent() -> no data specified"));
        // Neither case may leave any "su: " line in the log.
        assertFalse(log, log.contains("su: "));
    }
}
