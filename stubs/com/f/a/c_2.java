// Stand-in for the Umeng analytics SDK's MobclickAgent (obfuscated com.f.a.c) with its EScenarioType (c.a), an
// outside analytics service.
package com.f.a;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * It only logs what the app reports.
 */
public final class c_2 {
  private c_2() {
  }

  /** EScenarioType. */
  public enum a_2 {
    E_UM_NORMAL
  }

  /** setScenarioType. */
  public static void a(Context context, a_2 type) {
    Log.d("Umeng", "scenario " + type);
  }

  /** setCatchUncaughtExceptions. */
  public static void a(boolean catchExceptions) {
    Log.d("Umeng", "catch uncaught exceptions: " + catchExceptions);
  }

  /** onResume: the start of a session. */
  public static void a(Context context) {
    Log.d("Umeng", "session start");
  }

  /** onEvent. */
  public static void a(Context context, String eventId, Map<String, String> values) {
    Log.d("Umeng", "event " + eventId + " " + values);
  }
}
