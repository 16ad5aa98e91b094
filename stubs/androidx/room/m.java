// Stand-in for Room's RoomSQLiteQuery (obfuscated androidx.room.m).
package androidx.room;

import java.util.Arrays;

/**
 * SQL with the values bound to its placeholders, bound again on each run.
 */
public final class m implements androidx.h.a.e {
  private final String sql;
  private final Object[] args;

  private m(String sql, int argCount) {
    this.sql = sql;
    this.args = new Object[argCount];
  }

  /** acquire. */
  public static m a(String sql, int argCount) {
    return new m(sql, argCount);
  }

  /** bindNull. */
  public void a(int index) {
    args[index - 1] = null;
  }

  /** bindLong. */
  public void a(int index, long value) {
    args[index - 1] = value;
  }

  /** bindString. */
  public void a(int index, String value) {
    args[index - 1] = value;
  }

  /** release. */
  public void a() {
    Arrays.fill(args, null);
  }

  @Override
  public String getSql() {
    return sql;
  }

  @Override
  public void bindTo(androidx.h.a.f statement) {
    for (int i = 0; i < args.length; i++) {
      Object arg = args[i];
      if (arg == null) {
        statement.a(i + 1);
      } else if (arg instanceof Long) {
        statement.a(i + 1, (Long) arg);
      } else {
        statement.a(i + 1, (String) arg);
      }
    }
  }
}
