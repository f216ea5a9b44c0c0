/*
 * Joins the parts of a received SMS into one text and republishes it as an in-process local
 * broadcast, so listeners inside the app get the sender and body without registering for the
 * system SMS broadcast themselves.
 */
package com.AlnoVik.smsverification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsMessage;

/**
 * Sends each incoming SMS as the local broadcast "NoaOtp" (extras sender and message), which
 * SmsVerificationFragment forwards to Unity.
 */
public class SmsReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        StringBuilder body = new StringBuilder();
        for (SmsMessage message : messages)
        {
            body.append(message.getMessageBody());
        }
        Intent otp = new Intent("NoaOtp");
        // Only the first part's address is used as the sender; the bodies of all parts were
        // concatenated above in the order they arrived.
        otp.putExtra("sender", messages[0].getOriginatingAddress());
        otp.putExtra("message", body.toString());
        LocalBroadcastManager.getInstance(context).sendBroadcast(otp);
    }
}
