package ir.pellavo.helper;

import ir.pellavo.model.gcm.GcmMessage;
import ir.pellavo.model.gcm.PushNotificationData;
import ir.pellavo.model.rest.GcmResponse;
import ir.pellavo.service.ServiceHelper;
import ir.pellavo.ui.Listener.SendMessageListener;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Sends a push to another player's device, through the push service's send call in
 * ServiceHelper. The receiving app reads it in PushNotificationHelper.
 */
public class SendMessageHelper {

    /**
     * listener, if not null, hears whether the push service took the message for delivery.
     */
    public static void sendMessage(PushNotificationData data, String receiverGcmId, final SendMessageListener listener) {
        GcmMessage message = new GcmMessage();
        message.setRegId(receiverGcmId);
        message.setData(data);
        ServiceHelper.getGcmApi().sendGcmNotification(message, new Callback<GcmResponse>() {
            @Override
            public void success(GcmResponse gcmResponse, Response response) {
                if (listener == null) return;
                if (gcmResponse != null && gcmResponse.success > 0) {
                    listener.onSuccess();
                } else {
                    listener.onFail();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (listener != null) listener.onFail();
            }
        });
    }
}
