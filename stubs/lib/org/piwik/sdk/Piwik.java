// Stand-in for the Piwik analytics SDK (not served): a plain stand-in that hands out trackers
// which send nothing.
package org.piwik.sdk;

import android.content.Context;

public class Piwik {

    private static Piwik instance;

    private Piwik() {
    }

    public static synchronized Piwik getInstance(Context context) {
        if (instance == null)
            instance = new Piwik();
        return instance;
    }

    public Tracker newTracker(TrackerConfig config) {
        return new Tracker();
    }
}
