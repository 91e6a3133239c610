// Stand-in for ActiveAndroid (not served by any registry): an UPDATE of a model's table.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

public final class Update {

    private final Class<? extends Model> mType;
    private String mSet;
    private String mWhere;

    public Update(Class<? extends Model> type) {
        mType = type;
    }

    /**
     * No ? arguments can be bound here, unlike ActiveAndroid's set and where.
     */
    public Update set(String set) {
        mSet = set;
        return this;
    }

    public Update where(String where) {
        mWhere = where;
        return this;
    }

    public void execute() {
        ActiveAndroid.getDatabase().execSQL("UPDATE " + ActiveAndroid.table(mType) + " SET " + mSet
                + (mWhere == null ? "" : " WHERE " + mWhere));
    }
}
