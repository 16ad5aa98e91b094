// Stand-in for Room's DatabaseConfiguration (obfuscated androidx.room.a).
package androidx.room;

import android.content.Context;

/**
 * The open-helper factory (a), the context (b) and the database file name (c).
 */
public class a_2 {
  public final androidx.h.a.c_2.Factory a = new androidx.h.a.c_2.Factory();
  public final Context b;
  public final String c;

  public a_2(Context context, String name) {
    b = context;
    c = name;
  }
}
