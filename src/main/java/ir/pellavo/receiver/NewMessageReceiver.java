/*
 * Shows an in-app banner for an incoming message broadcast. The receiver is built with an
 * Activity, copies the extras that are present into a new MessageBannerView, fills the remaining
 * values with defaults when their keys are absent, and passes everything to showMessageBanner.
 */
package ir.pellavo.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ir.pellavo.ui.customui.MessageBannerView;

public class NewMessageReceiver extends BroadcastReceiver {

    /**
     * Kept for the receiver's lifetime and passed to showMessageBanner on every broadcast.
     */
    private Activity activity;

    public NewMessageReceiver(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent != null) {
            try {
                // A broadcast with no extras gives a null bundle, so the first containsKey call
                // throws NullPointerException, which the catch logs, and no banner is shown.
                Bundle bundle = intent.getExtras();
                MessageBannerView messageBannerView = new MessageBannerView();

                if (bundle.containsKey("extra"))
                    messageBannerView.setExtra(bundle.getString("extra"));

                if (bundle.containsKey("avatarLink"))
                    messageBannerView.setAvatarLink(bundle.getString("avatarLink"));

                if (bundle.containsKey("sex"))
                    messageBannerView.setSex(bundle.getInt("sex"));

                if (bundle.containsKey("catId"))
                    messageBannerView.setCategoryId(bundle.getInt("catId"));

                if (bundle.containsKey("userId"))
                    messageBannerView.setFriendId(bundle.getInt("userId"));

                if (bundle.containsKey("avatarResource"))
                    messageBannerView.setAvatarResource(bundle.getInt("avatarResource"));

                // Defaults apply when keys are missing: action "action_chat", senderId and sId 0,
                // and empty strings for the sender name, message and chat id.
                String action = "action_chat";
                if (bundle.containsKey("action"))
                    action = bundle.getString("action");

                int senderId = 0;
                if (bundle.containsKey("senderId"))
                    senderId = bundle.getInt("senderId");

                String senderName = "";
                if (bundle.containsKey("senderName"))
                    senderName = bundle.getString("senderName");


                String message = "";
                if (bundle.containsKey("msg"))
                    message = bundle.getString("msg");

                long sId = 0;
                if (bundle.containsKey("sId"))
                    sId = bundle.getLong("sId");

                String chatId = "";
                // The chat id is read from the "gcid" key.
                if (bundle.containsKey("gcid"))
                    chatId = bundle.getString("gcid");

                messageBannerView.showMessageBanner(activity, action, senderId, senderName, message, sId, chatId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
