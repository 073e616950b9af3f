/*
 * Maps DTO classes to SQLite tables by reflection: the concrete DAO's generic type argument names
 * the DTO class, and that class's public, non-static fields without the Transient annotation
 * become the columns. Reads go through query and the private get, which build objects from cursor
 * rows and follow DTO-typed fields and DTO lists into other DAOs. A per-call save cache map, keyed
 * by class, is shared through the whole graph so each row is built only once. Saves recurse the
 * same way: referenced objects are saved first, then this row is inserted or updated, then queued
 * children are saved. Most public reads and saves hold a global lock and go through an
 * application-wide cache that keeps one instance per class and id. Async variants run on
 * AsyncTask's serial executor and broadcast an intent when they finish.
 */
package com.tordaro.blue.database;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;

import com.tordaro.blue.TordaroApplication;
import com.tordaro.blue.util.ZLog;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * This is a Data Access Object Mapper, high level class to do the database operations.
 * It uses reflection on the fields of the child DTO to build the SQL table and to map rows to objects and back.
 *
 * <T extends DataTransferObject> sets up a template specification of the child DTO in the abstract class
 */
public abstract class DataAccessObject<T extends DataTransferObject> {
    /**
     * createDatabaseCreationSQL gives this column PRIMARY KEY ASC AUTOINCREMENT, and query reads
     * it from every row, so every SELECT run through query must include it.
     */
    public static final String COLUMN_ID                        = "_id";             // name of ID column in all tables
    /**
     * Example: a field named core whose type is a DataTransferObject subclass gets the column
     * core_id, unless its DTOFieldDefinition names another column.
     */
    public static final String COLUMN_FOREIGN_KEY_ID_SUFFIX     = COLUMN_ID;         // if a DTO has a PK in the table, save the column as DTO_name + "_id"
    public static final String COLUMN_FLAG_DELETED              = "deleted";         // name of deleted flag column in all tables
    public static final String COLUMN_REQUEST_DELETE            = "requestDelete";   // name of request deletion column in tables that are synced to server
    public static final String COLUMN_REQUEST_INSERT            = "requestInsert";   // name of request insertion column in tables that are synced to server
    public static final String COLUMN_REQUEST_UPDATE 		  	= "requestUpdate"; 	 // name of request update column in tables that are synced to server
    /**
     * Holds each task from when scheduleAsyncTask starts it until its onPostExecute removes it. A
     * concurrent queue is used because tasks are added on the calling thread and removed on the
     * main thread.
     */
    private Queue<AsyncOperationTask> mAsyncOperationTaskQueue;
    /**
     * getFullClassName sets this to "DAO<full DTO class name>", and every getLogTag call sets it
     * to the DAO's simple class name, so the tag in log lines depends on which ran last.
     */
    private String TAG      = "DAO<>";
    /**
     * Filled once by getPersistentFields, with id first and the rest sorted by name, and never
     * rebuilt for the life of this DAO.
     */
    private List<Field> mDTOFields;				    // a list of all DTO class fields - used for saving and restoring DTO from and to SQL
    private List<DataAccessObject> mDataAccessObjectCache;
    private String mFullClassName;		            // the full class name of the child DTO's class (namespace + class name)
    private String mTableName;				        // the table name of the table that the child DTO will be stored in
    /**
     * Stays null when the class cannot be loaded, and getDTOClass then tries again on its next
     * call.
     */
    private Class mDTOClass;						// the class of the child DTO (used when instantiating new objects)

    /**
     * Subclasses must extend this class directly with a concrete DTO class as the type argument,
     * because getFullClassName casts the generic superclass to ParameterizedType and reads its
     * first argument.
     */
    protected DataAccessObject() {
        /*
         * These are pre-operations for all inheriting classes
        */
        this.mDataAccessObjectCache = new ArrayList<DataAccessObject>();
        this.mAsyncOperationTaskQueue = new ConcurrentLinkedQueue<AsyncOperationTask>();

        /*
         * Just instantiate these so we can be simply certain that they can be retrieved for later use
         */
        this.getFullClassName();
        // getTableName already loads the DTO class through getDTOClass, so the next call only
        // returns the cached value.
        this.getTableName();
        this.getDTOClass();
    }

    public List<T> getAll(int offset, int limit) {
        synchronized (DataAccessObjectGlobalLock.getInstance()) {
            // No ORDER BY is given, so pages follow whatever order SQLite returns: with offset 20
            // and limit 10 the result holds rows 21 through 30 of that order. Each call builds new
            // objects and never consults DataAccessObjectCache.
            return this.query("SELECT * FROM " + this.getTableName() + " LIMIT " + limit + " OFFSET " + offset);
        }
    }

    public List<T> getAll() {
    	synchronized (DataAccessObjectGlobalLock.getInstance()) {
    		// Every row becomes a fresh object; the application cache is neither read nor filled
    		// here.
    		return this.query("SELECT * FROM " + this.getTableName());
    	}
    }
    
    /**
     * This is the retrieval step of the branch and bound algorithm, with the ability to specify objects that have already been retrieved
     */
    public List<T> getAll(Map<Class<? extends DataTransferObject>, List<? extends DataTransferObject>> pSaveCache) {
    	// Rows whose id pSaveCache already lists under this DTO class come back as those same
    	// objects. Every object built here is added to pSaveCache, so the caller's map grows with
    	// the call.
    	synchronized (DataAccessObjectGlobalLock.getInstance()) {
    		return this.query("SELECT * FROM " + this.getTableName(), pSaveCache);
    	}
    }

    public List<T> getAllNeedingSync() {
    	synchronized (DataAccessObjectGlobalLock.getInstance()) {
    		// Matches rows where any of the three request columns holds 1; Boolean fields are
    		// written as 1 or 0, so a true value in any one of them selects the row.
    		return this.query("SELECT * FROM " + this.getTableName() + " WHERE (" + COLUMN_REQUEST_INSERT + "=1 OR " + COLUMN_REQUEST_DELETE + "=1 OR " + COLUMN_REQUEST_UPDATE + "=1)");
    	}
    }
    
    public List<T> getAllNotDeleted() {
    	synchronized (DataAccessObjectGlobalLock.getInstance()) {
    		// Rows whose deleted column is NULL are not returned, because NULL=0 is not true in
    		// SQL.
    		return this.query("SELECT * FROM " + this.getTableName() + " WHERE " + COLUMN_FLAG_DELETED + "=0");
    	}
    }

    protected String getLogTag() {
        // Overwrites the shared TAG field, so later log lines from methods that use TAG directly
        // also switch to the DAO's simple class name.
        this.TAG = this.getClass().getSimpleName();
        return this.TAG;
    }

    protected String getAllForIonTypeQuery(String selectedIonType) {
        // escape single quotes so the value cannot break out of the SQL string literal
        String escapedIonType = selectedIonType == null ? null : selectedIonType.replace("'", "''");
        // getColumnName resolves the column of a field named ionType, or ionType_id when that
        // field is a DTO reference. The doubled quotes turn a value such as a'b into 'a''b' inside
        // the SQL.
        return "SELECT * FROM " + this.getTableName() + " WHERE " + getColumnName("ionType") + " = '" + escapedIonType + "'";
    }

    /**
     * Get a specific DTO. First, we check the DataAccessObjectCache. If the object is not found in the cache, then we retrieve from the database and insert into cache
     */
    public T get(Long id) {
        // Lookup runs in order: application cache first, then the database with an empty save
        // cache. Only the top-level object read from the database is added to the application
        // cache; nested objects loaded with it are not. Repeated calls for the same id then return
        // the same instance until it is flushed, removed or replaced.
        synchronized (DataAccessObjectGlobalLock.getInstance()) {
            T pDTO = (T)DataAccessObjectCache.getInstance().get(getDTOClass(), id);
            if (pDTO == null) {
                pDTO = this.get(id, new HashMap<Class<? extends DataTransferObject>, List<? extends DataTransferObject>>());
                if (pDTO != null) {
                    DataAccessObjectCache.getInstance().put(pDTO);
                }
            }
            return pDTO;
        }
    }

    /**
     * This pulls a fresh copy of the object from the database, bypassing the DataAccessObjectCache
     */
    public T refresh(T pDTO) {
        synchronized (DataAccessObjectGlobalLock.getInstance()) {
            // Neither reads nor updates DataAccessObjectCache. The result is a new instance, or
            // null when the row is gone, and the cached instance stays as it was.
            return this.get(pDTO.id, new HashMap<Class<? extends DataTransferObject>, List<? extends DataTransferObject>>());
        }
    }

    public boolean save(T pDTO) {
        synchronized (DataAccessObjectGlobalLock.getInstance()) {
            // doSave takes the same global lock again; Java monitors are reentrant, so this nested
            // acquire does not block.
            boolean b = this.doSave(pDTO);

            if (b) {
                // The broadcast carries the object as an extra in both outcomes and is sent on the
                // thread that called save.
                this.sendObjectBroadcast("com.tordaro.blueACTION_DATABASE_SAVED", pDTO);
            } else {
                this.sendObjectBroadcast("com.tordaro.blueACTION_DATABASE_SAVE_UNSUCCESSFUL", pDTO);
            }

            return b;
        }
    }

    public void saveAsync(T pDTO) {
        // The cast selects this overload over the Intent one, since a bare null would match both.
        this.saveAsync(pDTO, (OnAsyncComplete) null);
    }

    public void saveAsync(final T dto, OnAsyncComplete callback) {
        ZLog.INFO(TAG, "Ned: Save async");

        AsyncOperationRunnable<T> saveOperation = new AsyncOperationRunnable<T>() {
            public boolean run(T dto) {
                // Runs on the AsyncTask worker thread, so the lock that doSave takes is what keeps
                // it apart from synchronous reads and saves.
                return doSave(dto);
            }
        };

        // The broadcast posted after the task always uses the saved action, whatever doSave
        // returned; only the callback receives the success flag.
        Runnable broadcastOperation = new Runnable() {
            @Override
            public void run() {
                sendObjectBroadcast("com.tordaro.blueACTION_DATABASE_SAVED", dto);
            }
        };

        this.scheduleAsyncTask(saveOperation, broadcastOperation, callback, dto);
    }
    
    /**
	 * Asynchronously save this object, then send off the given intent once the operation has finished
	 */
    public void saveAsync(final T dto, final Intent postOperationIntent) {
        ZLog.INFO(TAG, "Ned: Save async");

        AsyncOperationRunnable<T> saveOperation = new AsyncOperationRunnable<T>() {
            public boolean run(T dto) {
                return doSave(dto);
            }
        };

        Runnable broadcastOperation = new Runnable() {
            @Override
            public void run() {
                // A null intent sends nothing, because sendObjectBroadcast(Intent) ignores null.
                // This variant passes no callback.
                sendObjectBroadcast(postOperationIntent);
            }
        };

        this.scheduleAsyncTask(saveOperation, broadcastOperation, null, dto);
    }

    private boolean doSave(T dto) {
        synchronized (DataAccessObjectGlobalLock.getInstance()) {
            // A new save cache for each top-level save means that cycle detection and duplicate-id
            // checks cover only this one object graph. Afterwards the object is put into the
            // application cache even when the save failed. After an insert it carries its new id,
            // so it replaces any cached object with that id.
            boolean b = this.save(dto, new HashMap<Class<? extends DataTransferObject>, List<? extends DataTransferObject>>());
            // TODO : may need to create a new dto here and populate with the retrieved data and then put it in the cache?
            DataAccessObjectCache.getInstance().put(dto);
            return b;
        }
    }

    private void scheduleAsyncTask(AsyncOperationRunnable asyncOperation, Runnable postOperation, OnAsyncComplete callback, T dto) {
        // SERIAL_EXECUTOR is shared by every AsyncTask in the process, so async operations from
        // all DAOs run one after another in the order they were scheduled.
        AsyncOperationTask task = new AsyncOperationTask(asyncOperation, postOperation, callback);
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new DataTransferObject[]{dto});
        // The task is added to the queue after it has started, and its onPostExecute removes it
        // again.
        this.mAsyncOperationTaskQueue.add(task);
    }

    public void createTable(SQLiteDatabase db, int schemaVersion) throws SQLException {
        ZLog.DEBUG(this.getLogTag(), "Creating SQL database table '" + this.getTableName() + "' in '" + db.toString() + "'");
        // This is a plain CREATE TABLE without IF NOT EXISTS, so SQLite throws when the table
        // already exists; upgradeTable relies on catching that.
        db.execSQL(this.createDatabaseCreationSQL(schemaVersion));
    }


    public List<String> createDatabaseUpgradeSQL(int schemaVersion, List<String> updateStatements) {
        ZLog.VERBOSE(getLogTag(), "createDatabaseUpgradeSQL called");
        // Only fields added exactly at schemaVersion produce statements. With @AddedSince(5) and
        // schemaVersion 5, a field is absent at 4 and present at 5, so one ALTER TABLE ... ADD
        // COLUMN is emitted. Fields without the annotation are present at both versions and are
        // skipped. An upgrade across several versions therefore needs one call per version.
        int previousVersion = schemaVersion - 1;
        StringBuilder newColumnCreationString = new StringBuilder(15000);
        // The return values are discarded; these calls only fill the lazy caches.
        getFullClassName();
        getTableName();
        Class dtoClass = getDTOClass();
        List<Field> fieldList = getPersistentFields();

        if (fieldList != null && dtoClass != null) {
            for (Field field : fieldList) {
                boolean fieldExistedBeforeUpgrade = isPresentInSchemaVersion(field, previousVersion);
                boolean fieldWillExistAfterUpgrade = isPresentInSchemaVersion(field, schemaVersion);

                if (isDTOField(dtoClass, field)) {
                    if(!fieldExistedBeforeUpgrade && fieldWillExistAfterUpgrade) {
                        // create new column creation string
                        newColumnCreationString.append("ALTER TABLE ");
                        newColumnCreationString.append(getTableName());
                        newColumnCreationString.append(" ADD COLUMN ");
                        String columnName = this.getColumnNameForField(field);
                        newColumnCreationString.append(columnName);
                        newColumnCreationString.append(" ");
                        String columnType = this.getColumnTypeForField(field).name();
                        newColumnCreationString.append(columnType);
                        // The definition comes from DTOFieldDefinition: its columnConstraint, or
                        // else DEFAULT plus its defaultValue. A Long field total with defaultValue
                        // 0 yields "ALTER TABLE Acquisition ADD COLUMN total INTEGER DEFAULT 0".
                        String columnDefinition = this.getColumnDefinitionForField(field);
                        if (columnDefinition != null) {
                            newColumnCreationString.append(" ");
                            newColumnCreationString.append(columnDefinition);
                        }
                        updateStatements.add(newColumnCreationString.toString());
                        // Resetting the builder after each statement keeps statements from being
                        // run together.
                        newColumnCreationString.setLength(0);
                    }
                } else {
                    ZLog.ERROR(TAG, "createDatabaseUpgradeSQL(): field '" + field.getName() + "' is not a part of dto '" + dtoClass + "'");
                }
            }
        } else {
            ZLog.ERROR(TAG, "createDatabaseUpgradeSQL(): could not find fields or class (fields = " + fieldList + ", class = " + dtoClass);
            newColumnCreationString.setLength(0);
        }

        return updateStatements;
    }


    public void upgradeTable(SQLiteDatabase database, int schemaVersion) {
        // Statements are computed before the table is touched. If the table does not exist yet,
        // the CREATE below builds it with every column present at schemaVersion; the ALTER
        // statements then fail on duplicate columns and are only logged. If the table exists, the
        // CREATE fails and the ALTER statements add the new columns.
        List<String> columnCreationStrings = this.createDatabaseUpgradeSQL(schemaVersion, new ArrayList<String>());

        try {
            this.createTable(database, schemaVersion);
        }
        catch (SQLException e) {
            ZLog.WARNING(TAG, "upgradeTable(): could not CREATE table before upgrade because " + e);
        }

        // Each statement has its own try, so one failing column does not stop the rest.
        for (String upgradeColumn : columnCreationStrings) {

            try {
                database.execSQL(upgradeColumn);
                ZLog.INFO(TAG, "upgradeTable(): statement '" + upgradeColumn + "' with schema " + schemaVersion + " successfully executed");
            }
            catch (SQLException e) {
                ZLog.ERROR(TAG, "upgradeTable(): could not execute statement '" + upgradeColumn + "' - " + e);
            }
            catch (Exception e) {
                ZLog.ERROR(TAG, "upgradeTable(): could not execute statement '" + upgradeColumn + "' - " + e);
            }
        }
    }

    // Debugging helper: logs whether each column of the DTO exists in its table
    public void showLogTableFields(SQLiteDatabase database, int schemaVersion) {
        // Builds one line per persistent field saying true or false, then logs the whole report as
        // a single warning.
        String tableInformation = "";
        List<Field> fieldList = getPersistentFields();
        for (Field field : fieldList) {
            tableInformation += "Does '" + getColumnNameForField(field) + "' already exist? ";
            tableInformation += this.existsColumnInTable(database, this.getTableName(), this.getColumnNameForField(field));
            tableInformation += "\n";
        }
        ZLog.WARNING(TAG, "showLogTableFields(): table = '" + getTableName() + "' with schema " + schemaVersion + ".\n" + tableInformation);
    }

    private boolean existsColumnInTable(SQLiteDatabase database, String tableName, String columnToCheck) {
        Cursor fakeCursor = null;
        try {
            // A LIMIT 0 query returns no rows, but its cursor still lists the table's column
            // names, which is all getColumnIndex needs; it returns -1 for an absent column. A
            // missing table throws, the error is logged, and the method returns false.
            fakeCursor = database.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
            int columnIndex = fakeCursor.getColumnIndex(columnToCheck);
            if (columnIndex != -1) {
                return true;
            }
        }
        catch (Exception e) {
            ZLog.ERROR(TAG, "existsColumnInTable(): When checking whether a column exists in the table, an error occurred: " + e.getMessage());
        }
        finally {
            if (fakeCursor != null) {
                fakeCursor.close();
            }
        }
        return false;
    }

    public void dropTable(SQLiteDatabase db) {
        ZLog.DEBUG(this.getLogTag(), "Dropping SQL database table '" + this.getTableName() + "' in '" + db.toString() + "'");
        // IF EXISTS makes the drop a no-op for a table that was never created.
        db.execSQL("DROP TABLE IF EXISTS " + this.getTableName());
    }

    public void logContentValues(ContentValues values) {
        for (Map.Entry<String, Object> pair : values.valueSet()) {
            String key = pair.getKey();
            Object value = pair.getValue();
            // Byte arrays are logged only by size, for example [512 bytes], and a null value
            // prints as null.
            ZLog.DEBUG("save", "\t" + key + " = " + (value instanceof byte[] ? "[" + ((byte[]) value).length + " bytes]" : (value != null ? value.toString() : null)));
        }
    }

    /**
     * Get the full class name (namespace + class name) of the child DTO class
     * This uses reflection on the generic type argument of the DAO
     */
    protected String getFullClassName() {
        if (this.mFullClassName == null) {
            // For a DAO declared as extends DataAccessObject<com.x.AcquisitionDTO>, the type
            // argument's toString is "class com.x.AcquisitionDTO". substring(6) drops the six
            // characters of "class " and leaves the full name.
            ParameterizedType pt = (ParameterizedType) getClass().getGenericSuperclass();
            Type type = pt.getActualTypeArguments()[0];
            this.mFullClassName = type.toString().substring(6);

            this.TAG = "DAO<" + this.mFullClassName + ">";
        }
        return this.mFullClassName;
    }

    /**
     * This gets the class name of the child (i.e. AcquisitionDTO)
     */
    private String getClassName() {
        // Example: com.x.AcquisitionDTO becomes AcquisitionDTO. A name without a dot is kept
        // whole, because lastIndexOf returns -1 and the substring starts at 0.
        String className = this.getFullClassName();
        // Strip namespace
        className = className.substring(className.lastIndexOf(".") + 1);
        return className;
    }

    /**
     * This gets the name of the table to be used in the SQL database (i.e. Acquisition)
     * First check class annotation, and use the table name as it is declared
     * Second, strips the "DTO" / "DataTransferObject" suffix from the class name
     */
    protected String getTableName() {
        if (this.mTableName == null) {
            // A non-empty tableName on the DTO's @DAO annotation is used as is; otherwise the name
            // is derived from the simple class name below.
            Annotation myAnnotation = this.getDTOClass().getAnnotation(DAO.class);
            if (myAnnotation != null) {
                DAO daoAnnotation = (DAO) myAnnotation;
                String tableName = daoAnnotation.tableName();
                if (tableName != null && !tableName.isEmpty()) {
                    this.mTableName = tableName;
                }
            }
            if (this.mTableName == null) {
                String table = this.getClassName();

                // Both suffix checks ignore case: AcquisitionDTO and AcquisitionDto both become
                // Acquisition, and FooDataTransferObject becomes Foo.
                if (table.toUpperCase().endsWith("DTO")) {
                    table = table.substring(0, (table.length() - "DTO".length()));
                }

                if (table.toUpperCase().endsWith("DATATRANSFEROBJECT")) {
                    table = table.substring(0, (table.length() - "DATATRANSFEROBJECT".length()));
                }

                this.mTableName = table;
            }
        }
        return this.mTableName;
    }

    /**
     * This gets the class of the DTO of the specified DAO
     * Template classes are erased when compiled to Java byte code
     * Therefore, the class is loaded by the name taken from the generic superclass
     */
    protected Class getDTOClass() {
        if (this.mDTOClass == null) {
            // The class is loaded by name through the DAO's own class loader. On failure the error
            // is logged and null is returned.
            try {
                ClassLoader cl = this.getClass().getClassLoader();
                this.mDTOClass = cl.loadClass(this.getFullClassName());
            } catch (ClassNotFoundException e) {
                ZLog.ERROR(this.getLogTag(), "Can't load class '" + this.getFullClassName() + "'");
            }
        }
        return this.mDTOClass;
    }

    protected boolean isTransientField(Field field) {
        // Only the Transient annotation is checked here, not the Java transient modifier.
        Transient transientAnnotation = field.getAnnotation(Transient.class);
        if (transientAnnotation != null) {
            return true;
        }
        return false;
    }

    protected String getDefaultForField(Field field) {
    	// defaultValue takes precedence. Otherwise the first word after "DEFAULT " in the
    	// constraint is taken, so "NOT NULL DEFAULT 0" yields 0. Without the annotation, or when
    	// neither attribute holds a default, the result is null. getFieldValueAsText uses this
    	// value for null fields.
    	DTOFieldDefinition fieldDefinition = field.getAnnotation(DTOFieldDefinition.class);

    	String defaultValue = null;
    	if (fieldDefinition != null) {
    		if (!fieldDefinition.defaultValue().isEmpty()) {
    			defaultValue = fieldDefinition.defaultValue().trim();
    		}
    		else if (fieldDefinition.columnConstraint().contains("DEFAULT ")) {
    			defaultValue = fieldDefinition.columnConstraint().split("DEFAULT ")[1].split(" ")[0];
    		}
    	}

    	return defaultValue;
    }

    /**
     * This returns true if the specified field is declared in the DTO or in DataTransferObject itself,
     * and is neither transient nor static
     */
    protected boolean isDTOField(Class dtoClass, Field field) {
        // Fields declared on an intermediate superclass are excluded: for FooDTO extends BaseDTO
        // extends DataTransferObject, only fields of FooDTO and of DataTransferObject count.
        return (field.getDeclaringClass().equals(dtoClass) || field.getDeclaringClass().equals(DataTransferObject.class)) && !isTransientField(field) && !Modifier.isStatic(field.getModifiers());
    }

    /**
     *	This returns the list of fields in the child DTO class
     */
    protected List<Field> getPersistentFields() {
        if (mDTOFields == null) {
            // Class.getFields returns only public fields, inherited ones included, in no
            // guaranteed order. The sort puts id first and the rest by name, which keeps column
            // order stable and lets extractDTOFromRow register an object before it follows
            // references.
            Field[] fields = getDTOClass().getFields();
            Arrays.sort(fields, new Comparator<Field>() {
                @Override
                public int compare(Field lhs, Field rhs) {
                    if (lhs.getName().equals("id"))
                        return -1;
                    if (rhs.getName().equals("id"))
                        return 1;
                    return lhs.getName().compareTo(rhs.getName());
                }
            });
            this.mDTOFields = new ArrayList<Field>(fields.length);

            List<Field> inheritedList = Arrays.asList(fields);
            for (Field field : inheritedList) {
                if (isDTOField(this.getDTOClass(), field)) {
                    // Primitive fields are skipped because extractDTOFromRow sets a field to null
                    // for a NULL column and save writes NULL for a null field, and only boxed
                    // types can hold null.
                    if (field.getType().isPrimitive()) {
                        ZLog.ERROR(this.getLogTag(), "getPersistentFields(): Discovered primitive type in DataTransferObject: '" + this.getClassName() + "." + field.getName() + "'; the object version must be used");
                    } else {
                        this.mDTOFields.add(field);
                    }
                }
            }
        }
        return this.mDTOFields;
    }

    protected boolean isFieldADataTransferObject(Field field) {
        // Walks the superclass chain of the field's declared type, so a field declared with an
        // interface type does not count.
        return this.isSubClassOf(field.getType(), DataTransferObject.class);
    }

    /**
     *	This returns the column name which should be used for a specified field
     */
    protected String getColumnNameForField(Field field) {
        // Example: id becomes _id, and a DTO-typed field core becomes core_id. A non-empty
        // columnName in DTOFieldDefinition replaces either result.
        String columnName = field.getName();

        if (columnName.equals("id")) {
            columnName = COLUMN_ID;
        } else if (this.isFieldADataTransferObject(field)) {
            columnName += COLUMN_FOREIGN_KEY_ID_SUFFIX;
        }

        DTOFieldDefinition fieldDefinition = field.getAnnotation(DTOFieldDefinition.class);
        if (fieldDefinition != null) {
            if (!fieldDefinition.columnName().isEmpty()) {
                columnName = fieldDefinition.columnName().trim();
            }
        }

        return columnName;
    }

    /**
     * Retrieve column name starting with "name"
     */
    public String getColumnName(String name){
    	// startsWith is only a prefilter. The column must equal name, or name plus _id for a
    	// DTO-typed field, so getColumnName("core") finds core_id but not coreTemp. Returns null
    	// when no field matches.
    	for (Field field : this.getPersistentFields()) {
    		String fieldName = getColumnNameForField(field);
    		if (fieldName.startsWith(name)){
        		if (fieldName.equals(name) ||
        			this.isFieldADataTransferObject(field) && fieldName.equals(name + COLUMN_FOREIGN_KEY_ID_SUFFIX))
    		        return fieldName;
    		}
    	}
    	return null;
    }

    protected String getColumnDefinitionForField(Field field) {
    	DTOFieldDefinition fieldDefinition = field.getAnnotation(DTOFieldDefinition.class);

    	// columnConstraint takes precedence; otherwise a defaultValue of 0 becomes "DEFAULT 0". A
    	// null result means nothing is appended to the column in the generated SQL.
    	String definition = null;
    	if (fieldDefinition != null) {
    		if (!fieldDefinition.columnConstraint().isEmpty()) {
    			definition = fieldDefinition.columnConstraint().trim();
    		}
    		else if (!fieldDefinition.defaultValue().isEmpty()) {
    			definition = "DEFAULT " + fieldDefinition.defaultValue().trim();
    		}
    	}

    	return definition;
    }

    public DataTransferObject getWithCoreSpecification(SpecificationCoreDTO pSpecificationCoreDTO) {
        // Runs without the global lock and returns the first row in SQLite's order, or null when
        // no row references the given core id.
        String coreColumn = this.getColumnName("core");
        List<T> objects = this.query("SELECT * FROM " + this.getTableName() + " WHERE " + coreColumn + " = " + pSpecificationCoreDTO.id);
        return objects.isEmpty() ? null : objects.get(0);
    }

    /**
     * The constant names are written into the SQL as column types through name().
     */
    private enum FieldType {
        BLOB,		// forms a BLOB type
        INTEGER,	// forms an INTEGER type
        REAL,		// forms a REAL type
        TEXT 	    // forms a TEXT type
    }

    /**
     *	This returns the SQL column type for a specified field
     */
    protected FieldType getColumnTypeForField(Field field) {
        // Types not listed below, such as byte[] or a list of DTOs, get BLOB. Boolean, Date and
        // DTO references get INTEGER, holding 1/0, epoch milliseconds and the referenced id. save
        // never writes a list-of-DTO column, so it stays NULL and extractDTOFromRow rebuilds the
        // list from the child table.
        FieldType fieldType = FieldType.BLOB;

        if (field.getType().equals(Integer.class) || field.getType().equals(Long.class) || field.getType().equals(Boolean.class) || field.getType().equals(Date.class) || this.isFieldADataTransferObject(field)) {
            fieldType = FieldType.INTEGER;
        } else if (field.getType().equals(Float.class) || field.getType().equals(Double.class)) {
            fieldType = FieldType.REAL;
        } else if (field.getType().equals(String.class)) {
            fieldType = FieldType.TEXT;
        }

        return fieldType;
    }

    boolean isPresentInSchemaVersion(Field field, int schemaVersion) {
        // A field counts as present unless its AddedSince value is greater than schemaVersion:
        // with value 5 it is absent at 4 and present at 5 and 6.
        boolean schemaPresent = true;

        AddedSince myAnnotation = field.getAnnotation(AddedSince.class);

        // if add since information is not available, we need to assume that the field will always be present
        if (myAnnotation != null) {
            AddedSince addedVersion = myAnnotation;
            int minimumDatabaseVersion = addedVersion.value();

            if(minimumDatabaseVersion > schemaVersion) {
                schemaPresent = false;
            }
        }

        return schemaPresent;
    }

    /**
     * This returns the SQL table creation string for this child DTO class when the SQL database is created
     * First, iterate through the DTO fields
     * Second, append the column name based on the type as defined in the getColumnTypeForField method
     * Third, append the PRIMARY KEY
     */
    public String createDatabaseCreationSQL(int schemaVersion) {
        ZLog.VERBOSE(getLogTag(), "createDatabaseCreationSQL called");

        // Example result for a DTO with an id and a String field name: "CREATE TABLE Acquisition
        // (\n_id INTEGER PRIMARY KEY ASC AUTOINCREMENT,\nname TEXT\n)".
        StringBuilder sqlBuilder = new StringBuilder(10000);

        getFullClassName();
        String tableName = getTableName();

        sqlBuilder.append("CREATE TABLE ");
        sqlBuilder.append(tableName);
        sqlBuilder.append(" (");
        Class dtoClass = getDTOClass();
        List<Field> persistentFields = getPersistentFields();
        if (persistentFields != null && dtoClass != null) {
            for (Field field : persistentFields) {
                if (isDTOField(dtoClass, field)) {
                    if (isPresentInSchemaVersion(field, schemaVersion)) {
                        String columnType = this.getColumnTypeForField(field).name();
                        String columnName = this.getColumnNameForField(field);
                        // The _id column always gets the primary key clause, so any
                        // DTOFieldDefinition on id is ignored here. SQLite accepts AUTOINCREMENT
                        // only on an INTEGER primary key, which is the type a Long id maps to.
                        String columnDefault = columnName.equals(COLUMN_ID) ? "PRIMARY KEY ASC AUTOINCREMENT" : this.getColumnDefinitionForField(field);
                        sqlBuilder.append("\n");
                        sqlBuilder.append(columnName);
                        sqlBuilder.append(" ");
                        sqlBuilder.append(columnType);
                        if (columnDefault != null) {
                            sqlBuilder.append(" ");
                            sqlBuilder.append(columnDefault);
                        }
                        sqlBuilder.append(",");
                    }
                }
            }
            // Removes the comma left after the last column.
            this.stripLastComma(sqlBuilder);
            sqlBuilder.append("\n)");
        } else {
            // With no class or no field list, the result is an empty string.
            sqlBuilder.setLength(0);
        }

        String creationString = sqlBuilder.toString();
        ZLog.DEBUG(this.getLogTag(), "create SQL = " + creationString);
        return sqlBuilder.toString();
    }

    protected void stripLastComma(StringBuilder sqlBuilder) {
        if (sqlBuilder.charAt(sqlBuilder.length() - 1) == ',') {
            sqlBuilder.setLength(sqlBuilder.length() - 1);
        }
    }

    private String createRetrieveSingleRowSQL(Long id) {
        StringBuilder builder = new StringBuilder(1000);
        builder.append("SELECT * FROM ");
        builder.append(this.getTableName());
        builder.append(" WHERE ");
        builder.append(COLUMN_ID);
        builder.append("=");
        // A null id is appended as null, giving _id=null, which matches no row.
        builder.append(id);
        return builder.toString();
    }

    private Cursor searchById(SQLiteDatabase db, Long id) {
        String sql = this.createRetrieveSingleRowSQL(id);
        Cursor cursor = db.rawQuery(sql, null);
        // The caller owns the returned cursor and must close it.
        ZLog.VERBOSE(this.getLogTag(), "SQLiteDatabase(): Cursor for query '" + sql + "' returned " + cursor.getCount() + " rows");

        return cursor;
    }

    /**
     * Runs the query and maps every returned row to a DTO, reusing objects already present in the save cache
     */
    @SuppressWarnings("unchecked")
    protected List<T> query(String sql, Map<Class<? extends DataTransferObject>, List<? extends DataTransferObject>> pSaveCache) {
        List<T> pDTOCollection = new ArrayList<T>(0);
        if (pSaveCache == null) {
            // A null map is replaced, so a call without a cache still shares objects and stops
            // cycles within its own rows.
            pSaveCache = new HashMap<Class<? extends DataTransferObject>, List<? extends DataTransferObject>>();
        }

        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        Cursor cursor = null;
        // Each row's _id is first looked up in pSaveCache under this DTO class. Only rows not yet
        // built there get a new instance, which extractDTOFromRow enters into the cache as soon as
        // it reads the id. On a reflection or state error, the rows built so far are returned.
        try {
            cursor = db.rawQuery(sql, null);

            Long id = null; // Retrieve DAO from cache before extraction
            pDTOCollection = new ArrayList<T>(cursor.getCount());
            while (cursor.moveToNext()) {
                Class dtoClass = this.getDTOClass();
                // Every SELECT passed in must include _id.
                id = cursor.getLong(cursor.getColumnIndex(COLUMN_ID));
                T pDTO = (T) getDTOFromCache(dtoClass, id, pSaveCache);
                if (pDTO == null) {
            	    // The DTO class needs a public no-argument constructor.
            	    pDTO = (T) this.getDTOClass().newInstance();
                    this.extractDTOFromRow(pDTO, cursor, pSaveCache);
                }

                pDTOCollection.add(pDTO);
            }
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            ZLog.ERROR(TAG, "CapTester database operation (most likely Upload of Rows) has caused an issue with the normal App's DTO operation. Will this be a problem with testing turned off?");

            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return pDTOCollection;
    }

    protected List<T> query(String sql) {
        // A fresh save cache per call, so objects are shared only within this one result.
        return this.query(sql, null);
    }

    private T get(Long id, Map<Class<? extends DataTransferObject>, List<? extends DataTransferObject>> pSaveCache) {
        // Called both by the public get and by other DAO instances while they load nested
        // references; Java grants private access per class, not per instance. pSaveCache is
        // checked first, so an object already built in this graph is returned instead of being
        // read again. Returns null when no row has the id.
        ZLog.INFO(TAG, "get()");
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();

        Cursor cursor = null;
        T pDTO = null;

        // Are we retrieving a branch and bound graph?
        @SuppressWarnings("unchecked")
        T retrievedDTO = (T) getDTOFromCache(this.getDTOClass(), id, pSaveCache);

        try {
            if (retrievedDTO == null) {
                cursor = searchById(db, id);

                if (cursor.moveToFirst()) {
                    pDTO = (T) this.getDTOClass().newInstance();
                    this.extractDTOFromRow(pDTO, cursor, pSaveCache);
                }
            }
            else {
                pDTO = retrievedDTO;
            }
        } catch (InstantiationException e) {
            ZLog.ERROR(this.getLogTag(), "", e);
        } catch (IllegalAccessException e) {
            ZLog.ERROR(this.getLogTag(), "", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return pDTO;
    }

    /**
     * Retrieve the DAO for a DTO class, first from the loaded list and otherwise through the @DAO annotation of the class.
     */
    private DataAccessObject getDataAccessObjectForClass(Class<?> classType) {
        DataAccessObject classObject = null;
        // Compares each listed DAO's generic type argument with the wanted DTO class.
        for (DataAccessObject dao : mDataAccessObjectCache) {
            ParameterizedType pt = (ParameterizedType) dao.getClass().getGenericSuperclass();
            if (pt.getActualTypeArguments()[0].equals(classType)) {
                classObject = dao;
                break;
            }
        }

        if (classObject == null) {
            // Otherwise the DTO class's @DAO annotation names the DAO class, whose static
            // getInstance is invoked by reflection with a null receiver. Without the annotation,
            // or on a reflection failure, the result is null.
            DAO myAnnotation = classType.getAnnotation(DAO.class);
            if (myAnnotation != null) {
                DAO daoAnnotation = myAnnotation;
                Class<?> daoClass = daoAnnotation.value();
                try {
                    Method method = daoClass.getMethod("getInstance");
                    classObject = (DataAccessObject) method.invoke(null);
                } catch (IllegalAccessException e) {
                    ZLog.ERROR(this.getLogTag(), "Couldn't instantiate DAO class " + daoClass.getName(), e);
                } catch (NoSuchMethodException e) {
                    ZLog.ERROR(this.getLogTag(), "DAO child class must implement getInstance() singleton: " + daoClass.getName(), e);
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }
        return classObject;
    }

    private void extractDTOFromRow(T pDTO, Cursor cursor, Map<Class<? extends DataTransferObject>, List<? extends DataTransferObject>> pSaveCache) throws IllegalAccessException {
        // Fields run in sorted order, so the Long id is read first and the object enters
        // pSaveCache before any reference is followed. A nested object that points back to this
        // row then finds it there, which ends the recursion on cycles.
        for (Field field : this.getPersistentFields()) {
            if (isDTOField(this.getDTOClass(), field)) {
                String columnName = this.getColumnNameForField(field);
                int columnIndex = cursor.getColumnIndex(columnName);

                // When the row has no such column, for example before an upgrade added it, the
                // field keeps its constructor value.
                if (-1 < columnIndex) {
                    if (!cursor.isNull(columnIndex)) {
                        if (field.getType().equals(Integer.class)) {
                            field.set(pDTO, cursor.getInt(columnIndex));
                        } else if (field.getType().equals(Long.class)) {
                            field.set(pDTO, cursor.getLong(columnIndex));

                            if (field.getName().equals("id")) {
                                ZLog.DEBUG(getLogTag(), "extractDTOFromRow(): Retrieved dto with id = " + pDTO.id + ", adding to cache");
                                DataTransferObject result = getDTOFromCache(this.getDTOClass(), pDTO.id, pSaveCache);
                                if (result == null) {
                                    addDTOToCache(this.getDTOClass(), pDTO, pSaveCache);
                                }
                            }
                        } else if (field.getType().equals(Boolean.class)) {
                            // Any stored value other than 1 reads as false, so 2 becomes false.
                            field.set(pDTO, (cursor.getInt(columnIndex) == 1 ? Boolean.TRUE : Boolean.FALSE));
                        } else if (field.getType().equals(Float.class)) {
                            field.set(pDTO, cursor.getFloat(columnIndex));
                        } else if (field.getType().equals(Double.class)) {
                            field.set(pDTO, cursor.getDouble(columnIndex));
                        } else if (field.getType().equals(Date.class)) {
                            // Epoch milliseconds, the same form save writes with Date.getTime.
                            field.set(pDTO, new Date(cursor.getLong(columnIndex)));
                        } else if (field.getType().equals(String.class)) {
                            field.set(pDTO, cursor.getString(columnIndex));
                        } else if (this.isFieldADataTransferObject(field)) {
                        	Long innerId = cursor.getLong(columnIndex);
                        	// A stored -1 is treated as no reference and leaves the field
                        	// untouched.
                        	if (innerId != null && -1 != innerId){
                        		DataTransferObject pInnerDTO = getDTOFromCache(field.getType(), innerId, pSaveCache);
                        		if (pInnerDTO == null) {
	                        		DataAccessObject pInnerDAO = getDataAccessObjectForClass(field.getType());
	                                // The referenced DAO loads the object with the same
	                                // pSaveCache, so the whole graph is built around one shared
	                                // map. Nested objects are not added to the application cache.
	                                pInnerDTO = pInnerDAO.get(innerId, pSaveCache);
	                                field.set(pDTO, pInnerDTO);
                        		}
                        		else {
                        			field.set(pDTO, pInnerDTO);
                        		}
                        	}
                        } else if (this.isFieldAListOfDataTransferObjects(field)) {
                        	// For a list field with a non-NULL column, the list is still loaded
                        	// from the child table; the stored value itself is not read.
                        	List<DataTransferObject> theBranch = this.getCompositeDTOCollection(pDTO, field, pSaveCache);
                            field.set(pDTO, theBranch);
                        } else {
                            ZLog.ERROR(this.getLogTag(), "extractDTOFromRow(): Unrecognised field subCategory for '" + field.getName() + "', can't extract from Cursor");
                        }
                    } else if (this.isFieldAListOfDataTransferObjects(field)) {
                    	// The usual path for list fields, since save never writes their column.
                    	List<DataTransferObject> theBranch = this.getCompositeDTOCollection(pDTO, field, pSaveCache);
                        field.set(pDTO, theBranch);
                    } else {
                        // A NULL column overwrites any value the constructor set.
                        field.set(pDTO, null);
                    }
                } else {
                    ZLog.ERROR(TAG, "extractDTOFromRow(): Column was not found in database row for field " + columnName);
                }
            }
        }
    }
    
    private static DataTransferObject getDTOFromCache(Class pPrimaryKeyDTO, Long innerId, Map<Class<? extends DataTransferObject>, List<? extends DataTransferObject>> pSaveCache) {
        // Scans the list stored under this exact class key; entries with a null id never match.
        if (pSaveCache.containsKey(pPrimaryKeyDTO)) {
            List<? extends DataTransferObject> pSaveItemsList = pSaveCache.get(pPrimaryKeyDTO);
            
            for (DataTransferObject pDTO : pSaveItemsList) {
            	if (pDTO.id != null && pDTO.id.equals(innerId)) {
            		return pDTO;
            	}
            }
        }
        
        return null;
    }
    
    private static void addDTOToCache(Class<? extends DataTransferObject> pPrimaryKeyDTO, DataTransferObject dto, Map<Class<? extends DataTransferObject>, List<? extends DataTransferObject>> pSaveCache) {
    	// The list is read under the object's runtime class, but a new list is stored under
    	// pPrimaryKeyDTO. The callers pass the DAO's DTO class or the runtime class, and the two
    	// are the same when the object is exactly of the DAO's DTO type.
    	Class dtoClass = getClass(dto);
    	
    	List<DataTransferObject> pSaveItemsList = (List<DataTransferObject>) pSaveCache.get(dtoClass);
        if (pSaveItemsList == null) {
        	pSaveItemsList = new ArrayList<DataTransferObject>();
        	pSaveCache.put(pPrimaryKeyDTO, pSaveItemsList);
        }
        
    	pSaveItemsList.add(dto);
    }
    
	private static Class<? extends DataTransferObject> getClass(DataTransferObject dto) {
    	// Returns the runtime class typed as a DataTransferObject subclass, so it can key the
    	// cache maps without casts.
    	return dto.getClass();
    }
    
    @SuppressWarnings("unchecked")
	private List<DataTransferObject> getCompositeDTOCollection(T pDTO, Field field, Map<Class<? extends DataTransferObject>, List<? extends DataTransferObject>> pSaveCache) {
		// Example: a parent with id 7 has a field List<ChildDTO>, and ChildDTO has a field
		// ParentDTO parent; the children are then read with "SELECT * FROM Child WHERE parent_id =
		// 7". The list's type argument must be a class.
		ParameterizedType theComplexType = ((ParameterizedType) field.getGenericType());
		Type theInnerListType = theComplexType.getActualTypeArguments()[0];
		DataAccessObject pInnerDAO = getDataAccessObjectForClass((Class<?>) theInnerListType);
		
		String categoryId = pInnerDAO.getColumnNameForDTO(this.getDTOClass());
        
        // The parent enters pSaveCache before its children load, so each child's reference back to
        // the parent resolves to this same instance instead of reading the parent again.
        addDTOToCache(getClass(pDTO), pDTO, pSaveCache);
        
        List<DataTransferObject> theBranch = pInnerDAO.query("SELECT * FROM " + pInnerDAO.getTableName() + " WHERE " + categoryId + " = " + pDTO.id, pSaveCache);
        if (theBranch == null) {
        	theBranch = new ArrayList<DataTransferObject>(10);
        }
        
        return theBranch;
	}
    
    private String getColumnNameForDTO(Class<? extends DataTransferObject> dtoClass) {
    	// The first persistent field whose declared type equals dtoClass wins; the result is null
    	// when no field references that class.
    	for (Field field : this.getPersistentFields()) {
    		if (field.getType().equals(dtoClass)) {
    			return this.getColumnNameForField(field);
    		}
    	}
    	return null;
    }
    
    /**
     * Add this pDTO's mapping id to prevent against infinite recursion(either a loop, or too many levels)
     */
    private void addToSaveCache(DataTransferObject pDTO, Map<Class<? extends DataTransferObject>, List<? extends DataTransferObject>> pSaveCache) {
    	// Entries are keyed by runtime class and hold the objects themselves. save checks them at
    	// its start, so it does not visit the same instance twice.
    	List<DataTransferObject> pSaveItemsList = (List<DataTransferObject>) pSaveCache.get(getClass(pDTO));
        if (pSaveItemsList == null) {
            pSaveItemsList = new ArrayList<DataTransferObject>();
            pSaveCache.put(this.getClass(pDTO), pSaveItemsList);
        }
        pSaveItemsList.add(pDTO);
    }

    private boolean isInstanceInSaveCache(DataTransferObject pDTO, Map<Class<? extends DataTransferObject>, List<? extends DataTransferObject>> pSaveCache) {
        // Compares by identity, so another object with the same id does not count here.
        List<? extends DataTransferObject> pSaveItemsList = pSaveCache.get(getClass(pDTO));
        if (pSaveItemsList != null) {
            for (DataTransferObject dto : pSaveItemsList) {
                if (dto == pDTO) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isDTOInSaveCache(DataTransferObject pDTO, Map<Class<? extends DataTransferObject>, List<? extends DataTransferObject>> pSaveCache) {
        // True when the save cache holds a different instance with the same non-null id; save then
        // skips writing this one.
        List<? extends DataTransferObject> pSaveItemsList = pSaveCache.get(getClass(pDTO));
        if (pSaveItemsList != null) {
            for (DataTransferObject dto : pSaveItemsList) {
                if (dto != pDTO && dto.id != null && dto.id.equals(pDTO.id)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean save(T dto, Map<Class<? extends DataTransferObject>, List<? extends DataTransferObject>> pSaveCache) {
        // Saves in three stages. First, referenced DTOs are saved, so their ids can be stored in
        // this row. Then this row is updated if it has an id, or inserted if it does not. Last,
        // objects queued in persistAfterMap, such as list children, are saved so they can store
        // this row's id. Returns true only when the update changed exactly one row or the insert
        // succeeded.
        boolean isSaved = false;
        // The DTO is entered into the save cache before its fields are visited, so a reference
        // back to this same instance ends the recursion here.
        if (this.isInstanceInSaveCache(dto, pSaveCache)) {
            return isSaved;
        }
        this.addToSaveCache(dto, pSaveCache);

        try {
            List<Field> persistentFields = this.getPersistentFields();
            ContentValues values = new ContentValues();

            //Used in case of circular reference
            Map<DataAccessObject, List<DataTransferObject>> persistAfterMap = new HashMap<DataAccessObject, List<DataTransferObject>>();
    	
    		for (Field field : persistentFields) {
    			// Is this one of the DTO fields?
                if (isDTOField(this.getDTOClass(), field) && !field.getName().equals("id")) {
                    Object objectValue = field.get(dto);
                    String columnName = this.getColumnNameForField(field);
                    if (objectValue == null) {
                        // A null field writes NULL, so saving clears that column.
                        values.putNull(columnName);
                    } else if (objectValue instanceof Boolean) {
                        values.put(columnName, (Boolean) objectValue);
                    } else if (objectValue instanceof Byte) {
                        values.put(columnName, (Byte) objectValue);
                    } else if (objectValue instanceof Date) {
                        // Stored as epoch milliseconds, which extractDTOFromRow turns back into a
                        // Date.
                        values.put(columnName, ((Date) objectValue).getTime());
                    } else if (objectValue instanceof Float) {
                        values.put(columnName, (Float) objectValue);
                    } else if (objectValue instanceof Double) {
                        values.put(columnName, (Double) objectValue);
                    } else if (objectValue instanceof Integer) {
                        values.put(columnName, (Integer) objectValue);
                    } else if (objectValue instanceof Long) {
                        values.put(columnName, (Long) objectValue);
                    } else if (objectValue instanceof Short) {
                        values.put(columnName, (Short) objectValue);
                    } else if (objectValue instanceof byte[]) {
                        values.put(columnName, (byte[]) objectValue);
                    } else if (this.isFieldADataTransferObject(field)) {
                    	// This adds the sub-object as whole to the cache when saving a complex object, so the graph saving can be branch and bound
                    	DataTransferObject pDataTransferObject = (DataTransferObject) objectValue;
                    	
                    	// The referenced object is saved first, so a new one has an id before that
                    	// id is copied into this row. If it is already in the save cache, its save
                    	// returns at once, and a referenced object with no id is stored as NULL.
                    	DataAccessObject childDAO = getDataAccessObjectForClass(getClass(pDataTransferObject));
                    	if (childDAO == null) {
	                        ZLog.ERROR(getLogTag(), "     Cannot instantiate DataAccessObject for " + getClass(pDataTransferObject).getName() + " is it annotated with @DAO ?");
                    	}
                    	else {
	                        ZLog.DEBUG(getLogTag(), "     About to save inner DAO - " + childDAO.getClass().getSimpleName());
	                        childDAO.save(pDataTransferObject, pSaveCache);
                    	}

                        values.put(columnName, pDataTransferObject.id);

                        //If this field is of the same type as the current DTO then it means we have a circular reference
                        if (field.getType().equals(this.getDTOClass())) {
                            ZLog.DEBUG(this.getLogTag(), "     " + "This object links back to use, so we need to re-save it once we have the id");

                            List<DataTransferObject> persistAfterList = persistAfterMap.get(childDAO);
                            if (persistAfterList == null) {
                                ZLog.DEBUG(this.getLogTag(), "     " + "Creating subDTO list");
                                persistAfterList = new ArrayList<DataTransferObject>();
                                ZLog.DEBUG(this.getLogTag(), "     " + "Putting subDTOList into the persistAfter map");
                                persistAfterMap.put(childDAO, persistAfterList);
                            }

                            ZLog.DEBUG(this.getLogTag(), "     " + "About to try finding subDTO in Persist-After list");
                            boolean subDTOHasBeenFound = false;
                            for (DataTransferObject subDTO : persistAfterList) {
                                ZLog.DEBUG(this.getLogTag(), "     " + "Current subDTO is " + subDTO.getClass().getSimpleName());
                                if ((subDTO.id != null && pDataTransferObject.id != null) && (subDTO.id.equals(pDataTransferObject.id))) {
                                    subDTOHasBeenFound = true;
                                    ZLog.DEBUG(this.getLogTag(), "     " + "Current subDTO is HAS BEEN FOUND in PersistAfter list");
                                    break;
                                }

                                ZLog.WARNING(this.getLogTag(), "     " + "Current subDTO has NOT BEEN FOUND in PersistAfter list...");
                            }
                            if (!subDTOHasBeenFound) {
                                ZLog.WARNING(this.getLogTag(), "     " + "Adding subDTO to subDTOList, seeing as it was NOT found in PersistAfter list");
                                persistAfterList.add(pDataTransferObject);
                            } else {
                                ZLog.DEBUG(this.getLogTag(), "     " + "Current subDTO was found in PersistAfter list. Doing nothing");
                            }
                        }
                    } else if (isFieldAListOfDataTransferObjects(field)) {
                        ZLog.DEBUG(this.getLogTag(), "     " + "This field is a list of DTOs");

                        // The elements are copied into a new list, so the queue does not hold the
                        // DTO's own collection.
                        List<DataTransferObject> persistAfterList = new ArrayList<DataTransferObject>((Collection<DataTransferObject>) objectValue);
                        ZLog.DEBUG(this.getLogTag(), "     " + "Created new persist after list");
                        if (!persistAfterList.isEmpty()) {
                            ZLog.ERROR(this.getLogTag(), "     " + "persistAfterList is NOT EMPTY");

                            // The DAO is chosen from the first element's runtime class and used
                            // for every element.
                            DataAccessObject childDAO = getDataAccessObjectForClass(getClass(persistAfterList.get(0)));

                            boolean anyParentFieldSet = false;
                            for (DataTransferObject childDTO : persistAfterList) {
                                // setFieldValueForDTO points each child's parent-typed fields at
                                // this object. The list is queued only when the child class has
                                // such a field, so the children can store this row's id once it
                                // exists.
                                if (childDAO.setFieldValueForDTO(childDTO, dto)) anyParentFieldSet = true;
                            }
                            if (anyParentFieldSet) {
                                persistAfterMap.put(childDAO, persistAfterList);
                            } else {
                                persistAfterMap.remove(childDAO);
                            }
                        } else {
                            ZLog.DEBUG(this.getLogTag(), "     " + "persistAfter list (that was newly created!) is empty!!");
                        }
                    } else {
                        // Any other value is stored as its toString; for example, a List<String>
                        // holding a and b is stored as "[a, b]".
                        String stringValue = objectValue.toString();
                        values.put(columnName, stringValue);
                        ZLog.DEBUG(this.getLogTag(), "     Putting value '" + stringValue + "' in as String");
                    }
                }
            }
            SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
            ZLog.DEBUG(this.getLogTag(), "      db = " + db + ", open = " + db.isOpen());

            if (db != null) {
                try {
                	// The save cache is keyed by class and id, so another instance with an id
                	// already saved in this graph is not written twice. This instance itself was
                	// entered at the top of the method and does not count here.
                	if (!isDTOInSaveCache(dto, pSaveCache)){
                		// This pDTO has not been saved to the DB yet
                		ZLog.DEBUG(this.getLogTag(), "     " + "DTO " + dto + " is NOT in SaveCache");
                    		
                		if (dto.id != null) {
                			ZLog.DEBUG(this.getLogTag(), "     " + "Updating ContentValues into " + this.getTableName() + " because dto.id (" + dto.id + ") exists:\n\t");
                        	this.logContentValues(values);
                        	ZLog.DEBUG(this.getLogTag(), "\n");
                        
                        	// The number of changed rows decides the result: 1 means saved, while
                        	// 0 means no row has that id, and nothing is inserted instead.
                        	int updated = db.update(this.getTableName(), values, COLUMN_ID + "=" + dto.id, new String[]{});
                        	
                        	if (updated == 1) {
                        		isSaved = true;
                        		ZLog.DEBUG(this.getLogTag(), "     " + "Update operation returned 1 row - GOOD");
                        	}
                        	else if (updated < 1 || updated > 1) {
                        		ZLog.WARNING(this.getLogTag(), "     " + "Update operation returned " + updated + " rows - BAD");
                            }
                    	} else {
                    		ZLog.DEBUG(this.getLogTag(), "     " + "Inserting ContentValues into " + this.getTableName() + " because dto.id does NOT exist:\n\t");
                    		this.logContentValues(values);
                        	ZLog.DEBUG(this.getLogTag(), "     " + "\n");
                        
                        	// SQLiteDatabase.insert returns -1 on failure: the id stays null and the
                        	// save is reported as failed.
                        	long rowId = db.insert(this.getTableName(), null, values);
                        	dto.id = rowId == -1 ? null : rowId;
                        	ZLog.DEBUG(this.getLogTag(), "     " + "Was insert into DB a success?");
                        
                        	if (dto.id == null) {
                        		ZLog.WARNING(this.getLogTag(), "     " + "NO!!!!");
                        	}
                        	else {
                        		isSaved = true;
                        		ZLog.DEBUG(this.getLogTag(), "     " + "Yes!");
                        	}
                    	}
                    	
                    	ZLog.DEBUG(this.getLogTag(), "     savedByMe = " + isSaved);
                    	// It was entered into the save cache at the top of the method, so the
                    	// persist-after saves below that reach it through its back-reference stop there.
                        
                        //If there is a composite DTO where DTOs point to each other, we should start by filling up the DTOs other than the current DTO, then finally re-save this one
                        if (!persistAfterMap.isEmpty()) {
                            ZLog.DEBUG(this.getLogTag(), "     " + "persistAfterMap is NOT empty");

                            for (DataAccessObject nextDAO : persistAfterMap.keySet()) {
                                ZLog.DEBUG(this.getLogTag(), "     persistAfterMap - nextDAO = " + nextDAO);

                                List<DataTransferObject> persistList = persistAfterMap.get(nextDAO);
                                for (DataTransferObject nextDTO : persistList) {
                                    ZLog.DEBUG(this.getLogTag(), "     persistAfterMap - nextDAO about to save this DTO - " + nextDTO);

                                    nextDAO.save(nextDTO, pSaveCache);
                                }
                            }
                        }
                	}
                	else {
                		// This pDTO has already been saved to the DB
                		ZLog.DEBUG(this.getLogTag(), "     " + "This DTO is already in the saveCache - ignoring");
                	}
                	
                }
                catch (Exception e) {
                    // Database errors are printed and swallowed; isSaved keeps whatever value it
                    // had.
                    e.printStackTrace();
                }
            } 
            else {
            	ZLog.ERROR(this.getLogTag(), "     " + "SQLiteDatabase is null!!");
            }
        } 
        catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    	catch (Exception e) {
    		e.printStackTrace();
    	}

        ZLog.DEBUG(this.getLogTag(), "     savedByMe?? is " + isSaved);
        return isSaved;
    }

    /**
     * This is used to set objects/list children parent fields as the parent object
     */
    private boolean setFieldValueForDTO(DataTransferObject subObject, T dto) {
        // Runs on the child's DAO. Every persistent field whose declared type equals the parent's
        // runtime class, such as a ParentDTO parent field, is set to the parent. Returns true when
        // at least one such field exists, even if setting it failed.
        boolean parentFieldFound = false;

        for (Field field : this.getPersistentFields()) {
            if (field.getType().equals(this.getClass(dto))) {
                parentFieldFound = true;
                try {
                    field.set(subObject, dto);
                } catch (IllegalAccessException e) {
                    ZLog.ERROR(this.getLogTag(), "Field '" + field.getName() + "' is not accessible, make it public", e);
                }
            }
        }

        return parentFieldFound;
    }

    /**
     * This returns true if the specified derivedType is the specified baseType class or a child of it
     */
    private boolean isSubClassOf(Class derivedType, Class baseType) {
        // Only the superclass chain is followed; interfaces are not considered.
        Class subclass = derivedType;
        while (subclass != null) {
            if (subclass.equals(baseType)) {
                return true;
            } else {
                subclass = subclass.getSuperclass();
            }
        }

        return false;
    }

    private boolean isCollection(Class type) {
        // visit interfaces
        Class subclass = type;
        // Only the interfaces each class declares directly are compared. List finds Collection
        // among its own interfaces, and ArrayList finds it on AbstractCollection, two superclasses
        // up.
        while (subclass != null) {
            Class[] interfaces = subclass.getInterfaces();
            for (Class implementedInterface : interfaces) {
                if (implementedInterface.equals(Collection.class)) {
                    return true;
                }
            }
            subclass = subclass.getSuperclass();
        }
        return false;
    }

    /**
     * Use reflection to determine whether the specified field is a list of DataTransferObjects
     */
    private boolean isFieldAListOfDataTransferObjects(Field field) {
        if (this.isCollection(field.getType())) {
            // The field must be declared with a type argument that is a class, such as
            // List<ChildDTO>.
            ParameterizedType theComplexType = (ParameterizedType) field.getGenericType();
            Type theInnerListType = theComplexType.getActualTypeArguments()[0];

            return (this.isSubClassOf((Class) theInnerListType, DataTransferObject.class));
        } else {
            return false;
        }
    }

    /**
     * This is a shared method that gets the specified field's value as text
     */
    private String getFieldValueAsText(T dto, Field field) throws IllegalAccessException {
        // Renders a value as SQL literal text. A null value becomes the field's default, or NULL
        // if there is none; a Boolean true becomes 1, and a Date its epoch milliseconds. A String
        // is wrapped in single quotes, and other types, DTO references included, yield an empty
        // string.
        String valueString = "";

        if (field.get(dto) == null) {
        	String defaultValue = getDefaultForField(field);
        	valueString = defaultValue == null ? "NULL" : defaultValue;
        } else if (field.getType().equals(Integer.class) || field.getType().equals(Long.class)) {
            valueString = field.get(dto).toString();
        } else if (field.getType().equals(Boolean.class)) {
            valueString = ((Boolean) field.get(dto)) ? "1" : "0";
        } else if (field.getType().equals(Date.class)) {
            valueString = Long.toString(((Date) field.get(dto)).getTime());
        } else if (field.getType().equals(Float.class)) {
            valueString = Float.toString((Float) field.get(dto));
        } else if (field.getType().equals(Double.class)) {
            valueString = Double.toString((Double) field.get(dto));
        } else if (field.getType().equals(String.class)) {
            valueString = "'" + field.get(dto) + "'";
        }

        return valueString;
    }

    public void deleteAll() {
        // Runs without the global lock and leaves DataAccessObjectCache as it is, so cached
        // objects outlive their rows.
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();

        try {
            db.execSQL("DELETE FROM " + this.getTableName());
        }
        catch (SQLiteException e) {
            ZLog.WARNING(TAG, "deleteAll(): table does not exist? " + e);
        }
    }

    public int count() {
        int count = 0;

        SQLiteDatabase database = DatabaseHelper.getInstance().getWritableDatabase();
        Cursor cursor = null;
        try {
            // Counts by fetching every id and reading the cursor's row count.
            cursor = database.rawQuery("SELECT " + COLUMN_ID + " FROM " + this.getTableName(), null);
            count = cursor.getCount();
        } 
        finally {
            if (cursor != null) { cursor.close(); }
        }

        return count;
    }

    public void deleteAllAsync(OnAsyncComplete callback) {
        ZLog.INFO(TAG, "Ned: Save async");

        AsyncOperationRunnable<T> deleteAllOperation = new AsyncOperationRunnable<T>() {
            public boolean run(T dto) {
                // Reports true whenever deleteAll returns. The callback receives a null DTO,
                // because none is scheduled.
                deleteAll();
                return true;
            }
        };

        Runnable broadcastOperation = new Runnable() {
            @Override
            public void run() {
                sendObjectBroadcast("com.tordaro.blueACTION_DATABASE_DELETED", null);
            }
        };

        this.scheduleAsyncTask(deleteAllOperation, broadcastOperation, callback, null);
    }

    /**
     * The row is deleted without the global lock. On success the object is also removed from the
     * application cache.
     */
    public void delete(T pDTO) {
    	// The row is removed first, and the lock is taken only for the cache removal.
    	boolean isDeleted = this.doDelete(pDTO);
    	
    	if (isDeleted) {
    		synchronized (DataAccessObjectGlobalLock.getInstance()) {
    			DataAccessObjectCache.getInstance().remove(pDTO);
    		}
    		this.sendObjectBroadcast("com.tordaro.blueACTION_DATABASE_DELETED", pDTO);
    	}
    	else {
    		this.sendObjectBroadcast("com.tordaro.blueACTION_DATABASE_DELETED_UNSUCCESSFUL", pDTO);
    	}
    }

    public void deleteAsync(T pDTO) {
        this.deleteAsync(pDTO, null);
    }

    public void deleteAsync(final T dto, OnAsyncComplete callback) {
        ZLog.INFO(TAG, "Ned: Save async");

        AsyncOperationRunnable<T> deleteOperation = new AsyncOperationRunnable<T>() {
            public boolean run(T dto) {
                // delete already broadcasts the deleted or unsuccessful action itself, and the
                // post operation then broadcasts the deleted action again. A successful delete
                // therefore produces two deleted broadcasts, and the runnable reports true either
                // way.
                delete(dto);
                return true;
            }
        };

        Runnable broadcastOperation = new Runnable() {
            @Override
            public void run() {
                sendObjectBroadcast("com.tordaro.blueACTION_DATABASE_DELETED", dto);
            }
        };

        this.scheduleAsyncTask(deleteOperation, broadcastOperation, callback, dto);
    }
    
    private boolean doDelete(T pDTO) {
    	boolean isDeleted = false;
    	
    	SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
    	
    	// Without an id, nothing is sent to the database and the result is false; the id is passed
    	// as a bound argument.
    	if (pDTO.id != null) {
    		isDeleted = db.delete(this.getTableName(), DataAccessObject.COLUMN_ID + "=?", new String[]{pDTO.id.toString()}) > 0;
    	}
    	
    	return isDeleted;
    }

    /**
     * A non-static inner class, so onPostExecute can reach the owning DAO's task queue.
     * doInBackground runs on a worker thread, and onPostExecute on the main thread.
     */
    private class AsyncOperationTask<DTO extends DataTransferObject> extends AsyncTask<DTO, Void, Boolean> {
        private final AsyncOperationRunnable mAsyncOperation;
        private final Runnable mPostOperation;
        private final OnAsyncComplete mPostOpCallback;
        private DTO mDTO = null;

        public AsyncOperationTask(AsyncOperationRunnable asyncOperation, Runnable postOperation, OnAsyncComplete postOperationCallback) {
            this.mAsyncOperation = asyncOperation;
            this.mPostOperation = postOperation;
            this.mPostOpCallback = postOperationCallback;
        }

        protected Boolean doInBackground(DTO... dtos) {
            // scheduleAsyncTask always passes a one-element array, whose element is null for
            // deleteAllAsync.
            if (dtos.length > 0) {
                this.mDTO = dtos[0];
            }

            return this.mAsyncOperation.run(this.mDTO);
        }

        protected void onPostExecute(Boolean success) {
            // Runs in order: the broadcast first, then the callback with the result, then removal
            // of the task from the queue. equals is not overridden, so the match is by identity.
            this.mPostOperation.run();

            if (this.mPostOpCallback != null) {
                this.mPostOpCallback.onComplete(success, this.mDTO);
            }

            Iterator<AsyncOperationTask> iterator = mAsyncOperationTaskQueue.iterator();
            while (iterator.hasNext()) {
                AsyncOperationTask nextTask = iterator.next();
                if (nextTask.equals(this)) {
                    iterator.remove();
                    break;
                }
            }
        }
    }

    interface AsyncOperationRunnable<T extends DataTransferObject> {
        /**
         * Its result becomes the success flag passed to OnAsyncComplete.
         */
        boolean run(T dto);
    }

    /**
     * This listener is called when an asynchronous database operation has finished
     */
    public interface OnAsyncComplete<T extends DataTransferObject> {
        void onComplete(boolean success, T dto);
    }

    private void sendObjectBroadcast(Intent intent) {
        ZLog.INFO(TAG, "sendObjectBroadcast(" + intent + ")");

        // A null intent is ignored; the broadcast goes out through the application context.
        if (intent != null) {
            TordaroApplication.getContext().sendBroadcast(intent);
        }
    }

    private void sendObjectBroadcast(String action, DataTransferObject dto) {
        ZLog.INFO(TAG, "sendObjectBroadcast(" + action + ", " + dto + ")");

        Intent intent = new Intent(action);
        // Without a DTO, the intent carries only the action.
        if (dto != null) {
            intent.putExtra("com.tordaro.blue.extra_object", dto);
        }
        this.sendObjectBroadcast(intent);
    }

    /**
     * This application-wide cache keeps a single live instance of each object per class and id
     */
    public static class DataAccessObjectCache {
        private static DataAccessObjectCache mInstance;
        /**
         * Each class maps to a list that is searched linearly by id. The cache does no locking of
         * its own; DataAccessObject wraps its calls to get, put and remove in the global lock.
         */
        private Map<Class<? extends DataTransferObject>, List<? extends DataTransferObject>> mCacheMap = new HashMap<Class<? extends DataTransferObject>, List<? extends DataTransferObject>>();

        private DataAccessObjectCache() {
        }

        public static synchronized DataAccessObjectCache getInstance() {
            // getInstance is synchronized, so concurrent first calls still create only one
            // instance.
            if (mInstance == null) {
                mInstance = new DataAccessObjectCache();
            }
            return mInstance;
        }

        /**
         * This clears the entire cache
         */
        public void flush() {
            this.mCacheMap.clear();
        }

        /**
         * This clears the cached objects of the specified class
         */
        public void flush(Class<? extends DataTransferObject> dtoClass) {
            // The class entry remains, holding an empty list.
            List list = mCacheMap.get(dtoClass);
            if (list != null) {
                list.clear();
            }
        }

        /**
         * This attempts to retrieve a DTO object from this cache based on a specified id
         */
        @SuppressWarnings("unchecked")
        public <C extends DataTransferObject> C get(Class<C> dtoClass, Long id) {
            // A null id never matches, because entries with a null id are skipped and equals(null)
            // is false.
            if (mCacheMap.containsKey(dtoClass)) {
                List<C> pSaveItemsList = (List<C>) mCacheMap.get(dtoClass);

                for (C dto : pSaveItemsList) {
                    if (dto.id != null && dto.id.equals(id)) {
                        return dto;
                    }
                }
            }

            return null;
        }

        /**
         * This removes the object, and any object with the same DTO id, from the cache
         */
        private void remove(DataTransferObject dto) {
            // Removes every entry that is this same object or shares its non-null id, whereas put
            // replaces only the first match.
            List list = mCacheMap.get(DataAccessObject.getClass(dto));
            if (list != null) {
                Iterator<DataTransferObject> iterator = ((List<DataTransferObject>) list).iterator();
                while (iterator.hasNext()) {
                    DataTransferObject cached = iterator.next();
                    if (cached == dto || (cached.id != null && cached.id.equals(dto.id))) {
                        iterator.remove();
                    }
                }
            }
        }

        /**
         * This puts an object into the cache, replacing any previous object for the same DTO id
         */
        public void put(DataTransferObject dto) {
            // Example: putting one object with id 4 and then another with id 4 leaves only the
            // second. Objects with a null id never match and are appended on every call. Entries
            // are keyed by runtime class, the same key DataAccessObject.get uses when the object
            // is exactly the DAO's DTO type.
            Class dtoClass = DataAccessObject.getClass(dto);

            List list = mCacheMap.get(dtoClass);
            if (list == null) {
                list = new ArrayList<DataTransferObject>();
                mCacheMap.put(dtoClass, list);
            }

            // This code basically replaces the object
            DataTransferObject foundDTO = null;
            for (DataTransferObject objectToSearch : (List<DataTransferObject>) list) {
                if (objectToSearch.id != null && objectToSearch.id.equals(dto.id)) {
                    foundDTO = objectToSearch;
                    break;
                }
            }
            // remove the older object from the cache
            if (foundDTO != null) {
                list.remove(foundDTO);
            }
            // add the object to the cache
            list.add(dto);
        }
    }

}
