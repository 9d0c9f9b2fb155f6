/*
 * Holds a push message body: one recipient id, stored in the field named to, plus a data payload.
 */
package ir.pellavo.model.gcm;

public class GcmMessage {
    private String to;
    private PushNotificationData data;


    public void setRegId(String regId) {
        this.to = regId;
    }


    public void setData(PushNotificationData data) {
        this.data = data;
    }

    /**
     * Returns the single id stored by setRegId, not a list.
     */
    public String getRegistration_ids() {
        return to;
    }

    public PushNotificationData getData() {
        return data;
    }
}
