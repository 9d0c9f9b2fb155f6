/*
 * Base activity that fetches the shared Vas3G from the application in onCreate, reports the screen
 * through inject, and forwards every touch to Vas3G. It throws at creation if the application
 * isn't a Vas3gApplication.
 */
package com.zalsavik.vas3gapi;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.MotionEvent;

public class Vas3gActivity extends Activity {
    public Vas3G vas3G;
    protected Vas3G.Page page;

    /**
     * Android creates activities through a no-argument constructor, so subclasses need one that
     * calls this with their page.
     */
    public Vas3gActivity(Vas3G.Page page) {
        this.page = page;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // vas3G is assigned in onCreate, so this relies on touches arriving only after creation.
        vas3G.handleMotion(this, ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Application application = getApplication();
        if (application instanceof Vas3gApplication) {
            vas3G = ((Vas3gApplication) application).vas3G();
            // ActivationPage screens are not injected here, so their register tag isn't sent just
            // by showing the screen.
            if (page != Vas3G.Page.ActivationPage)
                vas3G.inject(this, page);
        } else {
            throw new RuntimeException("Your app must implement Vas3gApplication");
        }
    }


}
