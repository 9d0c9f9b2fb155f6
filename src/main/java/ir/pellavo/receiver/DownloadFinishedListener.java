/*
 * Broadcast receiver whose onReceive ignores its context and intent, so a received broadcast has
 * no effect.
 */
package ir.pellavo.receiver;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class DownloadFinishedListener extends WakefulBroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
}
