package ir.pellavo.core;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Bundle;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * As on a phone, a result sent to a ResultReceiver made with a handler reaches it on that
 * handler's thread: Android's own send runs. Robolectric's shadow would call it at once on the
 * sender's thread (for ImageDownloader, an image loader thread).
 */
@Implements(ResultReceiver.class)
public class PhoneResultReceiver {
    @RealObject
    private ResultReceiver receiver;

    @Implementation
    protected void send(int resultCode, Bundle resultData) {
        reflector(AndroidSend.class, receiver).send(resultCode, resultData);
    }

    @ForType(ResultReceiver.class)
    interface AndroidSend {
        @Direct
        void send(int resultCode, Bundle resultData);
    }
}
