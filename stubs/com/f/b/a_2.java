// Stand-in for the Umeng analytics SDK's UMConfigure (obfuscated com.f.b.a), an outside analytics service.
package com.f.b;

import android.content.Context;
import android.util.Log;

/**
 * It only logs what the app configures.
 */
public final class a_2 {
  private a_2() {
  }

  /** setLogEnabled. */
  public static void a(boolean enabled) {
    Log.d("Umeng", "log enabled: " + enabled);
  }

  /** init. */
  public static void a(Context context, String appKey, String channel, int deviceType, String pushSecret) {
    Log.d("Umeng", "init " + appKey + ", channel " + channel + ", device type " + deviceType);
  }
}
