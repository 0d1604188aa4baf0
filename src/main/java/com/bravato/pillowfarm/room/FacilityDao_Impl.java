/*
 * Keeps FarmItem records in the Facility table by way of Room. The constructor prepares an insert
 * adapter and two single-column UPDATE statements. insert writes a list at once with
 * replace-on-conflict, updateAcquired and updateInUse set acquired or inUse on the rows whose name
 * matches, and getBySection turns the rows of one section into FarmItem objects. Each write runs
 * in its own transaction and releases its shared statement afterwards.
 */
package com.bravato.pillowfarm.room;

import android.database.Cursor;

import androidx.room.SharedSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class FacilityDao_Impl implements FacilityDao {
  private final androidx.room.RoomDatabase __db;

  /**
   * This adapter is used only by insert, which calls it inside that method's transaction.
   */
  private final androidx.room.EntityInsertionAdapter<FarmItem> __insertionAdapterOfFarmItem;

  private final SharedSQLiteStatement __preparedStmtOfUpdateAcquired;

  private final SharedSQLiteStatement __preparedStmtOfUpdateInUse;

  public FacilityDao_Impl(androidx.room.RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFarmItem = new androidx.room.EntityInsertionAdapter<FarmItem>(__db) {
      @Override
      public String createQuery() {
        // bind fills the nine placeholders in exactly this column order; a colliding row is
        // replaced, not rejected.
        return "INSERT OR REPLACE INTO `Facility` (`name`,`sequence`,`category`,`section`,`variant`,`acquired`,`inUse`,`price`,`value`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, FarmItem value) {
        // Null name, category or variant is bound as SQL NULL; the six int fields are bound as
        // longs.
        if (value.name == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.name);
        }
        stmt.bindLong(2, value.sequence);
        if (value.category == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.category);
        }
        stmt.bindLong(4, value.section);
        if (value.variant == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.variant);
        }
        stmt.bindLong(6, value.acquired);
        stmt.bindLong(7, value.inUse);
        stmt.bindLong(8, value.price);
        stmt.bindLong(9, value.value);
      }
    };
    // the deletion adapter is created but never kept or used
    new androidx.room.EntityDeletionOrUpdateAdapter<FarmItem>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Facility` WHERE `name` = ?";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, FarmItem value) {
        if (value.name == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.name);
        }
      }
    };
    // Matching uses LIKE, so ASCII case is ignored and any % or _ in the name acts as a wildcard.
    this.__preparedStmtOfUpdateAcquired = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE facility SET acquired = ? WHERE name LIKE ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateInUse = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE facility SET inUse = ? WHERE name LIKE ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final List<FarmItem> items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfFarmItem.insert(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateAcquired(final String name, final int acquired) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is taken here and handed back in the finally block after the
    // transaction ends.
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = __preparedStmtOfUpdateAcquired.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, acquired);
    _argIndex = 2;
    // A null name binds SQL NULL, which LIKE does not match, so no row changes.
    if (name == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, name);
    }
    // Each call has its own transaction; if executeUpdateDelete throws, the success mark is not
    // set and endTransaction rolls the change back.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateAcquired.release(_stmt);
    }
  }

  @Override
  public void updateInUse(final String name, final int inUse) {
    __db.assertNotSuspendingTransaction();
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = __preparedStmtOfUpdateInUse.acquire();
    int _argIndex = 1;
    // Index 1 is the new inUse value and index 2 the name pattern, in the order of the UPDATE's
    // placeholders.
    _stmt.bindLong(_argIndex, inUse);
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
      __preparedStmtOfUpdateInUse.release(_stmt);
    }
  }

  @Override
  public List<FarmItem> getBySection(final int section) {
    // LIKE compares the text forms of the integers: a section of 2 matches only rows whose section
    // is 2, not 12 or 20, since the bound value holds no wildcard.
    final String _sql = "SELECT * FROM facility WHERE section LIKE ?";
    // The pooled query is sized for one argument, bound at index 1, and released after the cursor
    // closes.
    final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, section);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are found by name; a missing column makes getColumnIndexOrThrow throw before any
      // row is read.
      final int _cursorIndexOfName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfSequence = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "sequence");
      final int _cursorIndexOfCategory = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "category");
      final int _cursorIndexOfSection = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "section");
      final int _cursorIndexOfVariant = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "variant");
      final int _cursorIndexOfAcquired = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "acquired");
      final int _cursorIndexOfInUse = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "inUse");
      final int _cursorIndexOfPrice = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "price");
      final int _cursorIndexOfValue = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "value");
      // If no row has that section, the loop does not run and an empty list is returned.
      final List<FarmItem> _result = new ArrayList<FarmItem>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final FarmItem _item;
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final int _tmpSequence;
        _tmpSequence = _cursor.getInt(_cursorIndexOfSequence);
        final String _tmpCategory;
        _tmpCategory = _cursor.getString(_cursorIndexOfCategory);
        final int _tmpSection;
        _tmpSection = _cursor.getInt(_cursorIndexOfSection);
        final String _tmpVariant;
        _tmpVariant = _cursor.getString(_cursorIndexOfVariant);
        final int _tmpAcquired;
        _tmpAcquired = _cursor.getInt(_cursorIndexOfAcquired);
        final int _tmpInUse;
        _tmpInUse = _cursor.getInt(_cursorIndexOfInUse);
        final int _tmpPrice;
        _tmpPrice = _cursor.getInt(_cursorIndexOfPrice);
        final int _tmpValue;
        _tmpValue = _cursor.getInt(_cursorIndexOfValue);
        // The argument order must match the FarmItem constructor, with string and int columns
        // placed as listed above.
        _item = new FarmItem(_tmpName,_tmpSequence,_tmpCategory,_tmpSection,_tmpVariant,_tmpAcquired,_tmpInUse,_tmpPrice,_tmpValue);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
