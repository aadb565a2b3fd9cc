/*
 * Sends a reader report with a title, a description, an optional photo and an optional location.
 * The photo bitmap is supplied from outside through setBitmap. onActivityCreated builds the views
 * and navbar, then fills the preview and user info from SharedPreferences, and finally logs a
 * tracking view. The send button runs envoyerAction, which checks both text fields, takes a GPS
 * fix if the location switch is on, and starts SendTask. SendTask posts everything through
 * FLWebservices.liveReport on a background thread. A reply status of 0 pops the screen and shows a
 * confirmation; anything else shows an error alert.
 */
package galrolor.renlalor.renlalor.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.imageloader.ImageLoader;
import galrolor.renlalor.renlalor.tracker.FLTracking;
import galrolor.renlalor.renlalor.utils.FLAsyncTask;
import galrolor.renlalor.renlalor.utils.FLGPSTracker;
import galrolor.renlalor.renlalor.utils.FLUtils;
import galrolor.renlalor.renlalor.views.FLSettingsButton;
import galrolor.renlalor.renlalor.webservices.FLWebservices;

public class FLLiveReporterFragment extends Fragment {
    private FLMainActivity activity;
    private EditText liveReporterTitleEditText;
    private EditText liveReporterDescriptionEditText;
    private ImageView liveReporterPhotoImageView;
    private ImageView liveReporterAvatarImageView;
    private TextView liveReporterPseudoTextView;
    private TextView liveReporterEmailTextView;
    /**
     * Created in construct, and queried only when sending with the location switch on.
     */
    private FLGPSTracker gps;
    private ImageLoader imageLoader;
    /**
     * Set by the caller through setBitmap. It is read once for the preview in reloadDatas and
     * again when sending, and may be null, in which case null is sent.
     */
    private Bitmap bitmap;
    /**
     * Captured when sending is tapped, and set to null when the location switch is off.
     */
    private Location location;
    /**
     * Mirrors the location switch and starts false, so no location is sent unless the user turns
     * the switch on.
     */
    private boolean authGps = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (FLMainActivity)activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_live_reporter, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The image loader must exist before reloadDatas uses it for the avatar.
        this.imageLoader = new ImageLoader(this.activity);
        this.construct();
        this.initNavbar();
        this.reloadDatas();
        // The tracking view is logged only after the views and data are in place.
        FLTracking.trackView(this.activity,"livereporter_ajout");
    }

    public void initNavbar() {
        this.activity.setBackButtonHidden(false,false);
        this.activity.setRightTitle(this.getResources().getString(R.string.envoyer));
        this.activity.setRightButtonHidden(false);
        this.activity.setShareHidden(true);
        this.activity.getNavBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both editors lose the keyboard before going back, since either may hold focus.
                FLUtils.hideKeyboard(FLLiveReporterFragment.this.activity, FLLiveReporterFragment.this.liveReporterDescriptionEditText);
                FLUtils.hideKeyboard(FLLiveReporterFragment.this.activity, FLLiveReporterFragment.this.liveReporterTitleEditText);
                FLLiveReporterFragment.this.activity.back(true);
            }
        });
        this.activity.getNavRightTitleTextView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FLLiveReporterFragment.this.envoyerAction();
            }
        });
    }

    private void construct() {
        this.gps = new FLGPSTracker(this.activity);
        this.liveReporterPhotoImageView = (ImageView)this.getView().findViewById(R.id.liveReporterPhotoImageView);
        DisplayMetrics metrics = this.activity.getMetrics();
        // Photo keeps a 320x200 aspect ratio based on the smallest screen side
        int height = (200 * Math.min(metrics.widthPixels,metrics.heightPixels))/320;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)this.liveReporterPhotoImageView.getLayoutParams();
        // Example: on a 720x1280 screen the height is 200*720/320 = 450 px.
        params.height = height;
        this.liveReporterPhotoImageView.requestLayout();
        this.liveReporterTitleEditText = (EditText)this.getView().findViewById(R.id.liveReporterTitleEditText);
        this.liveReporterDescriptionEditText = (EditText)this.getView().findViewById(R.id.liveReporterDescriptionEditText);
        FLSettingsButton locationButton = (FLSettingsButton)this.getView().findViewById(R.id.liveReporterLocaliserButton);
        // The button is a switch, so only switchAction matters; clickAction is left empty.
        locationButton.init(this.activity,0,this.getResources().getString(R.string.localisez_position), FLSettingsButton.FLSettingButtonType.TypeSwitch);
        locationButton.setSettingsListener(new FLSettingsButton.FLSettingsButtonListener() {
            @Override
            public void clickAction(FLSettingsButton button) {

            }

            @Override
            public void switchAction(FLSettingsButton button, boolean state) {
                FLLiveReporterFragment.this.authGps = state;
            }
        });
        this.liveReporterAvatarImageView = (ImageView)this.getView().findViewById(R.id.liveReporterAvatarImageView);
        this.liveReporterPseudoTextView = (TextView)this.getView().findViewById(R.id.liveReporterPseudoTextView);
        this.liveReporterEmailTextView = (TextView)this.getView().findViewById(R.id.liveReporterEmailTextView);
        TextView liveReporterAuthTextView = (TextView)this.getView().findViewById(R.id.liveReporterAuthTextView);
        // The @app placeholder in the notice is replaced with the application name.
        liveReporterAuthTextView.setText(this.getResources().getString(R.string.en_cliquant_envoyer).replace("@app",this.getResources().getString(R.string.app_name)));
    }

    private void reloadDatas() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.activity);
        // Each value falls back to an empty string when nothing is saved; email and pseudo are the
        // keys the inscription screen writes on sign-up.
        String email = prefs.getString("email","");
        String photo = prefs.getString("image","");
        String pseudo = prefs.getString("pseudo","");

        this.liveReporterPhotoImageView.setImageBitmap(this.bitmap);
        this.imageLoader.DisplayImage(photo,this.liveReporterAvatarImageView,R.drawable.picture_default);
        this.liveReporterPseudoTextView.setText(pseudo);
        this.liveReporterEmailTextView.setText(email);
    }

    private void envoyerAction() {
        FLUtils.hideKeyboard(this.activity,this.liveReporterDescriptionEditText);
        FLUtils.hideKeyboard(this.activity,this.liveReporterTitleEditText);
        String title = this.liveReporterTitleEditText.getText().toString();
        String message = this.liveReporterDescriptionEditText.getText().toString();
        // Both fields are required; if either is empty an alert is shown and no request starts.
        if (title.length() == 0 || message.length() == 0) {
            this.showAlert(this.getResources().getString(R.string.live_reporter),this.getResources().getString(R.string.veuillez_renseigner));
            return;
        }
        // The location is sampled at tap time, not when the switch is turned on.
        if (this.authGps) {
            if (this.gps.canGetLocation()) {
                if (this.gps != null) {
                    this.location = this.gps.getLocation();
                }
            }
        }
        else {
            this.location = null;
        }
        FLTracking.trackView(this.activity,"livereporter_send");
        this.activity.updateLoader(true);
        // The loader is switched off at the start of onPostExecute, on both success and failure.
        new SendTask().startTask();
    }

    private void showAlert(String title, String message) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this.activity);
        dialog.setTitle(title)
                .setMessage(message)
                .setNeutralButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                })
                .show();
    }

    /**
     * The title and message are read again here, and the bitmap and location come from the
     * fragment's fields. Any exception leaves sendObject null, which ends in the error alert.
     */
    private class SendTask extends FLAsyncTask {
        JSONObject sendObject = null;
        @Override
        protected Void doInBackground(Void... args) {
            try {
                String title = FLLiveReporterFragment.this.liveReporterTitleEditText.getText().toString();
                String message = FLLiveReporterFragment.this.liveReporterDescriptionEditText.getText().toString();
                this.sendObject = FLWebservices.liveReport(FLLiveReporterFragment.this.activity,FLLiveReporterFragment.this.bitmap,title,message,FLLiveReporterFragment.this.location);
            }
            catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            FLLiveReporterFragment.this.activity.updateLoader(false);
            if (this.sendObject == null) {
                FLLiveReporterFragment.this.showAlert(FLLiveReporterFragment.this.getResources().getString(R.string.live_reporter),FLLiveReporterFragment.this.getResources().getString(R.string.erreur));
                return;
            }
            // -1 covers a missing or unreadable status; only 0 counts as success.
            int status = -1;
            try {
                if (this.sendObject.has("status")) {
                    status = this.sendObject.getInt("status");
                }
            }
            catch (Exception e) {}
            if (status == 0) {
                // The screen is popped first, then the confirmation is built from the
                // still-attached activity.
                FLLiveReporterFragment.this.activity.back(true);
                FLLiveReporterFragment.this.showAlert(FLLiveReporterFragment.this.getResources().getString(R.string.live_reporter),FLLiveReporterFragment.this.getResources().getString(R.string.articles_succes));
            } else {
                FLLiveReporterFragment.this.showAlert(FLLiveReporterFragment.this.getResources().getString(R.string.live_reporter),FLLiveReporterFragment.this.getResources().getString(R.string.erreur));
            }
        }
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }

    /**
     * Must be set before onActivityCreated for the photo to appear in the preview, since
     * reloadDatas reads it only once; a later value is still sent.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
