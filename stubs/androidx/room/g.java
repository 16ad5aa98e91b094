// Stand-in for Room's InvalidationTracker (obfuscated androidx.room.g).
package androidx.room;

import java.util.Map;
import java.util.Set;

/**
 * Nothing in the app observes table changes, so it keeps no state.
 */
public class g {
  public g(j database, Map<String, String> shadowTablesMap, Map<String, Set<String>> viewTables, String... tableNames) {
  }
}
