// Stand-in for the desugar runtime (com.google.devtools.build.android.desugar.runtime), which
// no registry serves: what the desugared code calls, handed on to Throwable itself.
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {

    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}
