/*
 * Follows a launcher tap from start to finish. A MAIN/LAUNCHER intent is sent to
 * ExternalLaunchActivity, and the intent it forwards must name SplashScreenActivity, which is then
 * started. The splash must start nothing during the first two idle seconds. After that, polling
 * waits for it to forward to ListviweActivity and checks that this screen starts.
 */
package com.caldetix.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherTapReachesTheHomeListThroughTheSplash() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), ExternalLaunchActivity.class.getName());
        ExternalLaunchActivity router = Run.start(launcher);

        Intent splashIntent = Run.nextStarted(router);
        assertEquals(SplashScreenActivity.class.getName(), splashIntent.getComponent().getClassName());
        SplashScreenActivity splash = Run.start(splashIntent);

        // The splash must still be holding after two seconds of idling. This null check would
        // catch a splash that skipped its delay.
        Run.idle(2000);
        assertEquals(null, Run.nextStarted(splash));
        Run.until("the home list", () -> {
            Intent next = Run.nextStarted(splash);
            if (next == null) return false;
            assertEquals(ListviweActivity.class.getName(), next.getComponent().getClassName());
            assertNotNull(Run.start(next));
            return true;
        });
    }
}
