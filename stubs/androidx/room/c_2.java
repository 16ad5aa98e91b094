// Stand-in for Room's EntityInsertionAdapter (obfuscated androidx.room.c).
package androidx.room;

/**
 * Compiles the generated INSERT, binds an entity to it and runs it.
 */
public abstract class c_2<T> {
  private final j database;

  public c_2(j database) {
    this.database = database;
  }

  /** createQuery. */
  public abstract String a();

  /** bind. */
  public abstract void a(androidx.h.a.f statement, T entity);

  /** insertAndReturnId. */
  public final long a(T entity) {
    try (androidx.h.a.f statement = database.compileStatement(a())) {
      a(statement, entity);
      return statement.executeInsert();
    }
  }
}
