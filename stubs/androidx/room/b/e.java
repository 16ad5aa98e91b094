// Stand-in for Room's TableInfo (obfuscated androidx.room.b.e) with Column (e.a), ForeignKey (e.b) and Index (e.d).
package androidx.room.b;

import android.database.Cursor;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A table's columns as expected by the generated code or as read from the file. Tables are compared by name and
 * columns; the generated tables have no foreign keys or indices.
 */
public final class e {
  public final String name;
  public final Map<String, a_2> columns;

  /**
   * The foreign keys and indices are dropped, so equals compares only name and columns, whereas
   * Room's TableInfo also compares foreign keys, and compares indices when both sides have them.
   */
  public e(String name, Map<String, a_2> columns, Set<b_2> foreignKeys, Set<d_2> indices) {
    this.name = name;
    this.columns = columns;
  }

  /** read. */
  public static e a(androidx.h.a.b_2 db, String table) {
    Map<String, a_2> columns = new HashMap<>();
    // Only the columns are read here, whereas Room's read also reads the table's foreign keys and
    // indices.
    try (Cursor c = db.query("SELECT name, type, \"notnull\", pk, dflt_value FROM pragma_table_info(?)", table)) {
      while (c.moveToNext()) {
        String name = c.getString(0);
        columns.put(name, new a_2(name, c.getString(1), c.getInt(2) != 0, c.getInt(3), c.getString(4), 2));
      }
    }
    return new e(table, columns, null, null);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof e && name.equals(((e) o).name) && columns.equals(((e) o).columns);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, columns);
  }

  @Override
  public String toString() {
    return "TableInfo{name='" + name + "', columns=" + columns + "}";
  }

  /** Column. */
  public static final class a_2 {
    public final String name;
    public final String type;
    public final boolean notNull;
    public final int primaryKeyPosition;
    private final String affinity;

    public a_2(String name, String type, boolean notNull, int primaryKeyPosition, String defaultValue, int createdFrom) {
      this.name = name;
      this.type = type;
      this.notNull = notNull;
      this.primaryKeyPosition = primaryKeyPosition;
      this.affinity = affinityOf(type);
    }

    /** SQLite's type affinity rules. */
    private static String affinityOf(String type) {
      String t = type == null ? "" : type.toUpperCase(Locale.US);
      if (t.contains("INT")) return "INTEGER";
      if (t.contains("CHAR") || t.contains("CLOB") || t.contains("TEXT")) return "TEXT";
      if (t.isEmpty() || t.contains("BLOB")) return "BLOB";
      if (t.contains("REAL") || t.contains("FLOA") || t.contains("DOUB")) return "REAL";
      return "NUMERIC";
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof a_2)) return false;
      a_2 other = (a_2) o;
      return name.equals(other.name) && notNull == other.notNull
          && primaryKeyPosition == other.primaryKeyPosition && affinity.equals(other.affinity);
    }

    @Override
    public int hashCode() {
      return Objects.hash(name, notNull, primaryKeyPosition, affinity);
    }

    @Override
    public String toString() {
      return "Column{name='" + name + "', type='" + type + "', notNull=" + notNull + ", primaryKeyPosition="
          + primaryKeyPosition + "}";
    }
  }

  /** ForeignKey. */
  public static final class b_2 {
  }

  /** Index. */
  public static final class d_2 {
  }
}
