/*
 * Runs one update job per incoming intent on the IntentService worker thread. It reads the APK
 * path, target package and activity name from the extras and promotes itself to a foreground
 * service whose notification opens the target app. It then has Util install the APK through root
 * shell commands and relaunches the target app whether or not the install succeeded. When the
 * target package has no resolvable launch activity, the service doesn't go to the foreground and
 * neither install nor restart is tried.
 */
package hk.norlelor.lookupdater;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import hk.norlelor.util.TLog;

public class UService extends IntentService {
    /**
     * Extra keys that callers put on the start intent; the activity name is only logged, while the
     * relaunch uses the package's own launch intent.
     */
    public static final String TAG_PATH = "tag_file_path";
    public static final String TAG_PACKAGE = "tag_package";
    public static final String TAG_ACTIVITY = "tag_activity";

    public static final String TAG = UService.class.getSimpleName();

    /**
     * Fixed id, so each job's startForeground call reuses the same notification slot.
     */
    private static final int NOTIFICATION_ID = 1001;

    public UService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        TLog.dt(TAG, "onCreate()");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if(intent != null) {
            String path = intent.getStringExtra(TAG_PATH);
            String packageName = intent.getStringExtra(TAG_PACKAGE);
            String activityName = intent.getStringExtra(TAG_ACTIVITY);

            // The target app's launch intent doubles as the gate: Util.getIntent returns null when
            // the package has no launch activity that resolves, and then the job only logs and
            // ends.
            if(doForegroundSetting(Util.getIntent(this, packageName))) {
                if (path != null) {
                    TLog.dt(TAG, "onHandleIntent() -> file path = " + path
                            + "; pkg = " + packageName
                            + "; activity = " + activityName
                    );
                    try {
                        Util.installApp(UApplication.getContext(), path);
                        TLog.dt(TAG, "onHandleIntent() -> app updated");
                    } catch (Throwable t) {
                        TLog.e(TAG, "onHandleIntent() -> update failed", t);
                    } finally {
                        try {
                            Util.startApp(UApplication.getContext(), packageName);
                            TLog.dt(TAG, "onHandleIntent() -> app restarted");
                        } catch (Throwable t) {
                            TLog.e(TAG, "onHandleIntent() -> restart failed", t);
                        }
                    }
                } else {
                    TLog.dt(TAG, "onHandleIntent() -> no data specified");
                }
            } else {
                TLog.dt(TAG, "onHandleIntent() -> cannot start foreground service");
            }
        }
    }

    /**
     * Returns true only after startForeground has been called, and false when mainIntent is null.
     */
    private boolean doForegroundSetting(@Nullable Intent mainIntent) {
        boolean success = false;

        if(mainIntent != null) {
            // NEW_TASK is needed because the notification starts the activity from outside any
            // existing activity task.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, mainIntent, 0);

            Notification notification = new NotificationCompat.Builder(this, getChannelID())
                    .setSmallIcon(R.drawable.icon_updater)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentIntent(pendingIntent)
                    .build();

            startForeground(NOTIFICATION_ID, notification);

            success = true;
        }

        return success;
    }

    /**
     * On Android O and later a notification has to name a registered channel, so this registers
     * one whose id is this app's package name and returns that id on every call; below O no
     * channel is created.
     */
    private String getChannelID() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getResources().getString(R.string.app_name);
            String channelId = getPackageName();

            NotificationChannel notificationChannel
                    = new NotificationChannel(channelId,
                    channelName,
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
            return channelId;
        } else {
            return "";
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started with intents, never bound.
        return null;
    }


    @Override
    public void onDestroy() {
        TLog.dt(TAG, "onDestroy()");

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        TLog.dt(TAG, "onStartCommand()");

        return super.onStartCommand(intent, flags, startId);
    }
}
