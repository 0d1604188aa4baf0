/*
 * Backs GathererDatabase with lazily built DAO implementations, creates and validates five tables,
 * and wipes them on request. Room calls createOpenHelper to get a SQLite helper. Its delegate
 * creates the schema on first open, forwards create and open events to the registered callbacks,
 * and checks the stored tables against the expected columns. An identity hash written into
 * room_master_table lets Room tell on later opens whether the stored schema still matches this
 * code.
 */
package com.bravato.pillowfarm.room;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class GathererDatabase_Impl extends GathererDatabase {
  /**
   * Each DAO field is volatile so that the unlocked first check in its getter sees a fully built
   * object published by another thread.
   */
  private volatile ScoreDao2 scoreDao;

  private volatile ItemDao itemDao;

  private volatile FacilityDao facilityDao;

  private volatile ScoreDao characterDao;

  /**
   * Double-checked locking: the fast path skips the lock once the DAO exists, and the re-check
   * inside synchronized stops two racing threads from each building one, so every caller gets the
   * same instance. The Character DAO is built as CharacterDao_Impl but is typed as ScoreDao.
   */
  @Override
  public ScoreDao getCharacterDao() {
    if (characterDao != null) {
      return characterDao;
    } else {
      synchronized(this) {
        if(characterDao == null) {
          characterDao = new CharacterDao_Impl(this);
        }
        return characterDao;
      }
    }
  }

  @Override
  public FacilityDao getFacilityDao() {
    if (facilityDao != null) {
      return facilityDao;
    } else {
      synchronized(this) {
        if(facilityDao == null) {
          facilityDao = new FacilityDao_Impl(this);
        }
        return facilityDao;
      }
    }
  }

  @Override
  public ItemDao getItemDao() {
    if (itemDao != null) {
      return itemDao;
    } else {
      synchronized(this) {
        if(itemDao == null) {
          itemDao = new ItemDao_Impl(this);
        }
        return itemDao;
      }
    }
  }

  /**
   * Returns ScoreDaoImpl typed as ScoreDao2; this is the DAO that the warm-up query and the score
   * seeding in GathererDatabase use.
   */
  @Override
  public ScoreDao2 getScoreDao() {
    if (scoreDao != null) {
      return scoreDao;
    } else {
      synchronized(this) {
        if(scoreDao == null) {
          scoreDao = new ScoreDaoImpl(this);
        }
        return scoreDao;
      }
    }
  }

  /**
   * Lists every table whose writes should notify observers. Both maps are empty because the schema
   * defines no FTS shadow tables and no views.
   */
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Score","Item","Facility","Character","EngagementReward");
  }

  @Override
  public void clearAllTables() {
    // Throws if called on the main thread, since the deletes and the VACUUM below are blocking
    // disk work.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All five deletes share one transaction, so either every table is emptied or, if one delete
      // throws, the transaction rolls back and none is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `Score`");
      _db.execSQL("DELETE FROM `Item`");
      _db.execSQL("DELETE FROM `Facility`");
      _db.execSQL("DELETE FROM `Character`");
      _db.execSQL("DELETE FROM `EngagementReward`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // This runs even when a delete threw. A full WAL checkpoint folds the log into the main
      // file, then VACUUM reclaims freed pages. VACUUM is skipped while an outer transaction is
      // still open, because SQLite refuses to vacuum inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
    // The 1 given to the delegate is the schema version that Room compares with the stored version
    // to decide whether a migration is needed.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase _db) {
        // IF NOT EXISTS keeps these statements harmless when a table is already there. Each
        // primary key is a text name, so a second row with the same scoreName or name hits the
        // primary key constraint.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Score` (`scoreName` TEXT NOT NULL, `scoreCount` INTEGER NOT NULL, PRIMARY KEY(`scoreName`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Item` (`itemName` TEXT NOT NULL, `itemType` INTEGER NOT NULL, `itemPrice` INTEGER NOT NULL, `itemValue` INTEGER NOT NULL, `itemCount` INTEGER NOT NULL, PRIMARY KEY(`itemName`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Facility` (`name` TEXT NOT NULL, `sequence` INTEGER NOT NULL, `category` TEXT, `section` INTEGER NOT NULL, `variant` TEXT, `acquired` INTEGER NOT NULL, `inUse` INTEGER NOT NULL, `price` INTEGER NOT NULL, `value` INTEGER NOT NULL, PRIMARY KEY(`name`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Character` (`name` TEXT NOT NULL, `sequence` INTEGER NOT NULL, `type` TEXT, `acquired` INTEGER NOT NULL, `level` INTEGER NOT NULL, `levelProgress` INTEGER NOT NULL, `value` INTEGER NOT NULL, `comfortRequired` INTEGER NOT NULL, `rarityWeight` REAL NOT NULL, PRIMARY KEY(`name`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `EngagementReward` (`name` TEXT NOT NULL, `dateRewarded` TEXT, `completionProgress` REAL NOT NULL, PRIMARY KEY(`name`))");
        // room_master_table holds a single row under a fixed id. Its identity_hash must equal the
        // first hash passed to RoomOpenHelper below, and Room reads it on open to detect a stored
        // schema that no longer matches.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '03c4070982e6c6301c83a4603ebb15f3')");
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase _db) {
        // Used for destructive migration: every table is dropped, and then each registered
        // callback receives onDestructiveMigration.
        _db.execSQL("DROP TABLE IF EXISTS `Score`");
        _db.execSQL("DROP TABLE IF EXISTS `Item`");
        _db.execSQL("DROP TABLE IF EXISTS `Facility`");
        _db.execSQL("DROP TABLE IF EXISTS `Character`");
        _db.execSQL("DROP TABLE IF EXISTS `EngagementReward`");
        if (GathererDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = GathererDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            GathererDatabase_Impl.this.mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(final SupportSQLiteDatabase _db) {
        // Forwards first-time creation to the callbacks; this is how the seeding callback in
        // GathererDatabase gets to run.
        if (GathererDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = GathererDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            GathererDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase _db) {
        // mDatabase is set and the invalidation tracker is started on this connection before the
        // callbacks run, so the callbacks work against a database whose change tracking is already
        // in place.
        GathererDatabase_Impl.this.mDatabase = _db;
        GathererDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (GathererDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = GathererDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            GathererDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPostMigrate(final SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPreMigrate(final SupportSQLiteDatabase _db) {
        // Removes any FTS sync triggers so that a migration can alter tables without them firing.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase _db) {
        // Each table check builds the expected columns, reads the actual table, and returns a
        // failed result at the first mismatch, naming the entity and giving expected and found
        // descriptions, after which Room refuses to open the database. The Column arguments are
        // the name, the SQL type, the NOT NULL flag, the position in the primary key (1 for the
        // key, 0 otherwise) and the default value.
        final HashMap<String, TableInfo.Column> _columnsScore = new HashMap<String, TableInfo.Column>(2);
        _columnsScore.put("scoreName", new TableInfo.Column("scoreName", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScore.put("scoreCount", new TableInfo.Column("scoreCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysScore = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesScore = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoScore = new TableInfo("Score", _columnsScore, _foreignKeysScore, _indicesScore);
        final TableInfo _existingScore = TableInfo.read(_db, "Score");
        // Equality covers columns, foreign keys and indices, so an extra column or a retyped one,
        // for example scoreCount stored as TEXT, fails the check.
        if (! _infoScore.equals(_existingScore)) {
          return new RoomOpenHelper.ValidationResult(false, "Score(com.bravato.pillowfarm.room.Score).\n"
                  + " Expected:\n" + _infoScore + "\n"
                  + " Found:\n" + _existingScore);
        }
        final HashMap<String, TableInfo.Column> _columnsItem = new HashMap<String, TableInfo.Column>(5);
        _columnsItem.put("itemName", new TableInfo.Column("itemName", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsItem.put("itemType", new TableInfo.Column("itemType", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsItem.put("itemPrice", new TableInfo.Column("itemPrice", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsItem.put("itemValue", new TableInfo.Column("itemValue", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsItem.put("itemCount", new TableInfo.Column("itemCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysItem = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesItem = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoItem = new TableInfo("Item", _columnsItem, _foreignKeysItem, _indicesItem);
        final TableInfo _existingItem = TableInfo.read(_db, "Item");
        if (! _infoItem.equals(_existingItem)) {
          return new RoomOpenHelper.ValidationResult(false, "Item(com.bravato.pillowfarm.room.Item).\n"
                  + " Expected:\n" + _infoItem + "\n"
                  + " Found:\n" + _existingItem);
        }
        final HashMap<String, TableInfo.Column> _columnsFacility = new HashMap<String, TableInfo.Column>(9);
        _columnsFacility.put("name", new TableInfo.Column("name", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFacility.put("sequence", new TableInfo.Column("sequence", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // category and variant are the only nullable Facility columns, which matches their lack of
        // NOT NULL in the CREATE statement.
        _columnsFacility.put("category", new TableInfo.Column("category", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFacility.put("section", new TableInfo.Column("section", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFacility.put("variant", new TableInfo.Column("variant", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFacility.put("acquired", new TableInfo.Column("acquired", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFacility.put("inUse", new TableInfo.Column("inUse", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFacility.put("price", new TableInfo.Column("price", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFacility.put("value", new TableInfo.Column("value", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFacility = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFacility = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFacility = new TableInfo("Facility", _columnsFacility, _foreignKeysFacility, _indicesFacility);
        final TableInfo _existingFacility = TableInfo.read(_db, "Facility");
        if (! _infoFacility.equals(_existingFacility)) {
          return new RoomOpenHelper.ValidationResult(false, "Facility(com.bravato.pillowfarm.room.Facility).\n"
                  + " Expected:\n" + _infoFacility + "\n"
                  + " Found:\n" + _existingFacility);
        }
        final HashMap<String, TableInfo.Column> _columnsCharacter = new HashMap<String, TableInfo.Column>(9);
        _columnsCharacter.put("name", new TableInfo.Column("name", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCharacter.put("sequence", new TableInfo.Column("sequence", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCharacter.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCharacter.put("acquired", new TableInfo.Column("acquired", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCharacter.put("level", new TableInfo.Column("level", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCharacter.put("levelProgress", new TableInfo.Column("levelProgress", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCharacter.put("value", new TableInfo.Column("value", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCharacter.put("comfortRequired", new TableInfo.Column("comfortRequired", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCharacter.put("rarityWeight", new TableInfo.Column("rarityWeight", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCharacter = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCharacter = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCharacter = new TableInfo("Character", _columnsCharacter, _foreignKeysCharacter, _indicesCharacter);
        final TableInfo _existingCharacter = TableInfo.read(_db, "Character");
        if (! _infoCharacter.equals(_existingCharacter)) {
          return new RoomOpenHelper.ValidationResult(false, "Character(com.bravato.pillowfarm.room.Character).\n"
                  + " Expected:\n" + _infoCharacter + "\n"
                  + " Found:\n" + _existingCharacter);
        }
        final HashMap<String, TableInfo.Column> _columnsEngagementReward = new HashMap<String, TableInfo.Column>(3);
        _columnsEngagementReward.put("name", new TableInfo.Column("name", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // dateRewarded is the only nullable EngagementReward column, so a reward row can carry
        // progress without a date.
        _columnsEngagementReward.put("dateRewarded", new TableInfo.Column("dateRewarded", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEngagementReward.put("completionProgress", new TableInfo.Column("completionProgress", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEngagementReward = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEngagementReward = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoEngagementReward = new TableInfo("EngagementReward", _columnsEngagementReward, _foreignKeysEngagementReward, _indicesEngagementReward);
        final TableInfo _existingEngagementReward = TableInfo.read(_db, "EngagementReward");
        if (! _infoEngagementReward.equals(_existingEngagementReward)) {
          return new RoomOpenHelper.ValidationResult(false, "EngagementReward(com.bravato.pillowfarm.room.EngagementReward).\n"
                  + " Expected:\n" + _infoEngagementReward + "\n"
                  + " Found:\n" + _existingEngagementReward);
        }
        // Reached only when all five tables match.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "03c4070982e6c6301c83a4603ebb15f3", "44dc44575379d55952e2f7335372bbae");
    // Wraps the delegate in a SQLite configuration that carries the database file name, then lets
    // the factory from the Room builder create the helper that actually opens the file.
    final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(config.context);
    _sqliteConfigBuilder.name(config.name);
    _sqliteConfigBuilder.callback(_openCallback);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = _sqliteConfigBuilder.build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }
}
