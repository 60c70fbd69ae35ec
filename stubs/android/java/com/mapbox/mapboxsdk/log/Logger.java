// Stand-in for the Mapbox Maps SDK's log.Logger: writes to android.util.Log.
package com.mapbox.mapboxsdk.log;

import android.util.Log;

public final class Logger {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
