/*
 * Implements ScoreDao2 on a RoomDatabase against the Score table, mapping the scoreName and
 * scoreCount columns to ScoreEntry.name and count. The constructor prepares an insert adapter and
 * a shared update statement once. The write methods run these inside a transaction, and the reads
 * map cursor rows by column name, then close the cursor and release the query in finally blocks.
 * Every method first calls assertNotSuspendingTransaction, which throws if it is invoked inside a
 * suspending Room transaction.
 */
package com.bravato.pillowfarm.room;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class ScoreDaoImpl implements ScoreDao2 {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ScoreEntry> __insertionAdapterOfScoreEntry;

  private final SharedSQLiteStatement __preparedStmtOfUpdateScore;

  public ScoreDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfScoreEntry = new EntityInsertionAdapter<ScoreEntry>(__db) {
      @Override
      public String createQuery() {
        // With INSERT OR REPLACE, a row that clashes with an existing one on a uniqueness
        // constraint overwrites it instead of failing the batch.
        return "INSERT OR REPLACE INTO `Score` (`scoreName`,`scoreCount`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ScoreEntry value) {
        // A null name binds SQL NULL rather than throwing.
        if (value.name == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.name);
        }
        stmt.bindLong(2, value.count);
      }
    };
    // The deletion adapter is built but never kept or used.
    new EntityDeletionOrUpdateAdapter<ScoreEntry>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Score` WHERE `scoreName` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ScoreEntry value) {
        if (value.name == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.name);
        }
      }
    };
    this.__preparedStmtOfUpdateScore = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // This uses LIKE rather than =, so matching ignores ASCII letter case and treats % and _
        // in the name as wildcards. Every matching row is updated, and a null name matches none.
        final String _query = "UPDATE score SET scoreCount = ? WHERE scoreName LIKE ?";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(final List<ScoreEntry> entries) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All entries are inserted under one transaction. If any insert throws,
      // setTransactionSuccessful is skipped and endTransaction rolls back the whole list.
      __insertionAdapterOfScoreEntry.insert(entries);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateScore(final String name, final int count) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is bound before the transaction opens and released in the finally block
    // after endTransaction, so it is returned even when the update throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateScore.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, count);
    _argIndex = 2;
    if (name == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, name);
    }
    __db.beginTransaction();
    try {
      // The affected-row count is discarded, so a name matching no row changes nothing and reports
      // no error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateScore.release(_stmt);
    }
  }

  @Override
  public List<ScoreEntry> getAllScores() {
    final String _sql = "SELECT * FROM score";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are found by name and throw if absent; an empty table gives an empty list.
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "scoreName");
      final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "scoreCount");
      final List<ScoreEntry> _result = new ArrayList<ScoreEntry>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ScoreEntry _item;
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final int _tmpCount;
        _tmpCount = _cursor.getInt(_cursorIndexOfCount);
        _item = new ScoreEntry(_tmpName,_tmpCount);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public ScoreEntry findScore(final String name) {
    // LIMIT 1 is used with LIKE and no ORDER BY, so when several rows match, which one is returned
    // is not fixed. No match returns null.
    final String _sql = "SELECT * FROM score WHERE scoreName LIKE ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "scoreName");
      final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "scoreCount");
      final ScoreEntry _result;
      if(_cursor.moveToFirst()) {
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final int _tmpCount;
        _tmpCount = _cursor.getInt(_cursorIndexOfCount);
        _result = new ScoreEntry(_tmpName,_tmpCount);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
