/*
 * On a connectivity broadcast, checks GeneralHelper.isOnline and, only when the device is offline,
 * logs and posts NetworkStateChanged(true) on the default EventBus.
 */
package ir.pellavo.receiver;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import ir.pellavo.event.NetworkStateChanged;
import ir.pellavo.helper.GeneralHelper;
import ir.pellavo.util.Logger;

import org.greenrobot.eventbus.EventBus;

public class NetworkStateChangeListener extends WakefulBroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            if (!GeneralHelper.isOnline(context))
            {
                Logger.d("Device not connected to network . . . ");
                EventBus.getDefault().post(new NetworkStateChanged(true));
            }

            // This call sits inside the try, so it is skipped if the online check or the post
            // throws.
            completeWakefulIntent(intent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }


    }
}
