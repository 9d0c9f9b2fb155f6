// Stand-in for the Piwik analytics SDK's Tracker (not served): a plain stand-in that sends
// nothing.
package org.piwik.sdk;

public class Tracker {

    Tracker() {
    }
}
