/*
 * Runs the account sign-up screen. The user enters an email, a pseudo and a password, which are
 * checked on the device and then sent to the web service on a background task. The numeric status
 * in the reply decides what happens next. construct sizes the header, removes a connexion fragment
 * from the activity's history, and makes the underlined privacy text open the terms page in a
 * webview. initNavbar wires the shared back button, and the right title to validAction. On
 * success, the email, pseudo and md5 of the password go to the default SharedPreferences, the
 * inscription and reporter fragments leave the history, and a profile screen is pushed.
 */
package galrolor.renlalor.renlalor.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.models.FLFavorites;
import galrolor.renlalor.renlalor.utils.FLAsyncTask;
import galrolor.renlalor.renlalor.utils.FLUtils;
import galrolor.renlalor.renlalor.webservices.FLWebservices;

public class FLInscriptionFragment extends Fragment {
    /**
     * Reply codes are compared with ordinal(), so success is 0 and account-exists is 1; reordering
     * or inserting constants changes which server code means what.
     */
    public enum FLInscriptionStatus {
        FLInscriptionStatusSuccess,
        FLInscriptionStatusAccountExist,
    }

    /**
     * Assigned in onAttach by a cast, so this fragment can only be attached to an FLMainActivity;
     * any other activity throws ClassCastException.
     */
    private FLMainActivity activity;
    /**
     * Only stored and returned by the accessors at the end of the class; nothing else here reads
     * it.
     */
    private FLSettingsFragment settingsFragment;

    private EditText inscriptionEmailEditText;
    private EditText inscriptionPasswordEditText;
    private EditText inscriptionPseudoEditText;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (FLMainActivity)activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout root gets no layout params from the
        // container.
        return inflater.inflate(R.layout.fragment_inscription, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // construct must run first: it looks views up through getView(), which is only set once
        // onCreateView has returned.
        this.construct();
        this.initNavbar();
    }

    public void initNavbar() {
        this.activity.setBackButtonHidden(false,false);
        this.activity.setRightTitle(this.getResources().getString(R.string.valider));
        this.activity.setRightButtonHidden(false);
        this.activity.setShareHidden(true);
        // The navbar views belong to the activity and are shared, so these listeners replace
        // whatever the previous screen installed.
        this.activity.getNavBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FLInscriptionFragment.this.activity.back(true);
            }
        });
        this.activity.getNavRightTitleTextView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FLInscriptionFragment.this.validAction();
            }
        });
    }

    private void construct() {
        DisplayMetrics metrics = this.activity.getMetrics();
        // Header keeps a 320x200 aspect ratio based on the smallest screen side
        int height = (200 * Math.min(metrics.widthPixels,metrics.heightPixels)) / 320;
        ImageView headerImageView = (ImageView)this.getView().findViewById(R.id.inscriptionHeaderImageView);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)headerImageView.getLayoutParams();
        // Example: on a 1080x1920 screen the smaller side is 1080, so the height is 200*1080/320 =
        // 675 px.
        params.height = height;
        headerImageView.requestLayout();

        // The loop breaks on the first FLConnexionFragment, so at most one is removed even if
        // several are in the history.
        if (this.activity.getHistoryFragment() != null && this.activity.getHistoryFragment().size() > 0) {
            for (Fragment frag : this.activity.getHistoryFragment()) {
                if (frag instanceof FLConnexionFragment) {
                    this.activity.removeFragment(frag,true);
                    break;
                }
            }
        }
        TextView privacyTextView = (TextView)this.getView().findViewById(R.id.inscriptionPrivacyTextView);
        String originalString = this.getResources().getString(R.string.votre_adresse_privee);
        String underlineString = this.getResources().getString(R.string.votre_adresse_privee_underline);
        SpannableString spannableString = new SpannableString(originalString);
        // The span covers the first occurrence of the underline string inside the full string, so
        // both resources must stay consistent in every translation.
        spannableString.setSpan(new UnderlineSpan(), originalString.indexOf(underlineString), originalString.indexOf(underlineString) + underlineString.length(), 0);
        privacyTextView.setText(spannableString);
        privacyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FLInscriptionFragment.this.privacyAction();
            }
        });
        this.inscriptionEmailEditText = (EditText)this.getView().findViewById(R.id.inscriptionEmailEditText);
        this.inscriptionPseudoEditText = (EditText)this.getView().findViewById(R.id.inscriptionPseudoEditText);
        this.inscriptionPasswordEditText = (EditText)this.getView().findViewById(R.id.inscriptionPasswordEditText);
        // Resets the password field's typeface to the default one.
        this.inscriptionPasswordEditText.setTypeface(Typeface.DEFAULT);
    }

    private void privacyAction() {
        String urlStr = this.getResources().getString(R.string.k_url_cgu);
        // The query part is built separately from the URL and handed to the webview through
        // setPost, while the base address goes through setUrl.
        String post = "?os=android&lang=fr";
        post += "&isTheme=";
        post += this.getResources().getString(R.string.theme_app);
        post += "&idApp=";
        post += this.getResources().getString(R.string.id_app);
        FLWebviewFragment fragment = new FLWebviewFragment();
        fragment.setPost(post);
        fragment.setUrl(urlStr);
        this.activity.pushFragment(fragment,true);
    }

    private void validAction() {
        // The keyboard is hidden for each field because any one of them may hold focus when the
        // button is tapped.
        FLUtils.hideKeyboard(this.activity,this.inscriptionEmailEditText);
        FLUtils.hideKeyboard(this.activity,this.inscriptionPasswordEditText);
        FLUtils.hideKeyboard(this.activity,this.inscriptionPseudoEditText);
        String email = this.inscriptionEmailEditText.getText().toString();
        String pseudo = this.inscriptionPseudoEditText.getText().toString();
        String password = this.inscriptionPasswordEditText.getText().toString();
        // The email is checked first, so a bad email is reported even when the other fields are
        // empty; only one alert is shown per tap.
        if (FLUtils.isValidEmailAddress(email)) {
            if (pseudo.length() != 0 && password.length() != 0) {
                // The loader is switched on here and switched off at the start of onPostExecute,
                // whatever the outcome.
                this.activity.updateLoader(true);
                new InscriptionTask().startTask();
            }
            else {
                this.showAlert(this.getResources().getString(R.string.veuillez_renseigner));
            }
        }
        else {
            this.showAlert(this.getResources().getString(R.string.email_incorrect));
        }
    }

    private void showAlert(String message) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this.activity);
        dialog.setTitle(this.getResources().getString(R.string.inscription_impossible))
                .setMessage(message)
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                })
                .show();
    }

    /**
     * doInBackground only calls the web service and keeps the reply; onPostExecute reads it on the
     * UI thread. Any exception leaves inscriptionObject null, which ends in the generic error
     * alert.
     */
    private class InscriptionTask extends FLAsyncTask {
        JSONObject inscriptionObject = null;
        // The fields are read on the UI thread, when the task is made after validation.
        String email = FLInscriptionFragment.this.inscriptionEmailEditText.getText().toString();
        String password = FLInscriptionFragment.this.inscriptionPasswordEditText.getText().toString();
        String pseudo = FLInscriptionFragment.this.inscriptionPseudoEditText.getText().toString();

        @Override
        protected Void doInBackground(Void... args) {
            try {
                inscriptionObject = FLWebservices.inscriptionWithEmail(FLInscriptionFragment.this.activity,
                        this.email, this.password, this.pseudo);
            }
            catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            FLInscriptionFragment.this.activity.updateLoader(false);
            if (this.inscriptionObject != null) {
                // -1 stands for a missing or non-integer status and leads to the generic error
                // alert, as does any code other than 0 or 1.
                int status = -1;
                try {
                    if (this.inscriptionObject.has("status")) {
                        status = this.inscriptionObject.getInt("status");
                    }
                }
                catch (Exception e) {
                }
                if (status != -1) {
                    // Example: a reply {"status":0,"favorites":[12,40]} takes this branch, stores
                    // the credentials and builds two FLFavorites with ids 12 and 40.
                    if (status == FLInscriptionStatus.FLInscriptionStatusSuccess.ordinal()) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FLInscriptionFragment.this.activity);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("email",this.email);
                        editor.putString("pseudo",this.pseudo);
                        try {
                            // If hashing throws, this key is not written, but commit below still
                            // saves the email and pseudo.
                            editor.putString("RenlaLorPassword",FLUtils.md5(this.password));
                        }
                        catch (Exception e) {
                        }
                        // commit writes synchronously, so the values are stored before the profile
                        // screen is pushed.
                        editor.commit();
                        JSONArray favorites = null;
                        try {
                            if (this.inscriptionObject.has("favorites")) {
                                favorites = this.inscriptionObject.getJSONArray("favorites");
                            }
                        }
                        catch (Exception e) {
                        }
                        ArrayList<FLFavorites> items = new ArrayList<FLFavorites>();
                        if (favorites != null) {
                            for (int i = 0; i < favorites.length(); i++) {
                                // -1 marks entries that getInt can't read, and those are skipped;
                                // ["x",7] yields one favourite, id 7. A real id of -1 is skipped
                                // too.
                                int id = -1;
                                try {
                                    id = favorites.getInt(i);
                                }
                                catch (Exception e) {
                                }
                                if (id != -1) {
                                    FLFavorites favorite = new FLFavorites(id);
                                    items.add(favorite);

                                }
                            }
                        }

                        // The account is kept even when the user left the screen before the reply.
                        if (!FLInscriptionFragment.this.isAdded()) {
                            return;
                        }

                        // There is no break here, so every inscription or reporter fragment in the
                        // history is removed, including this one.
                        if (FLInscriptionFragment.this.activity.getHistoryFragment() != null && FLInscriptionFragment.this.activity.getHistoryFragment().size() > 0) {
                            for (Fragment frag : FLInscriptionFragment.this.activity.getHistoryFragment()) {
                                if (frag instanceof FLInscriptionFragment || frag instanceof FLReporterFragment) {
                                    FLInscriptionFragment.this.activity.removeFragment(frag,true);
                                }
                            }
                        }

                        FLProfilFragment profilFragment = new FLProfilFragment();
                        // The profile screen is pushed only after the history has been cleaned.
                        FLInscriptionFragment.this.activity.pushFragment(profilFragment,true);
                        return;
                    }
                    else if (status == FLInscriptionStatus.FLInscriptionStatusAccountExist.ordinal() && FLInscriptionFragment.this.isAdded()) {
                        FLInscriptionFragment.this.showAlert(FLInscriptionFragment.this.getResources().getString(R.string.email_exist));
                        return;
                    }
                }
            }
            // Reached for a null reply, a missing status, or an unknown code.
            if (FLInscriptionFragment.this.isAdded()) {
                FLInscriptionFragment.this.showAlert(FLInscriptionFragment.this.getResources().getString(R.string.erreur));
            }

        }
    }

    public FLSettingsFragment getSettingsFragment() {
        return this.settingsFragment;
    }

    public void setSettingsFragment(FLSettingsFragment settingsFragment) {
        this.settingsFragment = settingsFragment;
    }
}
