/*
 * Reads and writes rows of the event table through the Room database handle passed to the
 * constructor. One insert adapter writes Event rows. Each query method binds its parameters, reads
 * a Cursor into result objects, and closes the cursor and releases the statement in a finally
 * block, so an exception while reading still cleans up. Rows are grouped by the key column:
 * callers can list the distinct keys, get a count and size total for one key, page through a key's
 * events, or pull id and file columns in bounded batches.
 */
package com.dorsazo.server.report;

import android.database.Cursor;

import androidx.room.j;
import androidx.room.m;

import java.util.ArrayList;
import java.util.List;

public final class EventDaoImpl extends ReportManager.EventDao {
  private final j __db;

  /**
   * Built once in the constructor and reused by every insertEvent call.
   */
  private final androidx.room.c_2<ReportManager.Event> __insertionAdapterOfEvent;

  public EventDaoImpl(j __db) {
    this.__db = __db;
    this.__insertionAdapterOfEvent = new androidx.room.c_2<ReportManager.Event>(__db) {
      @Override
      public String a() {
        // nullif turns an id of 0 into NULL, so an Event with id 0 gets a fresh autoincremented
        // id. Because of OR REPLACE, a non-zero id that already exists replaces that row instead.
        return "INSERT OR REPLACE INTO `event` (`id`,`pkg`,`key`,`event`,`fileSize`,`filePath`,`eventSize`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      public void a(androidx.h.a.f stmt, ReportManager.Event value) {
        stmt.a(1, value.id);
        if (value.pkg == null) {
          stmt.a(2);
        } else {
          stmt.a(2, value.pkg);
        }
        if (value.key == null) {
          stmt.a(3);
        } else {
          stmt.a(3, value.key);
        }
        if (value.event == null) {
          stmt.a(4);
        } else {
          stmt.a(4, value.event);
        }
        stmt.a(5, value.fileSize);
        if (value.filePath == null) {
          stmt.a(6);
        } else {
          stmt.a(6, value.filePath);
        }
        stmt.a(7, value.eventSize);
      }
    };
  }

  @Override
  public long insertEvent(final ReportManager.Event row) {
    // The insert runs after f() and g(). h() sits in the finally block, so it is called whether or
    // not the insert throws, while j() is reached only when the adapter returns normally.
    __db.f();
    __db.g();
    try {
      long _result = __insertionAdapterOfEvent.a(row);
      __db.j();
      return _result;
    } finally {
      __db.h();
    }
  }

  @Override
  public List<String> getAllKeys() {
    // distinct makes each key appear once however many events share it, and an empty table yields
    // an empty list.
    final String _sql = "select distinct `key` from event";
    final m _statement = m.a(_sql, 0);
    __db.f();
    final Cursor _cursor = androidx.room.b.c_2.a(__db, _statement, false, null);
    try {
      // getCount sizes the list up front to the number of rows.
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _item;
        _item = _cursor.getString(0);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.a();
    }
  }

  @Override
  public ReportManager.StateRecord getState(final String key) {
    // An aggregate without GROUP BY yields one row even when no event matches; count is then 0,
    // sum(eventSize) is NULL and pkg is NULL. The first parameter is echoed back as the key
    // column. For example, three events of sizes 100, 200 and 50 under one key give count 3 and
    // size 350.
    final String _sql = "select ? as `key`, pkg, count(*) as count, sum(eventSize) as size from event where `key`=?;";
    final m _statement = m.a(_sql, 2);
    int _argIndex = 1;
    // The same key is bound twice, once for each placeholder. A null key binds NULL, and
    // `key`=NULL matches no row in SQL.
    if (key == null) {
      _statement.a(_argIndex);
    } else {
      _statement.a(_argIndex, key);
    }
    _argIndex = 2;
    if (key == null) {
      _statement.a(_argIndex);
    } else {
      _statement.a(_argIndex, key);
    }
    __db.f();
    final Cursor _cursor = androidx.room.b.c_2.a(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the row is read.
      final int _cursorIndexOfKey = androidx.room.b.b_2.a(_cursor, "key");
      final int _cursorIndexOfPkg = androidx.room.b.b_2.a(_cursor, "pkg");
      final int _cursorIndexOfCount = androidx.room.b.b_2.a(_cursor, "count");
      final int _cursorIndexOfSize = androidx.room.b.b_2.a(_cursor, "size");
      final ReportManager.StateRecord _result;
      if(_cursor.moveToFirst()) {
        final String _tmpKey;
        _tmpKey = _cursor.getString(_cursorIndexOfKey);
        final String _tmpPkg;
        _tmpPkg = _cursor.getString(_cursorIndexOfPkg);
        final int _tmpCount;
        _tmpCount = _cursor.getInt(_cursorIndexOfCount);
        final long _tmpSize;
        _tmpSize = _cursor.getLong(_cursorIndexOfSize);
        _result = new ReportManager.StateRecord(_tmpKey,_tmpPkg,_tmpCount,_tmpSize);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.a();
    }
  }

  @Override
  public List<ReportManager.Event> getEventsPage(final String key, final int offset, final int limit) {
    // Ordering by id keeps consecutive pages from overlapping or skipping rows. For example,
    // offset 20 with limit 10 returns the 21st to 30th events of that key.
    final String _sql = "select * from event where `key`=? order by id limit ? offset ?";
    final m _statement = m.a(_sql, 3);
    int _argIndex = 1;
    if (key == null) {
      _statement.a(_argIndex);
    } else {
      _statement.a(_argIndex, key);
    }
    _argIndex = 2;
    // The SQL puts limit before offset, so limit goes to position 2 and offset to position 3, even
    // though the method takes offset first.
    _statement.a(_argIndex, limit);
    _argIndex = 3;
    _statement.a(_argIndex, offset);
    __db.f();
    final Cursor _cursor = androidx.room.b.c_2.a(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = androidx.room.b.b_2.a(_cursor, "id");
      final int _cursorIndexOfPkg = androidx.room.b.b_2.a(_cursor, "pkg");
      final int _cursorIndexOfKey = androidx.room.b.b_2.a(_cursor, "key");
      final int _cursorIndexOfEvent = androidx.room.b.b_2.a(_cursor, "event");
      final int _cursorIndexOfFileSize = androidx.room.b.b_2.a(_cursor, "fileSize");
      final int _cursorIndexOfFilePath = androidx.room.b.b_2.a(_cursor, "filePath");
      final int _cursorIndexOfEventSize = androidx.room.b.b_2.a(_cursor, "eventSize");
      final List<ReportManager.Event> _result = new ArrayList<ReportManager.Event>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ReportManager.Event _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpPkg;
        _tmpPkg = _cursor.getString(_cursorIndexOfPkg);
        final String _tmpKey;
        _tmpKey = _cursor.getString(_cursorIndexOfKey);
        final byte[] _tmpEvent;
        _tmpEvent = _cursor.getBlob(_cursorIndexOfEvent);
        final long _tmpFileSize;
        _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
        final String _tmpFilePath;
        _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        final int _tmpEventSize;
        _tmpEventSize = _cursor.getInt(_cursorIndexOfEventSize);
        // Each row becomes a full Event, including its event blob.
        _item = new ReportManager.Event(_tmpId,_tmpPkg,_tmpKey,_tmpEvent,_tmpFileSize,_tmpFilePath,_tmpEventSize);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.a();
    }
  }

  @Override
  public List<ReportManager.EventRecord> getEventsByKey(final String key, final int limit) {
    // With no order by, SQLite decides which of the key's rows fill the limit and in what order.
    // Only the id, size and path columns are read, not the event blob.
    final String _sql = "select id, eventSize, filePath, fileSize from event where `key`=? limit ?";
    final m _statement = m.a(_sql, 2);
    int _argIndex = 1;
    if (key == null) {
      _statement.a(_argIndex);
    } else {
      _statement.a(_argIndex, key);
    }
    _argIndex = 2;
    _statement.a(_argIndex, limit);
    __db.f();
    final Cursor _cursor = androidx.room.b.c_2.a(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = androidx.room.b.b_2.a(_cursor, "id");
      final int _cursorIndexOfEventSize = androidx.room.b.b_2.a(_cursor, "eventSize");
      final int _cursorIndexOfFilePath = androidx.room.b.b_2.a(_cursor, "filePath");
      final int _cursorIndexOfFileSize = androidx.room.b.b_2.a(_cursor, "fileSize");
      final List<ReportManager.EventRecord> _result = new ArrayList<ReportManager.EventRecord>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ReportManager.EventRecord _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final int _tmpEventSize;
        _tmpEventSize = _cursor.getInt(_cursorIndexOfEventSize);
        final String _tmpFilePath;
        _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        final long _tmpFileSize;
        _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
        _item = new ReportManager.EventRecord(_tmpId,_tmpEventSize,_tmpFilePath,_tmpFileSize);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.a();
    }
  }

  @Override
  public List<ReportManager.FileEventRecord> getFileEvents(final int limit) {
    // Reads the same columns plus key, across all keys with no filter or ordering, and caps the
    // result at limit rows.
    final String _sql = "select id, `key`, eventSize, filePath, fileSize from event limit ?";
    final m _statement = m.a(_sql, 1);
    int _argIndex = 1;
    _statement.a(_argIndex, limit);
    __db.f();
    final Cursor _cursor = androidx.room.b.c_2.a(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = androidx.room.b.b_2.a(_cursor, "id");
      final int _cursorIndexOfKey = androidx.room.b.b_2.a(_cursor, "key");
      final int _cursorIndexOfEventSize = androidx.room.b.b_2.a(_cursor, "eventSize");
      final int _cursorIndexOfFilePath = androidx.room.b.b_2.a(_cursor, "filePath");
      final int _cursorIndexOfFileSize = androidx.room.b.b_2.a(_cursor, "fileSize");
      final List<ReportManager.FileEventRecord> _result = new ArrayList<ReportManager.FileEventRecord>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ReportManager.FileEventRecord _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpKey;
        _tmpKey = _cursor.getString(_cursorIndexOfKey);
        final int _tmpEventSize;
        _tmpEventSize = _cursor.getInt(_cursorIndexOfEventSize);
        final String _tmpFilePath;
        _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        final long _tmpFileSize;
        _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
        _item = new ReportManager.FileEventRecord(_tmpId,_tmpKey,_tmpEventSize,_tmpFilePath,_tmpFileSize);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.a();
    }
  }

  @Override
  public int execSql(final androidx.h.a.e query) {
    __db.f();
    final Cursor _cursor = androidx.room.b.c_2.a(__db, query, false, null);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
    }
  }
}
