// Stand-in for Room's RoomOpenHelper (obfuscated androidx.room.l) with its Delegate (l.a) and ValidationResult
// (l.b).
package androidx.room;

import android.database.Cursor;

/**
 * Creates the schema through the generated delegate, recreates it on a version change (this app ships no
 * migrations) and checks on open that the file holds the schema the generated code expects.
 */
public class l extends androidx.h.a.c_2.Callback {
  private final a_2 delegate;
  private final String identityHash;
  private final String legacyHash;

  public l(androidx.room.a_2 configuration, a_2 delegate, String identityHash, String legacyHash) {
    super(delegate.version);
    this.delegate = delegate;
    this.identityHash = identityHash;
    this.legacyHash = legacyHash;
  }

  @Override
  public void onCreate(androidx.h.a.b_2 db) {
    delegate.b(db);
    delegate.d(db);
  }

  @Override
  public void onUpgrade(androidx.h.a.b_2 db, int oldVersion, int newVersion) {
    delegate.a(db);
    delegate.b(db);
  }

  @Override
  public void onOpen(androidx.h.a.b_2 db) {
    String hash = null;
    try (Cursor c = db.query("SELECT identity_hash FROM room_master_table WHERE id = ?", "42")) {
      if (c.moveToFirst()) hash = c.getString(0);
    } catch (RuntimeException noMasterTable) {
      b_2 result = delegate.f(db);
      if (!result.isValid) {
        throw new IllegalStateException("Room database has an invalid schema: " + result.expectedFoundMsg);
      }
    }
    if (hash != null && !identityHash.equals(hash) && !legacyHash.equals(hash)) {
      throw new IllegalStateException("Room cannot verify the data integrity: the schema changed without a new version");
    }
    delegate.c(db);
  }

  /** Delegate. */
  public abstract static class a_2 {
    public final int version;

    public a_2(int version) {
      this.version = version;
    }

    /** dropAllTables. */
    public abstract void a(androidx.h.a.b_2 db);

    /** createAllTables. */
    public abstract void b(androidx.h.a.b_2 db);

    /** onOpen. */
    public abstract void c(androidx.h.a.b_2 db);

    /** onCreate. */
    protected abstract void d(androidx.h.a.b_2 db);

    /** onValidateSchema. */
    protected abstract b_2 f(androidx.h.a.b_2 db);

    /** onPreMigrate. */
    public abstract void g(androidx.h.a.b_2 db);

    /** onPostMigrate. */
    public abstract void h(androidx.h.a.b_2 db);
  }

  /** ValidationResult. */
  public static class b_2 {
    public final boolean isValid;
    public final String expectedFoundMsg;

    public b_2(boolean isValid, String expectedFoundMsg) {
      this.isValid = isValid;
      this.expectedFoundMsg = expectedFoundMsg;
    }
  }
}
