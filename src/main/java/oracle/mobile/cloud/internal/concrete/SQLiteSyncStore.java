package oracle.mobile.cloud.internal.concrete;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import java.io.File;
import java.util.Date;

import oracle.mobile.cloud.internal.storage.StoreCursor;
import oracle.mobile.cloud.internal.storage.SyncStore;
import oracle.mobile.cloud.internal.storage.SyncStoreManager;

/**
 * The SQLite Sync Store implementation.
 */
public final class SQLiteSyncStore extends SyncStore {

    /**
     * The SQLite Sync Store cursor implementation.
     */
    private final class SQLiteStoreCursor implements StoreCursor {

        /**
         * @param cursor The SQLite cursor to wrap an implementation over.
         */
        public SQLiteStoreCursor(final Cursor cursor) {

            // Each instance wraps one SQLite cursor; column lookups and row movement go straight
            // to it.
            this.cursor = cursor;
        }

        /**
         * Moves to the next row in the result set.
         *
         * @return True if there is another row in the result set.
         */
        @Override
        public boolean moveNext() {

            return (this.cursor.moveToNext());

        }

        /**
         * @return the names of the columns in the result set.
         */
        @Override
        public String[] getColumnNames() {

            return (this.cursor.getColumnNames());
        }

        /**
         * Returns the value of the column in the row at the current cursor position, in the format whose type is passed.
         *
         * @param columnName The name of the column whose value to return
         * @param javaType   The Java type to return the value as.
         * @return The value of the column at the current cursor position in expectedType format.
         * @throws Exception
         */
        @Override
        public Object getValue(final String columnName, final Class javaType) throws Exception {

            // Throws IllegalArgumentException when the column is not in the result set, so callers
            // must use names present in the query.
            int columnIndex = this.cursor.getColumnIndexOrThrow(columnName);

            // for scalar types
            if (javaType == String.class) {
                return (this.cursor.getString(columnIndex));
            } else if (javaType == boolean.class || javaType == Boolean.class) {

                // Booleans are stored as integers by bindParams (1 or 0), so any non-zero value
                // reads back as true.
                return (this.cursor.getInt(columnIndex) != 0);

            } else if (javaType == Integer.class || javaType == int.class) {

                return (this.cursor.getInt(columnIndex));

            } else if (javaType == Long.class || javaType == long.class) {

                return (this.cursor.getLong(columnIndex));

            } else if (javaType == Date.class) {
                long longDate = this.cursor.getLong(columnIndex);

                // A stored 0 is read back as null, so 0 serves as the no-date value; other values
                // are epoch milliseconds, e.g. 1000 becomes one second after the epoch.
                if (longDate == 0) {
                    return (null);
                }

                return (new Date(longDate));
            }

            // unexpected type
            throw (new SQLiteException("Unexpected type passed in to read from the database: " + javaType));
        }

        @Override
        public void close() {
            this.cursor.close();
        }

        private Cursor cursor;
    }

    /**
     * Executes a database read.
     *
     * @param sqlQuery The SQL read query to execute.
     * @param params   The positional parameters of the query.
     * @return the StoreCursor (result set) to read through.
     * @throws Exception
     */
    @Override
    protected StoreCursor executeRead(final String sqlQuery, String[] params) throws Exception {

        // The returned cursor is not closed here; the StoreCursor wrapper keeps it open while rows
        // are read, and the caller closes it.
        Cursor cursor = this.getDB().rawQuery(sqlQuery, params);

        return (new SQLiteStoreCursor(cursor));
    }

    /**
     * Executes a set of database updates in a single transaction.
     *
     * @param resourceQueries The set of queries to execute.
     * @param params          The positional parameter sets for each query.
     * @throws Exception
     */
    @Override
    protected void executeUpdates(String[] resourceQueries, Object[] params) throws Exception {

        SQLiteDatabase dbObj = this.getDB();

        // All statements commit together or not at all; endTransaction rolls back unless
        // setTransactionSuccessful was reached.
        dbObj.beginTransaction();
        try {
            for (int queryIndex = 0; queryIndex < resourceQueries.length; queryIndex++) {
                // params must have an Object[] entry at the same index as each query, even if
                // empty; a shorter array throws ArrayIndexOutOfBoundsException.
                SQLiteStatement statement = dbObj.compileStatement(resourceQueries[queryIndex]);

                // bind the positional parameters
                this.bindParams(statement, (Object[]) params[queryIndex]);

                statement.execute();
                statement.close();
            }

            dbObj.setTransactionSuccessful();
        } catch (SQLiteDatabaseCorruptException exception) {
            // Closes or deletes the corrupt file before rethrowing, so the next getDB call opens a
            // fresh database.
            this.onCorruption(dbObj);
            throw (exception);
        } finally {
            dbObj.endTransaction();
        }
    }

    /**
     * Purges all the content of the sync store.
     *
     * @throws Exception
     */
    @Override
    public void purge() throws Exception {

        // bump up the generation of the database to ensure any components that were relying on old data from it will know they've changed
        this.incrementDBGeneration();

        // The generation is bumped before any drop, so holders of old data see a change even if
        // the drop fails.
        SQLiteDatabase dbObj = this.getDB();

        dbObj.beginTransaction();
        try {
            // drop tables
            for (Object tableDropStatement : this.getTableDropStatements()) {
                // Tables are dropped before indices; the drop statements run inside one
                // transaction.
                dbObj.execSQL((String) tableDropStatement);
            }

            // drop indices
            for (Object indexDropStatement : this.getDropIndexStatements()) {
                dbObj.execSQL((String) indexDropStatement);
            }

            dbObj.setTransactionSuccessful();

            // Delete all binary files in cache
            String cachePath = SyncStoreManager.getManager().getSyncFileStore().getFileCacheFolderPath();
            // The cached binary files are deleted after the transaction is marked successful, but
            // before endTransaction commits it.
            File folderToDelete = new File(cachePath);
            this.recursiveDeleteDirectory(folderToDelete);
        } catch (SQLiteDatabaseCorruptException exception) {
            this.onCorruption(dbObj);
            throw (exception);
        } finally {
            dbObj.endTransaction();

            // Always closed and cleared, even on failure, so the next getDB call reopens the
            // database and rechecks its version.
            dbObj.close();
            this.db = null;
        }
    }

    /**
     * Binds the positional (question-mark) parameters in the statement.
     *
     * @param statement  The pre-compiled statement to bind on.
     * @param parameters The parameter values to bind on.
     */
    private void bindParams(SQLiteStatement statement, final Object[] parameters) {

        for (int parameterIndex = 0; parameterIndex < parameters.length; parameterIndex++) {

            final Object parameter = parameters[parameterIndex];

            // Null
            if (parameter == null) {
                // SQLite bind positions are 1-based, so array index 0 binds to the first question
                // mark.
                statement.bindNull(parameterIndex + 1);
                continue;
            }

            final Class parameterType = parameter.getClass();

            // String
            if (parameterType == String.class) {
                statement.bindString(parameterIndex + 1, (String) parameter);
            }
            // Integer
            else if (parameterType == int.class || parameterType == Integer.class) {
                // Integers and longs both bind as SQLite integers; getValue chooses the Java width
                // on read.
                statement.bindLong(parameterIndex + 1, ((Integer) parameter).intValue());
            }
            // Long
            else if (parameterType == long.class || parameterType == Long.class) {
                statement.bindLong(parameterIndex + 1, ((Long) parameter).longValue());
            }
            // Boolean
            else if (parameterType == boolean.class || parameterType == Boolean.class) {
                long value = (((Boolean) parameter).booleanValue() ? 1 : 0);

                statement.bindLong(parameterIndex + 1, value);
            }
            // Date
            else if (parameterType == Date.class) {
                // Dates are written as epoch milliseconds, matching the Date branch of getValue.
                long value = ((Date) parameter).getTime();
                statement.bindLong(parameterIndex + 1, value);
            }
            // Else error
            else {
                // Any other type aborts the binding; inside executeUpdates this rolls back the
                // whole batch.
                throw (new SQLiteException("Unexpected type passed in to write to the database: " + parameterType));
            }
        }
    }

    /**
     * Creates the database table structure and indexes.
     *
     * @param dbObj The database object to operate on.
     */
    private void createDatabaseSchema(SQLiteDatabase dbObj) {

        // Structure is created in a single transaction.
        dbObj.beginTransaction();
        try {

            // Create the tables
            for (Object tableCreateQueryString : this.getTableCreateStatements()) {
                // These run on every open, not only the first, so the create statements must
                // tolerate tables and indexes that already exist.
                dbObj.execSQL((String) tableCreateQueryString);
            }

            // Create the indexes
            for (Object indexCreateQueryString : this.getCreateIndexStatements()) {
                dbObj.execSQL((String) indexCreateQueryString);
            }

            dbObj.setTransactionSuccessful();

            if (Logger.isLoaggable(1)) {
                Logger.info(TAG, "Database schema creation finished");
            }
        } catch (SQLiteDatabaseCorruptException exception) {
            this.onCorruption(dbObj);
            throw (exception);
        } finally {
            dbObj.endTransaction();
        }
    }


    /**
     * Contructs the database path to use. If in MCSMode (in an SDK process), return a
     * sub-folder path for the mobile backend this app is currently working against.
     *
     * @return The database path for this application.
     * @throws SQLiteException if unable to create the DB folder
     */
    private String getDBPath() throws SQLiteException {

        // Example result: app folder plus "/SyncCache", or in MCS mode ".../SyncCache/<backend
        // name>/<backend version>", giving each backend version its own database.
        String dbFolderPath = Platform.getInstance().getAppFolderPath() + "/" + STORAGE_AREA;
        if (Platform.getInstance().isInMCSMode()) {
            // add mobile backend specific path
            dbFolderPath += "/" + Platform.getInstance().getMBEName() + "/" + Platform.getInstance().getMBEVersion();
        }

        // check the DB folder exists, create it otherwise
        File dbFolder = new File(dbFolderPath);

        if (!dbFolder.isDirectory()) {
            // The return value of mkdirs is ignored; the second isDirectory check below decides
            // success, also covering a folder made by someone else meanwhile.
            dbFolder.mkdirs();
        }

        if (!dbFolder.isDirectory()) {
            if (Logger.isLoaggable(2)) {
                Logger.error(TAG, "Unable to create the SyncCache in " + dbFolderPath);
            }
            throw new SQLiteException("Unable to create the SyncCache in " + dbFolderPath);
        }
        return dbFolderPath;
    }

    /**
     * Gets the database to operate on, opening it if needed.
     *
     * @return The SQLite database object to operate on.
     * @throws SQLiteException
     */
    private SQLiteDatabase getDB() throws SQLiteException {

        // construct the database path
        String dbPath = this.getDBPath() + "/" + DATABASE_NAME;

        // A closed or read-only handle is discarded here so a writable one is opened below.
        if (this.db != null) {
            // null the current db if its closed, likely from a catastrophic error
            if (!this.db.isOpen()) {
                this.db = null;
            } else if (this.db.isReadOnly()) {
                // null the current db if its read-only, likely from lost write permissions
                this.db.close();
                this.db = null;
            }
        }

        SQLiteDatabase localDb = this.db;

        try {

            // Each pass either assigns localDb or throws, so the loop body runs at most once.
            while (localDb == null) {

                try {
                    localDb = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.CREATE_IF_NECESSARY);

                    // Any version other than DATABASE_VERSION, including a new empty file, leads
                    // to purge then schema creation, so all stored data is dropped.
                    if (this.getDbUserVersion() != DATABASE_VERSION) {
                        //
                        // initialize or reinitialize to the current version.
                        //
                        // We could do this more gracefully than purge by detecting the version of the schema we're upgrading from, then just
                        // upgrading the schema.
                        //
                        this.setDbUserVersion(DATABASE_VERSION);

                        // if it wasn't previously initialize, this is a no-op, if it was, it removes the current set of tables
                        this.purge();

                        // The schema is rebuilt after purge has dropped the old tables.
                        this.createDatabaseSchema(localDb);
                    } else {
                        // just ensure all the schema exists
                        this.createDatabaseSchema(localDb);

                        // With a matching version, the schema is recreated only where missing and
                        // the version is written again.
                        this.setDbUserVersion(DATABASE_VERSION);
                    }

                    if (Logger.isLoaggable(1)) {
                        Logger.info(TAG, "Opened SyncCache database version: " + DATABASE_VERSION + " in " + dbPath);
                    }
                } catch (SQLiteDatabaseCorruptException exception) {
                    // Corruption has been detected, close or delete the underlying DB file
                    if (localDb != null) {
                        this.onCorruption(localDb);
                    }
                    // onCorruption has already closed or deleted it, so the finally block must not
                    // close it again.
                    localDb = null; // clear the local db so it isn't closed again

                    throw new SQLiteException(exception.getMessage());
                } catch (Exception exception) {
                    if (Logger.isLoaggable(2)) {
                        Logger.error(TAG, "Exception opening the database!", exception);
                    }

                    throw new SQLiteException(exception.getMessage());
                }
            }

            // set the local db as our shared db.
            this.db = localDb;
            // null it so we don't close it.
            localDb = null;
        } finally {
            // if we still have a localdb, close the one we created and didn't use.
            if (localDb != null && localDb != this.db) {
                // Only closes a connection opened here that was not handed to this.db.
                localDb.close();
            }
        }
        return (this.db);
    }

    /**
     * Closes the database.
     */
    public void close() {

        // db is only cleared when it was open; a closed handle is left for getDB to discard.
        if (this.db != null) {
            if (this.db.isOpen()) {
                this.db.close();
                this.db = null;
            }
        }
    }

    /**
     * Called when corruption is detected on this database connection. May not be able to open the
     * connection as if it's corrupt, we may need to just delete it.
     *
     * @param dbObj database that's corrupt
     */
    public void onCorruption(SQLiteDatabase dbObj) {

        if (Logger.isLoaggable(2)) {
            Logger.error(TAG, "Database at " + dbObj.getPath() + " is corrupt!");
        }


        // A closed corrupt database is deleted; an open one is deleted only if closing it throws,
        // otherwise the file is kept.
        if (!dbObj.isOpen()) {
            // it's not open, so we can't do anything, delete it...
            // WARNING: we lose all the data here, but it's corrupt
            this.deleteDatabaseFile(dbObj.getPath());
        } else {
            try {
                // first, try to close it.
                dbObj.close();
            } catch (SQLiteException exception) {
                // if we get an exception on close, the database is unusable, remove it from the file system
                // WARNING: we lose all the data here, but it's corrupt
                this.deleteDatabaseFile(dbObj.getPath());
            }
        }
    }

    /**
     * Deletes the database file from the file system.
     *
     * @param fileName the database file to delete
     */
    private void deleteDatabaseFile(String fileName) {
        if (Logger.isLoaggable(1)) {
            Logger.info(TAG, "Deleting the database file: " + fileName);
        }

        try {
            File file = new File(fileName);
            // The boolean result of delete is ignored; only exceptions are logged.
            file.delete();
        } catch (Exception exception) {
            if (Logger.isLoaggable(2)) {
                Logger.error(TAG, "Failed to delete database file, exception: ", exception);
            }
        }
    }

    /**
     * Current database version. Raising it makes the next open purge every table and rebuild the
     * schema.
     */
    private static final int DATABASE_VERSION = 10;
    private static final String DATABASE_NAME = "SyncCache.db";
    // folder holding the database
    private static final String STORAGE_AREA = "SyncCache";

    // the tag for this class
    private static final String TAG = SQLiteSyncStore.class.getName().substring(SQLiteSyncStore.class.getPackage().getName().length() + 1);

    // database connection
    private SQLiteDatabase db; // the database this store operates on
}
