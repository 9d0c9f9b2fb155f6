/*
 * Wraps a notification id one level deep, under the field custom, in the nested field i.
 */
package ir.pellavo.model.gcm;

public class OneSignalOpenTrackerModel {

    public NotificatioNId custom;

    public OneSignalOpenTrackerModel(NotificatioNId custom) {
        this.custom = custom;
    }

    public OneSignalOpenTrackerModel(String oneSignalnotificationId) {
        // The nested class is an inner class, so it must be created through this enclosing
        // instance.
        this.custom = new OneSignalOpenTrackerModel.NotificatioNId();
        this.custom.i = oneSignalnotificationId;
    }


    public class NotificatioNId {
        public String i;
    }
}
