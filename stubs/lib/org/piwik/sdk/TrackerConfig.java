// Stand-in for the Piwik analytics SDK's TrackerConfig (not served): the tracker's settings,
// which nothing uses, since no hit is sent.
package org.piwik.sdk;

public class TrackerConfig {

    public TrackerConfig(String apiUrl, int siteId, String trackerName) {
    }
}
