// Stand-in for ActiveAndroid (not served by any registry): a SELECT of a model's rows; where
// clauses are joined with AND, their ? bound to the given arguments.
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

public final class From {

    private final Class<? extends Model> mType;
    private final List<String> mWhere = new ArrayList<String>();
    private final List<String> mArguments = new ArrayList<String>();
    private String mOrderBy;
    private String mLimit;
    private String mOffset;

    From(Class<? extends Model> type) {
        mType = type;
    }

    public From where(String clause, Object... args) {
        mWhere.add("(" + clause + ")");
        for (Object arg : args) {
            mArguments.add(String.valueOf(arg));
        }
        return this;
    }

    public From orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    public From limit(int limit) {
        mLimit = String.valueOf(limit);
        return this;
    }

    public From offset(int offset) {
        mOffset = String.valueOf(offset);
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        StringBuilder sql = new StringBuilder("SELECT * FROM " + ActiveAndroid.table(mType));
        if (!mWhere.isEmpty()) {
            sql.append(" WHERE ").append(android.text.TextUtils.join(" AND ", mWhere));
        }
        if (mOrderBy != null) {
            sql.append(" ORDER BY ").append(mOrderBy);
        }
        if (mLimit != null || mOffset != null) {
            sql.append(" LIMIT ").append(mLimit == null ? "-1" : mLimit);
        }
        if (mOffset != null) {
            sql.append(" OFFSET ").append(mOffset);
        }
        List<T> rows = new ArrayList<T>();
        Cursor cursor = ActiveAndroid.getDatabase().rawQuery(sql.toString(), mArguments.toArray(new String[0]));
        try {
            while (cursor.moveToNext()) {
                // Each row becomes a new instance in this stub. ActiveAndroid returns the model it
                // already holds in its cache for that id.
                T row = (T) mType.newInstance();
                row.load(cursor);
                rows.add(row);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }
        return rows;
    }
}
