package galrolor.renlalor.renlalor.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import galrolor.renlalor.renlalor.views.FLTutorielView;

/**
 * Pager over the tutorial pages, one FLTutorielView per page. The pages are built by the caller, so
 * the context is not needed here.
 */
public class FLTutorielViewPagerAdapter extends PagerAdapter {

    private final ArrayList<FLTutorielView> views;
    public ViewPager viewPager;

    public FLTutorielViewPagerAdapter(Context context, ArrayList<FLTutorielView> views) {
        this.views = views;
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The page is the view held in the list, not a new one, so destroyItem only detaches it
        // and a later instantiateItem can add the same view back.
        FLTutorielView view = views.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page key returned by instantiateItem is the page view itself.
        return view == object;
    }
}
