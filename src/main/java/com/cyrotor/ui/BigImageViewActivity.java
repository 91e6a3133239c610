/*
 * Shows one image full-screen with pinch zoom and lets the user save it to storage and the
 * gallery. The URL comes from the KEY_IMG_URL extra and is loaded through ImageLoader. The loading
 * listener drives the progress wheel and, once loading completes, keeps the bitmap and refreshes
 * the zoom attacher. The download button saves only after that bitmap is set. saveBitmap builds
 * the target file and passes the bitmap to SaveBitmapToSDCardAsyncTask, which writes a JPEG in the
 * background and then, on the main thread, inserts it into the gallery, requests a media scan and
 * shows the result.
 */
package com.cyrotor.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.comm.util.AppContext;
import com.comm.util.ArrayUtils;
import com.comm.util.ToastUtil;
import com.cyrotor.R;
import com.cyrotor.util.ExternalStorage;
import com.cyrotor.widget.ProgressWheel;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import uk.co.senab.photoview.PhotoViewAttacher;

public class BigImageViewActivity extends FragmentActivity {

    public static final String KEY_IMG_URL = "IMG_URL";

    ImageView mImageView;
    PhotoViewAttacher mAttacher;
    SimpleImgViewHolder holder = null;
    Bitmap mBitmap = null;

    /**
     * Fixed when the activity is created, so every save from this instance uses the same
     * <mSavedId>.jpg name and overwrites the earlier file.
     */
    public long mSavedId = System.currentTimeMillis();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.big_image_view);

        mImageView = (ImageView) findViewById(R.id.iv_photo);
        holder = new SimpleImgViewHolder();
        holder.imgView = mImageView;
        holder.progressWheel = (ProgressWheel) findViewById(R.id.img_pregress);
        // Extends the progress-aware listener so super still hides the wheel before the bitmap is
        // captured.
        holder.loadingListener = new ProgressImageLoadingListener(holder) {

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);

                mBitmap = loadedImage;
                // mAttacher is assigned before displayImage is called, so it exists when this
                // runs. update makes the attacher re-read the new drawable's size.
                mAttacher.update();
            }
        };

        mAttacher = new PhotoViewAttacher(mImageView);

        String url = getIntent().getStringExtra(KEY_IMG_URL);
        // With no URL nothing is loaded, mBitmap stays null, and the download button only ever
        // shows the wait message.
        if (!TextUtils.isEmpty(url)) {
            ImageLoader.getInstance().displayImage(url, mImageView, holder.loadingListener);
        }

        findViewById(R.id.download_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBitmap == null) {
                    ToastUtil.Short("请等待图片加载完成..");
                } else {
                    saveBitmap();
                }
            }
        });
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return super.onMenuItemSelected(featureId, item);

    }

    public void saveBitmap() {

        if (mBitmap != null) {

            File extenalDir = null;

            // Falls back to the app cache directory when external storage is not writable. Either
            // way the file is <dir>/cyrotor/<mSavedId>.jpg.
            if (ExternalStorage.isExternalStorageWritable()) {
                extenalDir = ExternalStorage.getExternalDir();
            } else {
                extenalDir = AppContext.getContext().getCacheDir();
            }

            String path = ArrayUtils.join(ArrayUtils.from(new String[]{extenalDir.getPath(), "cyrotor", mSavedId + ".jpg"}), File.separator);

            File file = new File(path);

            SaveBitmapToSDCardAsyncTask saveTask = new SaveBitmapToSDCardAsyncTask(file);

            if (mBitmap != null) {
                saveTask.execute(mBitmap);
            } else {
                ToastUtil.Short("加载还未完成");
            }

        }

    }


    @SuppressLint("NewApi")
    private static void scanPhoto(Context ctx, String imgFileName) {
        // Broadcasts a media-scanner request for the file path so the gallery indexes the new
        // file.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File file = new File(imgFileName);

        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        ctx.sendBroadcast(mediaScanIntent);
    }

    /**
     * Writes the bitmap on a background thread and returns a message for the user. success records
     * whether the write finished, and onPostExecute reads it to decide whether to touch the
     * gallery.
     */
    public class SaveBitmapToSDCardAsyncTask extends AsyncTask<Bitmap, Void, String> {

        private File mFile;
        private boolean success = false;

        public SaveBitmapToSDCardAsyncTask(File file) {
            mFile = file;
        }

        @Override
        protected String doInBackground(Bitmap... bitmaps) {
            String outRespMsg = null;
            Bitmap bm = bitmaps[0];

            // getParent returns null when the path has no parent, and TextUtils.isEmpty treats
            // that as empty. In that case the task returns the no-storage message without writing.
            String root = mFile.getParent();
            if (!TextUtils.isEmpty(root)) {

                File dir = new File(root);
                if (!dir.exists()) {
                    // Creates the cyrotor folder and any missing parents. Its result is not
                    // checked, so a failure here shows up as the IOException from opening the
                    // stream.
                    dir.mkdirs();
                }

                try {
                    FileOutputStream fileOutputStream = new FileOutputStream(mFile);
                    // JPEG at quality 90 on the 0–100 scale.
                    if (bm.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream)) {
                        fileOutputStream.flush();
                    }

                    fileOutputStream.close();
                    success = true;
                    outRespMsg = "照片保存到: " + mFile.getAbsolutePath() + " 并插入相册!";
                } catch (IOException e) {
                    e.printStackTrace();
                    outRespMsg = "保存图片失败:" + e.getMessage();
                }

            } else {
                outRespMsg = "找不到SDCard来保存";
            }

            return outRespMsg;
        }

        @Override
        protected void onPostExecute(String s) {

            // Runs on the main thread. Any exception from the gallery insert or the scan is
            // swallowed, and the save's message is shown either way.
            if (!TextUtils.isEmpty(s)) {
                try {

                    if (success) {
                        //插入相册
                        MediaStore.Images.Media.insertImage(getContentResolver(), mFile.getAbsolutePath(), mFile.getName(), "");
                        scanPhoto(BigImageViewActivity.this, mFile.getAbsolutePath());
                    }

                    ToastUtil.Long(s);
                } catch (Exception e) {
                    //无论何种错误都不屏蔽用户
                    ToastUtil.Long(s);
                }
            }
            super.onPostExecute(s);
        }
    }
}
