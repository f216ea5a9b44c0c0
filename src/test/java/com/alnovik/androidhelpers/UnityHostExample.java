/*
 * Runs the bridge the way a Unity host would and prints what comes back instead of asserting it.
 * It launches MainActivity from the launch intent, publishes it as Unity's current activity, shows
 * a notification and reads its title and text back from the shadow NotificationManager. It then
 * points the SDK at a local Vas3gServer with a canned force-update answer and waits on a latch for
 * either callback, since the reply arrives off the test thread. The server is stopped and the
 * current activity cleared at the end.
 */
package com.alnovik.androidhelpers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;
import com.zalsavik.vas3gapi.Vas3gAPIServices;
import com.zalsavik.vas3gapi.callback.ApplicationForceUpdateCallback;
import com.zalsavik.vas3gapi.entity.ApplicationForceUpdate;
import com.zalsavik.vas3gapi.server.Vas3gServer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: plays Unity's part. Run with `mvn -B test -Dtest=UnityHostExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        UnityPlayer.currentActivity = activity;

        Bridge.ShowNotification(activity, "Daily reward", "Your daily reward is waiting.", 1, null);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification(1);
        System.out.println("Notification: " + shown.extras.getString(Notification.EXTRA_TITLE)
                + " / " + shown.extras.getString(Notification.EXTRA_TEXT));

        Vas3gServer server = new Vas3gServer();
        // versionCode 15 is above the 12 passed to setConfig and needsForceUpdate, and force is
        // true, so the success callback should report an update is needed.
        server.answer("isForceUpdate", "{\"code\":0,\"message\":\"ok\",\"force\":true,\"versionCode\":15}");
        Vas3gAPIServices.setConfig(activity, server.config(), 12, "example");
        final CountDownLatch done = new CountDownLatch(1);
        Vas3gAPIServices.needsForceUpdate(activity, 12, "device-1", "private-key", new ApplicationForceUpdateCallback() {
            @Override
            public void success(boolean needsUpdate, ApplicationForceUpdate update) {
                System.out.println("Force update: needed " + needsUpdate + ", " + update);
                done.countDown();
            }

            @Override
            public void error(ApplicationForceUpdate update) {
                System.out.println("Force update failed: " + update);
                done.countDown();
            }
        });
        // The boolean from await is not checked; the run only prints whatever callback arrived
        // within 30 seconds.
        done.await(30, TimeUnit.SECONDS);
        server.stop();
        UnityPlayer.currentActivity = null;
    }
}
