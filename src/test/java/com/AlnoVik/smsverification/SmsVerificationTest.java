/*
 * Tests SMS verification end to end under Robolectric. An SMS-received broadcast is built from a
 * hex PDU and sent through the app, and whatever reached Unity is read from log entries tagged
 * Unity. Forwarding needs the fragment started on the game activity and pauses with that activity.
 */
package com.AlnoVik.smsverification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;

import com.alnovik.androidhelpers.MainActivity;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SmsVerificationTest {

    /** A 3GPP SMS-DELIVER from +15551234567 saying "Code 1234". */
    private static final String PDU = "00040B915155214365F700006221610100000009C337B90C8AC96634";

    private final ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class).setup();

    @After
    public void tearDown() {
        // Both are static state, which Robolectric does not reset between tests, so leaving them
        // set would carry one test's fragment or activity into the next.
        SmsVerificationFragment.stop();
        UnityPlayer.currentActivity = null;
    }

    private List<String> smsGivenToUnity() {
        Activity activity = game.get();
        // Two hex digits make one byte, so the byte array is half the string's length. The bytes
        // go into the pdus array with format 3gpp, as getMessagesFromIntent reads them.
        byte[] pdu = new byte[PDU.length() / 2];
        for (int i = 0; i < pdu.length; i++) {
            pdu[i] = (byte) Integer.parseInt(PDU.substring(2 * i, 2 * i + 2), 16);
        }
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu}).putExtra("format", "3gpp");
        // Clearing the log first means only the lines caused by this one SMS are returned.
        ShadowLog.clear();
        activity.sendBroadcast(sms);
        // Broadcasts are dispatched on the main looper, so it must be idled before the log is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void anIncomingSmsReachesUnityWhileTheFragmentIsResumed() {
        UnityPlayer.currentActivity = game.get();
        SmsVerificationFragment.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(game.get().getFragmentManager().findFragmentByTag("SmsVerificationFragment"));
        assertEquals("[NoaSmsReader.OnGotSms({\"sender\":\"+15551234567\",\"message\":\"Code 1234\"})]",
                smsGivenToUnity().toString());

        // Pausing alone stops delivery, which shows that forwarding follows the resumed state and
        // not just the fragment being attached.
        game.pause();
        assertTrue(smsGivenToUnity().isEmpty());

        game.resume();
        SmsVerificationFragment.stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(game.get().getFragmentManager().findFragmentByTag("SmsVerificationFragment"));
        assertTrue(smsGivenToUnity().isEmpty());
    }

    @Test
    public void checkPermissionsAsksForReceiveSms() {
        UnityPlayer.currentActivity = game.get();
        // Robolectric grants no permissions by default, so the first check is false.
        assertFalse(SmsVerificationFragment.checkPermissions());
        shadowOf(game.get().getApplication()).grantPermissions("android.permission.RECEIVE_SMS");
        assertTrue(SmsVerificationFragment.checkPermissions());
    }
}
