/*
 * Thin wrappers over android.util.Log that write only when the enable_logger configuration flag is
 * true, reading it again on every call. Messages whose tag or message is null are silently
 * dropped.
 */
package com.ixbenix.rsda.utilities;

import android.util.Log;

import com.ixbenix.rsda.Configurations;

public class Logger
{
  public static void d(String tag, String msg) {
    if (Configurations.getConfigurations().getBoolean("enable_logger",false) && tag != null && msg != null) {
        Log.d(tag,msg);
    }
  }

  public static void i(String tag, String msg) {
      if (Configurations.getConfigurations().getBoolean("enable_logger",false) && tag != null && msg != null) {
          Log.i(tag,msg);
      }
  }

    public static void e(String tag, String msg) {
        if (Configurations.getConfigurations().getBoolean("enable_logger",false) && tag != null && msg != null) {
            Log.e(tag,msg);
        }
    }


}
