// Stand-in for the Piwik Android SDK (org.piwik.sdk), which no registry serves: only the members
// the VAS SDK calls. Analytics is plain here: nothing is sent.
package org.piwik.sdk;

import android.content.Context;

public class Piwik {
    private static Piwik instance;

    public static synchronized Piwik getInstance(Context context) {
        if (instance == null)
            instance = new Piwik();
        return instance;
    }

    public Tracker newTracker(TrackerConfig config) {
        return new Tracker(config);
    }
}
