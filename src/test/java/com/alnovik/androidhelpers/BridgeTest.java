/*
 * Tests Bridge's static helpers as Unity would call them, each against a freshly set-up
 * MainActivity that is also installed as UnityPlayer.currentActivity. Effects are read back from
 * Robolectric shadows: ringer and vibrator state, notifications and alarms, toasts, started
 * activities, permission requests and dialogs, and log entries for Unity calls. The notification
 * and log helpers come from AndroidComponentsTest.
 */
package com.alnovik.androidhelpers;

import static com.alnovik.androidhelpers.AndroidComponentsTest.clicked;
import static com.alnovik.androidhelpers.AndroidComponentsTest.logged;
import static com.alnovik.androidhelpers.AndroidComponentsTest.notification;
import static com.alnovik.androidhelpers.AndroidComponentsTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    private Activity activity;

    @Before
    public void setUp() {
        // setup runs the activity up to resumed. Installing it as the current activity makes the
        // game count as running in every test until a test clears it.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    @After
    public void tearDown() {
        UnityPlayer.currentActivity = null;
    }

    private void ringer(int mode) {
        ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(mode);
    }

    private long vibratedFor() {
        // The duration of the last vibration started, which stays 0 if nothing has vibrated.
        return shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    @Test
    public void notificationsShowWithTheAppIconAndVibrateUnlessSilent() {
        // In silent mode there is no vibration, and a null intent makes a tap open MainActivity.
        ringer(AudioManager.RINGER_MODE_SILENT);
        Bridge.ShowNotification(activity, "Quiet", "details", 3, null);
        assertEquals(0, vibratedFor());
        Notification shown = notification(3);
        assertEquals("Quiet", title(shown));
        assertEquals("details", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), clicked(shown).getComponent().getClassName());
        // The expected icon is resolved by name at run time, as the drawable notification_icon of
        // the app's package.
        int icon = activity.getResources().getIdentifier("notification_icon", "drawable", activity.getPackageName());
        assertEquals(icon, shown.getSmallIcon().getResId());

        ringer(AudioManager.RINGER_MODE_VIBRATE);
        Bridge.ShowNotification(activity, "Loud", "details", 4, new Intent(activity, LauncherActivity.class));
        // Vibrate mode, unlike silent, gives a 250 ms buzz, and an explicit intent replaces the
        // default tap target.
        assertEquals(250, vibratedFor());
        assertEquals(LauncherActivity.class.getName(), clicked(notification(4)).getComponent().getClassName());

        // GetNotifBuilder comes preset with the same icon and with auto-cancel, so a tapped
        // notification is dismissed.
        Notification built = Bridge.GetNotifBuilder(activity).setContentTitle("Built").build();
        assertEquals(icon, built.getSmallIcon().getResId());
        assertTrue((built.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    }

    @Test
    public void isSilentOnlyInSilentMode() {
        ringer(AudioManager.RINGER_MODE_SILENT);
        // Only silent counts; vibrate and normal both read as not silent.
        assertTrue(Bridge.IsSilent(activity));
        ringer(AudioManager.RINGER_MODE_VIBRATE);
        assertFalse(Bridge.IsSilent(activity));
        ringer(AudioManager.RINGER_MODE_NORMAL);
        assertFalse(Bridge.IsSilent(activity));
    }

    @Test
    public void alarmsAreSetDailyAndCancelledByTheirId() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        Bridge.StartAlarm(activity, "Daily", "Spin");
        ShadowAlarmManager.ScheduledAlarm daily = alarms.getNextScheduledAlarm();
        // StartAlarm repeats daily and first fires more than half a day ahead, so it does not go
        // off right away.
        assertEquals(AlarmManager.INTERVAL_DAY, daily.interval);
        assertTrue(daily.triggerAtTime > System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_DAY);
        assertEquals("DailyReminder", shadowOf(daily.operation).getSavedIntent().getStringExtra("Tag"));

        Bridge.ShowNotificationDelayed(activity, "Later", "c", "t", 31, 60000);
        Bridge.ShowNotificationDelayed(activity, "Other", "c", "t", 32, 60000);
        // Cancelling matches on the id alone: the title and content passed in are ignored, and the
        // alarm with request code 32 stays.
        Bridge.CancelDelaydNotif(activity, "any", "any", 31);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(32, shadowOf(alarms.peekNextScheduledAlarm().operation).getRequestCode());
    }

    @Test
    public void preferencesKeepIntsAndStrings() {
        Bridge.PutIntPrefrences(activity, "Game", "Level", 7);
        Bridge.PutStringPrefrences(activity, "Game", "Car", "red");
        assertEquals(7, Bridge.ReadIntPrefrences(activity, "Game", "Level"));
        assertEquals("red", Bridge.ReadStringPrefrences(activity, "Game", "Car"));
        // A missing int reads as 0 and a missing string as null.
        assertEquals(0, Bridge.ReadIntPrefrences(activity, "Game", "Missing"));
        assertNull(Bridge.ReadStringPrefrences(activity, "Game", "Missing"));
    }

    @Test
    public void deviceAndPackageFacts() {
        assertEquals(activity.getPackageName(), Bridge.GetPackageName(activity));
        assertTrue(Bridge.appInstalledOrNot(activity, activity.getPackageName()));
        assertFalse(Bridge.appInstalledOrNot(activity, "com.example.missing"));
        assertEquals(activity.getFilesDir().getAbsolutePath(), Bridge.GetInternalDir(activity));
        assertTrue(new File(Bridge.GetExternalDir(activity)).isAbsolute());

        // Robolectric's package info is edited in place, so the version code and signatures set
        // here are what Bridge reads.
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        info.versionCode = 42;
        info.signatures = new Signature[]{new Signature("0a1b"), new Signature("2c3d")};
        assertEquals(42, Bridge.GetVersionCode(activity));
        // With two signatures, only the first one's string form is returned.
        assertEquals("0a1b", Bridge.GetCertificate(activity));

        Bridge.Toast(activity, "Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        // The toast uses the long duration, and Viberate gives the same 250 ms as a notification.
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        Bridge.Viberate(activity);
        assertEquals(250, vibratedFor());
    }

    @Test
    public void intentsCarryTheirDataAndExtras() {
        ShadowActivity shadow = shadowOf(activity);
        // ShareImage starts a chooser, so the share intent sits in the chooser's EXTRA_INTENT,
        // with the path given as a file Uri.
        Bridge.ShareImage(activity, "/sdcard/shot.png", "My record");
        Intent share = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(new File("/sdcard/shot.png")), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("My record", share.getStringExtra(Intent.EXTRA_TEXT));

        // The extras string uses URL-encoded query syntax: a=1&b=x%20y gives extras a = "1" and b
        // = "x y".
        Bridge.ImplicitIntent(activity, "https://example.com", Intent.ACTION_VIEW, "a=1&b=x%20y");
        Intent view = shadow.getNextStartedActivity();
        assertEquals("https://example.com", view.getDataString());
        assertEquals("1", view.getStringExtra("a"));
        assertEquals("x y", view.getStringExtra("b"));
        // A raw space in the extras string leaves the intent with no extras at all, not one with
        // the undecoded value.
        Bridge.ImplicitIntent(activity, "https://example.com", Intent.ACTION_VIEW, "b=x y");
        assertNull(shadow.getNextStartedActivity().getExtras());

        // The package name limits the view intent to that single app.
        Bridge.ImplicitIntentByPackageName(activity, "market://details?id=x", Intent.ACTION_VIEW, "com.android.vending");
        assertEquals("com.android.vending", shadow.getNextStartedActivity().getPackage());
    }

    @Test
    public void unityGetsMessagesOnlyWhileRunning() {
        // IsUnityRunning follows UnityPlayer.currentActivity. While it is null, CallUnityFunction
        // sends nothing, which shows up as no log entry.
        assertTrue(Bridge.IsUnityRunning());
        Bridge.CallUnityFunction("Shop", "OnBought", "coins");
        assertTrue(logged("Unity", "Shop.OnBought(coins)"));

        UnityPlayer.currentActivity = null;
        assertFalse(Bridge.IsUnityRunning());
        Bridge.CallUnityFunction("Shop", "OnBought", "gems");
        assertFalse(logged("Unity", "Shop.OnBought(gems)"));
    }

    @Test
    public void permissionsAreRequestedOrExplainedWithAWayToSettings() {
        String camera = "android.permission.CAMERA";
        assertFalse(Bridge.HavePermission(activity, camera));
        Bridge.RequestPermission(activity, camera, "Needed for photos", "OK", "Cancel");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(123, request.requestCode);
        assertEquals(camera, request.requestedPermissions[0]);
        // Cleared so that the later read of started activities finds the settings screen and not
        // anything started earlier.
        shadowOf(activity).clearNextStartedActivities();

        // Once a rationale should be shown, a dialog with the given message appears instead of a
        // request, and its positive button opens this app's details page in Settings.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(camera, true);
        Bridge.RequestPermission(activity, camera, "Needed for photos", "OK", "Cancel");
        // The dialog is shown through the main looper, so the looper must be idled before the
        // latest dialog is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Needed for photos", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());

        shadowOf(activity.getApplication()).grantPermissions(camera);
        assertTrue(Bridge.HavePermission(activity, camera));
    }
}
