/*
 * Builds and runs the settings screen shown inside FLMainActivity. When the host activity is
 * created, initNavbar sets up the navigation bar. construct then binds each row of the
 * fragment_settings layout to an FLSettingsButton with an icon, a label, a type and a listener.
 * reloadDatas finally decides which rows are visible and what state each switch shows. Login state
 * comes from the default SharedPreferences: a non-empty "email" shows the profile, password and
 * logout rows, and an empty one shows the sign-up and login rows. Switch rows save their value
 * through FLSettingsManager, while plain rows push another fragment, open a link through
 * FLUtils.webAction, open the consent preferences, or go through webPageAction, which maps a
 * section code to a URL shown in the browser or in an in-app web view.
 */
package galrolor.renlalor.renlalor.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import io.didomi.sdk.Didomi;

import java.util.Locale;

import org.json.JSONArray;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.sqlite.FLArticleDAO;
import galrolor.renlalor.renlalor.tracker.FLTracking;
import galrolor.renlalor.renlalor.utils.FLSettingsManager;
import galrolor.renlalor.renlalor.utils.FLUtils;
import galrolor.renlalor.renlalor.views.FLSettingsButton;

/**
 * The view fields below stay null until construct assigns them, so reloadDatas and the click
 * handlers can only run after onActivityCreated has called construct.
 */
public class FLSettingsFragment extends Fragment {
    /**
     * Host activity, assigned in onAttach by a cast, which throws ClassCastException if the
     * fragment is attached to any other activity type. Navigation, fragment pushes, preferences
     * and resources are all reached through it.
     */
    private FLMainActivity activity;

    /**
     * Switch rows. reloadDatas sets their displayed state from FLSettingsManager, and their
     * switchAction writes the user's change back through the matching setter.
     */
    private FLSettingsButton  settingsPushButton;
    private FLSettingsButton  settingsLectureAutoButton;
    private FLSettingsButton  settingsPleinEcranButton;
    private FLSettingsButton  settingsParallaxeButton;
    private FLSettingsButton  settingsTailleButton;
    /**
     * Account rows. After reloadDatas, either the sign-up and login pair or the edit, password and
     * logout trio is visible, and the two groups are never shown together.
     */
    private FLSettingsButton  settingsInscriptionButton;
    private FLSettingsButton  settingsConnexionButton;
    private FLSettingsButton settingsEditButton;
    private FLSettingsButton settingsPasswordButton;
    private FLSettingsButton  settingsDeconnexionButton;
    /**
     * Separator for the logout row; reloadDatas gives it the same visibility as
     * settingsDeconnexionButton.
     */
    private View              settingsDeconnexionSeparator;
    private View              settingsFacebookSeparator;
    private View              settingsTwitterSeparator;
    private View              settingsGoogleSeparator;
    private View              settingsYoutubeSeparator;
    private FLSettingsButton  settingsFacebookButton;
    private FLSettingsButton  settingsTwitterButton;
    private FLSettingsButton  settingsGoogleButton;
    private FLSettingsButton  settingsYoutubeButton;
    private FLSettingsButton  settingsWebsiteButton;
    /**
     * The demo video row and its separator are shown only when the demo_video_url resource is
     * exactly "1" (see reloadDatas).
     */
    private View              settingsDemoVideoSeparator;
    private FLSettingsButton  settingsDemoVideoButton;

    @Override
    public void onAttach(Activity _activity) {
        // onAttach runs before onCreateView and onActivityCreated, so activity is set before any
        // setup code dereferences it.
        super.onAttach(_activity);
        activity = (FLMainActivity) _activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is only inflated here. construct looks its views up later through getView(),
        // which returns this view once onCreateView has finished.
        return inflater.inflate(R.layout.fragment_settings, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The order of these calls matters. construct assigns the fields that reloadDatas
        // dereferences, so swapping the last two calls would throw NullPointerException. Running
        // in onActivityCreated, after onCreateView, guarantees that getView() returns the inflated
        // layout.
        super.onActivityCreated(savedInstanceState);
        initNavbar();
        construct();
        reloadDatas();
    }

    /**
     * Sets up the host's shared navigation bar for this screen: the back button is shown, and the
     * right and share buttons are hidden. The listener set here replaces any earlier one on the
     * shared back button, so this back behaviour stays in place until another screen installs its
     * own listener.
     */
    public void initNavbar() {
        // Bouton back
        activity.setBackButtonHidden(false, true);

        // Bouton droite
        activity.setRightButtonHidden(true);

        // Bouton partage
        activity.setShareHidden(true);
        activity.getNavBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            activity.setBackButtonHidden(true, true);
            activity.back(true);
            }
        });
    }

    /**
     * Binds every row of the layout. Each FLSettingsButton gets its icon, label and type through
     * init, then a listener. TypeSwitch rows react in switchAction and TypeNormal rows in
     * clickAction, and the other callback is left empty. Rows that reloadDatas touches later are
     * kept in fields. The rest stay local, because their listener is their only use. The method
     * ends by filling in the version line.
     */
    private void construct() {
        // Textview liveReporter
        TextView liveReporterText = (TextView) getView().findViewById(R.id.settingsLiveReporterTextView);
        // The label is upper-cased with Locale.FRANCE, so the casing rules stay the same whatever
        // the device locale is (for example, the Turkish dotted and dotless i rules are never
        // applied).
        liveReporterText.setText(getResources().getString(R.string.live_reporter).toUpperCase(Locale.FRANCE));

        // Bouton inscription
        settingsInscriptionButton = (FLSettingsButton) getView().findViewById(R.id.settingsInscriptionButton);
        // init receives the activity, an icon resource, the label text and the row type. Every row
        // is initialised before any listener is attached further down.
        settingsInscriptionButton.init(activity, R.drawable.picto_inscription, getResources().getString(R.string.m_inscrire), FLSettingsButton.FLSettingButtonType.TypeNormal);

        // Bouton connexion
        settingsConnexionButton = (FLSettingsButton) getView().findViewById(R.id.settingsConnexionButton);
        settingsConnexionButton.init(activity, R.drawable.picto_connexion, getResources().getString(R.string.me_connecter), FLSettingsButton.FLSettingButtonType.TypeNormal);

        // Bouton edit
        settingsEditButton = getView().findViewById(R.id.settingsEditButton);
        settingsEditButton.init(activity, R.drawable.picto_profil, getResources().getString(R.string.modifier_profil), FLSettingsButton.FLSettingButtonType.TypeNormal);

        // Bouton password
         settingsPasswordButton = getView().findViewById(R.id.settingsPasswordButton);
         settingsPasswordButton.init(activity, R.drawable.picto_password_edit, getResources().getString(R.string.modifier_password), FLSettingsButton.FLSettingButtonType.TypeNormal);

        // Bouton deconnexion
        settingsDeconnexionSeparator = getView().findViewById(R.id.settingsDeconnexionSeparator);
        settingsDeconnexionButton = (FLSettingsButton) getView().findViewById(R.id.settingsDeconnexionButton);
        settingsDeconnexionButton.init(activity, R.drawable.picto_deconnexion, getResources().getString(R.string.deconnexion), FLSettingsButton.FLSettingButtonType.TypeNormal);

        // Switch push
        settingsPushButton = (FLSettingsButton) getView().findViewById(R.id.settingsPushButton);
        // This is a TypeSwitch row. Its displayed value comes from updateStatus in reloadDatas,
        // and user toggles arrive through switchAction.
        settingsPushButton.init(activity, R.drawable.picto_notification, getResources().getString(R.string.push_actualites), FLSettingsButton.FLSettingButtonType.TypeSwitch);

        // Bouton newsletter
        FLSettingsButton settingsNewsletterButton = (FLSettingsButton) getView().findViewById(R.id.settingsNewsletterButton);
        settingsNewsletterButton.init(activity, R.drawable.picto_newsletter, getResources().getString(R.string.s_abonner_newsletter), FLSettingsButton.FLSettingButtonType.TypeNormal);

        // Switch lecture auto
        settingsLectureAutoButton = (FLSettingsButton) getView().findViewById(R.id.settingsLectureAutoButton);
        settingsLectureAutoButton.init(activity, R.drawable.picto_video, getResources().getString(R.string.lecture_auto_video), FLSettingsButton.FLSettingButtonType.TypeSwitch);

        // Switch plein ecran
        settingsPleinEcranButton = (FLSettingsButton) getView().findViewById(R.id.settingsPleinEcranButton);
        settingsPleinEcranButton.init(activity, R.drawable.picto_fullscreen, getResources().getString(R.string.articles_plein_ecran), FLSettingsButton.FLSettingButtonType.TypeSwitch);

        // Switch parallaxe
        settingsParallaxeButton = (FLSettingsButton) getView().findViewById(R.id.settingsParallaxeButton);
        settingsParallaxeButton.init(activity, R.drawable.picto_animation, getResources().getString(R.string.effet_paralaxe_image), FLSettingsButton.FLSettingButtonType.TypeSwitch);

        // Bouton taille texte
        settingsTailleButton = (FLSettingsButton) getView().findViewById(R.id.settingsTailleButton);
        settingsTailleButton.init(activity, R.drawable.picto_text_size, getResources().getString(R.string.taille_texte), FLSettingsButton.FLSettingButtonType.TypeNormal);

        // Bouton Fan page facebook
        settingsFacebookButton = (FLSettingsButton) getView().findViewById(R.id.settingsFacebookButton);
        settingsFacebookButton.init(activity, R.drawable.picto_facebook, getResources().getString(R.string.page_fan_facebook), FLSettingsButton.FLSettingButtonType.TypeNormal);

        // Bouton twitter
        settingsTwitterButton = (FLSettingsButton) getView().findViewById(R.id.settingsTwitterButton);
        settingsTwitterButton.init(activity, R.drawable.picto_twitter, getResources().getString(R.string.nous_suivre_twitter), FLSettingsButton.FLSettingButtonType.TypeNormal);

        // Bouton Fan page google
        settingsGoogleButton = (FLSettingsButton) getView().findViewById(R.id.settingsGoogleButton);
        settingsGoogleButton.init(activity, R.drawable.picto_google, getResources().getString(R.string.page_fan_google), FLSettingsButton.FLSettingButtonType.TypeNormal);

        // Bouton chaine youtube
        settingsYoutubeButton = (FLSettingsButton) getView().findViewById(R.id.settingsYoutubeButton);
        settingsYoutubeButton.init(activity, R.drawable.picto_youtube, getResources().getString(R.string.notre_chaine_youtube), FLSettingsButton.FLSettingButtonType.TypeNormal);

        // Bouton website
        settingsWebsiteButton = (FLSettingsButton) getView().findViewById(R.id.settingsWebsiteButton);
        // This row uses the app icon as its picture instead of a dedicated pictogram.
        settingsWebsiteButton.init(activity, R.drawable.icon, getResources().getString(R.string.visiter_notre_site), FLSettingsButton.FLSettingButtonType.TypeNormal);

        // Separateur Facebook
        settingsFacebookSeparator = getView().findViewById(R.id.settingsFacebookSeparator);

        // Separateur Twitter
        settingsTwitterSeparator = getView().findViewById(R.id.settingsTwitterSeparator);

        // Separateur Google
        settingsGoogleSeparator = getView().findViewById(R.id.settingsGoogleSeparator);

        // Separateur Youtube
        settingsYoutubeSeparator = getView().findViewById(R.id.settingsYoutubeSeparator);

        // Bouton demo vidéo
        settingsDemoVideoButton = (FLSettingsButton) getView().findViewById(R.id.settingsDemoVideoButton);
        // The demo video row is bound here, but reloadDatas hides it unless the demo_video_url
        // flag is "1".
        settingsDemoVideoButton.init(activity, R.drawable.picto_demovideo, getResources().getString(R.string.demo_video), FLSettingsButton.FLSettingButtonType.TypeNormal);

        // Separateur Demo video
        settingsDemoVideoSeparator = getView().findViewById(R.id.settingsDemoVideoSeparator);

        // Bouton mentions legales
        FLSettingsButton settingsMentionsLegalesButton = (FLSettingsButton) getView().findViewById(R.id.settingsMentionsLegalesButton);
        settingsMentionsLegalesButton.init(activity, R.drawable.picto_about, getResources().getString(R.string.mentions_legales), FLSettingsButton.FLSettingButtonType.TypeNormal);

        // Bouton données personnelles
        FLSettingsButton settingsDonneesPersonnellesButton = (FLSettingsButton) getView().findViewById(R.id.settingsDonneesPersonnellesButton);
        settingsDonneesPersonnellesButton.init(activity, R.drawable.picto_cgu, getResources().getString(R.string.donnees_personnelles), FLSettingsButton.FLSettingButtonType.TypeNormal);

        // Bouton cookies
        FLSettingsButton settingsCookiesButton = (FLSettingsButton) getView().findViewById(R.id.settingsCookiesButton);
        // The cookies and privacy rows reuse the sign-up and profile pictograms.
        settingsCookiesButton.init(activity, R.drawable.picto_inscription, getResources().getString(R.string.cookies), FLSettingsButton.FLSettingButtonType.TypeNormal);

        // Bouton confidentialité
        FLSettingsButton settingsRGPDButton = (FLSettingsButton) getView().findViewById(R.id.settingsRGPDButton);
        settingsRGPDButton.init(activity, R.drawable.picto_profil, getResources().getString(R.string.confidentialite), FLSettingsButton.FLSettingButtonType.TypeNormal);

        // Bouton assistance
        FLSettingsButton assistanceButton = (FLSettingsButton) getView().findViewById(R.id.settingsAssistanceButton);
        assistanceButton.init(activity, R.drawable.picto_assistance, getResources().getString(R.string.assistance_technique), FLSettingsButton.FLSettingButtonType.TypeNormal);

        // Bouton source
        FLSettingsButton sourceButton = (FLSettingsButton) getView().findViewById(R.id.settingsSourceButton);
        sourceButton.init(activity, R.drawable.picto_suggestion, getResources().getString(R.string.suggerer_source), FLSettingsButton.FLSettingButtonType.TypeNormal);

        // Action du bouton inscription
        settingsInscriptionButton.setSettingsListener(new FLSettingsButton.FLSettingsButtonListener() {
            @Override
            public void clickAction(FLSettingsButton button) {
                inscriptionAction();
            }

            @Override
            public void switchAction(FLSettingsButton button, boolean value) {

            }
        });

        settingsEditButton.setSettingsListener(new FLSettingsButton.FLSettingsButtonListener() {
            @Override
            public void clickAction(FLSettingsButton button) {
                editAction();
            }

            @Override
            public void switchAction(FLSettingsButton button, boolean value) {

            }
        });

        // Action du bouton connexion
        settingsConnexionButton.setSettingsListener(new FLSettingsButton.FLSettingsButtonListener() {
            @Override
            public void clickAction(FLSettingsButton button) {
                connectAction();
            }

            @Override
            public void switchAction(FLSettingsButton button, boolean value) {

            }
        });

        // Action du bouton deconnexion
        settingsDeconnexionButton.setSettingsListener(new FLSettingsButton.FLSettingsButtonListener() {
            @Override
            public void clickAction(FLSettingsButton button) {
                disconnectAction();
            }

            @Override
            public void switchAction(FLSettingsButton button, boolean value) {

            }
        });

        // Action du bouton password
        settingsPasswordButton.setSettingsListener(new FLSettingsButton.FLSettingsButtonListener() {
            @Override
            public void clickAction(FLSettingsButton button) {
                passwordAction();
            }

            @Override
            public void switchAction(FLSettingsButton button, boolean value) {

            }
        });

        // Action du bouton facebook
        settingsFacebookButton.setSettingsListener(new FLSettingsButton.FLSettingsButtonListener() {
            @Override
            public void clickAction(FLSettingsButton button) {
                // The string resource opened here is the same one reloadDatas checks for this
                // row's visibility. An empty resource therefore hides the row instead of leaving a
                // button with an empty link.
                FLUtils.webAction(activity, getResources().getString(R.string.fan_page));
            }

            @Override
            public void switchAction(FLSettingsButton button, boolean value) {

            }
        });

        // Action du bouton twitter
        settingsTwitterButton.setSettingsListener(new FLSettingsButton.FLSettingsButtonListener() {
            @Override
            public void clickAction(FLSettingsButton button) {
                FLUtils.webAction(activity, getResources().getString(R.string.twitter));
            }

            @Override
            public void switchAction(FLSettingsButton button, boolean value) {

            }
        });

        // Action du bouton google
        settingsGoogleButton.setSettingsListener(new FLSettingsButton.FLSettingsButtonListener() {
            @Override
            public void clickAction(FLSettingsButton button) {
                FLUtils.webAction(activity, getResources().getString(R.string.google_plus));
            }

            @Override
            public void switchAction(FLSettingsButton button, boolean value) {

            }
        });

        // Action du bouton youtube
        settingsYoutubeButton.setSettingsListener(new FLSettingsButton.FLSettingsButtonListener() {
            @Override
            public void clickAction(FLSettingsButton button) {
                FLUtils.webAction(activity, getResources().getString(R.string.youtube));
            }

            @Override
            public void switchAction(FLSettingsButton button, boolean value) {

            }
        });

        // Action du bouton website
        settingsWebsiteButton.setSettingsListener(new FLSettingsButton.FLSettingsButtonListener() {
            @Override
            public void clickAction(FLSettingsButton button) {
                FLUtils.webAction(activity, getResources().getString(R.string.website));
            }

            @Override
            public void switchAction(FLSettingsButton button, boolean value) {

            }
        });

        // Action du bouton demo video
        settingsDemoVideoButton.setSettingsListener(new FLSettingsButton.FLSettingsButtonListener() {
            @Override
            public void clickAction(FLSettingsButton button) {
                // Section codes passed to webPageAction by the rows: 0 demo video, 1 legal notice,
                // 2 personal data, 5 newsletter, 6 cookies, 3 assistance and 4 source suggestion.
                webPageAction(0);
            }

            @Override
            public void switchAction(FLSettingsButton button, boolean value) {

            }
        });

        // Action du bouton mentions legales
        settingsMentionsLegalesButton.setSettingsListener(new FLSettingsButton.FLSettingsButtonListener() {
            @Override
            public void clickAction(FLSettingsButton button) {
                webPageAction(1);
            }

            @Override
            public void switchAction(FLSettingsButton button, boolean value) {

            }
        });

        // Action du bouton données personnelles
        settingsDonneesPersonnellesButton.setSettingsListener(new FLSettingsButton.FLSettingsButtonListener() {
            @Override
            public void clickAction(FLSettingsButton button) {
                webPageAction(2);
            }

            @Override
            public void switchAction(FLSettingsButton button, boolean value) {

            }
        });

        // Action du bouton cookies
        settingsCookiesButton.setSettingsListener(new FLSettingsButton.FLSettingsButtonListener() {
            @Override
            public void clickAction(FLSettingsButton button) {
                webPageAction(6);
            }

            @Override
            public void switchAction(FLSettingsButton button, boolean value) {

            }
        });

        // Action du bouton RGPD
        settingsRGPDButton.setSettingsListener(new FLSettingsButton.FLSettingsButtonListener() {
            @Override
            public void clickAction(FLSettingsButton button) {
                try {
                    // Opens the Didomi SDK preferences screen on its "purposes" view. Any
                    // exception from getInstance or showPreferences is caught and dropped, so a
                    // failure leaves the settings screen unchanged and shows no message.
                    Didomi.getInstance().showPreferences(activity, "purposes");
                } catch (Exception e) {
                }
            }

            @Override
            public void switchAction(FLSettingsButton button, boolean value) {

            }
        });

        // Action du bouton assistance technique
        assistanceButton.setSettingsListener(new FLSettingsButton.FLSettingsButtonListener() {
            @Override
            public void clickAction(FLSettingsButton button) {
                webPageAction(3);
            }

            @Override
            public void switchAction(FLSettingsButton button, boolean value) {

            }
        });

        // Action du bouton suggerer une source
        sourceButton.setSettingsListener(new FLSettingsButton.FLSettingsButtonListener() {
            @Override
            public void clickAction(FLSettingsButton button) {
                webPageAction(4);
            }

            @Override
            public void switchAction(FLSettingsButton button, boolean value) {

            }
        });

        // Action du bouton push
        settingsPushButton.setSettingsListener(new FLSettingsButton.FLSettingsButtonListener() {
            @Override
            public void clickAction(FLSettingsButton button) {

            }

            @Override
            public void switchAction(FLSettingsButton button, boolean value) {
                // The value is saved as soon as the switch is toggled, with no separate save step.
                // reloadDatas reads it back through FLSettingsManager.pushNotification.
                FLSettingsManager.setPushNotification(activity, value);
            }
        });

        // Action du bouton newsletter
        settingsNewsletterButton.setSettingsListener(new FLSettingsButton.FLSettingsButtonListener() {
            @Override
            public void clickAction(FLSettingsButton button) {
                webPageAction(5);
            }

            @Override
            public void switchAction(FLSettingsButton button, boolean value) {

            }
        });

        // Action du bouton lecture auto
        settingsLectureAutoButton.setSettingsListener(new FLSettingsButton.FLSettingsButtonListener() {
            @Override
            public void clickAction(FLSettingsButton button) {

            }

            @Override
            public void switchAction(FLSettingsButton button, boolean value) {
                // Like the other switch rows, this stores the new value immediately. The matching
                // getter, videoAutoplay, feeds the row's state in reloadDatas.
                FLSettingsManager.setVideoAutoplay(activity, value);
            }
        });

        // Action du bouton plein ecran
        settingsPleinEcranButton.setSettingsListener(new FLSettingsButton.FLSettingsButtonListener() {
            @Override
            public void clickAction(FLSettingsButton button) {

            }

            @Override
            public void switchAction(FLSettingsButton button, boolean value) {
                FLSettingsManager.setFullscreenReading(activity, value);
            }
        });

        // Action du bouton animation
        settingsParallaxeButton.setSettingsListener(new FLSettingsButton.FLSettingsButtonListener() {
            @Override
            public void clickAction(FLSettingsButton button) {

            }

            @Override
            public void switchAction(FLSettingsButton button, boolean value) {
                FLSettingsManager.setImageAnimation(activity, value);
            }
        });

        // Action du bouton taille de texte
        settingsTailleButton.setSettingsListener(new FLSettingsButton.FLSettingsButtonListener() {
            @Override
            public void clickAction(FLSettingsButton button) {
                // Each click builds a new text size fragment and pushes it with true, as is done
                // for every fragment this screen opens.
                FLTextsizeFragment textsizeFragment = new FLTextsizeFragment();
                activity.pushFragment(textsizeFragment, true);
            }

            @Override
            public void switchAction(FLSettingsButton button, boolean value) {

            }
        });

        // Fallback version label, shown when the package lookup below throws
        // NameNotFoundException.
        String versionApp = "1.0";
        try {
            // Flags 0 requests only the basic PackageInfo, which already includes versionName.
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            versionApp = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.v("FLSettingsFragment", "Enable to read version name : " + e.getMessage());
        }

        TextView versionText = (TextView) getView().findViewById(R.id.settingsVersionTextView);
        // Fills the reseau_app template by replacing the "@app" and "@version" markers. For
        // example, a template "@app @version" with app_name "Demo" and versionName "2.3" gives
        // "Demo 2.3". Markers missing from the template are simply not replaced.
        versionText.setText(getResources().getString(R.string.reseau_app).replace("@app", getResources().getString(R.string.app_name)).replace("@version", versionApp));
    }

    /**
     * Public, so it can run again whenever stored state changes; disconnectAction calls it after
     * clearing the profile. It reads everything fresh on each call and only sets visibility and
     * switch states, so calling it twice gives the same result as calling it once.
     */
    public void reloadDatas() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // getString falls back to "", so a missing "email" key and an empty stored value both
        // count as logged out. The "image" key works the same way.
        String        email  = preferences.getString("email", "");
        String        url  = preferences.getString("image", "");

        // Mise a jour de l'etat des boutons sinscrire, se connecter, se deconnecter
        if (null == email || email.length() == 0) {
            settingsInscriptionButton.setVisibility(View.VISIBLE);
            settingsConnexionButton.setVisibility(View.VISIBLE);
            settingsEditButton.setVisibility(View.GONE);
            settingsPasswordButton.setVisibility(View.GONE);
            settingsDeconnexionButton.setVisibility(View.GONE);
            settingsDeconnexionSeparator.setVisibility(View.GONE);
        } else {
            settingsInscriptionButton.setVisibility(View.GONE);
            settingsConnexionButton.setVisibility(View.GONE);
            settingsEditButton.setVisibility(View.VISIBLE);
            settingsPasswordButton.setVisibility(View.VISIBLE);
            settingsDeconnexionButton.setVisibility(View.VISIBLE);
            settingsDeconnexionSeparator.setVisibility(View.VISIBLE);
            // On charge l'image si elle existe
            if (url.length() > 0) {
                settingsEditButton.updateWithUrl(url);
            }
        }

        // Mise a jour de la visibilite des boutons des reseaux sociaux et autres
        String pageFan       = getResources().getString(R.string.fan_page);
        String compte_twitter        = getResources().getString(R.string.twitter);
        getResources().getString(R.string.google_plus);
        String compte_youtube        = getResources().getString(R.string.youtube);
        String site_web        = getResources().getString(R.string.website);
        String demo_video          = getResources().getString(R.string.demo_video_url);

        settingsFacebookButton.setVisibility(pageFan.length() > 0 ? View.VISIBLE : View.GONE);
        settingsFacebookSeparator.setVisibility(pageFan.length() > 0 ? View.VISIBLE : View.GONE);

        settingsTwitterButton.setVisibility(compte_twitter.length() > 0 ? View.VISIBLE : View.GONE);
        settingsTwitterSeparator.setVisibility(compte_twitter.length() > 0 ? View.VISIBLE : View.GONE);

        settingsYoutubeButton.setVisibility(compte_youtube.length() > 0 ? View.VISIBLE : View.GONE);
        settingsYoutubeSeparator.setVisibility(compte_youtube.length() > 0 ? View.VISIBLE : View.GONE);

        settingsWebsiteButton.setVisibility(site_web.length() > 0 ? View.VISIBLE : View.GONE);

        // contentEquals("1") needs an exact match, so values such as "true", "01" or "" all hide
        // the demo video row and its separator.
        settingsDemoVideoButton.setVisibility(demo_video.contentEquals("1") ? View.VISIBLE : View.GONE);
        settingsDemoVideoSeparator.setVisibility(demo_video.contentEquals("1") ? View.VISIBLE : View.GONE);

        // Switch button
        settingsPushButton.updateStatus(FLSettingsManager.pushNotification(activity));
        settingsLectureAutoButton.updateStatus(FLSettingsManager.videoAutoplay(activity));
        settingsPleinEcranButton.updateStatus(FLSettingsManager.fullscreenReading(activity));
        settingsParallaxeButton.updateStatus(FLSettingsManager.imageAnimation(activity));
    }

    private void inscriptionAction() {
        // Unlike the other pushed screens, the sign-up fragment is also given a reference to this
        // fragment before it is pushed.
        FLInscriptionFragment inscriptionFragment = new FLInscriptionFragment();
        inscriptionFragment.setSettingsFragment(FLSettingsFragment.this);
        activity.pushFragment(inscriptionFragment, true);
    }

    private void editAction() {
        FLProfilEditFragment editFragment = new FLProfilEditFragment();
        activity.pushFragment(editFragment, true);
    }

    /**
     * Asks for confirmation first. Only the positive button changes stored data; the negative
     * button just closes the dialog.
     */
    private void disconnectAction() {
        // Popup
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getResources().getString(R.string.deconnexion));
        builder.setMessage(getResources().getString(R.string.souhaitez_vous_deconnexion));
        builder.setPositiveButton(getResources().getString(R.string.se_deconnecter), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            // Each profile key, the "RenlaLorPassword" key included, is overwritten with "" rather
            // than removed. reloadDatas treats an empty "email" as logged out, so the account rows
            // switch over.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("birth", "");
            editor.putString("genre", "");
            editor.putString("image", "");
            editor.putString("nom", "");
            editor.putString("prenom", "");
            editor.putString("pseudo", "");
            editor.putString("email", "");
            editor.putString("RenlaLorPassword", "");
            // commit writes the edits to storage synchronously, before the favorites reset and the
            // screen refresh that follow.
            editor.commit();

            // Stored favorites are replaced with an empty JSON array as part of logging out.
            FLArticleDAO.saveFavorites(activity, new JSONArray());

            // Closes the confirmation dialog, then refreshes the rows at once: with "email" now
            // empty, sign-up and login reappear and edit, password and logout are hidden. A second
            // dialog then reports success and closes on OK.
            dialog.cancel();
            reloadDatas();

            // Affichage pop
                new AlertDialog.Builder(activity)
                        .setTitle(getResources().getString(R.string.deconnexion))
                        .setMessage(getResources().getString(R.string.deconnexion_succes))
                        .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }
            ).show();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.annuler), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // Affichage pop
        builder.show();
    }

    /**
     * Maps a section code to a URL and an opening mode. Sections 1, 2 and 6 open their URL in an
     * external app through ACTION_VIEW. The others push an FLWebviewFragment with the URL and a
     * separate query string. A code outside 0 to 6, or a section whose URL resource is empty, does
     * nothing. Sections 0, 1, 3 and 4 also record a screen view through FLTracking before anything
     * opens.
     */
    private void webPageAction(int section) {
        String url         = "";
        String post        = "";
        String subject      = "";
        String title       = "";
        boolean browserMode = false;

        switch (section) {
            case 0:
                url     = getResources().getString(R.string.k_url_demovideo);
                // Recorded under the view name "credits", the same name that section 3 uses.
                FLTracking.trackView(activity, "credits");
                break;
            case 1:
                url     = getResources().getString(R.string.k_url_mentions_legales);
                FLTracking.trackView(activity, "mentions");
                browserMode = true;
                break;
            case 2:
                url     = getResources().getString(R.string.k_url_donnees_personnelles);
                browserMode = true;
                break;
            case 3:
                url     = getResources().getString(R.string.k_url_contact);
                // Sections 3 and 4 share the contact URL and differ only in the title and subject
                // sent with it, and in the tracked view name.
                subject  = "Contact depuis l'application Android";
                title    = "Contact";
                FLTracking.trackView(activity, "credits");
                break;
            case 4:
                url     = getResources().getString(R.string.k_url_contact);
                subject  = "Proposition d'une source depuis l'application Android";
                title    = "Proposition d'une source";
                FLTracking.trackView(activity, "news_details_photo");
                break;
            case 5:
                url     = getResources().getString(R.string.k_url_newsletter);
                subject  = "Inscription à la newsletter depuis l'application Android";
                title    = "Inscription à la newsletter";
                break;
            case 6:
                url     = getResources().getString(R.string.k_url_cookies);
                browserMode = true;
                break;
            default:
                break;
        }

        // An empty URL resource turns the section off. Unknown codes end here too, because url
        // keeps its initial "".
        if (url.length() == 0) {
            return;
        }

        if (browserMode) {
            // Uri.parse accepts any string, and the system picks the app that handles the
            // resulting view intent.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(browserIntent);
        } else {
            // Preparation postData
            String postData = "";
            // Builds a query string beginning with "?". For example:
            // ?os=android&lang=fr&isTheme=<theme>&idApp=<id>. The pseudo, app name, title and
            // subject are URL-encoded, so spaces, accents and reserved characters reach the page
            // as written.
            postData += "?os=android";
            // The language parameter is always "fr", whatever the device locale is.
            postData += "&lang=" + "fr";
            postData += "&isTheme=";
            postData += getResources().getString(R.string.theme_app);
            postData += "&idApp=";
            postData += getResources().getString(R.string.id_app);
            // Only sections 3 and 4 add the identity and message fields. The pseudo is sent only
            // when one is stored, so a logged-out user sends no pseudo parameter at all, while
            // app, title and subject are always added for these two sections.
            if (section == 3 || section == 4) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
                String pseudo = preferences.getString("pseudo", "");
                if (pseudo != null && pseudo.length() > 0) {
                    postData += "&pseudo=";
                    postData += Uri.encode(pseudo);
                }
                postData += "&app=";
                postData += Uri.encode(getResources().getString(R.string.app_name));
                postData += "&title=";
                postData += Uri.encode(title);
                postData += "&subject=";
                postData += Uri.encode(subject);
            }
            // post starts as "", so after this line it equals postData.
            post += postData;

            // Ouverture page depuis fragment webview
            FLWebviewFragment webFragment  = new FLWebviewFragment();
            // The web view fragment receives the query string and the URL through separate
            // setters, and both are set before the push.
            webFragment.setPost(post);
            webFragment.setUrl(url);

            activity.pushFragment(webFragment, true);
        }
    }

    private void connectAction() {
        // A fresh login fragment is built on each click and pushed like the other screens.
        FLConnexionFragment loginFragment = new FLConnexionFragment();
        activity.pushFragment(loginFragment, true);
    }

    private void passwordAction() {
        // A fresh password change fragment is pushed on each click. The row is visible only while
        // an "email" is stored.
        FLPasswordFragment passwordFragment = new FLPasswordFragment();
        activity.pushFragment(passwordFragment, true);
    }
}
