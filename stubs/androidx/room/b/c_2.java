// Stand-in for Room's DBUtil (obfuscated androidx.room.b.c).
package androidx.room.b;

import android.database.Cursor;
import android.os.CancellationSignal;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a generated query, and drops Room's FTS sync triggers before a migration.
 */
public final class c_2 {
  private c_2() {
  }

  /** query. */
  public static Cursor a(androidx.room.j db, androidx.h.a.e query, boolean maybeCopy, CancellationSignal signal) {
    return db.query(query);
  }

  /** dropFtsSyncTriggers. */
  public static void a(androidx.h.a.b_2 db) {
    List<String> triggers = new ArrayList<>();
    try (Cursor c = db.query("SELECT name FROM sqlite_master WHERE type = ? AND name LIKE ?", "trigger", "room_fts_content_sync_%")) {
      while (c.moveToNext()) triggers.add(c.getString(0));
    }
    for (String trigger : triggers) {
      db.c("DROP TRIGGER IF EXISTS `" + trigger + "`");
    }
  }
}
