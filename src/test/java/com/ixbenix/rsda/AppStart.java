/*
 * Starts the app the way its launcher would, under Robolectric, pointed at a server chosen by
 * system properties, and saves a PNG of whatever screen comes up. The two server URLs are written
 * into the app's settings before any screen starts, so the screen that opens reads them. The
 * launched activity is then drawn into a bitmap, which is written to the path named by
 * -Dscreenshot.
 */
package com.ixbenix.rsda;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The README's start command (not part of the test run): starts the app from its launcher intent, pointed at the
 * server given by -Dbase_url_domain and -Dconfiguration_url through the app's own settings, and writes a PNG
 * screenshot of the screen it shows to -Dscreenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The settings are loaded before the two overrides are written; each override falls back
        // to a local-server URL when its system property is unset.
        Configurations.getConfigurations();
        Configurations.setString("base_url_domain", System.getProperty("base_url_domain", "http://127.0.0.1:8080/api/"));
        Configurations.setString("configuration_url", System.getProperty("configuration_url",
                "http://127.0.0.1:8080/ext_api/rsda/config_setting/v1/get?api_key=stub-key"));

        // The intent is null when the package declares no launcher activity, and the next line
        // would then throw a NullPointerException.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class name is resolved by reflection; asSubclass throws a ClassCastException if the
        // launcher component is not an Activity.
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, resume and visible, so the decor view is laid out with a
        // real size before it is drawn.
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();

        View root = activity.getWindow().getDecorView();
        // A zero width or height from layout would make createBitmap throw an
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path resolves against the working directory, and its parent folder must
        // already exist or FileOutputStream throws.
        File file = new File(System.getProperty("screenshot", "target/screen.png"));
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Showing " + type.getSimpleName() + "; screenshot written to " + file.getAbsolutePath());
    }
}
