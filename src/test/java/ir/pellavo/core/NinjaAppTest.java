/*
 * Makes the real NinjaApp as Android does, through Instrumentation on the package's base context,
 * and checks that onCreate throws at the VAS check with the expected message.
 */
package ir.pellavo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;
import android.app.Instrumentation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The application as the manifest names it: Android makes it, attaches it to the package's context
 * and calls onCreate, which ends at the VAS check because its settings stay hidden.
 */
@RunWith(RobolectricTestRunner.class)
public class NinjaAppTest {

    @Test
    public void ninjaAppAsItIsStopsAtMissingParts() throws Exception {
        Application app = Instrumentation.newApplication(NinjaApp.class,
                RuntimeEnvironment.getApplication().getBaseContext());
        try {
            app.onCreate();
            fail("NinjaApp passed the VAS check");
        } catch (RuntimeException e) {
            // The test passes only on this message; any other RuntimeException fails this
            // comparison.
            assertEquals("Missing parts.", e.getMessage());
        }
    }
}
