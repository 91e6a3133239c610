/*
 * Shows the logged-in user's collected images as a list that loads more when pulled at the bottom,
 * paging through local ImgCollect rows. When the activity is created, the collect ids are synced
 * with the server: state-0 rows with no uid are uploaded and bound to the user, otherwise the
 * user's own state-0 rows are uploaded. Server ids not in that upload are stored as state-1 rows,
 * and the list is reloaded from page 0. Each page's ids go to a background task that reads cached
 * ImageModel JSON, fetching and caching any missing images from the server. It then decodes them
 * into DbImage items and appends them to the adapter's list. currentPage is shared across these
 * steps: getImages advances it before the async load, and the load's result handler reads it to
 * decide whether to clear the list.
 */
package com.cyrotor.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.Views;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.comm.util.ArrayUtils;
import com.comm.util.LogUtil;
import com.comm.util.ToastUtil;
import com.cyrotor.Injector;
import com.cyrotor.R;
import com.cyrotor.adapter.PicListAdapter;
import com.cyrotor.dbmodel.ImageModel;
import com.cyrotor.dbmodel.ImgCollect;
import com.cyrotor.engine.HttpEngine;
import com.cyrotor.engine.User;
import com.cyrotor.model.DbImage;
import com.cyrotor.model.JsonRespWrapper;
import com.cyrotor.tasks.BaseDbAsyncTask;
import com.cyrotor.tasks.BaseHttpAsyncTask;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class CollectImgListFrament extends Fragment {

    /**
     * Page size used for both the query offset and the limit, e.g. page 2 reads rows 40 to 59; a
     * decoded page shorter than this turns off pull-to-load.
     */
    public static final int PER_PAGE = 20;

    /**
     * Backing list handed to the adapter; it is changed in place and followed by
     * notifyDataSetChanged, so it must not be replaced.
     */
    private List<DbImage> dataSource = null;
    private PicListAdapter mAdapter = null;
    /**
     * Next page to read; getImages increments it whenever it finds rows, and the sync reply resets
     * it to 0 before reloading.
     */
    public int currentPage = 0;
    public static final long ONE_DAY_SECONDS = 86400L;

    @InjectView(R.id.pb_loading)
    protected ProgressBar mProgress;

    @InjectView(android.R.id.empty)
    protected TextView mEmptyView;

    protected ListView mActualListView;
    /**
     * Pull-to-refresh wrapper; mActualListView is the inner ListView that holds the adapter.
     */
    protected PullToRefreshListView mListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Injector.inject(this);
    }

    /**
     * Joins the sid field of state-0 rows with no owner into a comma list such as "3,7,9".
     */
    private String getUnBindIds() {
        List<ImgCollect> unBind = new Select().from(ImgCollect.class).where("state=0").where("uid IS NULL").execute();
        return ArrayUtils.join(unBind, ",", "sid");
    }

    /**
     * Does nothing without a logged-in user; ids is placed directly into the IN clause, so it must
     * be a non-empty comma list of numbers.
     */
    private void updateUnbindIdsToCurrentUser(String ids) {
        User u = User.getLoggedInUser();
        if (u != null)
            new Update(ImgCollect.class).set("uid=" + u.id).where("sid in (" + ids + ")").execute();
    }

    /**
     * Needs a logged-in user, since u.id is read without a null check; returns the sids of that
     * user's state-0 rows.
     */
    private String getBindIdByUid() {
        User u = User.getLoggedInUser();
        List<ImgCollect> bind = new Select().from(ImgCollect.class).where("uid=" + u.id).where("state=0").execute();
        return ArrayUtils.join(bind, ",", "sid");
    }

    /**
     * Posts ids to the sync endpoint. On code 0 it binds them, then keeps only the server ids not
     * in the upload. For example, an upload of "3,7" with a reply of ["3","5","7"] stores only 5.
     */
    private void uploadCollectedToSavedUser(final String ids) {
        BaseHttpAsyncTask task = new BaseHttpAsyncTask(HttpEngine.getURL("/m/like/sync_client")) {
            @Override
            protected JsonRespWrapper doInBackground(String... params) {
                return super.doInBackground(params);
            }

            @Override
            public Class getRespClass() {
                // The cast to SyncClientJsonWrapper in onPostExecute relies on the response being
                // built as this class.
                return SyncClientJsonWrapper.class;
            }

            @Override
            protected void onPostExecute(JsonRespWrapper jsonRespWrapper) {
                LogUtil.d("upload collected :" + _resp);
                if (jsonRespWrapper.code == 0) {
                    LogUtil.d("wrapper:" + jsonRespWrapper.code);
                    if (!TextUtils.isEmpty(ids))
                        updateUnbindIdsToCurrentUser(ids);

                    SyncClientJsonWrapper wrapper = (SyncClientJsonWrapper) jsonRespWrapper;
                    List<ImgCollect> collects = new LinkedList<>();
                    // Treats a null id list as empty, so the membership test below still has a
                    // string to search.
                    String uploadedIds = TextUtils.isEmpty(ids) ? "" : ids;
                    if (wrapper.ids != null && wrapper.ids.length > 0) {
                        // 只保存本地还没有的收藏
                        for (int i = 0; i < wrapper.ids.length; i++) {
                            // Membership is tested as a whole entry of the uploaded comma list.
                            if (("," + uploadedIds + ",").indexOf("," + wrapper.ids[i] + ",") >= 0)
                                continue;
                            // A non-numeric id or a missing logged-in user throws here; only that
                            // entry is skipped, and the rest are still stored.
                            try {
                                ImgCollect c = new ImgCollect();
                                c.sid = Integer.parseInt(wrapper.ids[i]);
                                c.uid = Integer.parseInt(User.getLoggedInUser().id);
                                // State 1 separates rows that came from the server from local
                                // state-0 collects, which are the only ones the sync queries pick
                                // up for upload.
                                c.state = 1;
                                collects.add(c);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (!ArrayUtils.isEmpty(collects)) {
                            ImgCollect.setCollected(collects);
                            LogUtil.d("get images:");
                            // Restarting at page 0 shows the new rows in id-desc order; getImages
                            // then sets currentPage to 1, which makes onPostExecute clear the
                            // list.
                            currentPage = 0;
                            getImages(0);
                        }

                    }

                }
            }
        };
        HashMap<String, String> params = new HashMap<String, String>();
        // ids can be an empty string when the user has no state-0 collects.
        params.put("ids", ids);
        task.post(params);
        task.run();
    }

    /**
     * Reply of the sync call; ids holds server sids as strings, and each is parsed one by one.
     */
    class SyncClientJsonWrapper extends JsonRespWrapper {
        String[] ids;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Binds mProgress and mEmptyView from the inflated view, which onCreateView has already
        // built by this point.
        Views.inject(this, getView());
        mListView = (PullToRefreshListView) getView().findViewById(R.id.pull_to_refresh_listview);

        dataSource = new LinkedList<>();
        mAdapter = new PicListAdapter(getActivity(), dataSource);
        mActualListView = mListView.getRefreshableView();
        mActualListView.setAdapter(mAdapter);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = "加载数据中..";
                refreshView.getLoadingLayoutProxy().setRefreshingLabel(label);
                // A pull at the bottom loads the page after the last one read.
                onLoadMore();
            }
        });
        // getImages switches the mode to DISABLED once a page comes back empty.
        mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);

        String unbindIds = getUnBindIds();
        LogUtil.d("unbindIds:" + unbindIds);
        if (!TextUtils.isEmpty(unbindIds)) {
            LogUtil.d("sync unbindids:" + unbindIds);
            uploadCollectedToSavedUser(unbindIds);
            // Binds the unbound rows locally right after starting the upload; the reply handler
            // binds them again on success.
            updateUnbindIdsToCurrentUser(unbindIds);
        } else {
            LogUtil.d("sync bindidss:" + getBindIdByUid());
            String bindIds = getBindIdByUid();
            // The upload runs even when bindIds is empty, so the server's ids can still be pulled
            // down.
            uploadCollectedToSavedUser(bindIds);
        }

        // Shows the first page from local data at once, without waiting for the sync reply.
        getImages(0);

    }

    private void onLoadMore() {
        getImages(currentPage);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pic_item_list, null);
    }

    /**
     * Reads one page of the user's ImgCollect rows, newest id first. An empty page stops the pull
     * and disables it. On page 0 it also hides the list and shows the empty message. Otherwise
     * currentPage is advanced before the async load starts, so calling with 0 leaves it at 1.
     */
    public void getImages(final int page) {
        List<ImgCollect> imgCollects = new Select().from(ImgCollect.class)
                .orderBy("id desc")
                .where("uid=" + User.getLoggedInUser().id)
                .offset(page * PER_PAGE)
                .limit(PER_PAGE)
                .execute();

        if (ArrayUtils.isEmpty(imgCollects)) {
            mListView.onRefreshComplete();
            mListView.setMode(PullToRefreshBase.Mode.DISABLED);
            if (page == 0) {
                mProgress.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.VISIBLE);
                mEmptyView.setText("收藏内容暂时为空，赶紧去点赞吧");
                mListView.setVisibility(View.GONE);
            }
        } else {
            this.currentPage++;
            String imgids = ArrayUtils.join(imgCollects, ",", "sid");
            LogUtil.d("imgids:" + imgids);
            getImageFromDbAndAppendToSource(imgids);
        }

    }

    /**
     * True when the number of matching ImageModel rows equals the number of ids, e.g. "4,9" with
     * one cached row gives false.
     */
    public boolean isAllLocal(String imgids) {
        String[] ids = TextUtils.split(imgids, ",");

        List<ImageModel> imgs = new Select().from(ImageModel.class)
                .where("sid in (" + imgids + ")")
                .execute();

        LogUtil.d("ids length:" + ids.length);
        LogUtil.d("imgs size:" + imgs.size());
        return ids.length == imgs.size();
    }

    /**
     * Loads the images for a comma list of sids. The background step uses the cache when every id
     * has a row and otherwise asks the server. The UI step decodes the images, orders them and
     * appends them to the list.
     */
    public void getImageFromDbAndAppendToSource(final String imgIds) {
        BaseDbAsyncTask<ImageModel> task = new BaseDbAsyncTask<ImageModel>() {
            @Override
            protected List<ImageModel> doInBackground(String... params) {
                // results holds the ImageModel rows matched by the query passed in through
                // task.select below.
                List<ImageModel> results = super.doInBackground(params);
                String[] ids = TextUtils.split(imgIds, ",");
                LogUtil.d("get images from db with imgids:" + imgIds);
                LogUtil.d("result.size:" + results.size());
                LogUtil.d("ids.size:" + (ids == null ? 0 : ids.length));
                // Uses the cache only when every requested id has a row; a single missing row
                // causes the whole list to be fetched again.
                if (ids == null || results.size() == ids.length) {
                    LogUtil.d("result:" + results);
                    return results;
                } else {
                    // 本地缺少部分图片，从服务器拉取并保存
                    String url = HttpEngine.getURL("/m/get_img_byids?ids=" + imgIds);
                    LogUtil.d("url:" + url);
                    try {
                        HttpEngine engine = new HttpEngine();
                        String resp = engine.get(url, null);
                        LogUtil.d("get img by ids resp:" + resp);
                        ImgListWrapper wrapper = BaseHttpAsyncTask.GSON.fromJson(resp, ImgListWrapper.class);
                        // Caches the fetched JSON before the list is built, so later reads of
                        // these ids find them locally.
                        saveImgs(wrapper, imgIds);
                        List<ImageModel> msgs = new LinkedList<>();

                        // Built from the server reply rather than the database, so the order is
                        // whatever the server sent; onPostExecute re-sorts it.
                        for (int i = 0; i < wrapper.imgs.size(); i++) {
                            ImageModel img = new ImageModel();
                            img.json = BaseHttpAsyncTask.GSON.toJson(wrapper.imgs.get(i));
                            img.sid = wrapper.imgs.get(i).id;
                            msgs.add(img);
                        }
                        LogUtil.d("return msgs:+try");
                        return msgs;
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtil.d("return msgs:+null");
                        // Any failure, including a reply without imgs, returns null, which leads
                        // to the failure toast.
                        return null;
                    }
                }
            }

            @Override
            protected void onPostExecute(List<ImageModel> model) {
                LogUtil.d("modes:" + model);
                // A null or empty result shows a toast and only stops the refresh; currentPage was
                // already advanced, so the next pull asks for the following page.
                if (!ArrayUtils.isEmpty(model)) {
                    List<DbImage> msgs = new LinkedList<DbImage>();
                    for (int i = 0; i < model.size(); i++) {
                        DbImage img = BaseHttpAsyncTask.GSON.fromJson(model.get(i).json, DbImage.class);
                        msgs.add(img);
                    }

                    ArrayUtils.sort(msgs, new Comparator<DbImage>() {
                        @Override
                        public int compare(DbImage lhs, DbImage rhs) {
                            // Descending by id, e.g. ids 5 and 9 put 9 first.
                            return rhs.id - lhs.id;
                        }
                    });
                    mProgress.setVisibility(View.GONE);
                    mEmptyView.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);

                    ArrayUtils.each(msgs, new ArrayUtils.Processor<DbImage, Object>() {
                        @Override
                        public Object process(DbImage src) {
                            // Every image in this list comes from the user's collects, so each one
                            // is flagged as collected.
                            src.collected = true;
                            return null;
                        }
                    });

                    // 按 imgIds 中的顺序重新排序
                    ArrayUtils.sort(msgs, new Comparator<DbImage>() {
                        @Override
                        public int compare(DbImage lhs, DbImage rhs) {
                            // Sorts by where ",id," sits in ",imgIds,". For "9,4,12", id 9 is at
                            // 0, id 4 at 2 and id 12 at 4; an id not found gives -1 and sorts
                            // first.
                            String ids = "," + imgIds + ",";
                            return ids.indexOf("," + lhs.id + ",") - ids.indexOf("," + rhs.id + ",");
                        }
                    });

                    // currentPage is 1 once a first page has started (getImages advances it), and
                    // that page replaces the list: the sync reloads it over the one shown at start.
                    if (currentPage == 1) {
                        dataSource.clear();
                    }
                    dataSource.addAll(msgs);
                    mAdapter.notifyDataSetChanged();

                    mListView.onRefreshComplete();

                    // Fewer than 20 items means no more rows, e.g. 13 disables the pull. Exactly
                    // 20 keeps it on, and the next pull finds an empty page and disables it in
                    // getImages.
                    if (msgs.size() < PER_PAGE) {
                        mListView.setMode(PullToRefreshBase.Mode.DISABLED);
                    }

                    LogUtil.d("show data");
                } else {
                    ToastUtil.Short("拉取服务器失败");
                    mListView.onRefreshComplete();
                }
            }
        };

        // The query must be set before run, since doInBackground reads its rows through super.
        From f = new Select().from(ImageModel.class)
                .where("sid in (" + imgIds + ")");
        task.select(f);
        task.run();

    }

    /**
     * Updates or inserts cached images in one transaction. Existing rows for ids are read once;
     * each fetched image then updates the json of its matching row or saves a new row. The changes
     * are committed only when the loop ends without an exception.
     */
    public void saveImgs(ImgListWrapper wrapper, String ids) {
        LogUtil.d("save iamges:" + ids);
        From f = new Select().from(ImageModel.class)
                .where("sid in (" + ids + ")");
        List<ImageModel> result = f.execute();

        ActiveAndroid.beginTransaction();
        try {
            for (int i = 0; i < wrapper.imgs.size(); i++) {
                final int sid = wrapper.imgs.get(i).id;
                // Linear search of the rows read above, matched on sid.
                ImageModel m = ArrayUtils.findFirst(result, new ArrayUtils.EqualeOP<ImageModel>() {
                    @Override
                    public boolean test(ImageModel src) {
                        return src.sid == sid;
                    }
                });

                if (m != null) {
                    m.json = BaseHttpAsyncTask.GSON.toJson(wrapper.imgs.get(i));
                    m.save();
                } else {
                    final ImageModel dbm = new ImageModel();
                    dbm.sid = wrapper.imgs.get(i).id;
                    dbm.json = BaseHttpAsyncTask.GSON.toJson(wrapper.imgs.get(i));
                    dbm.save();
                }
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * Reply of the get-by-ids call; imgs is read without a null check, and any exception from that
     * is caught in doInBackground.
     */
    class ImgListWrapper extends JsonRespWrapper {
        public List<DbImage> imgs;
    }

}
