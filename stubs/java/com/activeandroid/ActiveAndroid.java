// Stand-in for ActiveAndroid (not served by any registry): the app's SQLite database, whose
// tables are made from the models' @Table and @Column on first use.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

public final class ActiveAndroid {

    private static SQLiteDatabase sDatabase;
    private static final Set<Class<?>> sTables = new HashSet<Class<?>>();

    public static synchronized void initialize(Context context) {
        if (sDatabase != null) {
            sDatabase.close();
        }
        sDatabase = context.openOrCreateDatabase("Application.db", Context.MODE_PRIVATE, null);
        sTables.clear();
    }

    public static synchronized SQLiteDatabase getDatabase() {
        return sDatabase;
    }

    /**
     * The model's table name, creating the table when this run has not yet.
     */
    public static synchronized String table(Class<? extends Model> type) {
        String name = type.getAnnotation(Table.class).name();
        // In this stub, tables are created lazily, one model at a time, on first use.
        // ActiveAndroid itself creates the tables of all its models when it first creates the
        // database.
        if (sTables.add(type)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + name + " (Id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : Model.columns(type)) {
                Class<?> t = field.getType();
                String sqlType = t == String.class ? "TEXT"
                        : (t == float.class || t == double.class || t == Float.class || t == Double.class) ? "REAL" : "INTEGER";
                sql.append(", ").append(field.getAnnotation(Column.class).name()).append(' ').append(sqlType);
            }
            sDatabase.execSQL(sql.append(")").toString());
        }
        return name;
    }

    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        getDatabase().endTransaction();
    }
}
