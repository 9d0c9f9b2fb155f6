// Stand-in for the Crashlytics crash-reporting kit (not served): a plain stand-in that reports
// nothing.
package com.crashlytics.android;

/**
 * Empty here, whereas the real Crashlytics class has static calls such as logException.
 */
public class Crashlytics {
}
