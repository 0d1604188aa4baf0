/*
 * Keeps Animal records in the Character table by way of Room. The constructor prepares one insert
 * adapter and four UPDATE statements once, and every write method binds its arguments into one of
 * them and runs it in its own transaction. insert writes a whole list at once with
 * replace-on-conflict, and getAllAnimals reads every row back into new Animal objects. The column
 * order in the insert query, its bind calls and the constructor call in getAllAnimals must all
 * stay in step with the Animal constructor.
 */
package com.bravato.pillowfarm.room;

import android.database.Cursor;

import androidx.room.SharedSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Room DAO over the Character table; each update method sets one column of the rows whose name
 * matches.
 */
public final class CharacterDao_Impl implements ScoreDao {
  /**
   * Every statement here is compiled against this database and every transaction is opened on it;
   * the constructor sets it once.
   */
  private final androidx.room.RoomDatabase __db;

  /**
   * Builds and runs the INSERT OR REPLACE statement for each Animal that insert is given.
   */
  private final androidx.room.EntityInsertionAdapter<Animal> __insertionAdapterOfAnimal;

  /**
   * There is one cached compiled statement per update method, and the three fields below follow
   * the same pattern; each is acquired before binding and released after use, so the next call can
   * reuse it.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateAcquired;

  private final SharedSQLiteStatement __preparedStmtOfUpdateLevel;

  private final SharedSQLiteStatement __preparedStmtOfUpdateLevelProgress;

  private final SharedSQLiteStatement __preparedStmtOfUpdateValue;

  public CharacterDao_Impl(androidx.room.RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAnimal = new androidx.room.EntityInsertionAdapter<Animal>(__db) {
      @Override
      public String createQuery() {
        // With OR REPLACE, an incoming row that collides with a stored row on a key or unique
        // column deletes the old row first, so inserting the same Animal again overwrites it
        // rather than failing; bind fills the nine placeholders in this column order.
        return "INSERT OR REPLACE INTO `Character` (`name`,`sequence`,`type`,`acquired`,`level`,`levelProgress`,`value`,`comfortRequired`,`rarityWeight`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, Animal value) {
        // Parameter indexes start at 1 and follow the column list above; a null string is bound as
        // SQL NULL because bindString rejects null.
        if (value.name == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.name);
        }
        stmt.bindLong(2, value.sequence);
        if (value.type == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.type);
        }
        stmt.bindLong(4, value.acquired);
        stmt.bindLong(5, value.level);
        stmt.bindLong(6, value.levelProgress);
        stmt.bindLong(7, value.value);
        stmt.bindLong(8, value.comfortRequired);
        // rarityWeight is a float widened to double for binding, and getFloat reads it back as the
        // same float.
        stmt.bindDouble(9, value.rarityWeight);
      }
    };
    // the deletion adapter is created but never kept or used
    new androidx.room.EntityDeletionOrUpdateAdapter<Animal>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Character` WHERE `name` = ?";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, Animal value) {
        if (value.name == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.name);
        }
      }
    };
    // LIKE treats the name as a pattern: SQLite ignores ASCII case and treats % and _ as
    // wildcards, so a call with "cat" also changes a row named "Cat".
    this.__preparedStmtOfUpdateAcquired = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE character SET acquired = ? WHERE name LIKE ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateLevel = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE character SET level = ? WHERE name LIKE ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateLevelProgress = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE character SET levelProgress = ? WHERE name LIKE ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateValue = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE character SET value = ? WHERE name LIKE ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final List<Animal> animals) {
    // The adapter writes every element of the list inside one transaction; setTransactionSuccessful
    // marks it successful, and if any insert throws, endTransaction ends it without that mark and nothing is kept.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfAnimal.insert(animals);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * This sets the acquired column for rows matching name; it does not add to it.
   */
  @Override
  public void updateAcquired(final String name, final int acquired) {
    // Room checks that this blocking call is not made inside a coroutine-based transaction, and
    // throws if it is.
    __db.assertNotSuspendingTransaction();
    // acquire returns the shared compiled statement, or a new one if another caller holds it,
    // which is why it is released in the finally block below.
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = __preparedStmtOfUpdateAcquired.acquire();
    int _argIndex = 1;
    // Index 1 takes the new column value and index 2 the name pattern, in the order of the two ?
    // marks in the UPDATE.
    _stmt.bindLong(_argIndex, acquired);
    _argIndex = 2;
    // A null name binds SQL NULL, and name LIKE NULL is not true for any row, so the update then
    // changes nothing.
    if (name == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, name);
    }
    // The transaction wraps only this one statement; if executeUpdateDelete throws, endTransaction
    // runs without the success mark and the change is rolled back.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The release happens after the transaction ends, on every path including a thrown
      // exception, so the cached statement is not left marked as in use.
      __preparedStmtOfUpdateAcquired.release(_stmt);
    }
  }

  /**
   * This sets the level column; it does not add to it.
   */
  @Override
  public void updateLevel(final String name, final int level) {
    __db.assertNotSuspendingTransaction();
    // This follows the same bind-and-run order as updateAcquired; for example, updateLevel("Fox",
    // 3) leaves level 3 on each row whose name matches Fox.
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = __preparedStmtOfUpdateLevel.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, level);
    _argIndex = 2;
    if (name == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, name);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateLevel.release(_stmt);
    }
  }

  /**
   * This sets the levelProgress column.
   */
  @Override
  public void updateLevelProgress(final String name, final int levelProgress) {
    __db.assertNotSuspendingTransaction();
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = __preparedStmtOfUpdateLevelProgress.acquire();
    int _argIndex = 1;
    // The int is bound as a long, so any int value, negatives included, is stored unchanged.
    _stmt.bindLong(_argIndex, levelProgress);
    _argIndex = 2;
    if (name == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, name);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateLevelProgress.release(_stmt);
    }
  }

  /**
   * This sets the value column and never inserts, so no row changes when nothing matches.
   */
  @Override
  public void updateValue(final String name, final int value) {
    __db.assertNotSuspendingTransaction();
    // This statement only updates, so calling it for a name that has no row does not create one;
    // insert is the only method that adds rows.
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = __preparedStmtOfUpdateValue.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, value);
    _argIndex = 2;
    if (name == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, name);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateValue.release(_stmt);
    }
  }

  @Override
  public List<Animal> getAllAnimals() {
    // There is no WHERE clause, so every row comes back, in no guaranteed order.
    final String _sql = "SELECT * FROM character";
    // The pooled query object takes zero arguments and goes back to the pool through release in
    // the finally block.
    final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name, so the result does not depend on the table's column order;
      // getColumnIndexOrThrow throws IllegalArgumentException if a column is missing.
      final int _cursorIndexOfName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfSequence = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "sequence");
      final int _cursorIndexOfType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfAcquired = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "acquired");
      final int _cursorIndexOfLevel = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "level");
      final int _cursorIndexOfLevelProgress = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "levelProgress");
      final int _cursorIndexOfValue = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "value");
      final int _cursorIndexOfComfortRequired = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "comfortRequired");
      final int _cursorIndexOfRarityWeight = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "rarityWeight");
      // Capacity comes from the row count, so the list does not grow while it fills; an empty
      // table gives an empty list, not null.
      final List<Animal> _result = new ArrayList<Animal>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Animal _item;
        final String _tmpName;
        // getString gives null for a NULL column, while the getInt reads below give 0 for NULL.
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final int _tmpSequence;
        _tmpSequence = _cursor.getInt(_cursorIndexOfSequence);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        final int _tmpAcquired;
        _tmpAcquired = _cursor.getInt(_cursorIndexOfAcquired);
        final int _tmpLevel;
        _tmpLevel = _cursor.getInt(_cursorIndexOfLevel);
        final int _tmpLevelProgress;
        _tmpLevelProgress = _cursor.getInt(_cursorIndexOfLevelProgress);
        final int _tmpValue;
        _tmpValue = _cursor.getInt(_cursorIndexOfValue);
        final int _tmpComfortRequired;
        _tmpComfortRequired = _cursor.getInt(_cursorIndexOfComfortRequired);
        final float _tmpRarityWeight;
        _tmpRarityWeight = _cursor.getFloat(_cursorIndexOfRarityWeight);
        // The argument order must match the Animal constructor; swapping two int columns would
        // still compile but would mix up their values.
        _item = new Animal(_tmpName,_tmpSequence,_tmpType,_tmpAcquired,_tmpLevel,_tmpLevelProgress,_tmpValue,_tmpComfortRequired,_tmpRarityWeight);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the query object is released, on both normal return and
      // exception.
      _cursor.close();
      _statement.release();
    }
  }
}
