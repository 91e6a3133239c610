/*
 * Builds MainActivity under a fixed 360dp by 640dp xhdpi configuration and checks the first three
 * tab titles and the action bar title. It then waits for the list to fill, runs the delayed
 * start-up work and waits for the first picture row to show an image. Finally it checks that row's
 * title and draws the whole window into a PNG. Native graphics mode makes the drawing produce real
 * pixels rather than an empty bitmap.
 */
package com.cyrotor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app starts from its manifest on the home category; the start command runs this test, which
 * also writes target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainScreenTest extends AppTestBase {

    private static final int WIDTH = 720;
    private static final int HEIGHT = 1280;

    @Test
    public void startsOnHomeCategoryWithTabsAndPictureRows() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.vp_pages);
        assertEquals("全部", pager.getAdapter().getPageTitle(0));
        assertEquals("清新", pager.getAdapter().getPageTitle(1));
        assertEquals("街拍", pager.getAdapter().getPageTitle(2));
        assertEquals("首页", activity.getSupportActionBar().getTitle());

        final ListView list = ((PullToRefreshListView) activity.findViewById(R.id.pull_to_refresh_listview)).getRefreshableView();
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
        // the delayed start-up work: version check and network test at 2 s, config refresh at 4 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        final View root = activity.getWindow().getDecorView();
        waitUntil(() -> {
            // Measure and layout are repeated on every poll so that the list's children follow the
            // adapter's current data.
            root.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, WIDTH, HEIGHT);
            // The first child after the header views is the first picture row. It counts as ready
            // once its iv_dbimg holds a drawable.
            View row = list.getChildAt(list.getHeaderViewsCount());
            return row != null && ((ImageView) row.findViewById(R.id.iv_dbimg)).getDrawable() != null;
        });
        TextView title = (TextView) list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.tv_title);
        assertEquals("图片151", title.getText().toString());

        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        // Drawing the laid-out window renders it onto the bitmap.
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory. FileOutputStream throws if the target
        // folder does not exist there.
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so Android ignores the quality value of 100 for this format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("main screen written to " + png.getAbsolutePath());
    }
}
