/*
 * Defers starting a ProgressView: get$Lambda wraps the view in this Runnable, and run later calls
 * start on the stored arg$1.
 */
package ir.pellavo.ui.activity;

import com.rey.material.widget.ProgressView;

final /* synthetic */ class SearchFriendActivity$28$$Lambda$0 implements Runnable {
    private final ProgressView arg$1;

    private SearchFriendActivity$28$$Lambda$0(ProgressView progressView) {
        this.arg$1 = progressView;
    }

    static Runnable get$Lambda(ProgressView progressView) {
        return new SearchFriendActivity$28$$Lambda$0(progressView);
    }

    public void run() {
        this.arg$1.start();
    }
}
