// Stand-in for androidx.sqlite's SupportSQLiteDatabase (obfuscated androidx.h.a.b), which is served only as an AAR.
package androidx.h.a;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * An open android.database.sqlite database. Members the Room-generated code calls keep its names; the others
 * carry their real names.
 */
public final class b_2 {
  private final SQLiteDatabase db;

  b_2(SQLiteDatabase db) {
    this.db = db;
  }

  /** execSQL. */
  public void c(String sql) {
    db.execSQL(sql);
  }

  public Cursor query(String sql, String... args) {
    return db.rawQuery(sql, args);
  }

  public Cursor query(final e query) {
    return db.rawQueryWithFactory((database, driver, table, q) -> {
      query.bindTo(new f(q));
      return new SQLiteCursor(driver, table, q);
    }, query.getSql(), null, null);
  }

  public f compileStatement(String sql) {
    return new f(db.compileStatement(sql));
  }

  public void beginTransaction() {
    db.beginTransaction();
  }

  public void setTransactionSuccessful() {
    db.setTransactionSuccessful();
  }

  public void endTransaction() {
    db.endTransaction();
  }
}
