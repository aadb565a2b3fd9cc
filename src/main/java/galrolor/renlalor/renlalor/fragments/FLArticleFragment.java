/*
 * Shows the news articles as a swipeable pager, opened at a chosen position, and wires the
 * activity's navigation bar for it. The caller fills the list, start index and timeline fragment
 * through the setters before the view is built, because construct passes them to the pager
 * adapter. The index field is shared: page changes update it, while the adapter's left and right
 * clicks and the share button read it.
 */
package galrolor.renlalor.renlalor.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.adapters.FLArticlePagerAdapter;
import galrolor.renlalor.renlalor.custom.FLCustomViewPager;
import galrolor.renlalor.renlalor.models.FLNews;
import galrolor.renlalor.renlalor.tracker.FLTracking;
import galrolor.renlalor.renlalor.utils.FLUtils;
import galrolor.renlalor.renlalor.views.FLNewsScrollView;

public class FLArticleFragment extends Fragment
{
    /**
     * Set in onAttach by casting the host, so attaching to any activity that is not an
     * FLMainActivity throws ClassCastException.
     */
    private FLMainActivity activity;
    /**
     * Position of the article on screen: starts from setIndex, then onPageSelected replaces it on
     * each page change.
     */
    private int index;
    private ArrayList<FLNews> news;
    private FLArticlePagerAdapter adapter;
    private FLCustomViewPager articlePager;
    private FLTimelineFragment fragment;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        this.activity = (FLMainActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_article, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // construct reads news, index and fragment, so the setters must have run before the
        // fragment reaches this callback.
        initNavbar();
        construct();
    }



    public void initNavbar()
    {
        activity.setBackButtonHidden(false, true);
        activity.setRightTitle("");
        activity.setRightButtonHidden(true);
        activity.setShareHidden(false);
        activity.getNavBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.back(true);
            }
        });

        activity.getNavShareButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tracks and shares the article at the current index, so news must be non-null and
                // hold that index when the button is tapped.
                FLTracking.trackEvent(activity, "partage", String.valueOf(news.get(index).getIdNews()), news.get(index).getEditor().getName(), 0);
                FLUtils.shareNews(activity, news.get(index));
            }
        });
    }

    private void construct()
    {
        articlePager = (FLCustomViewPager) getView().findViewById(R.id.articlePager);
        adapter = new FLArticlePagerAdapter(activity, news, fragment);
        adapter.viewPager = articlePager;
        articlePager.setAdapter(adapter);
        articlePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @Override
            public void onPageSelected(int i)
            {
                activity.stopVideo();

                index = i;
                // The adapter's map may have no scroll view for this position yet, hence the null
                // check; when one exists, its top layout is loaded for the newly shown article.
                FLNewsScrollView newsScrollView = adapter.getMapScrollView().get(index);
                if(newsScrollView != null)
                {
                    newsScrollView.loadTopLayout();
                }
            }

            public void onPageScrollStateChanged(int i)
            {
            }
        });
        articlePager.setCurrentItem(index);
        adapter.setClickListener(new FLArticlePagerAdapter.FLPagerClickListener()
        {
            @Override
            public void leftClick()
            {
                // ViewPager clamps out-of-range positions, so on the first article index - 1 = -1
                // becomes 0 and the page stays put; rightClick behaves the same on the last
                // article.
                articlePager.setCurrentItem(index - 1, true);
            }

            @Override
            public void rightClick()
            {
                articlePager.setCurrentItem(index + 1, true);
            }
        });
    }

    public int getIndex()
    {
        return index;
    }

    public void setIndex(int index)
    {
        this.index = index;
    }

    public ArrayList<FLNews> getNews()
    {
        return news;
    }

    public void setNews(ArrayList<FLNews> news)
    {
        this.news = news;
    }

    public FLTimelineFragment getFragment()
    {
        return fragment;
    }

    public void setFragment(FLTimelineFragment fragment)
    {
        this.fragment = fragment;
    }

    public FLArticlePagerAdapter getAdapter()
    {
        return adapter;
    }

    public void setAdapter(FLArticlePagerAdapter adapter)
    {
        this.adapter = adapter;
    }
}
