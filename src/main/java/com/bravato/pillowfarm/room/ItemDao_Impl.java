/*
 * Keeps FoodItem records in the Item table by way of Room. The constructor prepares an insert
 * adapter and two UPDATE statements, one for itemValue and one for itemCount. insert writes a list
 * at once with replace-on-conflict, the update methods set one column on the rows whose itemName
 * matches, and getByType reads the rows of one type into FoodItem objects. Each write opens its
 * own transaction and releases its shared statement afterwards.
 */
package com.bravato.pillowfarm.room;

import android.database.Cursor;

import androidx.room.SharedSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class ItemDao_Impl implements ItemDao {
  private final androidx.room.RoomDatabase __db;

  /**
   * Used by insert alone, inside that method's transaction.
   */
  private final androidx.room.EntityInsertionAdapter<FoodItem> __insertionAdapterOfFoodItem;

  private final SharedSQLiteStatement __preparedStmtOfUpdateCount;

  private final SharedSQLiteStatement __preparedStmtOfUpdateValue;

  public ItemDao_Impl(androidx.room.RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFoodItem = new androidx.room.EntityInsertionAdapter<FoodItem>(__db) {
      @Override
      public String createQuery() {
        // bind fills the five placeholders in this order; a row that collides on a key or unique
        // column is replaced.
        return "INSERT OR REPLACE INTO `Item` (`itemName`,`itemType`,`itemPrice`,`itemValue`,`itemCount`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, FoodItem value) {
        // A null itemName is bound as SQL NULL; the four int fields are bound as longs.
        if (value.itemName == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.itemName);
        }
        stmt.bindLong(2, value.itemType);
        stmt.bindLong(3, value.itemPrice);
        stmt.bindLong(4, value.itemValue);
        stmt.bindLong(5, value.itemCount);
      }
    };
    // the deletion adapter is created but never kept or used
    new androidx.room.EntityDeletionOrUpdateAdapter<FoodItem>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Item` WHERE `itemName` = ?";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, FoodItem value) {
        if (value.itemName == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.itemName);
        }
      }
    };
    // The two fields are assigned in either order; each statement is compiled on its first
    // acquire.
    this.__preparedStmtOfUpdateValue = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Matching uses LIKE, so ASCII case is ignored and % or _ in itemName act as wildcards.
        final String _query = "UPDATE item SET itemValue = ? WHERE itemName LIKE ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateCount = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE item SET itemCount = ? WHERE itemName LIKE ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final List<FoodItem> foodItems) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfFoodItem.insert(foodItems);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateCount(final String itemName, final int itemCount) {
    __db.assertNotSuspendingTransaction();
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = __preparedStmtOfUpdateCount.acquire();
    int _argIndex = 1;
    // This sets the stored count to exactly itemCount rather than adding to it; for example,
    // updateCount("apple", 0) leaves a count of 0.
    _stmt.bindLong(_argIndex, itemCount);
    _argIndex = 2;
    // A null itemName binds SQL NULL, which LIKE does not match, so the update changes no rows.
    if (itemName == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, itemName);
    }
    // If executeUpdateDelete throws, the transaction ends without the success mark and is rolled
    // back.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The statement is released on every path, after the transaction ends, so later calls can
      // reuse it.
      __preparedStmtOfUpdateCount.release(_stmt);
    }
  }

  @Override
  public void updateValue(final String itemName, final int itemValue) {
    __db.assertNotSuspendingTransaction();
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = __preparedStmtOfUpdateValue.acquire();
    int _argIndex = 1;
    // Index 1 takes the new value and index 2 the name pattern, in the order of the placeholders.
    _stmt.bindLong(_argIndex, itemValue);
    _argIndex = 2;
    if (itemName == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, itemName);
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
  public List<FoodItem> getByType(final int itemType) {
    // LIKE compares text forms: an itemType of 1 matches rows of type 1 but not 10 or 21, since no
    // wildcard is bound.
    final String _sql = "SELECT * FROM item WHERE itemType LIKE ?";
    final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The int type is bound as a long at the single placeholder.
    _statement.bindLong(_argIndex, itemType);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name, and a missing one makes getColumnIndexOrThrow throw.
      final int _cursorIndexOfName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "itemName");
      final int _cursorIndexOfType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "itemType");
      final int _cursorIndexOfPrice = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "itemPrice");
      final int _cursorIndexOfValue = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "itemValue");
      final int _cursorIndexOfCount = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "itemCount");
      // If no row has that type, an empty list is returned, not null.
      final List<FoodItem> _result = new ArrayList<FoodItem>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final FoodItem _item;
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        final int _tmpPrice;
        _tmpPrice = _cursor.getInt(_cursorIndexOfPrice);
        final int _tmpValue;
        _tmpValue = _cursor.getInt(_cursorIndexOfValue);
        final int _tmpCount;
        _tmpCount = _cursor.getInt(_cursorIndexOfCount);
        // The argument order must match the FoodItem constructor: name, type, price, value, count.
        _item = new FoodItem(_tmpName,_tmpType,_tmpPrice,_tmpValue,_tmpCount);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the pooled query is released, whether the loop finishes or
      // throws.
      _cursor.close();
      _statement.release();
    }
  }
}
