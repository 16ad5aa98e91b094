// Stand-in for androidx.sqlite's SupportSQLiteStatement/SupportSQLiteProgram (obfuscated androidx.h.a.f).
package androidx.h.a;

import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteStatement;

import java.io.Closeable;

/**
 * Binds values to a compiled android.database.sqlite program. The bind methods keep the names the Room-generated
 * code calls.
 */
public final class f implements Closeable {
  private final SQLiteProgram program;

  f(SQLiteProgram program) {
    this.program = program;
  }

  /** bindNull. */
  public void a(int index) {
    program.bindNull(index);
  }

  /** bindLong. */
  public void a(int index, long value) {
    program.bindLong(index, value);
  }

  /** bindString. */
  public void a(int index, String value) {
    program.bindString(index, value);
  }

  /** bindBlob. */
  public void a(int index, byte[] value) {
    program.bindBlob(index, value);
  }

  public long executeInsert() {
    return ((SQLiteStatement) program).executeInsert();
  }

  @Override
  public void close() {
    program.close();
  }
}
