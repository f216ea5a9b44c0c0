/*
 * A headless fragment attached to the current Unity activity passes SMS data from local broadcasts
 * into Unity. start() adds one shared instance and stop() removes it. While the fragment is
 * resumed, a receiver listens for "NoaOtp" broadcasts and sends the sender and message as a JSON
 * string to OnGotSms on "NoaSmsReader". checkPermissions() separately reports whether RECEIVE_SMS
 * is granted.
 */
package com.AlnoVik.smsverification;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.PermissionChecker;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class SmsVerificationFragment extends Fragment 
{
    /**
     * Shared handle where null means no fragment has been added; start() and stop() use it to
     * avoid adding or removing twice.
     */
    public static SmsVerificationFragment instance;

    public static void start()
    {
        if(instance == null)
        {
            // Assigned before commit(), which runs later, so a second start() in between sees a
            // non-null instance and does nothing.
            instance = new SmsVerificationFragment();
            // Added with a tag but no container view, so the fragment has no UI and serves only
            // for its lifecycle callbacks.
            UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(
                    instance, "SmsVerificationFragment").commit();
        }
    }

    public static void stop()
    {
        if(instance != null)
        {
            UnityPlayer.currentActivity.getFragmentManager().beginTransaction().remove(
                    instance).commit();
            // Cleared so that a later start() creates and adds a fresh fragment.
            instance = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Keeps the same object across configuration changes, so instance still points at the
        // attached fragment.
        setRetainInstance(true);
    }

    @Override
    public void onResume()
    {
        // Paired with the unregister call in onPause; broadcasts sent while the fragment is paused
        // are not queued and are lost.
        LocalBroadcastManager.getInstance(UnityPlayer.currentActivity).registerReceiver(
                receiver, new IntentFilter("NoaOtp"));
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        LocalBroadcastManager.getInstance(UnityPlayer.currentActivity).
                unregisterReceiver(receiver);
    }

    // Forwards received SMS (sender and message) to Unity as JSON
    private BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(intent.getAction().equalsIgnoreCase("NoaOtp"))
            {
                String message = intent.getStringExtra("message");
                String sender = intent.getStringExtra("sender");
                try{
                    // With org.json, put with a null value removes the key, so a missing extra is
                    // left out of the output, e.g. no sender gives {"message":"..."}.
                    JSONObject params = new JSONObject();
                    params.put("sender", sender);
                    params.put("message" , message);
                    String output = params.toString();
                    UnityPlayer.UnitySendMessage("NoaSmsReader", "OnGotSms", output);
                }
                catch(Exception ex)
                {
                    // A failure while building or sending the JSON is logged, and that SMS is
                    // dropped.
                    Log.e("Unity", "Exception", ex);
                }

            }
        }
    };

    public static boolean checkPermissions()
    {
        // Stays 0 if the package lookup fails; on API 23+ that skips the runtime check and returns
        // true.
        int targetSKDVersion = 0;
        try {
            final PackageInfo info =
                    UnityPlayer.currentActivity.getPackageManager().getPackageInfo(
                            UnityPlayer.currentActivity.getPackageName(),
                            0);
            targetSKDVersion = info.applicationInfo.targetSdkVersion;
        }
        catch (PackageManager.NameNotFoundException ex)
        {
            Log.e("Unity", "Exception", ex);
        }

        // On API 23+ devices the permission is only checked at runtime when the app targets API 23+
        boolean result = true;
        // Worked cases: device 26 with target 22 returns true unchecked; device 26 with target 26
        // returns the checkSelfPermission result; device 21 uses PermissionChecker.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (targetSKDVersion >= Build.VERSION_CODES.M) {
                result = (UnityPlayer.currentActivity.checkSelfPermission(
                        "android.permission.RECEIVE_SMS")
                        == PackageManager.PERMISSION_GRANTED);
            }
        }
        else
        {
            result = (PermissionChecker.checkSelfPermission(
                    UnityPlayer.currentActivity,
                    "android.permission.RECEIVE_SMS")
                    == PackageManager.PERMISSION_GRANTED);
        }

        return result;
    }

    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;
}
