/*
 * Holds a page size of 20 and two static image lookups, one by category, offset and count, and one
 * by category and maximum id; each returns null.
 */
package com.cyrotor.engine;

import com.cyrotor.model.DbImage;

import java.util.List;

public class ImageEngine {

    public static final int PER_PAGE = 20;

    public static List<DbImage> getImageFromRemote(int category, int from, int count) {
        return null;
    }

    public static List<DbImage> getImageFromLocal(int category, int maxid) {
        return null;
    }
}
