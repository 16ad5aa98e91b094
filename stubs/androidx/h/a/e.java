package androidx.h.a;

/**
 * Stand-in for androidx.sqlite's SupportSQLiteQuery (obfuscated androidx.h.a.e): a query's SQL and the values it binds.
 */
public interface e {
  String getSql();

  void bindTo(f statement);
}
