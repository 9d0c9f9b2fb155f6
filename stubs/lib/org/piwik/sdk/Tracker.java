// Stand-in for the Piwik Android SDK (org.piwik.sdk): a tracker that sends nothing.
package org.piwik.sdk;

public class Tracker {
    private final TrackerConfig config;

    Tracker(TrackerConfig config) {
        this.config = config;
    }
}
