/*
 * Supplies a ViewPager with one scrolling article page for each news item in a shared list, and
 * implements the page-change callbacks as no-ops. instantiateItem inflates each page when the
 * pager asks for it and fills it through FLNewsScrollView.loadWithNews with the activity, the
 * item, its position and the whole list. It then records the page in a map keyed by position,
 * which getMapScrollView exposes. No pager state is saved, and every data change makes the pager
 * rebuild all of its pages.
 */
package galrolor.renlalor.renlalor.adapters;

import android.content.Context;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.HashMap;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.fragments.FLTimelineFragment;
import galrolor.renlalor.renlalor.models.FLNews;
import galrolor.renlalor.renlalor.utils.FLUtils;
import galrolor.renlalor.renlalor.views.FLNewsScrollView;

public class FLArticlePagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

    private FLMainActivity activity;
    private FLTimelineFragment fragment;
    /**
     * Held by reference rather than copied, so getCount and instantiateItem read the caller's
     * current list after notifyDataSetChanged.
     */
    private final ArrayList<FLNews> items;
    /**
     * Rebuilding a position overwrites its entry, and destroyItem never removes one.
     */
    private HashMap<Integer, FLNewsScrollView> mapScrollView = new HashMap<>();
    public ViewPager viewPager;
    private FLPagerClickListener clickListener;


    public FLArticlePagerAdapter(FLMainActivity activity, ArrayList<FLNews> items, FLTimelineFragment fragment) {
        this.activity = activity;
        this.items = items;
        this.fragment = fragment;
    }

    public FLPagerClickListener getClickListener() {
        return clickListener;
    }

    public void setClickListener(FLPagerClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    static class ViewHolder  {
        FLNewsScrollView adapterArticleScrollView;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        ViewHolder holder = new ViewHolder();

        LayoutInflater layoutInflater = (LayoutInflater) container.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Without an inflater service no page is built, and null is handed to the pager.
        if (layoutInflater == null)
            return null;
        View itemView = layoutInflater.inflate(R.layout.adapter_article, container, false);

        holder.adapterArticleScrollView = (FLNewsScrollView) itemView.findViewById(R.id.adapterArticleScrollView);
        holder.adapterArticleScrollView.setTimelineFragment(this.fragment);
        FLNews news = items.get(position);
        holder.adapterArticleScrollView.loadWithNews(this.activity, news, position, true, false, FLUtils.FLArticleViewSource.FLArticleViewSourceTimeline, this.items);
        // This is checked when a page is built, so pages built before setClickListener forward no
        // taps until they are rebuilt.
        if (clickListener != null) {
            holder.adapterArticleScrollView.setClickListener(new FLNewsScrollView.FLClickListener() {
                @Override
                public void leftClick() {
                    clickListener.leftClick();
                }

                @Override
                public void rightClick() {
                    clickListener.rightClick();
                }
            });
        }

        // The view built last for a position is the one the pager shows.
        mapScrollView.put(position, holder.adapterArticleScrollView);
        ((ViewPager) container).addView(itemView, 0);
        return itemView;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns itemView itself as the page key, so an identity check is enough.
        return (view == (View) object);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public void startUpdate(View container) {
    }

    @Override
    public void finishUpdate(View container) {
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE marks every page as gone on notifyDataSetChanged. The pager then destroys
        // and re-instantiates all current pages, which reloads their content from the list.
        return POSITION_NONE;
    }

    public interface FLPagerClickListener {
        void leftClick();

        void rightClick();
    }

    public HashMap<Integer, FLNewsScrollView> getMapScrollView() {
        return mapScrollView;
    }
}
