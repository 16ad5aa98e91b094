// Stand-in for androidx.sqlite's SupportSQLiteQuery (obfuscated androidx.h.a.e).
package androidx.h.a;

/**
 * A query's SQL and the values it binds.
 */
public interface e {
  String getSql();

  void bindTo(f statement);
}
