/*
 * Runs the login screen: a header image sized to the screen, an underlined forgotten-password
 * link, and email and password fields, with the navigation bar's right title acting as the submit
 * button. Submitting checks the email format and a non-empty password, then starts ConnexionTask,
 * which calls the login webservice in the background and handles the returned status once it
 * finishes. On success the profile fields, the email and an MD5 hash of the password go into the
 * default shared preferences, and the returned favourites array is passed to the article DAO. The
 * screen then returns to settings or to the first screen. A wrong password offers the
 * password-reset page, and an unknown account offers sign-up. Status numbers from the server are
 * matched against the declaration order of FLConnexionStatus.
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

import org.json.JSONArray;
import org.json.JSONObject;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.models.FLFavorites;
import galrolor.renlalor.renlalor.sqlite.FLArticleDAO;
import galrolor.renlalor.renlalor.tracker.FLTracking;
import galrolor.renlalor.renlalor.utils.FLAsyncTask;
import galrolor.renlalor.renlalor.utils.FLUtils;
import galrolor.renlalor.renlalor.webservices.FLWebservices;

public class FLConnexionFragment extends Fragment
{
    /**
     * The server's status is compared with ordinal(), so the order here fixes the codes: success
     * 0, wrong password 1, unknown account 2. Reordering or inserting constants changes how
     * responses are read.
     */
    public enum FLConnexionStatus
    {
        FLConnexionStatusSuccess,
        FLConnexionStatusWrongPassword,
        FLConnexionStatusAccountUnkown
    }

    /**
     * Set in onAttach by casting, so the host must be an FLMainActivity; every navbar, loader and
     * navigation call goes through it.
     */
    private FLMainActivity activity;
    private EditText connexionEmailEditText;
    private EditText connexionPasswordEditText;
    private FLSettingsFragment settingsFragment;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        this.activity = (FLMainActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_connexion, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // construct runs first because the right-title click set up in initNavbar calls
        // validAction, which reads the edit text fields that construct looks up.
        construct();
        initNavbar();
    }

    public void initNavbar()
    {
        activity.setBackButtonHidden(false, false);
        activity.setRightTitle(getResources().getString(R.string.valider));
        activity.setRightButtonHidden(false);
        activity.setShareHidden(true);
        activity.getNavBackButton().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                activity.back(true);
            }
        });
        activity.getNavRightTitleTextView().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                validAction();
            }
        });
    }

    private void construct()
    {
        DisplayMetrics displayMetrics = activity.getMetrics();
        int minScreenSize = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        // The header is 200/320 of the shorter screen side. For 1080x1920 this gives 200 * 1080 /
        // 320 = 675 px. Multiplying first avoids integer truncation: dividing first would give
        // 1080 / 320 = 3, then 3 * 200 = 600.
        int headerHeight = (200 * minScreenSize) / 320;

        ImageView connexionHeaderImageView = (ImageView) getView().findViewById(R.id.connexionHeaderImageView);
        LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) connexionHeaderImageView.getLayoutParams();
        linearLayoutParams.height = headerHeight;
        // The height was changed on the existing params object, so a new layout pass is requested
        // for it to take effect.
        connexionHeaderImageView.requestLayout();

        TextView connexionForgetTextView = (TextView) getView().findViewById(R.id.connexionForgetTextView);
        String content = getResources().getString(R.string.mot_de_passe_oublie);
        SpannableString spannableString = new SpannableString(content);
        // The whole string is underlined so the text reads as a link.
        spannableString.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        connexionForgetTextView.setText(spannableString);
        connexionForgetTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                forgetAction();
            }
        });

        connexionEmailEditText = (EditText) getView().findViewById(R.id.connexionEmailEditText);
        connexionPasswordEditText = (EditText) getView().findViewById(R.id.connexionPasswordEditText);
        connexionPasswordEditText.setTypeface(Typeface.DEFAULT);
    }

    private void forgetAction()
    {
        // Both fields are cleared of the keyboard because either one may hold focus.
        FLUtils.hideKeyboard(activity, connexionEmailEditText);
        FLUtils.hideKeyboard(activity, connexionPasswordEditText);

        String url = getResources().getString(R.string.k_url_password);
        // Builds the query "?os=android&lang=fr&isTheme=<theme_app>&idApp=<id_app>" from string
        // resources and hands it to the webview page together with the password URL.
        String post = "?os=android&lang=fr";
        post += "&isTheme=";
        post += getResources().getString(R.string.theme_app);
        post += "&idApp=";
        post += getResources().getString(R.string.id_app);

        FLWebviewFragment webviewFragment = new FLWebviewFragment();
        webviewFragment.setPost(post);
        webviewFragment.setUrl(url);
        activity.pushFragment(webviewFragment, true);

        FLTracking.trackView(activity, "password");
    }

    private void validAction()
    {
        FLUtils.hideKeyboard(activity, connexionEmailEditText);
        FLUtils.hideKeyboard(activity, connexionPasswordEditText);

        String emailString = connexionEmailEditText.getText().toString();
        String passwordString = connexionPasswordEditText.getText().toString();

        // Checks run in order, so a bad email is reported before an empty password, and each
        // attempt shows at most one alert.
        if(FLUtils.isValidEmailAddress(emailString) == false)
        {
            showAlert(getResources().getString(R.string.connexion_impossible), getResources().getString(R.string.email_incorrect));
        }
        else if(passwordString.length() == 0)
        {
            showAlert(getResources().getString(R.string.connexion_impossible), getResources().getString(R.string.veuillez_renseigner));
        }
        else
        {
            // The loader shown here is hidden at the start of onPostExecute, which runs on every
            // path, early returns included.
            activity.updateLoader(true);
            // A new task is made for each attempt.
            new ConnexionTask().startTask();
        }
    }

    private void showAlert(String title, String message)
    {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                    }
                })
                .show();
    }

    private class ConnexionTask extends FLAsyncTask
    {
        /**
         * Stays null when the webservice returns nothing or throws; onPostExecute treats null as a
         * failed request.
         */
        JSONObject connexionObject;
        // The fields are read on the UI thread, when the task is made after validation.
        String email = connexionEmailEditText.getText().toString();
        String password = connexionPasswordEditText.getText().toString();

        public ConnexionTask()
        {
            connexionObject = null;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                // Any exception is swallowed here and leaves connexionObject null, which ends in
                // the generic error alert.
                connexionObject = FLWebservices.loginWithEmail(activity, email, password);
            }
            catch(Exception e)
            {

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            activity.updateLoader(false);

            if(connexionObject != null)
            {
                // -1 marks a response with no status or a status that is not an int, and it leads
                // to the generic error alert further down.
                int status = -1;
                try
                {
                    if(connexionObject.has("status"))
                        status = connexionObject.getInt("status");
                }
                catch(Exception e)
                {

                }

                // Once the user has left the screen, only a successful login is still stored.
                if(status != FLConnexionStatus.FLConnexionStatusSuccess.ordinal() && !isAdded())
                    return;

                if(status != -1)
                {
                    if(status == FLConnexionStatus.FLConnexionStatusSuccess.ordinal())
                    {
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();

                        // Each profile field defaults to an empty string when it is missing or
                        // unreadable. Because all fields are written below, values from an earlier
                        // login are overwritten rather than kept.
                        String birth = "";
                        try
                        {
                            if(connexionObject.has("birth"))
                                birth = connexionObject.getString("birth");
                        }
                        catch(Exception e)
                        {

                        }

                        String genre = "";
                        try
                        {
                            if(connexionObject.has("genre"))
                                genre = connexionObject.getString("genre");
                        }
                        catch(Exception e)
                        {

                        }

                        String image = "";
                        try
                        {
                            if(connexionObject.has("image"))
                                image = connexionObject.getString("image");
                        }
                        catch(Exception e)
                        {

                        }

                        String nom = "";
                        try
                        {
                            if(connexionObject.has("nom"))
                                nom = connexionObject.getString("nom");
                        }
                        catch(Exception e)
                        {

                        }

                        String prenom = "";
                        try
                        {
                            if(connexionObject.has("prenom"))
                                prenom = connexionObject.getString("prenom");
                        }
                        catch(Exception e)
                        {

                        }

                        String pseudo = "";
                        try
                        {
                            if(connexionObject.has("pseudo"))
                                pseudo = connexionObject.getString("pseudo");
                        }
                        catch(Exception e)
                        {

                        }

                        editor.putString("birth", birth);
                        editor.putString("genre", genre);
                        editor.putString("image", image);
                        editor.putString("nom", nom);
                        editor.putString("prenom", prenom);
                        editor.putString("pseudo", pseudo);
                        editor.putString("email", email);
                        try
                        {
                            // Only an MD5 hash of the password is stored. If hashing throws, this
                            // key is not written and any hash saved earlier stays as it was.
                            editor.putString("RenlaLorPassword", FLUtils.md5(password));
                        }
                        catch(Exception e)
                        {

                        }
                        // commit writes synchronously, so the profile is on disk before the
                        // favourites are saved and the screen changes.
                        editor.commit();

                        JSONArray favoritesArray = null;
                        try
                        {
                            if(connexionObject.has("favorites"))
                                favoritesArray = connexionObject.getJSONArray("favorites");
                        }
                        catch(Exception e)
                        {

                        }

                        ArrayList<FLFavorites> favoritesList = new ArrayList<>();
                        if(favoritesArray != null)
                        {
                            // Entries that cannot be read as an int keep idCategory at -1 and are
                            // skipped. An id that really is -1 is skipped as well.
                            for(int i = 0; i < favoritesArray.length(); i++)
                            {
                                int idCategory = -1;
                                try
                                {
                                    idCategory = favoritesArray.getInt(i);
                                }
                                catch(Exception e)
                                {

                                }

                                if(idCategory != -1)
                                {
                                    favoritesList.add(new FLFavorites(idCategory));
                                }
                            }
                        }
                        // The account's favourite editors replace the stored ones.
                        FLArticleDAO.saveFavorites(activity, favoritesArray);
                        // The preferences and favourites are saved even after the screen is gone.
                        // Past this point getResources and dialogs need an attached fragment, so a
                        // detached fragment stops here.
                        if(!isAdded())
                            return;

                        String welcomeString = getResources().getString(R.string.bienvenue);
                        welcomeString += " ";
                        welcomeString += pseudo;
                        showAlert(welcomeString, getResources().getString(R.string.connexion_succes));

                        // If the entry just below this screen in the history is the settings
                        // screen, the app steps back one level; otherwise it returns to the first
                        // screen. For example, with a history of [timeline, settings, connexion],
                        // size 3, index 1 is settings, so back(true) runs.
                        if(activity.getHistoryFragment()  != null && activity.getHistoryFragment().size() > 1 && activity.getHistoryFragment().get(activity.getHistoryFragment().size() - 2) instanceof FLSettingsFragment)
                        {
                            activity.back(true);
                        }
                        else
                        {
                            activity.backToFirst(true);
                        }
                    }
                    else if(status == FLConnexionStatus.FLConnexionStatusWrongPassword.ordinal())
                    {
                        // Wrong-password case: OK only closes the dialog, and the negative button
                        // opens the password-reset page through forgetAction.
                        AlertDialog dialog = new AlertDialog.Builder(activity)
                                .setTitle(getResources().getString(R.string.connexion_impossible))
                                .setMessage(getResources().getString(R.string.mot_de_passe_incorrect))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.cancel();
                                    }
                                })
                                .setNegativeButton(getResources().getString(R.string.mot_de_passe_oublie) + " ?", new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        forgetAction();
                                    }
                                })
                                .show();
                    }
                    else if(status == FLConnexionStatus.FLConnexionStatusAccountUnkown.ordinal())
                    {
                        // Unknown-account case: the negative button pushes the sign-up screen on
                        // top of this one.
                        AlertDialog dialog = new AlertDialog.Builder(activity)
                                .setTitle(getResources().getString(R.string.connexion_impossible))
                                .setMessage(getResources().getString(R.string.aucun_profil))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.cancel();
                                    }
                                })
                                .setNegativeButton(R.string.s_inscrire, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        FLInscriptionFragment inscriptionFragment = new FLInscriptionFragment();
                                        activity.pushFragment(inscriptionFragment, true);
                                    }
                                })
                                .show();
                    }
                    else
                    {
                        // Any status number outside the three known codes, such as 3, gets the
                        // generic error alert.
                        showAlert(getResources().getString(R.string.connexion_impossible), getResources().getString(R.string.erreur));
                    }
                }
                else
                {
                    // Reached when the status was missing or unreadable and stayed at -1.
                    showAlert(getResources().getString(R.string.connexion_impossible), getResources().getString(R.string.erreur));
                }
            }
            else if(isAdded())
            {
                showAlert(getResources().getString(R.string.connexion_impossible), getResources().getString(R.string.erreur));
            }
        }
    }

    public FLSettingsFragment getSettingsFragment()
    {
        return settingsFragment;
    }

    public void setSettingsFragment(FLSettingsFragment settingsFragment)
    {
        this.settingsFragment = settingsFragment;
    }
}
