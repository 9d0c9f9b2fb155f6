// Stand-in for the Piwik Android SDK (org.piwik.sdk): the builders the VAS SDK calls. Tracking is
// plain here: with(tracker) sends nothing.
package org.piwik.sdk.extra;

import org.piwik.sdk.Tracker;

public class TrackHelper {

    public static TrackHelper track() {
        return new TrackHelper();
    }

    public EventBuilder event(String category, String action) {
        return new EventBuilder();
    }

    public Screen screen(String path) {
        return new Screen();
    }

    public static class EventBuilder {
        public EventBuilder value(Float value) {
            return this;
        }

        public void with(Tracker tracker) {
        }
    }

    public static class Screen {
        public Screen title(String title) {
            return this;
        }

        public void with(Tracker tracker) {
        }
    }
}
