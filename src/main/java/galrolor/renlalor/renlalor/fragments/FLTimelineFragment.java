/*
 * Runs the timeline list. Once the host activity is attached, onActivityCreated builds the views
 * and adapter and fills the category bar from the local store, then a ConfigTask syncs the
 * configuration and starts the first PageTask. Each PageTask fetches a page of news into the local
 * database and reads it back, and its onPostExecute appends the page to news unless the category
 * or offset has changed meanwhile. buildDatas turns news and widgets into the rows in datas, which
 * clicks index into, while the loading and endReached flags set by the tasks gate the paging that
 * onScroll triggers.
 */
package galrolor.renlalor.renlalor.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import org.json.JSONArray;

import java.util.ArrayList;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.adapters.FLTimelineAdapter;
import galrolor.renlalor.renlalor.models.FLAd;
import galrolor.renlalor.renlalor.models.FLCategory;
import galrolor.renlalor.renlalor.models.FLNews;
import galrolor.renlalor.renlalor.models.FLWidget;
import galrolor.renlalor.renlalor.sqlite.FLArticleDAO;
import galrolor.renlalor.renlalor.sqlite.FLWidgetDAO;
import galrolor.renlalor.renlalor.tracker.FLTracking;
import galrolor.renlalor.renlalor.utils.FLAsyncTask;
import galrolor.renlalor.renlalor.utils.FLSettingsManager;
import galrolor.renlalor.renlalor.utils.FLUtils;
import galrolor.renlalor.renlalor.views.FLCategoriesBarView;
import galrolor.renlalor.renlalor.views.FLNewsScrollView;
import galrolor.renlalor.renlalor.webservices.FLWebservices;

/**
 * Root screen: the category bar above the news of the selected category, or of the favourite
 * editors, mixed with the widgets and ad slots. Pages of NEWS_LIMIT news load as the list ends.
 */
public class FLTimelineFragment extends ListFragment implements FLCategoriesBarView.FLBarListener, AbsListView.OnScrollListener {

    private FLMainActivity activity;
    private FLTimelineAdapter adapter;
    private FLCategoriesBarView timelineCategoriesBarView;
    private FLNewsScrollView timelineNewsScrollView;
    private ArrayList<Object> datas = new ArrayList<Object>();
    private ArrayList<FLNews> news = new ArrayList<FLNews>();
    private ArrayList<FLWidget> widgets = new ArrayList<FLWidget>();
    private FLCategory currentCategory;
    private int currentSelected = 0;
    private boolean twoColumns = false;
    private boolean loading = false;
    private boolean endReached = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast needs the host to be an FLMainActivity; any other activity throws
        // ClassCastException here, and every task and the nav bar setup rely on this field.
        this.activity = (FLMainActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_timeline, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // construct needs the fragment's view, which exists by now, and it shows the stored
        // categories before the ConfigTask sync replaces them.
        construct();
        initNavbar();
        new ConfigTask().startTask();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Read marks may have changed on a screen above.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void initNavbar() {
        activity.getNavBackButton().setVisibility(View.GONE);
        activity.getNavBarLogo().setVisibility(View.VISIBLE);
        activity.getNavBarReporter().setVisibility(View.GONE);
        activity.getNavSettingsButton().setVisibility(View.VISIBLE);
        activity.getNavFavoriteButton().setVisibility(View.VISIBLE);
        activity.getNavReporterButton().setVisibility(View.VISIBLE);
        activity.getNavBackButton().setOnClickListener(null);
        activity.setBackButtonHidden(true, true);
        activity.setRightButtonHidden(true);
        activity.setShareHidden(true);
    }

    private void construct() {
        twoColumns = FLUtils.isTablet(activity);

        timelineCategoriesBarView = (FLCategoriesBarView) getView().findViewById(R.id.timelineCategoriesBarView);
        timelineCategoriesBarView.setBarListener(this);
        timelineNewsScrollView = (FLNewsScrollView) getView().findViewById(R.id.timelineNewsScrollView);
        timelineNewsScrollView.setTimelineFragment(this);
        // The side column that shows the selected article appears only on tablets; on phones a
        // click pushes an article screen instead.
        timelineNewsScrollView.setVisibility(twoColumns ? View.VISIBLE : View.GONE);

        adapter = new FLTimelineAdapter(activity, R.layout.adapter_news, datas, this, twoColumns);
        setListAdapter(adapter);
        getListView().setOnScrollListener(this);

        loadCategories();
    }

    private void loadCategories() {
        ArrayList<FLCategory> categories = FLArticleDAO.categories(activity);

        // A null or empty list leaves the bar and the current category as they were.
        if (categories != null && categories.size() > 0) {
            int index = -1;
            // The loop runs only when a category is already chosen, and it matches by id rather
            // than by object.
            for (int i = 0; i < categories.size() && currentCategory != null; i++) {
                if (categories.get(i).getIdCategory() == currentCategory.getIdCategory()) {
                    index = i;
                    break;
                }
            }
            // Without a current category, or once the sync has dropped it, the first selected one is shown.
            for (int i = 0; i < categories.size() && index < 0; i++) {
                if (categories.get(i).isSelected()) {
                    index = i;
                }
            }
            // When no category is marked selected, index is still -1 here and the first category
            // is used.
            index = Math.max(index, 0);
            currentCategory = categories.get(index);
            timelineCategoriesBarView.initWithIndex(index);
            timelineCategoriesBarView.loadCategories(activity, categories);
        }
    }

    @Override
    public void selectAction(FLCategory category) {
        currentCategory = category;
        reloadDatas(true);
    }

    /**
     * A full reload starts again from the first page; otherwise the next page is appended.
     */
    public void reloadDatas(boolean full) {
        // A full reload goes ahead while a page loads: that page is then dropped.
        if (loading && !full) {
            return;
        }

        if (full) {
            // Clearing news makes the next PageTask start at offset 0, so a page still in flight
            // for a later offset fails its offset check and is dropped.
            news.clear();
            endReached = false;
            buildDatas();
            setSelection(0);
        }

        // The offset is the count of news already loaded, so with pages of 20 the third page asks
        // for offset 40.
        new PageTask(news.size()).startTask();
    }

    /**
     * Rebuilds the rows: an ad slot after every kAdFrequency news, and each widget at its
     * position once the list reaches it.
     */
    private void buildDatas() {
        datas.clear();

        for (int i = 0; i < news.size(); i++) {
            datas.add(news.get(i));

            // With a frequency of 5, the news at indices 4 and 9 are each followed by an ad, so 10
            // news give 12 rows.
            if ((i + 1) % FLUtils.kAdFrequency == 0) {
                datas.add(new FLAd());
            }
        }

        // Widgets are inserted in list order, and each insert shifts the rows after it, so a
        // widget's position counts the widgets placed before it.
        for (FLWidget widget : widgets) {
            // With no news, no widget is shown; a position past the rows built so far skips that
            // widget, while a position equal to the row count appends it.
            if (widget.getPosition() <= datas.size() && news.size() > 0) {
                datas.add(widget.getPosition(), widget);
            }
        }

        adapter.notifyDataSetChanged();
    }

    private int selectedIdCategory() {
        // 0 means no category filter, used for favourites and before any category is known; it
        // also stops PageTask from clearing stored news.
        if (activity.isFavorites() || currentCategory == null) {
            return 0;
        }
        return currentCategory.getIdCategory();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Only news rows act on a click; ad and widget rows are ignored.
        Object obj = datas.get(position);

        if (obj instanceof FLNews) {
            FLNews selectedNews = (FLNews) obj;

            selectedNews.setRead(true);
            FLArticleDAO.readNewsWithId(activity, selectedNews.getIdNews());

            // This is the index among news, not among rows, since the rows also hold ads and
            // widgets.
            int selected = news.indexOf(selectedNews);
            // The article screen gets a copy, so pages appended here later do not change the list
            // it pages through.
            ArrayList<FLNews> allNews = new ArrayList<FLNews>(news);

            if (twoColumns && !FLSettingsManager.fullscreenReading(activity)) {
                showInColumn(selected);
            }
            else {
                FLArticleFragment afrag = new FLArticleFragment();
                afrag.setIndex(selected);
                afrag.setFragment(this);
                afrag.setNews(allNews);
                activity.pushFragment(afrag, true);
            }

            adapter.notifyDataSetChanged();

            FLTracking.trackEvent(activity, "Article_read", String.valueOf(selectedNews.getIdNews()), selectedNews.getEditor().getName(), 0L);
        }
    }

    private void showInColumn(int index) {
        FLNews selectedNews = news.get(index);
        // This holds the news id, not its index, and getCurrentSelected returns that id.
        currentSelected = selectedNews.getIdNews();
        timelineNewsScrollView.loadWithNews(activity, selectedNews, index, false, true, FLUtils.FLArticleViewSource.FLArticleViewSourceTimeline, new ArrayList<FLNews>(news));
    }

    /**
     * Copies the read state of a news opened elsewhere onto the same news in this list.
     */
    public void reloadList(FLNews readNews) {
        for (FLNews item : news) {
            if (item.getIdNews() == readNews.getIdNews()) {
                item.setRead(readNews.isRead());
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The last row is visible when first plus visible reaches total; for example, rows 10 to
        // 14 of 15 give 10 + 5 = 15. The news check keeps an empty list from asking for more.
        if (!loading && !endReached && news.size() > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
            reloadDatas(false);
        }
    }

    public FLTimelineAdapter getAdapter() {
        return adapter;
    }

    public int getCurrentSelected() {
        return currentSelected;
    }

    public FLCategory getCurrentCategory() {
        return currentCategory;
    }

    private void showLoading(boolean value) {
        // This flag is set at both ends of each task, and it is what holds back onScroll and
        // non-full reloads while a page loads.
        loading = value;
        activity.getNavProgressBar().setVisibility(value ? View.VISIBLE : View.GONE);
    }

    /**
     * Syncs the configuration, then shows the categories it brought and the first page.
     */
    private class ConfigTask extends FLAsyncTask {
        @Override
        protected void onPreExecute() {
            showLoading(true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            FLArticleDAO.updateConfig(activity);
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            showLoading(false);

            // The fragment may have been detached while the sync ran, and loadCategories needs its
            // view.
            if (isAdded()) {
                loadCategories();
                reloadDatas(true);
            }
        }
    }

    private class PageTask extends FLAsyncTask {
        private final int offset;
        private final int idCategory;
        private ArrayList<FLNews> page;
        private ArrayList<FLWidget> pageWidgets;

        PageTask(int offset) {
            this.offset = offset;
            // The category is fixed when the task is made, so onPostExecute can compare it with
            // the one shown by then.
            this.idCategory = selectedIdCategory();
        }

        @Override
        protected void onPreExecute() {
            showLoading(true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // If the request fails, nothing is saved, and the page below comes from what the
            // database already holds.
            JSONArray jsonNews = FLWebservices.getNews(activity, 0, idCategory, null, FLUtils.NEWS_LIMIT, offset);

            if (jsonNews != null) {
                // The first page of a category replaces what is stored for it.
                if (offset == 0 && idCategory > 0) {
                    FLArticleDAO.cleanNewsForCategory(activity, idCategory);
                }
                FLArticleDAO.saveNews(activity, jsonNews);
            }

            // The page is read back from the database rather than taken from the JSON, with the
            // same limit and offset as the request.
            page = FLArticleDAO.newsWithIdCategory(activity, 0, idCategory, null, FLUtils.NEWS_LIMIT, offset);

            if (offset == 0) {
                // Widgets come only with the first page; later pages keep the ones already set.
                pageWidgets = FLWidgetDAO.widgetsForCategory(activity, idCategory, -1);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            showLoading(false);

            // A page asked for another category or list than the one now shown is dropped.
            if (!isAdded() || idCategory != selectedIdCategory() || offset != news.size()) {
                return;
            }

            if (pageWidgets != null) {
                widgets = pageWidgets;
            }

            // A page shorter than NEWS_LIMIT, or no page at all, ends the paging; for example, 12
            // news for a limit of 20 stop further loads.
            if (page == null || page.size() < FLUtils.NEWS_LIMIT) {
                endReached = true;
            }

            if (page != null) {
                news.addAll(page);
            }

            buildDatas();

            // On tablets, the first news of a fresh list opens in the side column.
            if (twoColumns && offset == 0 && news.size() > 0) {
                showInColumn(0);
            }
        }
    }
}
