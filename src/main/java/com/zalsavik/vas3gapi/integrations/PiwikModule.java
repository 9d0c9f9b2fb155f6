/*
 * Reports screen views to a Piwik tracker. init builds the tracker for the site id given to the
 * constructor and sets enabled. trackActivity then records a screen and an event for the given
 * context. Calls made before init do nothing.
 */
package com.zalsavik.vas3gapi.integrations;

import android.content.Context;

import org.piwik.sdk.Piwik;
import org.piwik.sdk.Tracker;
import org.piwik.sdk.TrackerConfig;
import org.piwik.sdk.extra.TrackHelper;

public class PiwikModule extends ModuleBase {

    private Tracker tracker;
    private Integer siteId;

    public PiwikModule(SdkConfig config, Integer siteId) {
        super(config);
        this.siteId = siteId;
    }

    /**
     * Records an event with the screen label as category, the app id as action and a value of 1.
     */
    private void trackEvent(String eventName) {
        TrackHelper.track()
                .event(eventName, config.getAppId())
                .value(1f)
                .with(tracker);
    }

    private void trackScreen(String screenPath, String screenName) {
        TrackHelper.track()
                .screen(screenPath)
                .title(screenName)
                .with(tracker);
    }

    public void init(Context context) {
        this.enabled = true;
        tracker = Piwik.getInstance(context).newTracker(new TrackerConfig("http://tracker.example/piwik/piwik.php", siteId, "PiwikTracker"));
    }

    public void trackActivity(Context context, String screenName) {
        if (enabled) {
            // Path and label come from the context's class: with app key com.app, class
            // com.app.ui.MainActivity and a null screenName, the label is MainActivity and the
            // path is /ui/.
            ScreenInfo screenInfo = buildScreenInfo(context.getClass(), screenName);
            trackScreen(screenInfo.getPath(), screenInfo.getLabel());
            trackEvent(screenInfo.getLabel());
        }
    }


}
