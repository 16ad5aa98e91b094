/*
 * Sets up the Room database holding the single event table and hands out its data-access object.
 * b() builds an open callback that creates, drops, opens and validates the event table, then
 * passes a builder result made with that callback to configuration.a and returns what comes back.
 * c() passes event as the only table name. eventDao() creates an EventDaoImpl on first use and
 * returns that same instance afterwards.
 */
package com.dorsazo.server.report;

import androidx.room.g;
import androidx.room.j;
import androidx.room.l;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class ReportManager_InnerDb_Impl extends ReportManager.InnerDb {
  /**
   * volatile, so an instance written inside the synchronized block in eventDao() is seen fully by
   * threads that read it without the lock.
   */
  private volatile ReportManager.EventDao eventDao;

  @Override
  protected androidx.h.a.c_2 b(androidx.room.a_2 configuration) {
    final l _openCallback = new l(configuration, new l.a_2(3) {
      // Creates the tables and records the schema identity hash.
      @Override
      public void b(androidx.h.a.b_2 _db) {
        // Every column except filePath is NOT NULL. id autoincrements, so EventDaoImpl inserts
        // whose id is turned into NULL get fresh ids.
        _db.c("CREATE TABLE IF NOT EXISTS `event` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `pkg` TEXT NOT NULL, `key` TEXT NOT NULL, `event` BLOB NOT NULL, `fileSize` INTEGER NOT NULL, `filePath` TEXT, `eventSize` INTEGER NOT NULL)");
        _db.c("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.c("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7ef33e093a8b53e6328014e82bbe8695')");
      }

      // Drops the tables and passes the database to each registered callback.
      @Override
      public void a(androidx.h.a.b_2 _db) {
        _db.c("DROP TABLE IF EXISTS `event`");
        // c may be null, so every loop over it is guarded, and its size is read once before
        // iterating.
        if (ReportManager_InnerDb_Impl.this.c != null) {
          for (int _i = 0, _size = ReportManager_InnerDb_Impl.this.c.size(); _i < _size; _i++) {
            ((j.b_2) ReportManager_InnerDb_Impl.this.c.get(_i)).c(_db);
          }
        }
      }

      // Passes the newly created database to each registered callback.
      @Override
      protected void d(androidx.h.a.b_2 _db) {
        if (ReportManager_InnerDb_Impl.this.c != null) {
          for (int _i = 0, _size = ReportManager_InnerDb_Impl.this.c.size(); _i < _size; _i++) {
            ((j.b_2) ReportManager_InnerDb_Impl.this.c.get(_i)).a(_db);
          }
        }
      }

      // Keeps the opened database and passes it to each registered callback.
      @Override
      public void c(androidx.h.a.b_2 _db) {
        // Field a is set before a(_db) and the callbacks run, so they see it already assigned.
        ReportManager_InnerDb_Impl.this.a = _db;
        ReportManager_InnerDb_Impl.this.a(_db);
        if (ReportManager_InnerDb_Impl.this.c != null) {
          for (int _i = 0, _size = ReportManager_InnerDb_Impl.this.c.size(); _i < _size; _i++) {
            ((j.b_2) ReportManager_InnerDb_Impl.this.c.get(_i)).b(_db);
          }
        }
      }

      @Override
      public void g(androidx.h.a.b_2 _db) {
        androidx.room.b.c_2.a(_db);
      }

      @Override
      public void h(androidx.h.a.b_2 _db) {
      }

      // Checks that the existing `event` table matches the expected schema.
      @Override
      protected l.b_2 f(
          androidx.h.a.b_2 _db) {
        // The expected columns follow the CREATE TABLE above. The third argument is false only for
        // filePath, matching its missing NOT NULL. Only id has 1 in the fourth argument, matching
        // its PRIMARY KEY.
        final HashMap<String, androidx.room.b.e.a_2> _columnsEvent = new HashMap<String, androidx.room.b.e.a_2>(7);
        _columnsEvent.put("id", new androidx.room.b.e.a_2("id", "INTEGER", true, 1, null, 1));
        _columnsEvent.put("pkg", new androidx.room.b.e.a_2("pkg", "TEXT", true, 0, null, 1));
        _columnsEvent.put("key", new androidx.room.b.e.a_2("key", "TEXT", true, 0, null, 1));
        _columnsEvent.put("event", new androidx.room.b.e.a_2("event", "BLOB", true, 0, null, 1));
        _columnsEvent.put("fileSize", new androidx.room.b.e.a_2("fileSize", "INTEGER", true, 0, null, 1));
        _columnsEvent.put("filePath", new androidx.room.b.e.a_2("filePath", "TEXT", false, 0, null, 1));
        _columnsEvent.put("eventSize", new androidx.room.b.e.a_2("eventSize", "INTEGER", true, 0, null, 1));
        final HashSet<androidx.room.b.e.b_2> _foreignKeysEvent = new HashSet<androidx.room.b.e.b_2>(0);
        final HashSet<androidx.room.b.e.d_2> _indicesEvent = new HashSet<androidx.room.b.e.d_2>(0);
        final androidx.room.b.e _infoEvent = new androidx.room.b.e("event", _columnsEvent, _foreignKeysEvent, _indicesEvent);
        // The actual table is read from the open database and compared as a whole with the
        // expected description.
        final androidx.room.b.e _existingEvent = androidx.room.b.e.a(_db, "event");
        if (! _infoEvent.equals(_existingEvent)) {
          // On a mismatch, the result carries false and a message naming the entity class and
          // listing both the expected and the found descriptions.
          return new l.b_2(false, "event(com.dorsazo.server.report.ReportManager.Event).\n"
                  + " Expected:\n" + _infoEvent + "\n"
                  + " Found:\n" + _existingEvent);
        }
        return new l.b_2(true, null);
      }
    }, "7ef33e093a8b53e6328014e82bbe8695", "ed429819fe1f4d1b26e9e381938e2be3");
    final androidx.h.a.c_2.b_2 _sqliteConfig = androidx.h.a.c_2.b_2.a(configuration.b)
        .a(configuration.c)
        .a(_openCallback)
        .a();
    final androidx.h.a.c_2 _helper = configuration.a.a(_sqliteConfig);
    return _helper;
  }

  @Override
  protected g c() {
    // Both maps are created empty and event is the only table name passed.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new g(this, _shadowTablesMap, _viewTables, "event");
  }

  @Override
  public ReportManager.EventDao eventDao() {
    // The unlocked read returns an existing instance without synchronizing. The second check under
    // the lock keeps two threads from each building an EventDaoImpl.
    if (eventDao != null) {
      return eventDao;
    } else {
      synchronized(this) {
        if(eventDao == null) {
          eventDao = new EventDaoImpl(this);
        }
        return eventDao;
      }
    }
  }
}
