/*
 * Shows one page of the onboarding tutorial, chosen by an index from 0 to 3: a background image,
 * an optional picto, description text and, on the last page, login, sign-up and skip actions.
 * construct inflates the layout and binds the tap handlers once. loadWithIndex then picks the
 * content; the index constructor calls it immediately, while the XML constructor leaves that to
 * the caller. The fromReporter flag, set through setFromReporter before any tap, decides whether
 * the actions go back in the activity or dismiss the tutorial via hideTuto.
 */
package galrolor.renlalor.renlalor.views;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.fragments.FLConnexionFragment;
import galrolor.renlalor.renlalor.fragments.FLInscriptionFragment;
import galrolor.renlalor.renlalor.utils.FLUtils;

public class FLTutorielView extends RelativeLayout {

    private FLMainActivity activity;

    private int index;

    private ImageView tutorielBackgroundView;

    private ImageView tutorielPictoImageView;

    private TextView tutorielWelcomeTextView;

    private TextView tutorielTextView;

    private TextView tutorielIgnoreTextView;

    private LinearLayout tutorielInscriptionLayout;

    private TextView tutorielConnexionTextView;

    /**
     * When true, login and sign-up leave the tutorial in place without calling hideTuto, and
     * skipping calls activity.back(true) instead of hiding it.
     */
    private boolean fromReporter = false;

    public FLTutorielView(Context context, int index) {
        super(context);

        this.activity = (FLMainActivity) context;
        this.index = index;

        construct();

        loadWithIndex(index);
    }

    /**
     * Loads no page, so loadWithIndex must be called before the view shows any content.
     */
    public FLTutorielView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.activity = (FLMainActivity) context;

        construct();

    }

    /// Constructeur du tuto principal

    public void construct() {

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        inflater.inflate(R.layout.view_tutoriel , this, true);

        this.tutorielBackgroundView = (ImageView)findViewById(R.id.tutorielBackgroundView);

        this.tutorielPictoImageView = (ImageView)findViewById(R.id.tutorielPictoImageView);
        this.tutorielWelcomeTextView = (TextView)findViewById(R.id.tutorielWelcomeTextView);
        this.tutorielTextView = (TextView)findViewById(R.id.tutorielTextView);

        this.tutorielIgnoreTextView = (TextView)findViewById(R.id.tutorielIgnoreTextView);
        this.tutorielInscriptionLayout = (LinearLayout)findViewById(R.id.tutorielInscriptionLayout);
        this.tutorielConnexionTextView = (TextView)findViewById(R.id.tutorielConnexionTextView);

        this.tutorielConnexionTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                connexionAction();
            }
        });

        this.tutorielIgnoreTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ignoreAction();
            }
        });

        this.tutorielInscriptionLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                inscriptionAction();
            }
        });

        // The open button shares the skip behaviour, so both dismiss the tutorial the same way.
        LinearLayout tutorielOuvrirLayout = (LinearLayout)findViewById(R.id.tutorielOuvrirLayout);

        tutorielOuvrirLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ignoreAction();
            }
        });
    }

    /// Chargement du tuto avec son index

    public void loadWithIndex(int index) {

        // Background names are built from the index; index 2 gives tutoriel_2_0, which FLUtils
        // looks up by name.
        String bgName = "tutoriel_" + String.valueOf(index);

        String resourceName = bgName + "_0";

        int imageResourceId = FLUtils.getDrawableResourceByName(activity, resourceName);
        this.tutorielBackgroundView.setImageResource(imageResourceId);

        // The welcome line appears only on the first page.
        this.tutorielWelcomeTextView.setVisibility(index == 0 ? View.VISIBLE : View.GONE);

        String description = "";

        // Any index outside 0 to 3 gets an empty description.
        switch (index) {
            case 0:
                description = getResources().getString(R.string.retrouvez_actu_ville);
                break;
            case 1:
                description = getResources().getString(R.string.selectionnez_vos_sujets);
                break;
            case 2:
                description = getResources().getString(R.string.publiez_vos_photos);
                break;
            case 3:
                description = getResources().getString(R.string.inscrivez_vous_gratuitement);
                break;
            default:
                description = "";
                break;

        }

        this.tutorielTextView.setText(description);

        // Only index 3 and above shows the skip, login and sign-up controls and drops the picto.
        if(index > 2) {

            this.tutorielIgnoreTextView.setVisibility(View.VISIBLE);
            this.tutorielConnexionTextView.setVisibility(View.VISIBLE);
            this.tutorielInscriptionLayout.setVisibility(View.VISIBLE);
            this.tutorielPictoImageView.setVisibility(View.GONE);
        }
        else {
            this.tutorielPictoImageView.setVisibility(View.VISIBLE);

            // Page 0 keeps the layout's own picto placement and shows the logo. Pages 1 and 2 pin
            // a 120dp-high picto to the bottom with a 130dp margin, and load picto_tutoriel_1 or
            // picto_tutoriel_2 by name.
            if(index == 0) {
                this.tutorielPictoImageView.setBackgroundResource(R.drawable.tutoriel_logo);
            }
            else {

                ((LayoutParams)this.tutorielPictoImageView.getLayoutParams())
                    .bottomMargin = FLUtils.getValueInDP(activity, 130);
                ((LayoutParams)this.tutorielPictoImageView.getLayoutParams()).height
                    = FLUtils.getValueInDP(activity, 120);
                ((LayoutParams)this.tutorielPictoImageView.getLayoutParams())
                    .addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                String picto = "picto_tutoriel_" + index;
                int pictoResourceId = FLUtils.getDrawableResourceByName(activity, picto);
                this.tutorielPictoImageView.setBackgroundResource(pictoResourceId);
            }
        }
    }

    /// Détermine l'action du bouton de Connexion

    private void connexionAction() {

        FLConnexionFragment connexionFragment =
                new FLConnexionFragment();

        // The fragment is pushed with fromReporter, and the tutorial is hidden only when that flag
        // is false.
        activity.pushFragment(connexionFragment, fromReporter);

        if(!fromReporter) {
            activity.hideTuto();
        }
    }

    /// Détermine l'action du bouton d'Inscription

    private void inscriptionAction() {

        FLInscriptionFragment inscriptionFragment =
                new FLInscriptionFragment();

        activity.pushFragment(inscriptionFragment, fromReporter);

        // Follows the same rule as login: the tutorial stays when fromReporter is set.
        if(!fromReporter) {
            activity.hideTuto();
        }
    }

    /// Détermine l'action du hide du tuto

    private void ignoreAction() {

        if(fromReporter) {
            activity.back(true);
        }
        else {
            // Location permission is requested only when it is not yet granted. The result arrives
            // later through the activity, and hideTuto runs right away without waiting for it.
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(activity, Manifest.permission
                            .ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        activity.requestCodePermissionLocation);
            }

            activity.hideTuto();
        }
    }

    public boolean isFromReporter() {
        return fromReporter;
    }

    public void setFromReporter(boolean fromReporter) {
        this.fromReporter = fromReporter;
    }
}
