/*
 * Plain holder of public view fields for one item: image, progress wheel, loading listener, star
 * checkbox and title, all starting null.
 */
package com.cyrotor.ui;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrotor.widget.ProgressWheel;

public class SimpleImgViewHolder {
    public ImageView imgView = null;
    public ProgressWheel progressWheel = null;
    public ProgressImageLoadingListener loadingListener = null;
    public CheckBox iv_star = null;
    public TextView tv_title = null;
}
