/*
 * Shows the home screen and sets the shared navigation bar up for the root view. The logo,
 * settings, favourite and reporter buttons become visible. The back button is hidden and its
 * listener cleared, and the right button and share are hidden. onActivityCreated calls an empty
 * construct, then initNavbar.
 */
package galrolor.renlalor.renlalor.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;

public class FLMainFragment extends Fragment {
    private FLMainActivity activity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast means this fragment can only be attached to an FLMainActivity.
        this.activity = (FLMainActivity)activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.construct();
        this.initNavbar();
    }

    public void initNavbar() {
        this.activity.getNavBackButton().setVisibility(View.GONE);
        this.activity.getNavBarLogo().setVisibility(View.VISIBLE);
        this.activity.getNavBarReporter().setVisibility(View.GONE);
        this.activity.getNavSettingsButton().setVisibility(View.VISIBLE);
        this.activity.getNavFavoriteButton().setVisibility(View.VISIBLE);
        this.activity.getNavReporterButton().setVisibility(View.VISIBLE);
        // Clears the back handler a previous screen installed on the shared button.
        this.activity.getNavBackButton().setOnClickListener(null);
        this.activity.setBackButtonHidden(true, true);
        this.activity.setRightButtonHidden(true);
        this.activity.setShareHidden(true);
    }

    private void construct() {

    }

}
