// Stand-in for Firebase's RemoteMessage (no served version fits): carries the data map it was
// built with; the sent time is read from its "google.sent_time" entry.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private static final String SENT_TIME = "google.sent_time";

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = new HashMap<>(data);
    }

    public Map<String, String> getData() {
        // Every entry is kept, including "google.sent_time", where Firebase's getData() leaves out
        // its reserved google. keys.
        return data;
    }

    /**
     * Milliseconds since the epoch, or 0 when the data has no valid sent time.
     */
    public long getSentTime() {
        try {
            return Long.parseLong(data.get(SENT_TIME));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
