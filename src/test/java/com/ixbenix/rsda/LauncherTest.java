/*
 * Checks under Robolectric that the application object is MyApplication and that the package's
 * launch intent targets LoginActivity. It then starts that intent through TestSupport.launch and
 * expects a LoginActivity back.
 */
package com.ixbenix.rsda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void launcherIntentOpensLoginThroughMyApplication() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(context instanceof MyApplication);
        // The launch intent comes from the package manager, so the check follows what the app
        // declares rather than a fixed class.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(TestSupport.launch(launch) instanceof LoginActivity);
    }
}
