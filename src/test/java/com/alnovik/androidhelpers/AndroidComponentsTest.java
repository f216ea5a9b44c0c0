/*
 * Tests the push, alarm and launcher components by driving them the way the system does:
 * broadcasts sent to the app, alarms fired from the shadow AlarmManager, and activities built from
 * intents. Results are read from shadows: notifications by id, the intent a tap would send,
 * started activities and services, and log entries under the Unity and Answers tags. BridgeTest
 * reuses the static helpers. currentActivity is reset after each test because whether the game
 * counts as running changes what is tested.
 */
package com.alnovik.androidhelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AndroidComponentsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    @After
    public void tearDown() {
        UnityPlayer.currentActivity = null;
    }

    /**
     * Returns the notification last posted under that id, or null when there is none. Tests reuse
     * ids to check that a later notification replaced an earlier one.
     */
    static Notification notification(int id) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id);
    }

    static String title(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    static Intent clicked(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    /**
     * Matches whole messages of one tag exactly. The log is not cleared here, so earlier entries
     * from the same test also count.
     */
    static boolean logged(String tag, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs LauncherActivity only through create and returns whatever activity it started;
     * NotificationID m7 is what should be stored as the clicked notification's id.
     */
    private Intent launch(int type) {
        Intent intent = new Intent(app, LauncherActivity.class).putExtra("type", type).putExtra("NotificationID", "m7");
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class, intent).create().get();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void launcherActivityRecordsTheClickedKindAndOpensTheGame() {
        Intent opened = launch(LauncherActivity.NOTIFICATION_CLICK);
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, Bridge.ReadIntPrefrences(app, "Notifications", "NotifClick"));
        assertEquals("m7", Bridge.ReadStringPrefrences(app, "Notifications", "NotifID"));

        launch(LauncherActivity.FRIEND_REQUEST);
        assertEquals(1, Bridge.ReadIntPrefrences(app, "Notifications", "Friend"));
        launch(LauncherActivity.BREAK_RECORD);
        assertEquals(1, Bridge.ReadIntPrefrences(app, "Notifications", "Challenge"));
    }

    @Test
    public void launcherActivityLeavesFriendsAndChallengesToARunningGame() {
        // Setting a current activity makes the game count as running, and in that case friend and
        // challenge kinds are not stored.
        UnityPlayer.currentActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        launch(LauncherActivity.FRIEND_APPROVED);
        launch(LauncherActivity.CHALLENGE_REQUEST);
        assertEquals(0, Bridge.ReadIntPrefrences(app, "Notifications", "Friend"));
        assertEquals(0, Bridge.ReadIntPrefrences(app, "Notifications", "Challenge"));
    }

    private void fireNextAlarm() {
        ShadowAlarmManager shadow = shadowOf(alarms);
        // peekNextScheduledAlarm leaves the alarm scheduled, and fireAlarm sends its
        // PendingIntent. Idling the main looper then runs the receiver the alarm reaches.
        shadow.fireAlarm(shadow.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firedAlarmsShowTheirNotification() {
        // Even a delay of 0 ms is scheduled as an alarm, which the test has to fire.
        Bridge.ShowNotificationDelayed(app, "Come back", "Your car is ready", "garage", 21, 0);
        fireNextAlarm();
        Notification tagged = notification(21);
        assertEquals("Come back", title(tagged));
        assertEquals("garage", clicked(tagged).getStringExtra("NotifTag"));
        assertTrue(logged("Answers", "NotificationShown {tag=garage}"));

        // Clearing the log keeps the tagged alarm's Answers entry from being counted for this
        // untagged one.
        ShadowLog.clear();
        Bridge.StartAlarmNow(app, "Daily", "Spin the wheel");
        fireNextAlarm();
        // StartAlarmNow posts under id 0 with no NotifTag, so a tap opens MainActivity and nothing
        // is logged under Answers.
        Notification untagged = notification(0);
        assertEquals("Daily", title(untagged));
        assertNull(clicked(untagged).getStringExtra("NotifTag"));
        assertEquals(MainActivity.class.getName(), clicked(untagged).getComponent().getClassName());
        assertTrue(ShadowLog.getLogsForTag("Answers").isEmpty());
    }

    @Test
    public void anAlarmWithoutATitleIsDropped() {
        Bridge.ShowNotificationDelayed(app, "", "no title", "garage", 22, 0);
        fireNextAlarm();
        assertNull(notification(22));
    }

    /** Delivers a push message as the device does and runs the service it starts. */
    private void push(String... extras) {
        // The action, with the app's package as category, is what a push receiver registers for.
        // The extras alternate key and value.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        for (int i = 0; i < extras.length; i += 2) {
            message.putExtra(extras[i], extras[i + 1]);
        }
        app.sendBroadcast(message);
        shadowOf(Looper.getMainLooper()).idle();
        // GcmBroadcastReceiver only starts the service, and Robolectric records start requests
        // instead of running them. The test therefore builds the IntentService itself and calls
        // onHandleIntent with the same intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(GcmIntentService.class, started).create().get().onHandleIntent(started);
    }

    @Test
    public void pushMessagesShowTheirKindOfNotification() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        push("type", "msg", "rightnow", "true", "title", "News", "content", "c", "mes_id", "42");
        // Each message type has its own notification id: msg 7, link 8, friend request 9, match
        // invite and break record 10, status messages 5.
        assertEquals("42", clicked(notification(7)).getStringExtra("NotificationID"));
        assertEquals(LauncherActivity.NOTIFICATION_CLICK, clicked(notification(7)).getIntExtra("type", -1));

        push("type", "link", "title", "Offer", "content", "c", "extra", "https://example.com/offer");
        assertEquals("https://example.com/offer", clicked(notification(8)).getDataString());

        push("type", "friendrequest", "title", "Sam", "content", "c");
        assertEquals(LauncherActivity.FRIEND_APPROVED, clicked(notification(9)).getIntExtra("type", -1));
        assertTrue(logged("Unity", "NotificationListenerObject.OnNotificationRecieved(Sam)"));

        push("type", "matchInvite", "title", "Race me", "content", "c");
        assertEquals(LauncherActivity.CHALLENGE_REQUEST, clicked(notification(10)).getIntExtra("type", -1));
        // breakRecord reuses id 10, so it replaces the match invite's notification, as the title
        // check shows.
        push("type", "breakRecord", "title", "Beaten", "content", "c");
        assertEquals("Beaten", title(notification(10)));
        assertTrue(logged("Unity", "NotificationListenerObject.OnNotificationRecieved(Beaten)"));

        push("type", "challengeRefresh", "title", "Refresh");
        assertTrue(logged("Unity", "NotificationListenerObject.OnNotificationRecieved(Refresh)"));

        push("message_type", "send_error");
        assertEquals("Error", title(notification(5)));
        push("message_type", "deleted_messages");
        assertEquals("Deleted", title(notification(5)));
    }

    @Test
    public void aLaterMessageWaitsForTheHourLastPlayedOrShowsAtOnce() {
        // With no play time recorded, a message with rightnow false is shown at once under id 7.
        push("type", "msg", "rightnow", "false", "title", "Later", "content", "c", "mes_id", "1");
        assertEquals("Later", title(notification(7)));

        // Once a play time is stored, the same kind of message becomes an alarm set for the stored
        // hour and minute, and the title travels in the alarm's intent.
        Bridge.UpdateLastTimePlayed(app);
        push("type", "msg", "rightnow", "false", "title", "Evening", "content", "c", "mes_id", "2");
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(Bridge.ReadIntPrefrences(app, "LastTimePlayed", Bridge.LastTimeHourKeyName), at.get(Calendar.HOUR_OF_DAY));
        assertEquals(Bridge.ReadIntPrefrences(app, "LastTimePlayed", Bridge.LastTimeMinuteKeyName), at.get(Calendar.MINUTE));
        assertEquals("Evening", shadowOf(alarm.operation).getSavedIntent().getStringExtra("title"));
    }
}
