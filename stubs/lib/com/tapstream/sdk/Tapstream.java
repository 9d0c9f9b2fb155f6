// Stand-in for the Tapstream marketing SDK (not served): a plain stand-in that records and sends
// nothing.
package com.tapstream.sdk;

import android.app.Application;

public final class Tapstream {

    private Tapstream() {
    }

    public static void create(Application application, Config config) {
    }
}
