/*
 * Keeps a hand-managed back stack of fragments in historyFragment and updates it alongside the
 * support FragmentManager transactions that add, replace and remove screens in the mainFrame and
 * mainSearchFrame containers. The push methods add a fragment on top unless the top one has the
 * same class. replaceFragment and pushFragmentAndRemoveOther later drop older entries through
 * delayed Handler posts. back pops the top entry or, when one is left, asks before closing, and
 * backNavbar then refreshes the new top fragment. FLMainActivity and FLPlayerActivity get their
 * own branches in back, so every screen change must go through these methods to keep the list and
 * the manager in step.
 */
package galrolor.renlalor.renlalor.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.adapters.FLArticlePagerAdapter;
import galrolor.renlalor.renlalor.fragments.FLArticleFragment;
import galrolor.renlalor.renlalor.fragments.FLConnexionFragment;
import galrolor.renlalor.renlalor.fragments.FLInscriptionFragment;
import galrolor.renlalor.renlalor.fragments.FLLiveReporterFragment;
import galrolor.renlalor.renlalor.fragments.FLMainFragment;
import galrolor.renlalor.renlalor.fragments.FLMainSearchFragment;
import galrolor.renlalor.renlalor.fragments.FLPasswordFragment;
import galrolor.renlalor.renlalor.fragments.FLProfilEditFragment;
import galrolor.renlalor.renlalor.fragments.FLProfilFragment;
import galrolor.renlalor.renlalor.fragments.FLReporterFragment;
import galrolor.renlalor.renlalor.fragments.FLSettingsFragment;
import galrolor.renlalor.renlalor.fragments.FLTextsizeFragment;
import galrolor.renlalor.renlalor.fragments.FLTimelineFragment;
import galrolor.renlalor.renlalor.fragments.FLWebviewFragment;
import galrolor.renlalor.renlalor.sqlite.QueriesLibrary;
import galrolor.renlalor.renlalor.utils.FLUtils;
import galrolor.renlalor.renlalor.views.FLNewsScrollView;

public class FLActivity extends AppCompatActivity {
    /**
     * The last element is the visible top screen and index 0 is the root. Every method that reads
     * the top calls get(size-1), so all of them except setFragment throw on an empty list.
     */
    public ArrayList<Fragment> historyFragment;

    /**
     * Subclasses call this first, so the list exists before they push any fragment.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        historyFragment = new ArrayList<>();

        FLUtils.initConstant(this);

        QueriesLibrary.open(this);
    }

    /**
     * With delayed set, the removal runs 1000 ms later on the Looper of the calling thread, which
     * is the main thread when called from the UI.
     */
    public void removeFragment(final Fragment fragment, boolean delayed)
    {
        if(delayed)
        {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    removeFragment(fragment);
                }
            }, 1000);
        }
        else
        {
            removeFragment(fragment);
        }
    }

    /**
     * ArrayList.remove(Object) matches by Fragment.equals, which androidx keeps as identity, so
     * only this exact instance leaves the list. A fragment that is not in the list is still
     * removed from the manager.
     */
    public void removeFragment(final Fragment fragment)
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.remove(fragment);
        // The list entry goes before the commit, so the next lookup of the top fragment already
        // skips this one. The delayed removals may run once the screen is stopped or gone.
        historyFragment.remove(fragment);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
       back(true);
    }

    /**
     * The duplicate check compares class names only. For example, with an FLArticleFragment on
     * top, pushing another FLArticleFragment does nothing. With FLSettingsFragment on top, pushing
     * FLProfilFragment adds it and the list grows by one.
     */
    public void pushFragment(Fragment fragment, boolean animated) {
        if(!historyFragment.get(historyFragment.size()-1).getClass().getName().contentEquals(fragment.getClass().getName()))
        {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            if(animated)
            {
                transaction.setCustomAnimations(R.anim.right_translate, R.anim.left_translate);
            }

            transaction.add(R.id.mainFrame, fragment);
            // A web service reply may push a screen while the app is in the background.
            transaction.commitAllowingStateLoss();
            historyFragment.add(fragment);
        }
    }

    /**
     * Same duplicate check as pushFragment, but the fragment goes into mainSearchFrame and slides
     * vertically. It uses plain commit, which throws if called after the activity state is saved.
     */
    public void pushModalFragment(Fragment fragment, boolean animated)
    {
        if(!historyFragment.get(historyFragment.size()-1).getClass().getName().contentEquals(fragment.getClass().getName()))
        {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            if(animated)
            {
                transaction.setCustomAnimations(R.anim.bottom_translate, R.anim.top_translate);
            }

            transaction.add(R.id.mainSearchFrame, fragment);
            transaction.commit();
            historyFragment.add(fragment);
        }
    }

    /**
     * Pops the top entry whatever container holds it, without checking the list size, so an empty
     * list throws here.
     */
    public void backModalFragment(boolean animated)
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        if(animated)
        {
            Fragment fragmentForStartAnimation = historyFragment.get(historyFragment.size()-1);

            transaction.setCustomAnimations(R.anim.top_translate_back, R.anim.bottom_translate_back);
        }

        transaction.remove(historyFragment.get(historyFragment.size()-1));
        historyFragment.remove(historyFragment.size()-1);
        transaction.commit();
    }

    /**
     * Adds without a duplicate check, then 700 ms later removes whichever entry is second from the
     * top at that moment. For example, [A,B] plus C becomes [A,B,C], and after the delay B goes,
     * leaving [A,C]. A second push within those 700 ms shifts which entry is dropped.
     */
    public void replaceFragment(Fragment fragment, boolean animated) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if(animated)
        {
            transaction.setCustomAnimations(R.anim.right_translate, R.anim.left_translate);
        }

        transaction.add(R.id.mainFrame, fragment);

        transaction.commit();

        historyFragment.add(fragment);

        if(historyFragment != null && historyFragment.size() > 1)
        {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    Fragment oldFragment = historyFragment.get(historyFragment.size()-2);
                    removeFragment(oldFragment);
                }
            }, 700);
        }
    }
    /**
     * Only FLMainActivity with more than one entry unwinds. All entries above the root are removed
     * in one transaction, from the top down, so [A,B,C] removes C and B and leaves [A]. backNavbar
     * runs in every case, including when nothing was popped.
     */
    public void backToFirst(boolean animated)
    {
        if(this instanceof FLMainActivity && historyFragment.size() > 1)
        {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if(animated)
            {
                transaction.setCustomAnimations(R.anim.left_translate_back, R.anim.right_translate_back);
            }

            for(int i = historyFragment.size()-1; i > 0; i--)
            {
                transaction.remove(historyFragment.get(i));
            }

            Fragment firstFragment = historyFragment.get(0);

            historyFragment.clear();
            historyFragment.add(firstFragment);

            transaction.commit();

            if(historyFragment.size() > 0) {
                historyFragment.get(historyFragment.size() - 1).onResume();
            }
        }

        backNavbar();

    }
    /**
     * The trim runs even when the push was skipped as a duplicate. After 700 ms only the root and
     * the top remain. For example, [A,B,C] plus D becomes [A,B,C,D], then B and C are removed,
     * leaving [A,D].
     */
    public void pushFragmentAndRemoveOther(final Fragment fragment, boolean animated)
    {
        if(!historyFragment.get(historyFragment.size()-1).getClass().getName().contentEquals(fragment.getClass().getName()))
        {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if(animated)
            {
                transaction.setCustomAnimations(R.anim.right_translate, R.anim.left_translate);
            }
            transaction.add(R.id.mainFrame, fragment);
            transaction.commit();
            historyFragment.add(fragment);
        }

        Handler handler = new Handler();

        if(historyFragment.size() > 1)
        {
            handler.postDelayed(new Runnable() {
                public void run() {

                    Fragment firstFragment = historyFragment.get(0);
                    Fragment activeFragment = historyFragment.get(historyFragment.size()-1);

                    // The loop starts above the root and skips the last index, so only middle
                    // entries are removed, each in its own transaction.
                    for(int i = 1; i <= historyFragment.size()-1; i++)
                    {
                        if(i != historyFragment.size()-1) {
                            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                            transaction.remove(historyFragment.get(i));
                            transaction.commitAllowingStateLoss();
                        }
                    }

                    historyFragment.clear();
                    historyFragment.add(firstFragment);
                    historyFragment.add(activeFragment);
                }
            }, 700);
        }
    }
    /**
     * This is the only entry point that accepts an empty list, so it sets the first screen.
     * replace clears the fragments in mainFrame only, and the list is reset to this single
     * fragment.
     */
    public void setFragment(Fragment fragment, boolean animated) {
        if(historyFragment.size() < 1 || !historyFragment.get(historyFragment.size()-1).getClass().getName().contentEquals(fragment.getClass().getName()))
        {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            if(animated)
            {
                transaction.setCustomAnimations(R.anim.left_translate_back, R.anim.right_translate_back);
            }

            transaction.replace(R.id.mainFrame, fragment);
            transaction.commit();
            historyFragment.clear();
            historyFragment.add(fragment);
        }
    }
    /**
     * For FLMainActivity the checks run in a fixed order. An open popup is closed and nothing else
     * happens. For an article on top, a fullscreen video leaves fullscreen and stops there, while
     * a non-fullscreen video is stopped and the pop goes on. A search fragment on top handles back
     * itself. FLPlayerActivity simply closes. Every other case pops the top entry or asks to exit.
     */
    public void back(boolean animated)
    {
        FLNewsScrollView newsScrollView;

        if(this instanceof FLMainActivity)
        {
            FLMainActivity activity = (FLMainActivity) this;
            // An empty list throws here for the main activity.
            Fragment lastFragment =  historyFragment.get(historyFragment.size()-1);

            FLArticleFragment articleFragment = null;
            FLMainSearchFragment searchFragment = null;

            if(lastFragment instanceof FLArticleFragment) {
                articleFragment = ((FLArticleFragment) lastFragment);
            }
            if(lastFragment instanceof FLMainSearchFragment) {
                searchFragment = (FLMainSearchFragment) lastFragment;
            }
            if(activity.getMainPopupLayout().getChildCount() > 0)
            {
                if(activity.isHide())
                {
                    activity.setHide(false);
                }
                activity.showPopupVertically(false, null);
                return;
            }
            else if(articleFragment != null)
            {
                // This finds the first article fragment in the list, not necessarily the top one,
                // when several are stacked.
                newsScrollView = getNewsScrollView();
                if(newsScrollView != null)
                {
                    newsScrollView.refreshLayerTypeWebView();

                    if(newsScrollView.getWebChromeClient() != null)
                    {
                        if(newsScrollView.getWebChromeClient().isVideoFullscreen())
                        {
                            FLUtils.fromBack = true;
                            newsScrollView.getWebChromeClient().onHideCustomView();
                            return;
                        }
                        else
                        {
                            activity.stopVideo();
                        }
                    }
                }
            }
            else if(searchFragment != null)
            {
                searchFragment.back(true);
                return;
            }
        }
        else if(this instanceof FLPlayerActivity)
        {
            finish();
            overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
            return;
        }
        // Only a list of two or more entries pops, so the root is never removed here.
        if(historyFragment.size() > 1) {

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            if(animated)
            {
                Fragment fragmentForStartAnimation = historyFragment.get(historyFragment.size()-1);

                transaction.setCustomAnimations(R.anim.left_translate_back, R.anim.right_translate_back);
            }

            transaction.remove(historyFragment.get(historyFragment.size()-1));

            historyFragment.remove(historyFragment.size()-1);
            // A web service reply may go back while the app is in the background.
            transaction.commitAllowingStateLoss();
            backNavbar();
        }
        else {
            // With one screen left, the dialog's "@appname" placeholders are filled with the app
            // name. OK finishes the activity, and Cancel has no listener, so it only dismisses the
            // dialog.
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getString(R.string.exit).replace("@appname", getString(R.string.app_name)))
                    .setMessage(getString(R.string.exit_message).replace("@appname", getString(R.string.app_name)))
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();
        }
    }

    /**
     * Calls onResume directly on the new top fragment, outside the lifecycle, and then initNavbar
     * for the matching class. Settings also reloads its data. Classes not listed get only
     * onResume, and an empty list does nothing.
     */
    public void backNavbar() {
        if(historyFragment.size() > 0) {
            historyFragment.get(historyFragment.size() - 1).onResume();

            Fragment fragment = historyFragment.get(historyFragment.size()-1);

            if(fragment instanceof FLMainFragment)
            {
                ((FLMainFragment)fragment).initNavbar();
            }else if(fragment instanceof FLInscriptionFragment)
            {
                ((FLInscriptionFragment)fragment).initNavbar();
            }else if(fragment instanceof FLSettingsFragment)
            {
                ((FLSettingsFragment)fragment).initNavbar();
                ((FLSettingsFragment)fragment).reloadDatas();
            }else if(fragment instanceof FLWebviewFragment)
            {
                ((FLWebviewFragment)fragment).initNavbar();
            }else if(fragment instanceof FLProfilFragment)
            {
                ((FLProfilFragment)fragment).initNavbar();
            }else if(fragment instanceof FLConnexionFragment)
            {
                ((FLConnexionFragment)fragment).initNavbar();
            }else if(fragment instanceof FLPasswordFragment)
            {
                ((FLPasswordFragment)fragment).initNavbar();
            }else if(fragment instanceof FLProfilEditFragment)
            {
                ((FLProfilEditFragment)fragment).initNavbar();
            }else if(fragment instanceof FLTimelineFragment)
            {
                ((FLTimelineFragment)fragment).initNavbar();
            }else if(fragment instanceof FLReporterFragment)
            {
                ((FLReporterFragment)fragment).initNavbar();
            }else if(fragment instanceof FLLiveReporterFragment)
            {
                ((FLLiveReporterFragment)fragment).initNavbar();
            }else if(fragment instanceof FLArticleFragment)
            {
                ((FLArticleFragment)fragment).initNavbar();
            }else if(fragment instanceof FLTextsizeFragment)
            {
                ((FLTextsizeFragment)fragment).initNavbar();
            }
        }
    }

    public ArrayList<Fragment> getHistoryFragment() {
        return historyFragment;
    }

    /**
     * This swaps the list reference. Anyone still holding the old list from getHistoryFragment no
     * longer sees changes.
     */
    public void setHistoryFragment(ArrayList<Fragment> historyFragment) {
        this.historyFragment = historyFragment;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Returns null when the list holds no article fragment or the article has no adapter yet.
     * Otherwise it returns the scroll view the adapter keeps for the article's current index.
     */
    public FLNewsScrollView getNewsScrollView() {
        FLArticleFragment fragment = null;
        for (Fragment f : historyFragment) {
            if (f instanceof FLArticleFragment) {
                fragment = (FLArticleFragment) f;
                break;
            }
        }

        if (fragment == null)
            return null;

        FLArticlePagerAdapter adapter = fragment.getAdapter();

        if (adapter != null) {
            return adapter.getMapScrollView().get(fragment.getIndex());
        }
        return null;
    }

}
