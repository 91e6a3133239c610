/*
 * Image record holding a relative path and a topic id, from which it derives full-size, thumbnail
 * and topic-page URLs plus a display title; equality uses id alone.
 */
package com.cyrotor.model;

import android.text.TextUtils;

public class DbImage {
	public String path;
	public int id;
	private int width;
	private int height;
	public int gtopic_id;
	public boolean collected = false;
	public int selected;
	public String url;
	public String title;

    public String user;
	
	public int getWidth(){
		return width;
	}
	
	public int getHeight(){
		return height;
	}
	
	
	/**
	 * Inserts "s_" before the file name, so "a/b.jpg" becomes "a/s_b.jpg"; with no slash idx is -1
	 * and the prefix goes at the start.
	 */
	public String getSmallImgUrl(){
		int idx = path.lastIndexOf("/");
		return "http://pic.photosite.example/" + path.substring(0, idx + 1) + "s_" + path.substring(idx + 1);

	}
	
	public String getBigImgUrl(){
		return "http://pic.photosite.example/" + path;
	}
	
	public String getDetailUrl(){
		return String.format("http://www.photosite.example/topic/%d?src=app", gtopic_id);
	}

    public String getTitle(){
        // Falls back to a tag built from gtopic_id when title is null or empty.
        return TextUtils.isEmpty(title) ? "#帖子" + gtopic_id : title;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DbImage && ((DbImage)o).id == id;
    }
}
