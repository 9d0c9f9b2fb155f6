// Stand-in for the Piwik Android SDK (org.piwik.sdk): a tracker's address, site id and name.
package org.piwik.sdk;

public class TrackerConfig {
    private final String apiUrl;
    private final int siteId;
    private final String trackerName;

    public TrackerConfig(String apiUrl, int siteId, String trackerName) {
        this.apiUrl = apiUrl;
        this.siteId = siteId;
        this.trackerName = trackerName;
    }
}
