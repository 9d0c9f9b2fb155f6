/*
 * AppCompat counterpart of Vas3gActivity. In onCreate it fetches the application's Vas3G and
 * injects every page except ActivationPage, and it forwards each touch to Vas3G. It throws if the
 * application isn't a Vas3gApplication. refreshActivity lets a subclass re-read the instance
 * later.
 */
package com.zalsavik.vas3gapi;

import android.app.Application;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;

public class Vas3gAppCompatActivity extends AppCompatActivity {
    public Vas3G vas3G;
    protected Vas3G.Page page;

    /**
     * A subclass needs a no-argument constructor that passes its page here, because Android
     * instantiates activities without arguments.
     */
    public Vas3gAppCompatActivity(Vas3G.Page page) {
        this.page = page;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        vas3G.handleMotion(this, ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Application application = getApplication();
        if (application instanceof Vas3gApplication) {
            vas3G = ((Vas3gApplication) application).vas3G();
            if (page != Vas3G.Page.ActivationPage)
                vas3G.inject(this, page);
        } else {
            throw new RuntimeException("Your app must implement Vas3gApplication");
        }
    }

    /**
     * Picks up whatever instance the application returns now. The unchecked cast relies on
     * onCreate having already verified the application type.
     */
    protected void refreshActivity(){
        vas3G = ((Vas3gApplication) getApplication()).vas3G();
    }
}
