/*
 * Shows a pull-to-refresh list of images for one category, taken from the fragment arguments, and
 * pages through it by image id. Pulling down always fetches the first page from the server.
 * Pulling up asks for images below the smallest id seen so far, using a cached response from
 * shared preferences when one exists and the server otherwise. Server results are cached as raw
 * JSON per category and page, and each image is upserted into the database keyed by its id, so
 * cached pages can be rebuilt from those rows. All paths feed the shared dataSource list behind
 * the adapter, mark the images the user has collected, and hide the progress and empty views once
 * data arrives.
 */
package com.cyrotor.fragment;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.Views;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.comm.PushProcessor;
import com.comm.util.AppContext;
import com.comm.util.ArrayUtils;
import com.comm.util.LogUtil;
import com.comm.util.ToastUtil;
import com.cyrotor.Injector;
import com.cyrotor.R;
import com.cyrotor.adapter.PicListAdapter;
import com.cyrotor.dbmodel.ImageModel;
import com.cyrotor.dbmodel.ImgCollect;
import com.cyrotor.engine.HttpEngine;
import com.cyrotor.model.Category;
import com.cyrotor.model.DbImage;
import com.cyrotor.model.JsonRespWrapper;
import com.cyrotor.tasks.BaseDbAsyncTask;
import com.cyrotor.tasks.BaseHttpAsyncTask;
import com.cyrotor.util.LocalStore;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nhaarman.listviewanimations.itemmanipulation.OnDismissCallback;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class ImageListFrament extends Fragment implements OnDismissCallback {

    public static final String KEY_CATE = "cate";
    public static int TAG_NONE = 0;
    public static int TAG_LOADMORE = 1;
    public static int TAG_REFRESH = 2;

    protected PullToRefreshListView mListView;
    protected ListView mActualListView;

    @InjectView(android.R.id.empty)
    protected TextView mEmptyView;

    @InjectView(R.id.pb_loading)
    protected ProgressBar mProgress;

    private TextView mRefreshView;

    /**
     * Backs mAdapter, so each change is followed by notifyDataSetChanged; it is created in
     * onActivityCreated and is null before then.
     */
    private List<DbImage> dataSource = null;
    private PicListAdapter mAdapter = null;

    boolean canLoadMore = true;

    /**
     * Smallest image id loaded so far, sent as maxid on the next pull-up; 0 means no id is known
     * yet, and an empty batch leaves it unchanged.
     */
    private long minImgId = 0;

    public ImageListFrament() {
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * Needs arguments set before use; Bundle.getInt returns 0 when KEY_CATE is absent, so a
     * missing category reads as id 0.
     */
    public int getCateId() {
        return getArguments().getInt(KEY_CATE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Injector.inject(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must run after onCreateView has inflated the layout, because the injector looks
        // mProgress and mEmptyView up in getView().
        Views.inject(this, getView());

        mListView = (PullToRefreshListView) getView().findViewById(R.id.pull_to_refresh_listview);

        mRefreshView = (TextView) getView().findViewById(R.id.id_refresh_tips);
        // The refresh tip appears only on the home category and only while LocalStore still
        // records a pending remote update; a successful first-page fetch clears that record.
        if (LocalStore.getRemoteHasUpdate() && isHomePicList()) {
            mRefreshView.setVisibility(View.VISIBLE);
        }
        mRefreshView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mListView.setRefreshing();
                mRefreshView.setVisibility(View.GONE);
                // setRefreshing only shows the header; the refresh itself is started here.
                getImagesFromServer(0);
            }

        });

        dataSource = new LinkedList<DbImage>();
        mAdapter = new PicListAdapter(getActivity(), dataSource);


        mActualListView = mListView.getRefreshableView();
        mActualListView.setAdapter(mAdapter);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                refreshView.getLoadingLayoutProxy().setRefreshingLabel("加载最新数据中..");
                getImagesFromServer(0);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                refreshView.getLoadingLayoutProxy().setRefreshingLabel("加载数据中..");
                onLoadMore();
            }
        });

        // BOTH enables pull-up paging as well as pull-down refresh; a -404 response later narrows
        // this to pull-down only.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        // The initial load checks the cache first: a stored first page for this category is
        // rebuilt from the database, otherwise the server is asked.
        getImages(0);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pic_item_list, null);
    }

    /**
     * imgIds is a comma-separated id list spliced into the SQL in clause, e.g. "120,98,105"
     * selects the rows with those sid values. Rows come back in database order, so they are
     * re-sorted newest id first and then appended after the current items.
     */
    public void getImageFromDbAndAppendToSource(final String imgIds) {
        BaseDbAsyncTask<ImageModel> task = new BaseDbAsyncTask<ImageModel>() {
            @Override
            protected void onPostExecute(List<ImageModel> model) {

                List<DbImage> images = new LinkedList<DbImage>();
                for (int i = 0; i < model.size(); i++) {
                    // Each row holds a full DbImage serialized as JSON by the server path, so no
                    // network call is needed here.
                    DbImage img = BaseHttpAsyncTask.GSON.fromJson(model.get(i).json, DbImage.class);
                    images.add(img);
                }

                ArrayUtils.sort(images, new Comparator<DbImage>() {
                    @Override
                    public int compare(DbImage lhs, DbImage rhs) {
                        // Descending by id: ids 98, 120, 105 become 120, 105, 98.
                        return rhs.id - lhs.id;
                    }
                });
                mProgress.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
                // Collected flags are set before the images enter dataSource, so the adapter's
                // next draw sees them.
                queryImageCollected(images);
                dataSource.addAll(images);
                updateMinImgId(images);
                mAdapter.notifyDataSetChanged();
                mListView.onRefreshComplete();

                LogUtil.d("show data");
            }
        };
        From f = new Select().from(ImageModel.class).where("sid in (" + imgIds + ")");
        task.select(f);
        task.run();
    }

    /**
     * A linear scan for the smallest id: ids 120, 98, 105 give minImgId 98, which onLoadMore then
     * sends as maxid. An empty list keeps the previous value.
     */
    private void updateMinImgId(List<DbImage> imgs) {
        if (imgs.size() > 0) {
            int min = Integer.MAX_VALUE;
            for (int i = 0; i < imgs.size(); i++) {
                if (imgs.get(i).id < min) {
                    min = imgs.get(i).id;
                }

            }
            minImgId = min;
        }
    }

    /**
     * Converts the ids to strings and asks ImgCollect which of them are collected. For each hit it
     * sets collected on the first image with that id; images not returned keep their current flag.
     */
    public void queryImageCollected(List<DbImage> imgs) {

        List<String> ids = ArrayUtils.map(imgs, new ArrayUtils.Processor<DbImage, String>() {
            @Override
            public String process(DbImage src) {
                return String.valueOf(src.id);
            }
        });
        List<ImgCollect> collects = ImgCollect.queryCollect(ids);
        if (!ArrayUtils.isEmpty(collects)) {
            for (int i = 0; i < collects.size(); i++) {
                final ImgCollect c = collects.get(i);
                ArrayUtils.findFirst(imgs, new ArrayUtils.EqualeOP<DbImage>() {
                    @Override
                    public boolean test(DbImage src) {
                        return src.id == c.sid;
                    }
                }).collected = true;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDismiss(AbsListView absListView, int[] positions) {

    }

    /**
     * Cancels the notification with PushProcessor.NEW_UPDATE_NOTI_ID; it is called after the home
     * list has been reloaded from the server.
     */
    private void clearNotification() {
        NotificationManager notificationMrg = (NotificationManager) AppContext.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationMrg.cancel(PushProcessor.NEW_UPDATE_NOTI_ID);
    }

    private boolean isHomePicList() {
        return getCateId() == Category.getHomeCategory().id;
    }

    /**
     * maxid 0 requests the first page and replaces the list; a positive maxid requests the page
     * below it and appends. The task parses, caches and saves in doInBackground and touches views
     * only in onPostExecute, passing the parsed result through the wrapper field.
     */
    private void getImagesFromServer(final long maxid) {

        String url = getImageListUrl(maxid, getCateId());
        LogUtil.d("url:" + url);
        BaseHttpAsyncTask getImgTask = new BaseHttpAsyncTask(url) {

            // Stays null unless the response code is 0, which is how onPostExecute knows to leave
            // the list alone after a failure.
            ImgListWrapper wrapper = null;

            @Override
            protected JsonRespWrapper doInBackground(String... params) {
                JsonRespWrapper resp = super.doInBackground(params);
                LogUtil.d("resp:" + _resp);

                if (resp.code == 0) {
                    wrapper = GSON.fromJson(_resp, ImgListWrapper.class);
                    LogUtil.d("begin saveing result:" + timeDelta.getDelta());
                    // The raw response is cached under the page key even when it holds no images,
                    // so a later getImages for this maxid reads the cache instead of the server.
                    setSearchResultByMaxId(maxid, _resp);
                    if (wrapper.imgs == null || wrapper.imgs.size() == 0)
                        return resp;
                    //插入到数据库
                    String imgids = ArrayUtils.join(wrapper.imgs, ",", "id");
                    // One query fetches every existing row for the batch, so the loop below can
                    // choose between update and insert without a query per image.
                    From f = new Select().from(ImageModel.class).where("sid in (" + imgids + ")");
                    List<ImageModel> result = f.execute();
                    LogUtil.d("begin save images:" + timeDelta.getDelta());

                    // All saves share one transaction so the batch commits together;
                    // endTransaction in finally always closes it, and without
                    // setTransactionSuccessful the writes are not committed.
                    ActiveAndroid.beginTransaction();
                    try {
                        for (int i = 0; i < wrapper.imgs.size(); i++) {
                            final int sid = wrapper.imgs.get(i).id;
                            ImageModel m = ArrayUtils.findFirst(result, new ArrayUtils.EqualeOP<ImageModel>() {
                                @Override
                                public boolean test(ImageModel src) {
                                    return src.sid == sid;
                                }
                            });
                            if (m != null) {
                                m.json = GSON.toJson(wrapper.imgs.get(i));
                                m.save();
                            } else {
                                ImageModel dbm = new ImageModel();
                                dbm.sid = wrapper.imgs.get(i).id;
                                dbm.json = GSON.toJson(wrapper.imgs.get(i));
                                dbm.save();
                            }
                        }
                        ActiveAndroid.setTransactionSuccessful();
                    } finally {
                        ActiveAndroid.endTransaction();
                    }
                    LogUtil.d("after save images:" + timeDelta.getDelta());
                }
                return resp;
            }

            @Override
            protected void onPostExecute(JsonRespWrapper resp) {
                LogUtil.d("status:" + resp.code);
                LogUtil.d("data:" + resp.data);
                LogUtil.d("begin post execute:" + timeDelta.getDelta());
                if (wrapper != null && wrapper.imgs != null) {
                    queryImageCollected(wrapper.imgs);
                    // First page: replace the list, and on the home list also clear the update
                    // notification and flag. An empty but non-null imgs list empties the list
                    // here.
                    if (maxid == 0) {
                        dataSource.clear();
                        dataSource.addAll(wrapper.imgs);
                        updateMinImgId(wrapper.imgs);
                        if (isHomePicList()) {
                            clearNotification();
                            if (LocalStore.getRemoteHasUpdate()) {
                                LocalStore.setRemoteHasUpdate(false);//设置最新版本状态为false
                            }
                        }
                    } else {
                        for (int i = 0; i < wrapper.imgs.size(); i++) {
                            // Later pages append only the images that ArrayUtils.find does not
                            // already locate in dataSource.
                            if (ArrayUtils.find(dataSource, wrapper.imgs.get(i)) < 0) {
                                dataSource.add(wrapper.imgs.get(i));
                            }
                        }
                        updateMinImgId(wrapper.imgs);
                    }
                    mAdapter.notifyDataSetChanged();

                    mProgress.setVisibility(View.GONE);
                    mEmptyView.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);

                }
                // Any non-zero code shows the server's message from resp.data as a short toast.
                if (resp.code != 0) {
                    ToastUtil.Short(resp.data);
                }

                // -404 turns off pull-up paging while pull-down refresh stays available;
                // onActivityCreated sets BOTH again.
                if (resp.code == -404) {
                    mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                }
                // Runs on success and failure alike, so the pull header or footer stops spinning
                // either way.
                mListView.onRefreshComplete();
                LogUtil.d("after post execute:" + timeDelta.getDelta());
            }
        };
        getImgTask.run();
    }

    /**
     * Before any image id is known, paging falls back to a first-page server fetch, which replaces
     * the list; otherwise the next page comes from the cache or the server through getImages.
     */
    private void onLoadMore() {
        LogUtil.d("on load more");
        if (minImgId == 0) {
            getImagesFromServer(minImgId);
        } else {
            getImages(minImgId);
        }
    }

    /**
     * The key is category_data_<cateId> for the first page and category_data_<cateId>_<maxid>
     * after it, e.g. cate 7 with maxid 98 gives category_data_7_98; setSearchResultByMaxId uses
     * the same scheme.
     */
    public static String getSearchResultByMaxId(long maxid, int cateId) {
        LogUtil.d("search stamp:" + maxid);
        String key = "category_data_" + cateId;
        if (maxid > 0)
            key += "_" + maxid;
        return AppContext.getSharedPrefernce().get(key);
    }

    public static void setSearchResultByMaxId(long maxid, int cateId, String result) {
        LogUtil.d("search stamp:" + maxid);
        String key = "category_data_" + cateId;
        if (maxid > 0)
            key += "_" + maxid;
        AppContext.getSharedPrefernce().put(key, result);
    }

    /**
     * For example, cateid 7 with maxid 98 gives the base URL plus /m/category_new/7?maxid=98; with
     * maxid 0 the query is left off.
     */
    public static String getImageListUrl(long maxid, int cateid) {
        LogUtil.d("本地不存在，去服务器拉取");
        String url = HttpEngine.getURL("/m/category_new/" + cateid);
        if (maxid > 0)
            url += "?maxid=" + maxid;
        return url;
    }

    private String getSearchResultByMaxId(long maxid) {
        return getSearchResultByMaxId(maxid, getCateId());
    }

    private void setSearchResultByMaxId(long maxid, String result) {
        setSearchResultByMaxId(maxid, getCateId(), result);
    }

    /**
     * A cache hit takes only the id list from the stored JSON and loads the images from the
     * database rows the server path saved; the result is appended, not replaced.
     */
    private void getImages(long maxid) {

        String result = getSearchResultByMaxId(maxid);
        if (result == null) {
            getImagesFromServer(maxid);
        } else {
            //依次从数据库取数据
            ImgListWrapper wrapper = AppContext.getGSON().fromJson(result, ImgListWrapper.class);
            String imgIds = ArrayUtils.join(wrapper.imgs, ",", "id");
            getImageFromDbAndAppendToSource(imgIds);
        }
    }

    /**
     * The shape of the server's category response; imgs holds the page's images and is what gets
     * cached, saved and shown.
     */
    public static class ImgListWrapper extends JsonRespWrapper {
        public String date;
        public int count;
        public List<DbImage> imgs;
    }
}
