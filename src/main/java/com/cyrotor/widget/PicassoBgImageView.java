/*
 * Shows an image loaded by Picasso as this view's background and resizes the view to the full
 * screen width with a height that keeps the bitmap's aspect ratio. The view is meant to sit in a
 * LinearLayout, and it must be created with an Activity context. showLoading clears the old image
 * before a new load.
 */
package com.cyrotor.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.Target;

public class PicassoBgImageView extends ImageView implements Target {
    public PicassoBgImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PicassoBgImageView(Context context) {
        super(context);
    }

    public PicassoBgImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onSuccess(Bitmap bitmap) {
        setBackgroundDrawable(new BitmapDrawable(bitmap));
        // 根据图片的约束自定义图层ImageView的容器LinearLayout的大小
        setUpBounds(bitmap);
    }

    @Override
    public void onError() {

    }

    public void showLoading() {
        // Removes the previous background so an old image is not shown during a new load.
        setBackgroundDrawable(null);
        getHeight();
    }

    /**
     * 根据图片的约束自定义图层ImageView的容器LinearLayout的大小
     */
    private void setUpBounds(Bitmap bitmap) {
        DisplayMetrics metric = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(metric);
        int width = metric.widthPixels;
        // Multiplying before dividing keeps precision: a 1080-pixel-wide screen and a 500x250
        // bitmap give 1080*250/500 = 540.
        int height = width * bitmap.getHeight() / bitmap.getWidth();
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        p.setMargins(0, 0, 0, 0);
        this.setLayoutParams(p);
        ViewParent vg = getParent();
        // Asks the parent to lay out again so the new height takes effect.
        if (vg != null)
            vg.requestLayout();
    }
}
