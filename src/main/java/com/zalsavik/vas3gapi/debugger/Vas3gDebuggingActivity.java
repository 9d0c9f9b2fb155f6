/*
 * Shows the text from CacheStore.getLog() on a screen with refresh and close buttons. onCreate
 * inflates the layout before setup, so that bindViews can find the views in it. setListeners also
 * loads the log once, so the screen is filled as soon as it opens. Refresh reloads the text and
 * shows a short toast, and close finishes the activity.
 */
package com.zalsavik.vas3gapi.debugger;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsavik.vas3gapi.R;
import com.zalsavik.vas3gapi.storage.CacheStore;

public class Vas3gDebuggingActivity extends Activity {

    private ImageButton closeButton;
    private ImageButton refreshButton;
    private TextView logView;
    private CacheStore collector;
    private String logText;

    /**
     * collector must exist before setListeners, because that method calls refreshLog, which reads
     * from it.
     */
    private void setup() {
        collector = new CacheStore(this);
        bindViews();
        setListeners();
    }

    private void bindViews() {
        closeButton = findViewById(R.id.closeButton);
        refreshButton = findViewById(R.id.refreshButton);
        logView = findViewById(R.id.content);
    }

    private void setListeners() {
        refreshLog();
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshLog();
                Toast.makeText(Vas3gDebuggingActivity.this, "The Log is refreshed", Toast.LENGTH_SHORT).show();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Vas3gDebuggingActivity.this.finish();
            }
        });
    }

    private void refreshLog() {
        logView.setText("");
        logText = collector.getLog();
        logView.setText(logText);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setup; otherwise findViewById finds nothing and the buttons stay null.
        setContentView(R.layout.activity_vas3g_debugging);
        setup();
    }
}
