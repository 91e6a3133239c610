/*
 * List adapter that shows DbImage rows, each with an image, a title and a star check box. getView
 * reuses rows through a SimpleImgViewHolder kept in the row tag and keeps the current URL in the
 * image view tag. It sets the view's height from the image's aspect ratio and loads the picture
 * through the global ImageLoader. Tapping a row opens the big image, the title opens the detail
 * page in a WebView, and the star records a collection or sends the user to log in.
 */
package com.cyrotor.adapter;

import android.app.Activity;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.comm.util.ArrayUtils;
import com.comm.util.LogUtil;
import com.comm.util.UIHelper;
import com.cyrotor.R;
import com.cyrotor.dbmodel.ImgCollect;
import com.cyrotor.engine.User;
import com.cyrotor.model.DbImage;
import com.cyrotor.ui.BigImageViewActivity;
import com.cyrotor.ui.LoginActivity;
import com.cyrotor.ui.ProgressImageLoadingListener;
import com.cyrotor.ui.SimpleImgViewHolder;
import com.cyrotor.ui.WebViewActivity;
import com.cyrotor.widget.ProgressWheel;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class PicListAdapter extends BaseAdapter {
    LayoutInflater mInflater;
    Activity mActivity;

    List<DbImage> data;

    public PicListAdapter(Activity activity, List<DbImage> items) {

        this.mActivity = activity;
        this.mInflater = activity.getLayoutInflater();
        this.data = items;
    }

    public PicListAdapter(Activity activity) {
        this(activity, null);
    }

    @Override
    public int getCount() {
        // Gives 0 when the list is null, as with the one-argument constructor.
        return ArrayUtils.size(data);
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A new row's holder and progress listener are created once and reused every time the row
        // is recycled.
        if (null == convertView) {
            row = mInflater.inflate(R.layout.dbimg_list_item, null);
            SimpleImgViewHolder holder = new SimpleImgViewHolder();
            holder.imgView = (ImageView) row.findViewById(R.id.iv_dbimg);
            holder.progressWheel = (ProgressWheel) row.findViewById(R.id.img_pregress);
            holder.loadingListener = new ProgressImageLoadingListener(holder);
            holder.iv_star = (CheckBox) row.findViewById(R.id.iv_star);
            holder.tv_title = (TextView) row.findViewById(R.id.tv_title);
            row.setTag(holder);
        }
        SimpleImgViewHolder holder = (SimpleImgViewHolder) row.getTag();
        final DbImage img = data.get(position);
        final ImageView imageView = holder.imgView;
        Object tag = imageView.getTag();
        final String url = img.getSmallImgUrl();
        // A recycled view still shows the previous item's picture, so it is cleared when its saved
        // URL differs from the new one. An untagged new view is left as it is.
        if (null != tag && !tag.equals(url)) {
            imageView.setImageBitmap(null);
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openShowBigImgActivity(img.getBigImgUrl());
            }
        });
        holder.iv_star.setChecked(img.collected);
        holder.iv_star.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A CheckBox toggles itself before onClick, so isChecked already holds the new
                // state. That state is written to the item and passed to ImgCollect.
                if (null != User.getLoggedInUser()) {
                    CheckBox star = (CheckBox) v;
                    img.collected = star.isChecked();
                    ImgCollect.setCollected(img.id, star.isChecked());
                } else {
                    Intent i = new Intent(mActivity, LoginActivity.class);
                    mActivity.startActivity(i);
                }
            }
        });

        holder.tv_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWebView(img.getDetailUrl());
            }
        });
        holder.tv_title.setText(img.getTitle());
        LogUtil.d("image width:" + img.getWidth());
        LogUtil.d("image height:" + img.getHeight());

        setImageViewSize(imageView, img.getHeight(), img.getWidth());
        // The tag must be set before displayImage so the next getView can compare URLs.
        imageView.setTag(url);
        ImageLoader.getInstance().displayImage(url, imageView, holder.loadingListener);
        return row;
    }

    public void openWebView(String weburl) {
        Intent i = new Intent(this.mActivity, WebViewActivity.class);
        i.putExtra(WebViewActivity.EXTRA_URL, weburl);
        // NEW_TASK lets the start work even when the context is not an activity task.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mActivity.startActivity(i);
    }

    private void openShowBigImgActivity(String imgUrl) {
        Intent i = new Intent(this.mActivity, BigImageViewActivity.class);
        i.putExtra(BigImageViewActivity.KEY_IMG_URL, imgUrl);
        mActivity.startActivity(i);
    }

    /**
     * Example: a 1080 px wide screen at density 3 gives dp10 = 30 and width 1080 - 60 = 1020; an
     * image of height 600 and width 400 gets 1020 * 600 / 400 = 1530 px. bmWidth must be non-zero
     * because it is the divisor. The layout params must already be RelativeLayout params, and only
     * the height is changed.
     */
    private void setImageViewSize(final ImageView imgView, final int bmHeight, final int bmWidth) {
        final int dp10 = UIHelper.dip2px(mActivity, 10);
        DisplayMetrics dm = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        final int width = dm.widthPixels - ( dp10 * 2);
        final int height = width * bmHeight / bmWidth;

        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) imgView.getLayoutParams();
        p.height = height;
        imgView.setLayoutParams(p);
    }
}
