/*
 * Interface implemented by Vas3G, exposing a string getter and the per-screen inject hook.
 */
package com.zalsavik.vas3gapi;

import android.app.Activity;

public interface MainDelegate {
    String genAxbsz2();

    void inject(Activity activity, Vas3G.Page page);

}
