/*
 * A Runnable that holds a ProgressView in arg$1 and starts it when run, so that the start call can
 * be posted to run later.
 */
package ir.pellavo.ui.activity;

import com.rey.material.widget.ProgressView;

final /* synthetic */ class GameActivity$$Lambda$22 implements Runnable {
    private final ProgressView arg$1;

    private GameActivity$$Lambda$22(ProgressView progressView) {
        this.arg$1 = progressView;
    }

    static Runnable get$Lambda(ProgressView progressView) {
        return new GameActivity$$Lambda$22(progressView);
    }

    public void run() {
        this.arg$1.start();
    }
}
