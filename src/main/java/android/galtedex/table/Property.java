package android.galtedex.table;

import java.lang.reflect.Field;
import java.util.Date;

/**
 * One stored field of an entity class: the field, its column and its default value. FinalDb
 * reads and writes the field through it.
 */
public class Property {

	private String fieldName;
	private String column;
	private String defaultValue;
	private Class<?> dataType;
	private Field field;

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getColumn() {
		return column;
	}

	public void setColumn(String column) {
		this.column = column;
	}

	/**
	 * The value stored when the field holds null; null or "" means none.
	 */
	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public Class<?> getDataType() {
		return dataType;
	}

	public void setDataType(Class<?> dataType) {
		this.dataType = dataType;
	}

	public Field getField() {
		return field;
	}

	public void setField(Field field) {
		this.field = field;
		field.setAccessible(true);
	}

	public Object getValue(Object entity) {
		try {
			return field.get(entity);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Sets the field from a value read from the database, converting it to the field's type. A
	 * null value leaves a primitive field unchanged.
	 */
	public void setValue(Object entity, Object value) {
		try {
			Object converted = convert(value, dataType);
			if (converted == null && dataType.isPrimitive()) {
				return;
			}
			field.set(entity, converted);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The SQLite column type for this field's Java type.
	 */
	public String getSqlType() {
		return sqlType(dataType);
	}

	public static String sqlType(Class<?> type) {
		if (type == int.class || type == Integer.class || type == long.class || type == Long.class
				|| type == short.class || type == Short.class || type == byte.class
				|| type == Byte.class || type == boolean.class || type == Boolean.class
				|| Date.class.isAssignableFrom(type)) {
			return "INTEGER";
		}
		if (type == float.class || type == Float.class || type == double.class
				|| type == Double.class) {
			return "REAL";
		}
		if (type == byte[].class) {
			return "BLOB";
		}
		return "TEXT";
	}

	/**
	 * Whether FinalDb can store a field of this type in one column.
	 */
	public static boolean isStorable(Class<?> type) {
		return type.isPrimitive() || type == String.class || type == Integer.class
				|| type == Long.class || type == Short.class || type == Byte.class
				|| type == Boolean.class || type == Float.class || type == Double.class
				|| type == Character.class || type == byte[].class
				|| Date.class.isAssignableFrom(type);
	}

	/**
	 * Converts a value from the database (or a default value given as text) to the given type.
	 */
	public static Object convert(Object value, Class<?> type) {
		if (value == null) {
			return null;
		}
		if (type.isInstance(value) && !(value instanceof Date)) {
			return value;
		}
		String text = value.toString();
		if (type == String.class) {
			return text;
		}
		if (type == int.class || type == Integer.class) {
			return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(text.trim());
		}
		if (type == long.class || type == Long.class) {
			return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(text.trim());
		}
		if (type == short.class || type == Short.class) {
			return value instanceof Number ? ((Number) value).shortValue() : Short.valueOf(text.trim());
		}
		if (type == byte.class || type == Byte.class) {
			return value instanceof Number ? ((Number) value).byteValue() : Byte.valueOf(text.trim());
		}
		if (type == float.class || type == Float.class) {
			return value instanceof Number ? ((Number) value).floatValue() : Float.valueOf(text.trim());
		}
		if (type == double.class || type == Double.class) {
			return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(text.trim());
		}
		if (type == boolean.class || type == Boolean.class) {
			if (value instanceof Number) {
				return ((Number) value).intValue() != 0;
			}
			return "1".equals(text.trim()) || Boolean.parseBoolean(text.trim());
		}
		if (type == char.class || type == Character.class) {
			return text.length() > 0 ? text.charAt(0) : null;
		}
		if (Date.class.isAssignableFrom(type)) {
			long millis = value instanceof Date ? ((Date) value).getTime()
					: value instanceof Number ? ((Number) value).longValue() : Long.parseLong(text.trim());
			if (type == java.sql.Date.class) {
				return new java.sql.Date(millis);
			}
			return new Date(millis);
		}
		return value;
	}
}
