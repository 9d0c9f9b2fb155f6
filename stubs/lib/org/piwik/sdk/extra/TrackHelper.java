// Stand-in for the Piwik analytics SDK's TrackHelper (not served): a plain stand-in. Builds an
// event or screen hit and sends nothing.
package org.piwik.sdk.extra;

import org.piwik.sdk.Tracker;

public class TrackHelper {

    private TrackHelper() {
    }

    public static TrackHelper track() {
        return new TrackHelper();
    }

    public TrackHelper event(String category, String action) {
        return this;
    }

    public TrackHelper value(Float value) {
        return this;
    }

    public TrackHelper screen(String path) {
        return this;
    }

    public TrackHelper title(String title) {
        return this;
    }

    public void with(Tracker tracker) {
    }
}
