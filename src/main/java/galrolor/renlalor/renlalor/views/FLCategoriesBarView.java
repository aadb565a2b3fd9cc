/*
 * Shows categories as a horizontal strip of labels. The selected label is scrolled to the screen
 * centre, drawn larger in the app colour, and matched in width by an indicator view.
 * loadCategories builds the labels and their widths, kept index-aligned with categories. Swipes
 * and taps on a touch overlay reach onSwipe and onTap through SimpleGestureFilter, change
 * currentIndex and call adjustScroll. adjustScroll then calls updateTextViews, which restyles the
 * labels, records a tracking event and, for user moves, notifies the FLBarListener.
 */
package galrolor.renlalor.renlalor.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.gesture.SimpleGestureFilter;
import galrolor.renlalor.renlalor.models.FLCategory;
import galrolor.renlalor.renlalor.tracker.FLTracking;
import galrolor.renlalor.renlalor.utils.FLUtils;

public class FLCategoriesBarView extends RelativeLayout implements SimpleGestureFilter.SimpleGestureListener
{
	/**
	 * Receives the category the user picks by tap or swipe; loading or restoring a selection does
	 * not call it.
	 */
	public interface FLBarListener
	{
		public void selectAction(FLCategory category);
	}
	
	private FLMainActivity activity = null;
	private HorizontalScrollView categoriesBarScrollView;
	private LinearLayout categoriesBarContentLayout;
	private View categoriesBarView;
	private View categoriesTouchView;
	private TextView lastTextView = null;
	private ArrayList<FLCategory> categories;
	private int currentIndex = 0;
	/**
	 * Left margin of the first label, chosen so that label is centred when the strip is scrolled
	 * to 0; the scroll and tap arithmetic adds or removes it.
	 */
	private int offset = 0;
	
	private FLBarListener barListener;
	/**
	 * Measured label widths in pixels, one per category in the same order; null before loading and
	 * when there are no categories.
	 */
	private ArrayList<Integer> sizeArray;
	private ArrayList<TextView> textViewArray;
	private DisplayMetrics metrics;
	
	private SimpleGestureFilter detector;
	
	public FLCategoriesBarView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		activity = (FLMainActivity)context;
		construct();
	}
	
	public FLBarListener getBarListener()
	{
		return barListener;
	}
	
	public void setBarListener(FLBarListener barListener)
	{
		this.barListener = barListener;
	}
	
	public void construct()
	{
		LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_categories_bar, this, true);
		
		metrics = activity.getMetrics();
		
		categoriesBarScrollView = (HorizontalScrollView)findViewById(R.id.categoriesBarScrollView);
		categoriesBarContentLayout = (LinearLayout)findViewById(R.id.categoriesBarContentLayout);
		categoriesBarView = findViewById(R.id.categoriesBarView);
		categoriesTouchView = findViewById(R.id.categoriesTouchView);
	}
	
	public void loadCategories(FLMainActivity activity, final ArrayList<FLCategory> categories)
	{
		// A null list or an index past the end falls back to the first category. An empty list
		// does too, so adjustScroll below never runs without widths.
		if(categories == null || currentIndex >= categories.size())
		{
			currentIndex = 0;
		}
		
		this.activity = activity;
		this.categories = categories;
		
		if(categories != null && categories.size() > 0)
		{
			detector = new SimpleGestureFilter(activity, this);
			
			// The overlay consumes every touch but feeds the detector only when there are at least
			// two categories, so a single category ignores swipes and taps.
			categoriesTouchView.setOnTouchListener(new OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					if(detector != null)
					{
						if(categories != null && categories.size() > 1)
						{
							detector.onTouchEvent(event);
						}
					}
					
					return true;
				}
			});
			
			categoriesBarContentLayout.removeAllViews();
			sizeArray = new ArrayList<Integer>();
			textViewArray = new ArrayList<TextView>();
			
			int index = 0;
			for(FLCategory category : categories)
			{
				int width = getWidth(category.getName());
				sizeArray.add(width);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT);
				
				if(index == 0)
				{
					// Example: a 1080 px width and a 200 px first label give an offset of 440, so
					// the label spans 440 to 640 and its centre sits at 540.
					offset = (metrics.widthPixels - width) / 2;
					layoutParams.setMargins(offset, 0, 0, 0);
				}
				else if(index == categories.size() - 1)
				{
					// A right margin of a full screen width leaves room to scroll the last label
					// to the centre.
					layoutParams.setMargins(0, 0, metrics.widthPixels, 0);
				}
				
				TextView textView = new TextView(activity);
				textView.setText(category.getName());
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, FLUtils.screenRatio(activity, 14, false));
				textView.setTextColor(getResources().getColor(R.color.dark_gray));
				textView.setTypeface(Typeface.DEFAULT_BOLD);
				textView.setGravity(Gravity.CENTER);
				textView.setLayoutParams(layoutParams);
				
				categoriesBarContentLayout.addView(textView);
				textViewArray.add(textView);
				index++;
			}
			
			LayoutParams layoutParams = (LayoutParams)categoriesBarView.getLayoutParams();
			layoutParams.width = sizeArray.get(0) - FLUtils.getValueInDP(activity, 20);
			categoriesBarView.requestLayout();
			
			// Highlights the label at currentIndex without notifying the listener; a non-zero
			// index is then scrolled into place below.
			updateTextViews(false);
		}
		else
		{
			// Without categories the old labels and widths go, so a tap or swipe selects nothing.
			categoriesBarContentLayout.removeAllViews();
			sizeArray = null;
			textViewArray = null;
		}
		
		if(currentIndex > 0)
		{
			adjustScroll(false);
		}
	}
	
	/**
	 * Returns the label width in pixels: the bold text measured at the unselected menu size for
	 * the screen-size class, plus 20 dp of padding, or 30 dp on large screens and 40 dp on
	 * extra-large ones.
	 */
	private int getWidth(String text)
	{
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(5);
		paint.setStrokeCap(Paint.Cap.ROUND);
		int padding = 20;
		
		if((activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL)
		{
			paint.setTextSize(activity.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.menu_unselected));
		}
		else if((activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)
		{
			paint.setTextSize(activity.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.menu_unselected_large));
			padding = 30;
		}
		else if((activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
		{
			paint.setTextSize(activity.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.menu_unselected_x_large));
			padding = 40;
		}
		else
		{
			paint.setTextSize(activity.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.menu_unselected));
		}
		
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		int width = (int)paint.measureText(text, 0, text.length());
		width += FLUtils.getValueInDP(activity, padding);
		
		return width;
	}

	@Override
	public void onSwipe(int direction)
	{
		if(sizeArray == null || sizeArray.size() == 0)
		{
			return;
		}
		
		switch (direction)
		{
			// A left swipe moves to the next category and a right swipe to the previous one.
			case SimpleGestureFilter.SWIPE_LEFT:
			{
				swipeLeft();
				break;
			}
			
			case SimpleGestureFilter.SWIPE_RIGHT:
			{
				swipeRight();
				break;
			}
		}
	}
	
	@Override
	public void onDoubleTap()
	{
	}

	@Override
	public void onTap(float x)
	{
		tapAction(x);
	}
	
	private void tapAction(float x)
	{
		if(sizeArray == null || sizeArray.size() == 0)
		{
			return;
		}
		
		// Turns the tap's x into a position from the first label's left edge by adding the scroll
		// and removing the leading margin. Example: offset 440, scroll 0 and a tap at 700 give
		// 260; with widths 200 and 150 the labels cover 0 to 200 and 200 to 350, so index 1 is
		// chosen.
		final float contentX = x + (categoriesBarScrollView.getScrollX() - offset);
		
		final int size = sizeArray.size();
		int labelStart = 0;
		
		for(int i = 0; i < size; i++)
		{
			int labelWidth = sizeArray.get(i);
			
			if(contentX >= labelStart && contentX < labelStart + labelWidth)
			{
				// Tapping the label already selected changes nothing; a tap outside every label is
				// ignored as well.
				if(currentIndex == i)
				{
					return;
				}
				
				currentIndex = i;
				adjustScroll(true);
				break;
			}
			
			labelStart += labelWidth;
		}
	}

	@Override
	public void onLongPress()
	{
	}
	
	@Override
	public void onTwoFingersLongPress()
	{
	}
	
	private void swipeLeft()
	{
		// Stops at the last category; a right swipe likewise stops at the first.
		if(currentIndex < categories.size() - 1)
		{
			currentIndex++;
			adjustScroll(true);
		}
	}
	
	private void swipeRight()
	{
		if(currentIndex > 0)
		{
			currentIndex--;
			adjustScroll(true);
		}
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
	}
	
	/**
	 * Resizes the indicator to the selected label and scrolls so that label's centre meets the
	 * screen centre; the local offset shadows the field and leaves it unchanged.
	 */
	private void adjustScroll(boolean notify)
	{
		LayoutParams layoutParams = (LayoutParams)categoriesBarView.getLayoutParams();
		layoutParams.width = sizeArray.get(currentIndex) - FLUtils.getValueInDP(activity, 20);
		categoriesBarView.requestLayout();
		
		int offset = this.offset;
		
		for(int i = 0; i <= currentIndex; i++)
		{
			offset += sizeArray.get(i);
		}
		
		// Example: offset 440, widths 200 and 150, index 1 and a 1080 px width give 440 + 350 -
		// (1080 + 150) / 2 = 175, and the label's centre at 715 minus 175 is 540.
		offset -= (metrics.widthPixels + sizeArray.get(currentIndex)) / 2;
		
		final int scrollTarget = offset;
		// The scroll is posted to the scroll view rather than run at once, so it happens after
		// this call returns.
		categoriesBarScrollView.post(new Runnable()
		{
			@Override
			public void run()
			{
				categoriesBarScrollView.smoothScrollTo(scrollTarget, 0);
			}
		});
		
		updateTextViews(notify);
	}
	
	private void updateTextViews(boolean notify)
	{
		if(textViewArray == null || textViewArray.size() == 0)
		{
			return;
		}
		
		// The previous label goes back to gray at 14 sp before the new one is set to the app
		// colour at 16 sp.
		if(lastTextView != null)
		{
			lastTextView.setTextColor(getResources().getColor(R.color.dark_gray));
			lastTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, FLUtils.screenRatio(activity, 14, false));
		}
		
		TextView textView = null;
		
		if(currentIndex < textViewArray.size())
		{
			textView = textViewArray.get(currentIndex);
		}
		else
		{
			textView = textViewArray.get(0);
		}
		
		textView.setTextColor(getResources().getColor(R.color.app));
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, FLUtils.screenRatio(activity, 16, false));
		lastTextView = textView;
		
		FLCategory category = null;
		
		if(currentIndex < categories.size())
		{
			category = categories.get(currentIndex);
		}
		else
		{
			category = categories.get(0);
		}
		
		// A tracking event is sent on every call, including loads that do not notify the listener.
		FLTracking.trackEvent(activity, "news_categorie", String.valueOf(category.getIdCategory()), category.getName(), 0);
		
		if(notify && barListener != null)
		{
			barListener.selectAction(category);
		}
	}
	
	/**
	 * Sets the selection used by the next loadCategories without scrolling or restyling; an index
	 * past the end is reset to 0 there.
	 */
	public void initWithIndex(int index)
	{
		currentIndex = index;
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		// Metrics are read again and the strip is rebuilt, so the margins, offset and scroll
		// follow the new screen width.
		metrics = activity.getMetrics();
		loadCategories(activity, categories);
	}
}
