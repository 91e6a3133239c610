// Stand-in for ActiveAndroid (not served by any registry): a row of a model's table, its @Column
// fields mapped to columns and its key in the Id column.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public abstract class Model {

    private Long mId = null;

    public final Long getId() {
        return mId;
    }

    static List<Field> columns(Class<?> type) {
        List<Field> fields = new ArrayList<Field>();
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    public final Long save() {
        String table = ActiveAndroid.table(getClass());
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns(getClass())) {
                String column = field.getAnnotation(Column.class).name();
                Object value = field.get(this);
                if (value == null) {
                    values.putNull(column);
                } else if (value instanceof Boolean) {
                    values.put(column, (Boolean) value ? 1 : 0);
                } else if (value instanceof Float || value instanceof Double) {
                    values.put(column, ((Number) value).doubleValue());
                } else if (value instanceof Number) {
                    values.put(column, ((Number) value).longValue());
                } else {
                    // Any other value is stored as its toString() in this stub. ActiveAndroid
                    // stores a related model by its id.
                    values.put(column, value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (mId == null) {
            mId = ActiveAndroid.getDatabase().insert(table, null, values);
        } else {
            ActiveAndroid.getDatabase().update(table, values, "Id=?", new String[]{mId.toString()});
        }
        return mId;
    }

    public final void delete() {
        ActiveAndroid.getDatabase().delete(ActiveAndroid.table(getClass()), "Id=?", new String[]{mId.toString()});
    }

    /**
     * Fills this model from the cursor's current row.
     */
    public final void load(Cursor cursor) throws IllegalAccessException {
        mId = cursor.getLong(cursor.getColumnIndex("Id"));
        for (Field field : columns(getClass())) {
            int index = cursor.getColumnIndex(field.getAnnotation(Column.class).name());
            Class<?> t = field.getType();
            // Fields of types not listed below, such as a related model, keep their current value
            // in this stub. ActiveAndroid fills them, loading a related model by its stored id.
            if (cursor.isNull(index)) {
                if (!t.isPrimitive()) {
                    field.set(this, null);
                }
            } else if (t == String.class) {
                field.set(this, cursor.getString(index));
            } else if (t == int.class || t == Integer.class) {
                field.set(this, cursor.getInt(index));
            } else if (t == long.class || t == Long.class) {
                field.set(this, cursor.getLong(index));
            } else if (t == boolean.class || t == Boolean.class) {
                field.set(this, cursor.getInt(index) != 0);
            } else if (t == double.class || t == Double.class) {
                field.set(this, cursor.getDouble(index));
            } else if (t == float.class || t == Float.class) {
                field.set(this, cursor.getFloat(index));
            }
        }
    }
}
