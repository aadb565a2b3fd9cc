/*
 * Runs a search screen inside the main activity as its own stack of child screens in the search
 * frame. After the activity is created it sets up its navbar so that only a centered title shows,
 * then, if a news item was set, pushes a search-result fragment that gets the whole news list.
 * pushFragment adds fragments to the frame and records them in historyFragment. back pops the top
 * one, or asks the activity to close the modal when only one remains. The two hide methods slide
 * and fade navbar buttons and share the isAnimating flag, so a call made while an animation runs
 * is dropped.
 */
package galrolor.renlalor.renlalor.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.models.FLNews;
import galrolor.renlalor.renlalor.utils.FLUtils;

public class FLMainSearchFragment extends Fragment {

	/**
	 * Set in onAttach by a cast, so attaching this fragment to any other activity type throws
	 * ClassCastException.
	 */
	private FLMainActivity activity;
	private RelativeLayout navBackButton;
	private RelativeLayout navCloseButton;
	private TextView navRightTitleTextView;

	private ArrayList<FLNews> newsArray;
	private FLNews news;
	/**
	 * Ordered record of the fragments added to the search frame, with the last element on top. It
	 * is null until onActivityCreated runs.
	 */
	public ArrayList<Fragment> historyFragment;

	/**
	 * Duration given to every animation here, in milliseconds as Animation.setDuration expects.
	 */
	private int TIME_ANIMATION = 300;
	/**
	 * True from an animation's start callback until its end callback. While it is true,
	 * hideBackButton and hideCloseButton return without doing anything.
	 */
	private boolean isAnimating = false;
	/**
	 * Hold the state reached by the last finished animation of each button. The back button starts
	 * hidden, matching its GONE visibility in initNavbar.
	 */
	private boolean isCloseHidden = false;
	private boolean isBackHidden = true;
	private RelativeLayout navShareButton;

	public FLMainSearchFragment() {}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (FLMainActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_main_search, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Must run after onCreateView has returned, because initNavbar looks up views through
		// getView().
		initNavbar();

		// Created before reloadDatas, because pushFragment appends to this list.
		historyFragment = new ArrayList<Fragment>();

		reloadDatas();
	}

	private void initNavbar()
	{
		navBackButton = (RelativeLayout) getView().findViewById(R.id.navBackButton);
		navCloseButton = (RelativeLayout) getView().findViewById(R.id.navCloseButton);
		ImageView navBarLogo = (ImageView) getView().findViewById(R.id.navBarLogo);
		ImageView navBarReporter = (ImageView) getView().findViewById(R.id.navBarReporter);
		LinearLayout navRightButtonsLayout = (LinearLayout) getView().findViewById(R.id.navRightButtonsLayout);
		navRightTitleTextView = (TextView) getView().findViewById(R.id.navRightTitleTextView);
		navShareButton = (RelativeLayout) getView().findViewById(R.id.navShareButton);

		//initialize buttons
		navBackButton.setVisibility(View.GONE);
		navBarLogo.setVisibility(View.GONE);
		navBarReporter.setVisibility(View.GONE);
		navRightButtonsLayout.setVisibility(View.GONE);
		navRightTitleTextView.setVisibility(View.VISIBLE);
		navBackButton.setVisibility(View.GONE);
		navBackButton.setVisibility(View.GONE);
		navCloseButton.setVisibility(View.GONE);
		navShareButton.setVisibility(View.GONE);

		// Pops one level. When only the first result fragment is left, back hands control to the
		// activity, which closes the modal.
		navCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back(true);
			}
		});


		((RelativeLayout.LayoutParams) navRightTitleTextView.getLayoutParams()).rightMargin = 0;
		((RelativeLayout.LayoutParams) navRightTitleTextView.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
		((RelativeLayout.LayoutParams) navRightTitleTextView.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
		// Applies the layout changes above. rightMargin becomes 0, CENTER_IN_PARENT is added and
		// ALIGN_PARENT_RIGHT is cleared by passing 0, so the title is centered instead of
		// right-aligned.
		navRightTitleTextView.requestLayout();
	}

	/**
	 * hidden flips every sign. For true, the share button moves +37 and fades out while the back
	 * button moves -44 and fades out; false does the reverse. The end callbacks then set margins
	 * (-37 and -44 when hidden, 0 when shown) so the views stay where the animation left them.
	 */
	public void hideBackButton(boolean hidden)
	{
		// A call made during a running animation is discarded, not queued, so a caller may need to
		// retry.
		if (isAnimating)
			return;

		int activeDP = FLUtils.getValueInDP(activity, hidden ? 37 : -37);
		int activeDPBack = FLUtils.getValueInDP(activity, hidden ? -44 : 44);

		TranslateAnimation share_translate_anim = new TranslateAnimation(0, activeDP, 0, 0);
		share_translate_anim.setFillEnabled(true);
		share_translate_anim.setDuration(TIME_ANIMATION);

		TranslateAnimation back_translate_anim = new TranslateAnimation(0, activeDPBack, 0, 0);
		back_translate_anim.setFillEnabled(true);
		back_translate_anim.setDuration(TIME_ANIMATION);

		AlphaAnimation alpha_anim_forward_in = new AlphaAnimation(0.0f, 1.0f);
		alpha_anim_forward_in.setDuration(TIME_ANIMATION);

		AlphaAnimation alpha_anim_forward_out = new AlphaAnimation(1.0f, 0.0f);
		alpha_anim_forward_out.setDuration(TIME_ANIMATION);

		// Kept INVISIBLE until onAnimationStart makes it VISIBLE, so the view does not flash at
		// its old position before the animation begins.
		navShareButton.setVisibility(View.INVISIBLE);
		final AnimationSet anim_set_share = new AnimationSet(false);
		anim_set_share.addAnimation(share_translate_anim);
		anim_set_share.addAnimation(hidden?alpha_anim_forward_out:alpha_anim_forward_in);
		navShareButton.startAnimation(anim_set_share);
		anim_set_share.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				navShareButton.setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				((RelativeLayout.LayoutParams) navShareButton.getLayoutParams()).rightMargin = FLUtils.getValueInDP(activity, hidden ? -37 : 0);
				navShareButton.requestLayout();
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
		});


		navBackButton.setVisibility(View.INVISIBLE);
		final AnimationSet anim_set_back = new AnimationSet(false);
		anim_set_back.addAnimation(hidden ? alpha_anim_forward_out : alpha_anim_forward_in);
		anim_set_back.addAnimation(back_translate_anim);
		navBackButton.startAnimation(anim_set_back);
		anim_set_back.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				navBackButton.setVisibility(View.VISIBLE);
				// Only the back animation sets and clears isAnimating. The share animation has the
				// same duration, so the one flag covers both.
				isAnimating = true;
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				isAnimating = false;
				isBackHidden = hidden;
				((RelativeLayout.LayoutParams) navBackButton.getLayoutParams()).leftMargin = FLUtils.getValueInDP(activity, isBackHidden ? -44 : 0);
				navBackButton.requestLayout();
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
		});
	}

	/**
	 * For hidden=true the close button slides -44 and fades out, and its leftMargin ends at -44.
	 * For false it slides +44, fades in, and the margin returns to 0.
	 */
	public void hideCloseButton(boolean hidden)
	{
		if (isAnimating)
			return;

		int activeDP = FLUtils.getValueInDP(activity, hidden ? -44 : 44);

		navCloseButton.setVisibility(View.INVISIBLE);

		TranslateAnimation close_translate_anim = new TranslateAnimation(0, activeDP, 0, 0);
		close_translate_anim.setFillEnabled(true);
		close_translate_anim.setDuration(TIME_ANIMATION);

		AlphaAnimation alpha_anim_forward_in = new AlphaAnimation(0.0f, 1.0f);
		alpha_anim_forward_in.setDuration(TIME_ANIMATION);

		AlphaAnimation alpha_anim_forward_out = new AlphaAnimation(1.0f, 0.0f);
		alpha_anim_forward_out.setDuration(TIME_ANIMATION);

		final AnimationSet anim_set = new AnimationSet(false);
		anim_set.addAnimation(hidden ? alpha_anim_forward_out:alpha_anim_forward_in);
		anim_set.addAnimation(close_translate_anim);
		navCloseButton.startAnimation(anim_set);
		anim_set.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				navCloseButton.setVisibility(View.VISIBLE);
				isAnimating = true;
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				isAnimating = false;
				isCloseHidden = hidden;
				((RelativeLayout.LayoutParams) navCloseButton.getLayoutParams()).leftMargin = FLUtils.getValueInDP(activity, isCloseHidden ? -44 : 0);
				navCloseButton.requestLayout();
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
		});
	}




	/**
	 * Does nothing while news is null, so setNews must be called before the activity is created.
	 * The result fragment gets newsArray, not the single news item, and is pushed without
	 * animation as the root entry of the history.
	 */
	private void reloadDatas()
	{
		if (news == null)
			return;

		navRightTitleTextView.setText(news.getKeyword());

		FLSearchResultFragment searchResultFragemnt = new FLSearchResultFragment();
		searchResultFragemnt.setNews(newsArray);
		searchResultFragemnt.setMainFragment(this);
		pushFragment(searchResultFragemnt, false);
	}

	/**
	 * Uses add, not replace, so earlier fragments stay in the frame under the new one.
	 * commitAllowingStateLoss lets a push made after state saving go through without throwing.
	 */
	public void pushFragment(Fragment fragment, boolean animated)
	{
		FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();

		if (animated)
		{
			transaction.setCustomAnimations(R.anim.right_translate, R.anim.left_translate);
		}

		transaction.add(R.id.searchFrame, fragment);
		transaction.commitAllowingStateLoss();

		historyFragment.add(fragment);
	}

	/**
	 * More than one entry removes the top fragment, both from the frame and from the list. Exactly
	 * one entry closes the whole modal. An empty list, which happens when news was never set, does
	 * nothing.
	 */
	public void back(boolean animated)
	{
		if (historyFragment.size() > 1)
		{
			FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();

			if (animated)
			{
				transaction.setCustomAnimations(R.anim.left_translate_back, R.anim.right_translate_back);
			}

			// The fragment is read for the transaction before the list drops it. Swapping these
			// two lines would remove the wrong fragment.
			transaction.remove(historyFragment.get(historyFragment.size()-1));
			historyFragment.remove(historyFragment.size()-1);

			// Unlike pushFragment, this uses plain commit, which throws IllegalStateException if
			// the activity has already saved its state.
			transaction.commit();

			// The list still has at least one entry here, because it held more than one before the
			// removal. A result fragment now on top gets its navbar set up again.
			Fragment currentFragment = historyFragment.get(historyFragment.size()-1);
			if (currentFragment instanceof FLSearchResultFragment)
			{
				((FLSearchResultFragment)currentFragment).initNavbar();
			}
		}
		else if (historyFragment.size() == 1)
		{
			activity.backModalFragment(true);
		}
	}

	public ArrayList<FLNews> getNewsArray() {
		return newsArray;
	}

	public void setNewsArray(ArrayList<FLNews> newsArray) {
		this.newsArray = newsArray;
	}

	public FLNews getNews() {
		return news;
	}

	/**
	 * Must be set, together with setNewsArray, before onActivityCreated; later changes are not
	 * reloaded.
	 */
	public void setNews(FLNews news) {
		this.news = news;
	}
}
