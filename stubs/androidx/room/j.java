// Stand-in for Room's RoomDatabase (obfuscated androidx.room.j), whose runtime is served only as an AAR.
package androidx.room;

import android.database.Cursor;

import java.util.List;

/**
 * Opens the database through the generated open helper and runs the generated DAOs' queries and transactions on
 * it. Members the Room-generated code calls keep its names; the others carry their real names.
 */
public abstract class j {
  /** The open database, set by the generated onOpen. */
  protected volatile androidx.h.a.b_2 a;
  /** The callbacks of the database builder; this app registers none. */
  protected List<b_2> c;
  private androidx.h.a.c_2 openHelper;

  public void init(a_2 configuration) {
    openHelper = b(configuration);
    c();
  }

  /** createOpenHelper. */
  protected abstract androidx.h.a.c_2 b(a_2 configuration);

  /** createInvalidationTracker. */
  protected abstract g c();

  /** internalInitInvalidationTracker: nothing in the app observes tables, so there is nothing to set up. */
  protected void a(androidx.h.a.b_2 db) {
  }

  /** assertNotSuspendingTransaction: no coroutine transactions run here, so there is nothing to check. */
  public void f() {
  }

  /** beginTransaction. */
  public void g() {
    database().beginTransaction();
  }

  /** setTransactionSuccessful. */
  public void j() {
    database().setTransactionSuccessful();
  }

  /** endTransaction. */
  public void h() {
    database().endTransaction();
  }

  public Cursor query(androidx.h.a.e query) {
    return database().query(query);
  }

  public androidx.h.a.f compileStatement(String sql) {
    return database().compileStatement(sql);
  }

  private androidx.h.a.b_2 database() {
    return openHelper.getWritableDatabase();
  }

  /** Callback. */
  public abstract static class b_2 {
    /** onCreate. */
    public void a(androidx.h.a.b_2 db) {
    }

    /** onOpen. */
    public void b(androidx.h.a.b_2 db) {
    }

    /** onDestructiveMigration. */
    public void c(androidx.h.a.b_2 db) {
    }
  }
}
