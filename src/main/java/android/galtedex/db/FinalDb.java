/*
 * Maps plain Java objects to SQLite rows by reflection. create hands out one store per database
 * path, and each public call first fetches the class's TableInfo (its field-to-column layout,
 * cached for all stores) and then has checkTable make the table if this store has not seen it.
 * Reading goes through query, which turns each cursor row into an entity with toEntity and then
 * calls fillLinks once the cursor is closed. fillLinks runs further queries for ManyToOne and
 * OneToMany fields, reaching query and findById again. The loading map, shared by these nested
 * reads and cleared by findAll, lets them reuse an entity already being read, and the public
 * methods lock the store because loading and checkedTables live across calls.
 */
package android.galtedex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.galtedex.annotation.sqlite.ManyToOne;
import android.galtedex.annotation.sqlite.OneToMany;
import android.galtedex.annotation.sqlite.Table;
import android.galtedex.annotation.sqlite.Transient;
import android.galtedex.table.Id;
import android.galtedex.table.Property;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * A small object store over SQLite: each entity class gets one table, made on first use, with
 * a column for each stored field. The annotations in android.galtedex.annotation.sqlite name
 * the table (Table), the id (Id, else a field named "id" or "_id"), the columns and their
 * defaults (Property), the fields left out (Transient) and the links to other entities
 * (ManyToOne stores the other entity's id; OneToMany is filled on reading from the rows whose
 * manyColumn holds this entity's id). A numeric id is given by the database on save.
 */
public class FinalDb {

	private static final String TAG = "FinalDb";

	/** One store per database file. */
	private static final HashMap<String, FinalDb> daoMap = new HashMap<String, FinalDb>();

	/**
	 * Layouts by entity class, shared by every store and filled lazily by getTableInfo, which
	 * locks on this map.
	 */
	private static final HashMap<Class<?>, TableInfo> tableInfoMap = new HashMap<Class<?>, TableInfo>();

	private final SQLiteDatabase db;

	/**
	 * Tables this store has found or made; checkTable queries sqlite_master only for names not yet
	 * in here.
	 */
	private final HashSet<String> checkedTables = new HashSet<String>();

	/** Entities whose links are being read, by table name and id. */
	private final HashMap<String, Object> loading = new HashMap<String, Object>();

	/**
	 * Opens the database for writing at once; the helper creates no tables, so each table is made
	 * later by checkTable.
	 */
	private FinalDb(Context context, String dbName) {
		db = new SqliteDbHelper(context, dbName).getWritableDatabase();
	}

	/**
	 * The store kept in the database dbName of the application.
	 */
	public static FinalDb create(Context context, String dbName) {
		// Keeping the application context means a cached store never holds an activity. Keying on
		// the absolute path makes two names that resolve to the same file share one store.
		Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		String path = appContext.getDatabasePath(dbName).getAbsolutePath();
		synchronized (daoMap) {
			FinalDb dao = daoMap.get(path);
			// A cached store is replaced when its database has been closed or its file is gone;
			// otherwise the same instance, with its checkedTables set, is returned.
			if (dao == null || !dao.db.isOpen() || !appContext.getDatabasePath(dbName).exists()) {
				dao = new FinalDb(appContext, dbName);
				daoMap.put(path, dao);
			}
			return dao;
		}
	}

	/**
	 * Inserts the entity as a new row. A numeric id that is not set yet is given by the database
	 * and written back into the entity.
	 */
	public synchronized void save(Object entity) {
		TableInfo table = getTableInfo(entity.getClass());
		checkTable(table);
		ContentValues values = new ContentValues();
		Object idValue = table.id.getValue(entity);
		// The id column is left out only for an int or long id that is null or 0, so SQLite's
		// AUTOINCREMENT picks the value; e.g. a Long id of null gets row id 7 and then holds 7.
		// Any other id, including a String one, is written as given.
		boolean autoId = table.isAutoId() && (idValue == null || ((Number) idValue).longValue() == 0);
		if (!autoId) {
			putValue(values, table.id.getColumn(), idValue);
		}
		for (Property property : table.properties) {
			Object value = property.getValue(entity);
			// A default applies only when the field is null, so a primitive field never takes it;
			// the text is converted to the field's type first, e.g. "3" for an Integer field is
			// stored as 3.
			if (value == null && !TextUtils.isEmpty(property.getDefaultValue())) {
				value = Property.convert(property.getDefaultValue(), property.getDataType());
			}
			putValue(values, property.getColumn(), value);
		}
		// Each ManyToOne field is stored as the linked entity's id, read through that entity's own
		// id property, and a null link stores NULL. The linked entity is not saved here, so it
		// must be saved first for its id to be set.
		for (Property property : table.manyToOnes) {
			Object other = property.getValue(entity);
			Object otherId = null;
			if (other != null) {
				otherId = getTableInfo(other.getClass()).id.getValue(other);
			}
			putValue(values, property.getColumn(), otherId);
		}
		// SQLiteDatabase.insert returns -1 on failure, for example a duplicate primary key; the
		// entity is then left unchanged.
		long rowId = db.insert(quote(table.tableName), null, values);
		if (rowId == -1) {
			Log.e(TAG, "save failed: " + entity);
			return;
		}
		if (autoId) {
			// The row id equals the AUTOINCREMENT key, and setValue converts the long to the
			// field's type, e.g. 7L into an int field.
			table.id.setValue(entity, rowId);
		}
	}

	/**
	 * Every stored entity of the class, in the order of their ids.
	 */
	public synchronized <T> List<T> findAll(Class<T> clazz) {
		TableInfo table = getTableInfo(clazz);
		checkTable(table);
		// Drops entries left by a read that an exception stopped, so a new read never returns an
		// object from an earlier one.
		loading.clear();
		return query(clazz, table, null, null);
	}

	/**
	 * Removes the entity's row, found by its id. An entity whose id is not set is not stored, so
	 * nothing is removed.
	 */
	public synchronized void delete(Object entity) {
		TableInfo table = getTableInfo(entity.getClass());
		checkTable(table);
		Object idValue = table.id.getValue(entity);
		if (idValue == null) {
			Log.e(TAG, "delete: the entity has no id " + entity);
			return;
		}
		// The id is matched as a bound argument made by toArg, so a Date or Boolean id is compared
		// in the same encoding putValue stored.
		db.delete(quote(table.tableName), quote(table.id.getColumn()) + " = ?",
				new String[] { toArg(idValue) });
	}

	/**
	 * An entity of this table and id that fillLinks is still filling is returned as is. For
	 * example, reading an Author whose OneToMany lists Books, each with a ManyToOne back to the
	 * Author, puts the Author in loading; each Book's link then resolves to that same Author
	 * instead of reading it again, which would recurse without end.
	 */
	private <T> T findById(Object id, Class<T> clazz) {
		TableInfo table = getTableInfo(clazz);
		checkTable(table);
		Object loaded = loading.get(table.tableName + ":" + toArg(id));
		if (loaded != null) {
			return clazz.cast(loaded);
		}
		List<T> list = query(clazz, table, quote(table.id.getColumn()) + " = ?", new String[] { toArg(id) });
		return list.isEmpty() ? null : list.get(0);
	}

	private <T> List<T> query(Class<T> clazz, TableInfo table, String selection, String[] args) {
		List<T> result = new ArrayList<T>();
		// Rows come ordered by the id column; with a null selection the whole table is read.
		Cursor cursor = db.query(quote(table.tableName), null, selection, args, null, null,
				quote(table.id.getColumn()));
		try {
			while (cursor.moveToNext()) {
				result.add(toEntity(cursor, clazz, table));
			}
		} finally {
			cursor.close();
		}
		// Links are filled only after the cursor is closed, because fillLinks runs its own
		// queries, which may reach this method again.
		for (T entity : result) {
			fillLinks(entity, table);
		}
		return result;
	}

	/**
	 * Only the id and plain columns are set here; ManyToOne and OneToMany fields keep their
	 * constructed values until fillLinks runs.
	 */
	private <T> T toEntity(Cursor cursor, Class<T> clazz, TableInfo table) {
		T entity = newInstance(clazz);
		table.id.setValue(entity, readColumn(cursor, table.id));
		for (Property property : table.properties) {
			property.setValue(entity, readColumn(cursor, property));
		}
		return entity;
	}

	/**
	 * Reads the linked entities once the cursor that found this one is closed.
	 */
	private void fillLinks(Object entity, TableInfo table) {
		// An entity with no links is never put in loading, since no chain of links can lead back
		// to it.
		if (table.manyToOnes.isEmpty() && table.oneToManys.isEmpty()) {
			return;
		}
		Object idValue = table.id.getValue(entity);
		String key = table.tableName + ":" + toArg(idValue);
		// Registered before any link query, so a chain of links leading back to this row finds it
		// through findById; removed once all links are set.
		loading.put(key, entity);
		for (ManyToOneProperty property : table.manyToOnes) {
			// toEntity skipped ManyToOne columns, so the stored link id is read with one more
			// query on this row. It is read as text, which toArg in findById passes on unchanged.
			Cursor cursor = db.query(quote(table.tableName), new String[] { quote(property.getColumn()) },
					quote(table.id.getColumn()) + " = ?", new String[] { toArg(idValue) }, null, null, null);
			Object otherId = null;
			try {
				if (cursor.moveToFirst() && !cursor.isNull(0)) {
					otherId = cursor.getString(0);
				}
			} finally {
				cursor.close();
			}
			if (otherId != null) {
				try {
					// findById returns null when no row has that id, and the field is then set to
					// null.
					property.getField().set(entity, findById(otherId, property.getDataType()));
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		for (OneToManyProperty property : table.oneToManys) {
			// The many side is read from its own table: every row whose manyColumn equals this
			// entity's id, in id order, each with its own links filled. The field gets the list
			// even when it is empty.
			TableInfo many = getTableInfo(property.manyClass);
			checkTable(many);
			List<?> list = query(property.manyClass, many, quote(property.manyColumn) + " = ?",
					new String[] { toArg(idValue) });
			try {
				property.getField().set(entity, list);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		loading.remove(key);
	}

	/**
	 * A column missing from the table or holding NULL gives null, which setValue ignores for
	 * primitive fields. Otherwise the getter follows the column type from Property.sqlType: a
	 * boolean stored as 1 is read with getLong and becomes true in convert, and a Date is read as
	 * its milliseconds.
	 */
	private static Object readColumn(Cursor cursor, Property property) {
		int index = cursor.getColumnIndex(property.getColumn());
		if (index < 0 || cursor.isNull(index)) {
			return null;
		}
		Class<?> type = property.getDataType();
		String sqlType = property.getSqlType();
		if ("INTEGER".equals(sqlType)) {
			return cursor.getLong(index);
		}
		if ("REAL".equals(sqlType)) {
			return cursor.getDouble(index);
		}
		if (type == byte[].class) {
			return cursor.getBlob(index);
		}
		return cursor.getString(index);
	}

	/**
	 * Encodes values to suit checkTable's column types: Date as milliseconds, Boolean as 1 or 0,
	 * whole numbers as long, float and double as double; anything else, such as a Character or a
	 * String, is stored as its toString text.
	 */
	private static void putValue(ContentValues values, String column, Object value) {
		if (value == null) {
			values.putNull(column);
		} else if (value instanceof Date) {
			values.put(column, ((Date) value).getTime());
		} else if (value instanceof Boolean) {
			values.put(column, ((Boolean) value) ? 1 : 0);
		} else if (value instanceof byte[]) {
			values.put(column, (byte[]) value);
		} else if (value instanceof Long || value instanceof Integer || value instanceof Short
				|| value instanceof Byte) {
			values.put(column, ((Number) value).longValue());
		} else if (value instanceof Float || value instanceof Double) {
			values.put(column, ((Number) value).doubleValue());
		} else {
			values.put(column, value.toString());
		}
	}

	/**
	 * Bound arguments are text, so Date and Boolean become the same digits putValue writes, e.g.
	 * true becomes "1".
	 */
	private static String toArg(Object value) {
		if (value instanceof Date) {
			return String.valueOf(((Date) value).getTime());
		}
		if (value instanceof Boolean) {
			return ((Boolean) value) ? "1" : "0";
		}
		return String.valueOf(value);
	}

	/**
	 * Names become double-quoted identifiers with inner quotes doubled, e.g. a"b becomes "a""b",
	 * so table names made from class names, which can hold $ for nested classes, are valid in SQL.
	 */
	private static String quote(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * The no-argument constructor may be private, since it is made accessible; any failure in
	 * finding or running it is reported as IllegalArgumentException.
	 */
	private static <T> T newInstance(Class<T> clazz) {
		try {
			Constructor<T> constructor = clazz.getDeclaredConstructor();
			constructor.setAccessible(true);
			return constructor.newInstance();
		} catch (Exception e) {
			throw new IllegalArgumentException(clazz.getName() + " needs a constructor without arguments", e);
		}
	}

	/**
	 * Makes the entity's table when the database does not have it yet.
	 */
	private void checkTable(TableInfo table) {
		// Each table name is checked once per store; later calls skip the lookup.
		if (checkedTables.contains(table.tableName)) {
			return;
		}
		// sqlite_master holds the plain name, so it is compared unquoted.
		Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?",
				new String[] { table.tableName });
		boolean exists;
		try {
			exists = cursor.moveToFirst() && cursor.getInt(0) > 0;
		} finally {
			cursor.close();
		}
		// An existing table is used as it is; its columns are not compared with the class.
		if (!exists) {
			StringBuilder sql = new StringBuilder("CREATE TABLE ");
			sql.append(quote(table.tableName)).append(" (").append(quote(table.id.getColumn()));
			// Only an int or long id gets AUTOINCREMENT; any other id, e.g. a String one, becomes
			// a TEXT primary key that the caller must fill.
			if (table.isAutoId()) {
				sql.append(" INTEGER PRIMARY KEY AUTOINCREMENT");
			} else {
				sql.append(' ').append(table.id.getSqlType()).append(" PRIMARY KEY");
			}
			for (Property property : table.properties) {
				sql.append(", ").append(quote(property.getColumn())).append(' ').append(property.getSqlType());
			}
			// A ManyToOne column takes the SQL type of the linked class's id; OneToMany fields get
			// no column, since that link is stored on the many side.
			for (Property property : table.manyToOnes) {
				sql.append(", ").append(quote(property.getColumn())).append(' ')
						.append(getTableInfo(property.getDataType()).id.getSqlType());
			}
			sql.append(')');
			db.execSQL(sql.toString());
		}
		checkedTables.add(table.tableName);
	}

	/**
	 * Builds a class's layout on first request; the lock keeps two threads from caching different
	 * layouts for one class.
	 */
	private static TableInfo getTableInfo(Class<?> clazz) {
		synchronized (tableInfoMap) {
			TableInfo table = tableInfoMap.get(clazz);
			if (table == null) {
				table = new TableInfo(clazz);
				tableInfoMap.put(clazz, table);
			}
			return table;
		}
	}

	/**
	 * What FinalDb stores of one entity class.
	 */
	private static class TableInfo {
		String tableName;
		Id id;
		final List<Property> properties = new ArrayList<Property>();
		final List<ManyToOneProperty> manyToOnes = new ArrayList<ManyToOneProperty>();
		final List<OneToManyProperty> oneToManys = new ArrayList<OneToManyProperty>();

		/**
		 * Table name: the Table annotation's non-empty name, else the class name with dots as
		 * underscores, e.g. com.example.Note becomes com_example_Note.
		 */
		TableInfo(Class<?> clazz) {
			Table tableAnnotation = clazz.getAnnotation(Table.class);
			tableName = tableAnnotation != null && !TextUtils.isEmpty(tableAnnotation.name())
					? tableAnnotation.name() : clazz.getName().replace('.', '_');
			List<Field> fields = new ArrayList<Field>();
			// Walks up from the class to just below Object, so inherited fields are stored too;
			// the class's own fields come before its superclasses' fields.
			for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					int modifiers = field.getModifiers();
					if (Modifier.isStatic(modifiers) || field.isSynthetic()
							|| field.getAnnotation(Transient.class) != null) {
						continue;
					}
					fields.add(field);
				}
			}
			// The id is the first field in that order annotated with Id; failing that, the first
			// named id or _id; a class with neither cannot be stored.
			Field idField = null;
			for (Field field : fields) {
				if (field.getAnnotation(android.galtedex.annotation.sqlite.Id.class) != null) {
					idField = field;
					break;
				}
			}
			if (idField == null) {
				for (Field field : fields) {
					if ("id".equals(field.getName()) || "_id".equals(field.getName())) {
						idField = field;
						break;
					}
				}
			}
			if (idField == null) {
				throw new IllegalArgumentException(clazz.getName() + " has no id field");
			}
			android.galtedex.annotation.sqlite.Id idAnnotation =
					idField.getAnnotation(android.galtedex.annotation.sqlite.Id.class);
			id = new Id();
			id.setField(idField);
			id.setFieldName(idField.getName());
			id.setDataType(idField.getType());
			id.setColumn(idAnnotation != null && !TextUtils.isEmpty(idAnnotation.column())
					? idAnnotation.column() : idField.getName());

			// Each remaining field gets at most one role, tried in order: ManyToOne, then
			// OneToMany, then a plain column; a field that fits none, such as a List without
			// OneToMany, is not stored.
			for (Field field : fields) {
				if (field == idField) {
					continue;
				}
				ManyToOne manyToOne = field.getAnnotation(ManyToOne.class);
				OneToMany oneToMany = field.getAnnotation(OneToMany.class);
				if (manyToOne != null) {
					ManyToOneProperty property = new ManyToOneProperty();
					fill(property, field, manyToOne.column(), null);
					manyToOnes.add(property);
				} else if (oneToMany != null) {
					OneToManyProperty property = new OneToManyProperty();
					fill(property, field, null, null);
					property.manyColumn = oneToMany.manyColumn();
					// The element class comes from the field's generic type, e.g. List<Book> gives
					// Book; a raw List or a type-variable element leaves the field out.
					Type type = field.getGenericType();
					if (type instanceof ParameterizedType
							&& ((ParameterizedType) type).getActualTypeArguments()[0] instanceof Class) {
						property.manyClass = (Class<?>) ((ParameterizedType) type).getActualTypeArguments()[0];
						oneToManys.add(property);
					}
				} else if (Property.isStorable(field.getType())) {
					android.galtedex.annotation.sqlite.Property annotation =
							field.getAnnotation(android.galtedex.annotation.sqlite.Property.class);
					Property property = new Property();
					// Column and default come from the optional Property annotation; without it
					// the column is the field name and there is no default.
					fill(property, field, annotation != null ? annotation.column() : null,
							annotation != null ? annotation.defaultValue() : null);
					properties.add(property);
				}
			}
		}

		/**
		 * Short and byte ids are not auto ids, so they are written as given.
		 */
		boolean isAutoId() {
			Class<?> type = id.getDataType();
			return type == int.class || type == Integer.class || type == long.class || type == Long.class;
		}

		/**
		 * An empty or null column name falls back to the field name.
		 */
		private static void fill(Property property, Field field, String column, String defaultValue) {
			property.setField(field);
			property.setFieldName(field.getName());
			property.setDataType(field.getType());
			property.setColumn(TextUtils.isEmpty(column) ? field.getName() : column);
			property.setDefaultValue(defaultValue);
		}
	}

	/**
	 * Told apart from plain properties only by the list that holds it; its data type is the linked
	 * entity's class.
	 */
	private static class ManyToOneProperty extends Property {
	}

	/**
	 * manyClass is the list's element class; manyColumn names the column of that class's table
	 * that holds the owner's id.
	 */
	private static class OneToManyProperty extends Property {
		Class<?> manyClass;
		String manyColumn;
	}

	private static class SqliteDbHelper extends SQLiteOpenHelper {

		SqliteDbHelper(Context context, String name) {
			// Version 1 with no cursor factory; table creation is left to checkTable.
			super(context, name, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Tables are made when each entity class is first used.
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
