/*
 * Screen that shows a tutorial view, opened at index 3 and flagged as coming from the reporter,
 * with only the back button in FLMainActivity's navbar; construct runs before initNavbar once the
 * view exists.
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
import galrolor.renlalor.renlalor.views.FLTutorielView;

public class FLReporterFragment extends Fragment
{
	
	// Activity
	private FLMainActivity activity;
	
	
	@Override
    public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// The host must be FLMainActivity; any other activity makes this cast throw
		// ClassCastException.
		this.activity = ((FLMainActivity)activity);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		return inflater.inflate(R.layout.fragment_reporter, null);
	}
	
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState)
	{
        super.onActivityCreated(savedInstanceState);
        
        // init up
        this.construct();
        
        // init navbar
        this.initNavbar();
	}

	
	public void initNavbar()
	{
		this.activity.setBackButtonHidden(false, true);
        this.activity.setRightButtonHidden(true);
        this.activity.setShareHidden(true);
        
        this.activity.getNavBackButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back button is hidden again before leaving, with the same second argument
				// used when it was shown.
				activity.setBackButtonHidden(true, true);
				activity.back(true);
			}
		});
	}
	
	
	
	// Construct
	private void construct()
	{
		FLTutorielView tutoView = (FLTutorielView)this.getView().findViewById(R.id.reporterTutorielView);
		tutoView.setFromReporter(true);
		tutoView.loadWithIndex(3);
	}
}
