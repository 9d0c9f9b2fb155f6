/*
 * Reads incoming SMS messages, and for each whose displayed sender is or contains "300100", takes
 * the first run of digits in the body and posts it as a ValidationCodeReceived event when it has
 * at least four digits.
 */
package ir.pellavo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import ir.pellavo.event.ValidationCodeReceived;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

public class SmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extra = intent.getExtras();
        try {
            Object[] pdusMessages = (Object[]) extra.get("pdus");
            if (pdusMessages != null) {
                for (int i = 0; i < pdusMessages.length; i++) {
                    SmsMessage smsMessage = SmsMessage.createFromPdu((byte[]) pdusMessages[i]);
                    // only messages from the validation sender carry the code
                    if ("300100".equals(smsMessage.getDisplayOriginatingAddress()) || smsMessage.getDisplayOriginatingAddress().contains("300100")) {
                        String message = smsMessage.getDisplayMessageBody();
                        Pattern p = Pattern.compile("\\d+");
                        Matcher m = p.matcher(message);
                        // The result of find is not checked; if the body has no digits, group
                        // throws IllegalStateException, the catch logs it, and any later pdus in
                        // the same broadcast are skipped.
                        m.find();
                        String smsCode = m.group();
                        // A body of "Your code is 52817" yields 52817, which is posted; "Code 123"
                        // yields 123, which is too short and is dropped.
                        if (!TextUtils.isEmpty(smsCode) && smsCode.length() > 3)
                            EventBus.getDefault().post(new ValidationCodeReceived(smsCode));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
