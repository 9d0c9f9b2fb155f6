/*
 * Builds a message body from a list of recipient player ids, a data payload, a priority, and a
 * content object whose en field holds the title passed to the constructor.
 */
package ir.pellavo.model.gcm;

import java.io.Serializable;
import java.util.List;

public class OneSignalMessage implements Serializable {

    private List<String> include_player_ids;
    private PushNotificationData data;
    private Content contents = new Content();
    private int priority;

    public OneSignalMessage(String title, int priority) {
        this.contents.en = title;
        this.priority = priority;
    }


    public void setRegId(List<String> regId) {
        this.include_player_ids = regId;
    }


    public void setData(PushNotificationData data) {
        this.data = data;
    }

    /**
     * Inner class created by the field initializer, so contents is never null after construction.
     */
    private class Content {
        String en;
    }
}
