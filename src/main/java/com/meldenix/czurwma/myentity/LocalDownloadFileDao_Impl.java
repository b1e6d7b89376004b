/*
 * Stores, deletes and lists records of local downloaded files in the SQLite table
 * local_download_file through Room, one row per entity with an id, a file path, a parent path and
 * a file name. The constructor prepares an insert adapter and a reusable delete statement against
 * the shared database, and insert and delete each run inside their own transaction. getAll reads
 * every row through a cursor and rebuilds the entities in cursor order.
 */
package com.meldenix.czurwma.myentity;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class LocalDownloadFileDao_Impl implements LocalDownloadFileDao {
    // Database shared by all three operations; each one first asserts it is not being called
    // inside a suspending transaction.
    private final RoomDatabase db;

    // Built once in the constructor and reused for every insert; it binds an entity's four fields
    // to the four placeholders of its query.
    private final EntityInsertionAdapter<LocalDownloadFileEntity> __insertionAdapterOfLocalDownloadFileEntity;

    // One delete statement reused across calls; delete must acquire it before binding and release
    // it afterwards.
    private final SharedSQLiteStatement __preparedStmtOfDelete;

    public LocalDownloadFileDao_Impl(RoomDatabase db) {
        this.db = db;
        this.__insertionAdapterOfLocalDownloadFileEntity = new EntityInsertionAdapter<LocalDownloadFileEntity>(db) {
            @Override
            public String createQuery() {
                // An id of 0 becomes NULL, so SQLite assigns a new row id.
                return "INSERT OR REPLACE INTO `local_download_file` (`id`,`localFilePath`,`localParentPath`,`fileName`) VALUES (nullif(?, 0),?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, LocalDownloadFileEntity value) {
                // The id is always bound as a long; because of OR REPLACE, inserting an entity
                // with id 5 overwrites an existing row 5 instead of failing.
                stmt.bindLong(1, value.getId());
                // Each string field is checked, so a null field is stored as SQL NULL rather than
                // passed to bindString.
                if (value.getLocalFilePath() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getLocalFilePath());
                }
                if (value.getLocalParentPath() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getLocalParentPath());
                }
                if (value.getFileName() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getFileName());
                }
            }
        };
        this.__preparedStmtOfDelete = new SharedSQLiteStatement(db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM local_download_file WHERE id = ?";
                return _query;
            }
        };
    }

    @Override
    public void insert(final LocalDownloadFileEntity localDownloadFileEntity) {
        this.db.assertNotSuspendingTransaction();
        // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls the
        // change back.
        this.db.beginTransaction();
        try {
            this.__insertionAdapterOfLocalDownloadFileEntity.insert(localDownloadFileEntity);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    @Override
    public void delete(final long id) {
        this.db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = this.__preparedStmtOfDelete.acquire();
        int _argIndex = 1;
        // The single placeholder is index 1, which takes the row id.
        _stmt.bindLong(_argIndex, id);
        this.db.beginTransaction();
        try {
            // An id with no matching row deletes nothing; the affected-row count is discarded, so
            // this case is not reported.
            _stmt.executeUpdateDelete();
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
            // Released in finally, after the transaction ends, so the statement is freed even when
            // the delete throws.
            this.__preparedStmtOfDelete.release(_stmt);
        }
    }

    @Override
    public List<LocalDownloadFileEntity> getAll() {
        final String _sql = "SELECT * FROM local_download_file";
        // Zero arguments, because the query has no placeholders.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.db, _statement, false, null);
        try {
            // Indexes are looked up once by column name and throw if a column is absent, so the
            // loop does not depend on the column order of SELECT *.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfLocalFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "localFilePath");
            final int _cursorIndexOfLocalParentPath = CursorUtil.getColumnIndexOrThrow(_cursor, "localParentPath");
            final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
            // Sized to the row count; an empty table yields an empty list, not null.
            final List<LocalDownloadFileEntity> _result = new ArrayList<LocalDownloadFileEntity>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final LocalDownloadFileEntity _item;
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                final String _tmpLocalFilePath;
                // A NULL column becomes a Java null, matching how bind stored null fields.
                if (_cursor.isNull(_cursorIndexOfLocalFilePath)) {
                    _tmpLocalFilePath = null;
                } else {
                    _tmpLocalFilePath = _cursor.getString(_cursorIndexOfLocalFilePath);
                }
                final String _tmpLocalParentPath;
                if (_cursor.isNull(_cursorIndexOfLocalParentPath)) {
                    _tmpLocalParentPath = null;
                } else {
                    _tmpLocalParentPath = _cursor.getString(_cursorIndexOfLocalParentPath);
                }
                final String _tmpFileName;
                if (_cursor.isNull(_cursorIndexOfFileName)) {
                    _tmpFileName = null;
                } else {
                    _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
                }
                _item = new LocalDownloadFileEntity(_tmpId,_tmpLocalFilePath,_tmpLocalParentPath,_tmpFileName);
                _result.add(_item);
            }
            return _result;
        } finally {
            // Closing the cursor and releasing the query in finally frees both even if reading a
            // row throws.
            _cursor.close();
            _statement.release();
        }
    }

    // Returns an empty list because every column maps directly to a long or a String.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
