/*
 * Screen for changing the password, using the main activity's shared navbar: back returns, and the
 * right title acts as OK. okAction checks four things in turn: all three fields are filled, the
 * md5 of the current entry matches the value stored under "RenlaLorPassword", the new entry equals
 * the confirmation, and the new password differs from the stored one. Each failure shows an alert
 * and stops. On success it shows the loader and starts PasswordTask, which sends the confirmation
 * text to FLWebservices.editPassword. A reply with status 0 stores the new hash and leaves the
 * screen; any other outcome shows an error alert.
 */
package galrolor.renlalor.renlalor.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import java.util.Locale;

import org.json.JSONObject;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.utils.FLAsyncTask;
import galrolor.renlalor.renlalor.utils.FLUtils;
import galrolor.renlalor.renlalor.webservices.FLWebservices;

public class FLPasswordFragment extends Fragment {

	/**
	 * Set by a cast in onAttach; any other host activity type throws ClassCastException.
	 */
	private FLMainActivity activity;

	private EditText passwordActuelEditText;
	private EditText passwordConfirmerEditText;
	private EditText passwordNouveauEditText;

	public FLPasswordFragment() {}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (FLMainActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflating with a null parent means the layout_ attributes on the layout's root element
		// are not applied.
		return inflater.inflate(R.layout.fragment_password, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		construct();
		initNavbar();
	}

	public void initNavbar()
	{
		// The navbar belongs to the activity and is shared with other screens. The listeners set
		// below replace whichever ones were set there before.
		activity.setBackButtonHidden(false, false);
		// The platform's OK string, upper-cased with French locale rules, becomes the tappable
		// right title.
		activity.setRightTitle(getResources().getString(android.R.string.ok).toUpperCase(Locale.FRANCE));
		activity.setRightButtonHidden(false);
		activity.setShareHidden(true);

		activity.getNavBackButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.back(true);
			}
		});
		
		activity.getNavRightTitleTextView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				okAction();
			}
		});
	}

	private void construct()
	{
		DisplayMetrics metrics = activity.getMetrics();
		int minScreenSize = Math.min(metrics.widthPixels, metrics.heightPixels);
		// The header is 200/320 of the smaller screen side. On a 1080x1920 screen, 1080*200/320 =
		// 675 px. Multiplying before dividing keeps the integer result from losing precision.
		int height = minScreenSize * 200 / 320;

		ImageView passwordHeaderImageView = (ImageView) getView().findViewById(R.id.passwordHeaderImageView);
		((LinearLayout.LayoutParams) passwordHeaderImageView.getLayoutParams()).height = height;
		passwordHeaderImageView.requestLayout();
		
		passwordActuelEditText = (EditText) getView().findViewById(R.id.passwordActuelEditText);
		passwordActuelEditText.setTypeface(Typeface.DEFAULT);
		
		passwordConfirmerEditText = (EditText) getView().findViewById(R.id.passwordConfirmerEditText);
		passwordConfirmerEditText.setTypeface(Typeface.DEFAULT);
		
		passwordNouveauEditText = (EditText) getView().findViewById(R.id.passwordNouveauEditText);
		passwordNouveauEditText.setTypeface(Typeface.DEFAULT);
	}
	
	private void okAction()
	{
		// Called for all three fields, since any of them may hold focus.
		FLUtils.hideKeyboard(activity, passwordActuelEditText);
		FLUtils.hideKeyboard(activity, passwordConfirmerEditText);
		FLUtils.hideKeyboard(activity, passwordNouveauEditText);
		
		String passwordActuelString = passwordActuelEditText.getText().toString();
		String passwordConfirmerString = passwordConfirmerEditText.getText().toString();
		String passwordNouveauString = passwordNouveauEditText.getText().toString();
		
		//test if all fields have text
		if (passwordActuelString.length() == 0
		|| passwordConfirmerString.length() == 0
		|| passwordNouveauString.length() == 0)
		{
			showAlert(getResources().getString(R.string.modification_impossible),
					getResources().getString(R.string.veuillez_renseigner));
			return;
		}
		
		SharedPreferences shared_pref = PreferenceManager.getDefaultSharedPreferences(activity);
		String password = shared_pref.getString("RenlaLorPassword", "");
		// Only the current and confirmation entries are hashed. The current entry is checked by
		// hash, the new entry against the confirmation by plain text, and the confirmation's hash
		// against the stored value.
		String passwordActuelMd5 = "";
		String passwordConfirmerMd5 = "";
		try {
			passwordActuelMd5 = FLUtils.md5(passwordActuelString);
			passwordConfirmerMd5 = FLUtils.md5(passwordConfirmerString);
		} catch (Exception e2) {}
		
		//test if password has been entered correctly
		if (!password.contentEquals(passwordActuelMd5))
		{
			showAlert(getResources().getString(R.string.modification_impossible),
					getResources().getString(R.string.votre_mot_de_passe_incorrect));
			return; 
		}
		
		//test if confirmation has been entered correctly
		if (!passwordConfirmerString.contentEquals(passwordNouveauString))
		{
			showAlert(getResources().getString(R.string.modification_impossible),
					getResources().getString(R.string.votre_nouveau_confirmer_error));
			return;
		}
		
		//test if the new password is different to the old one
		if (passwordConfirmerMd5.contentEquals(password))
		{
			showAlert(getResources().getString(R.string.modification_impossible),
					getResources().getString(R.string.votre_nouveau_identique_error));
			return;
		}
		
		//all is ok, call webservice
		activity.updateLoader(true);
		(new PasswordTask()).startTask();
	}
	
	private void showAlert(String title, String message) {
		new AlertDialog.Builder(activity)
		.setTitle(title)
		.setMessage(message)
		.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}).show();
	}

	
	/**
	 * The request is made in doInBackground and the reply handled in onPostExecute. Exceptions in
	 * either are swallowed, leaving passwordObject null or status at -1, and both cases end at the
	 * error alert.
	 */
	private class PasswordTask extends FLAsyncTask {

		JSONObject passwordObject = null;
		// Read on the UI thread, when the task is made.
		String passwordString = passwordConfirmerEditText.getText().toString();

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Sends the confirmation text as typed, not its hash.
				passwordObject = FLWebservices.editPassword(activity, passwordString);
				
			} catch (Exception e) {}

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			activity.updateLoader(false);

			// Stays -1 when the reply is null, has no "status" key, or holds a value getInt cannot
			// read.
			int status = -1;

			if (passwordObject != null)
			{
				try {
					if (passwordObject.has("status"))
						status = passwordObject.getInt("status");
				} catch (Exception e) {}
				
				// Only a status of 0 counts as success.
				if (status == 0)
				{
					//request OK, store the new password hashed like the stored one it is compared with
					String newPassword = passwordString;
					try {
						newPassword = FLUtils.md5(newPassword);
					} catch (Exception e) {}
					SharedPreferences shared_pref = PreferenceManager.getDefaultSharedPreferences(activity);
					SharedPreferences.Editor shared_pref_editor = shared_pref.edit();
					shared_pref_editor.putString("RenlaLorPassword", newPassword);
					// commit writes synchronously, so the new hash is saved before any check that
					// returns early.
					shared_pref_editor.commit();

					// The new password is kept even when the user left the screen before the reply.
					if (!isAdded())
						return;

					showAlert(getResources().getString(R.string.mot_de_passe),
							getResources().getString(R.string.modification_succes));
					// The dialog is built on the activity, so it stays up after back removes this
					// screen.
					activity.back(true);
					return;
				}
			}

			// getResources throws IllegalStateException on a detached fragment, so the alert is
			// skipped when the user has already left.
			if (!isAdded())
				return;

			showAlert(getResources().getString(R.string.modification_impossible),
					getResources().getString(R.string.erreur));
		}
	}
}
