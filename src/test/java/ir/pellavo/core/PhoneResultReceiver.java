/*
 * Replaces ResultReceiver.send under Robolectric. It reads the receiver's handler and posts
 * onReceiveResult to it when the sender is on another looper; otherwise it calls onReceiveResult
 * at once.
 */
package ir.pellavo.core;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * As on a phone, a result sent from another thread to a ResultReceiver made with a handler
 * reaches it on that handler's thread. Robolectric's shadow calls it at once on the sender's
 * thread (for ImageDownloader, an image loader thread), which it keeps for a sender on the same
 * thread.
 */
@Implements(ResultReceiver.class)
public class PhoneResultReceiver {
    @RealObject
    private ResultReceiver receiver;

    @Implementation
    protected void send(int resultCode, Bundle resultData) {
        // mHandler is the handler given to the constructor; a receiver made without one keeps null
        // and is always called directly.
        Handler handler = ReflectionHelpers.getField(receiver, "mHandler");
        Runnable result = () -> ReflectionHelpers.callInstanceMethod(receiver, "onReceiveResult",
                ClassParameter.from(int.class, resultCode), ClassParameter.from(Bundle.class, resultData));
        // Comparing loopers rather than threads also posts from a thread with no looper, where
        // myLooper() is null.
        if (handler != null && handler.getLooper() != Looper.myLooper())
            handler.post(result);
        else
            result.run();
    }
}
