/*
 * Runs when a notification is dismissed: it reads the notificationId extra, loads the cached
 * notification list from CacheHelper, and writes back a list without the entries that have that
 * id. completeWakefulIntent is called in every case, including a null intent or a caught
 * exception.
 */
package ir.pellavo.receiver;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import ir.pellavo.helper.CacheHelper;
import ir.pellavo.model.CachedNotificationModel;

import java.util.ArrayList;
import java.util.List;

public class DeleteNotificationReceiver extends WakefulBroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent != null && intent.getExtras() != null)
        {
            try
            {
                // getInt returns 0 when the extra is missing, so cached entries whose id is 0
                // would then be removed.
                int notificationId = intent.getExtras().getInt("notificationId");

                List<CachedNotificationModel> inviteNotificationList = CacheHelper.getInstance().getAllCachedNotification(context);
                if (inviteNotificationList != null && inviteNotificationList.size() > 0)
                {
                    List<CachedNotificationModel> newNotificationList = new ArrayList<>();

                    // keep every cached notification except the dismissed one
                    for (CachedNotificationModel notificationModel : inviteNotificationList)
                    {
                        if (notificationModel.getNotificationId() != notificationId)
                        {
                            newNotificationList.add(notificationModel);
                        }
                    }

                    // When no entry matches, the unchanged list is rewritten; an empty or null
                    // cache is left untouched.
                    CacheHelper.getInstance().cacheInviteNotification(context, newNotificationList);
                }


            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        completeWakefulIntent(intent);
    }
}
