/*
 * Ties an image load to the holder's progress wheel. The wheel is shown and spun when loading
 * starts, and hidden and stopped when loading completes, fails or is cancelled. Each callback
 * calls super first. The holder must have progressWheel set before any load starts, because every
 * callback dereferences it.
 */
package com.cyrotor.ui;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

public class ProgressImageLoadingListener extends SimpleImageLoadingListener {

    SimpleImgViewHolder mHolder = null;

    public ProgressImageLoadingListener(SimpleImgViewHolder holder) {
        mHolder = holder;
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {
        super.onLoadingStarted(imageUri, view);
        mHolder.progressWheel.setVisibility(View.VISIBLE);
        mHolder.progressWheel.spin();
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        super.onLoadingFailed(imageUri, view, failReason);
        mHolder.progressWheel.setVisibility(View.GONE);
        mHolder.progressWheel.stopSpinning();
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        super.onLoadingComplete(imageUri, view, loadedImage);
        mHolder.progressWheel.setVisibility(View.GONE);
        mHolder.progressWheel.stopSpinning();
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
        super.onLoadingCancelled(imageUri, view);
        mHolder.progressWheel.setVisibility(View.GONE);
        mHolder.progressWheel.stopSpinning();
    }
}
