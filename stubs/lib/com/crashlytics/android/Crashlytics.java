// Stand-in for Crashlytics (com.crashlytics.android), which no registry serves: the kit the VAS
// SDK hands to Fabric. It reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
