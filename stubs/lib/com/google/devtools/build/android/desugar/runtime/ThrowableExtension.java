// Stand-in for the desugar runtime's ThrowableExtension (the Android build tool's helper, not
// served): prints a throwable's stack trace, as the desugared catch blocks call it.
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {

    private ThrowableExtension() {
    }

    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}
