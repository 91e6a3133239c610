/*
 * Builds its two rows in code. The title is read once from the layout's android:title, and the
 * sub-title starts empty until setSubTitle fills it. The row is clickable, so click listeners set
 * on it fire.
 */
package com.cyrotor.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A settings row: its title (android:title in the layout) above a sub-title set in code.
 */
public class SettingItem extends LinearLayout {

    private final TextView subTitle;

    public SettingItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setClickable(true);
        // Only one attribute is requested, so it sits at index 0; a layout without android:title
        // gives null, which leaves the title empty.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.title});
        TextView title = new TextView(context);
        title.setText(a.getText(0));
        title.setTextSize(18);
        // The TypedArray is returned to the pool only after its text has been read.
        a.recycle();
        subTitle = new TextView(context);
        addView(title);
        addView(subTitle);
    }

    public void setSubTitle(String text) {
        subTitle.setText(text);
    }
}
