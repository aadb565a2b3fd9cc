/*
 * Lets the user choose a text size as a percentage, stored under the "text_size" preference with a
 * default of 100. Seek bar progress is offset by FLUtils.sizeMin, so progress 0 means sizeMin.
 * Each move resizes a preview text view at once, while the preference is written only when the bar
 * is released. The navbar shows only the back button, wired to activity.back(true).
 */
package galrolor.renlalor.renlalor.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Locale;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.utils.FLUtils;

public class FLTextsizeFragment extends Fragment {

	private FLMainActivity activity;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	/**
	 * Seek bar progress: the stored percentage minus FLUtils.sizeMin.
	 */
	private int currentProgress = 0;
	private TextView textSizeTextView;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (FLMainActivity) activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_textsize, null);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// construct finds views through getView(), which the view created in onCreateView makes
		// available at this point.
		construct();
		initNavbar();
	}		

	public void initNavbar(){
		this.activity.setBackButtonHidden(false, true);
		this.activity.setRightButtonHidden(true);
		this.activity.setShareHidden(true);

		this.activity.getNavBackButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				activity.back(true);
			}
		});	
	}
	
	private void construct(){
		
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		editor = prefs.edit();
		// A stored value of 100 gives a progress of 100 - sizeMin.
		currentProgress = prefs.getInt("text_size", 100) - FLUtils.sizeMin;
		
		TextView textSizeTitleTextView = (TextView) this.getView().findViewById(R.id.textSizeTitleTextView);
		textSizeTitleTextView.setText(getResources().getString(R.string.taille_texte).toUpperCase(Locale.FRANCE));
		
		TextView textSizeAMinTextView = (TextView) this.getView().findViewById(R.id.textSizeAMinTextView);
		textSizeAMinTextView.setText("A");
		// The min and max "A" labels use the preview's scale: 16 sp times the percentage / 100.
		textSizeAMinTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, (FLUtils.sizeMin * 16f) / 100f);
		
		TextView textSizeAMaxTextView = (TextView) this.getView().findViewById(R.id.textSizeAMaxTextView);
		textSizeAMaxTextView.setText("A");
		textSizeAMaxTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, (FLUtils.sizeMax * 16f) / 100f);
		
		textSizeTextView = (TextView) this.getView().findViewById(R.id.textSizeTextView);
		// textSizeTextView must be assigned just above, since updateSize writes to it.
		updateSize(prefs.getInt("text_size", 100));
		
		SeekBar textSizeSeekBar = (SeekBar) this.getView().findViewById(R.id.textSizeSeekbar);
		textSizeSeekBar.setProgress(currentProgress);
		textSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Saved only on release, so dragging does not write preferences at every step;
				// commit writes synchronously.
				editor.putInt("text_size", currentProgress + FLUtils.sizeMin);
				editor.commit();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				currentProgress = progress;
				updateSize(currentProgress + FLUtils.sizeMin);
			}
		});
	}
	
	private void updateSize(int newSize) {
		// 125 gives 20.0 sp; 110 gives 17.6, which the int cast truncates to 17.
		double size = newSize / 100.0 * 16.0;
		textSizeTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, (int) size);
	}
	
}
