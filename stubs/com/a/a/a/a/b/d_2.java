// Stand-in for the Aliyun OSS Android SDK's OSSLog (obfuscated com.a.a.a.a.b.d): turns the client's log on.
package com.a.a.a.a.b;

public final class d_2 {
  static boolean enabled;

  private d_2() {
  }

  /** enableLog. */
  public static void a() {
    enabled = true;
  }

  public static boolean isEnabled() {
    return enabled;
  }
}
