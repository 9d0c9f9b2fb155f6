/*
 * Event holding a support DialogFragment with its tag and a long timestamp. All three are set once
 * in the constructor, and no setter exists.
 */
package ir.pellavo.event;

import android.support.v4.app.DialogFragment;

public class DialogLostEvent {

    private DialogFragment dialog;
    private String tag;
    private long timeStamp;

    public DialogLostEvent(DialogFragment dialog, String tag, long timeStamp) {
        this.dialog = dialog;
        this.tag = tag;
        this.timeStamp = timeStamp;
    }

    public DialogFragment getDialog() {
        return dialog;
    }

    public String getTag() {
        return tag;
    }

    public long getTimeStamp() {
        return timeStamp;
    }
}
