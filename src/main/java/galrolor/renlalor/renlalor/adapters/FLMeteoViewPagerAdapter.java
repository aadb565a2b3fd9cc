/*
 * Feeds an endlessly swipeable weather carousel to a ViewPager. getCount reports
 * Integer.MAX_VALUE, and instantiateItem folds each position onto one of five page views by
 * position % 5. Each page is built fresh from the same FLWeather. Pages of the fourth and fifth
 * kind are also registered with the shared FLMeteoVideoView through its setters. The item list
 * given to the constructor is used only to compute MIDDLE, no state is saved, and any data change
 * rebuilds every page.
 */
package galrolor.renlalor.renlalor.adapters;

import android.content.Context;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.models.FLWeather;
import galrolor.renlalor.renlalor.views.FLMeteoFifthView;
import galrolor.renlalor.renlalor.views.FLMeteoFirstView;
import galrolor.renlalor.renlalor.views.FLMeteoFourthView;
import galrolor.renlalor.renlalor.views.FLMeteoSecondView;
import galrolor.renlalor.renlalor.views.FLMeteoThirdView;
import galrolor.renlalor.renlalor.views.FLMeteoVideoView;

public class FLMeteoViewPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

    private FLWeather weather;
    private FLMainActivity context;
    private final ArrayList<Integer> items;
    /**
     * Equals Integer.MAX_VALUE / 2 (2147483647 / 2 = 1073741823), which is about halfway through
     * the position range that getCount exposes.
     */
    public static final int HALF_MAX_VALUE = 1073741823;
    public int MIDDLE = 0;
    public ViewPager viewPager;
    private FLMeteoVideoView meteoView;
    private boolean twoColumns = false;

    public FLMeteoViewPagerAdapter(FLMainActivity context, ArrayList<Integer> items, FLWeather weather, FLMeteoVideoView meteoView, boolean twoColumns) {
        this.context = context;
        this.items = items;
        this.weather = weather;
        this.meteoView = meteoView;
        this.twoColumns = twoColumns;
        // Rounds HALF_MAX_VALUE down to a multiple of items.size(). With 5 items, 1073741823 % 5 =
        // 3, so MIDDLE = 1073741820, which instantiateItem maps to page 0. An empty list makes
        // this % throw ArithmeticException.
        MIDDLE = HALF_MAX_VALUE - (HALF_MAX_VALUE % items.size());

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
        RelativeLayout adapterMeteoLayout;
    }

    @Override
    public int getCount() {
        // A practically unbounded count lets the pager keep offering further positions in either
        // direction, and instantiateItem folds each one back onto the five pages.
        return Integer.MAX_VALUE;
    }

    @Override
    public Object instantiateItem(View container, int position) {

        LayoutInflater layoutInflater = (LayoutInflater) container.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; the view is attached below through the pager's addView.
        View itemView = layoutInflater.inflate(R.layout.adapter_meteo, null);
        ViewHolder holder = new ViewHolder();
        holder.adapterMeteoLayout = (RelativeLayout)itemView.findViewById(R.id.adapterMeteoLayout);
        // Clears any children declared in the adapter_meteo layout, so the container holds only
        // the page chosen below.
        holder.adapterMeteoLayout.removeAllViews();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // five pages repeat endlessly
        int realPosition = position % 5;
        RelativeLayout myLayout = null;
            // Positions are non-negative, so realPosition is 0 to 4 and one case always runs. For
            // example, position 1073741821 gives 1, which builds an FLMeteoFourthView. The pages
            // cycle in the order First, Fourth, Second, Third, Fifth.
            switch(realPosition){
                case 0:
                    myLayout = new FLMeteoFirstView(context, weather);
                    myLayout.setLayoutParams(params);
                    break;
                case 1:
                    myLayout = new FLMeteoFourthView(context, weather, meteoView, twoColumns);
                    myLayout.setLayoutParams(params);
                    // Every build of this page replaces the one the meteo view holds, so that
                    // reference points at whichever copy was built last, and it may not be the
                    // copy on screen.
                    meteoView.setFourthView((FLMeteoFourthView)myLayout);
                    break;
                case 2:
                    myLayout = new FLMeteoSecondView(context, weather);
                    myLayout.setLayoutParams(params);
                    break;
                case 3:
                    myLayout = new FLMeteoThirdView(context, weather, twoColumns);
                    myLayout.setLayoutParams(params);
                    break;
                case 4:
                    myLayout = new FLMeteoFifthView(context, weather, meteoView, twoColumns);
                    myLayout.setLayoutParams(params);
                    meteoView.setFifthView((FLMeteoFifthView)myLayout);
                    break;
        }
        holder.adapterMeteoLayout.addView(myLayout);

        ((ViewPager) container).addView(itemView, 0);
        return itemView;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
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
        // Returning POSITION_NONE makes notifyDataSetChanged destroy and re-instantiate every
        // current page, so a new FLWeather or column setting reaches all visible pages.
        return POSITION_NONE;
    }

}
