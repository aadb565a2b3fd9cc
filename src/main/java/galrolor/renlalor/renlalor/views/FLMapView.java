/*
 * Shows a map popup. The view inflates a layout holding a map fragment, records a screen view and
 * sets up the shared navigation bar so that only a close button and a title text stay visible.
 * When built with the three-argument constructor, it also looks up that map fragment, configures
 * the map once it is ready and centres the camera on a point and zoom read from string resources.
 * The fragment it finds is kept so that onDetachedFromWindow can remove it from the activity's
 * fragment manager. The other constructors never look it up, so nothing is removed for them. Every
 * constructor casts its Context to FLMainActivity, so the view can only be created with that
 * activity as its context.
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

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.fragments.FLTimelineFragment;
import galrolor.renlalor.renlalor.tracker.FLTracking;

public class FLMapView extends RelativeLayout {

    private FLMainActivity activity;
    private FLTimelineFragment fragment;

    public FLMapView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The cast throws ClassCastException when the context is anything other than an
        // FLMainActivity, such as the application context.
        activity = (FLMainActivity) context;
        this.fragment = fragment;

        // construct must run before initNavbar, because the nav bar views are found with
        // findViewById inside the layout that construct inflates.
        construct();

        initNavbar();
    }

    public FLMapView(Context context) {
        super(context);

        activity = (FLMainActivity) context;

        construct();

        initNavbar();
    }

    public FLMapView(Context context, FLTimelineFragment fragment) {
        super(context);

        activity = (FLMainActivity) context;
        this.fragment = fragment;

        construct();

        initNavbar();

        // reloadDatas runs last, after construct has inflated the layout that is expected to hold
        // the map fragment.
        reloadDatas();
    }

    private void construct() {
        LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as root with attachToRoot true adds the inflated layout as children of this
        // view, so later findViewById calls on this view reach them.
        li.inflate(R.layout.view_map, this, true);

        FLTracking.trackView(activity, "news_details_carte");
    }

    /**
     * RELOAD DATAS
     */
    private SupportMapFragment currentMapFragment;
    private void reloadDatas() {
        // The lookup goes through the activity's fragment manager by id. When no fragment is
        // found, the method does nothing and currentMapFragment stays null.
        SupportMapFragment mapFragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.viewMapFragment);
        currentMapFragment = mapFragment;
        if(mapFragment != null) {
            mapFragment.getMapAsync(new OnMapReadyCallback() {

                @Override
                public void onMapReady(GoogleMap googleMap) {
                    // setMyLocationEnabled needs the location permission, so the my-location layer
                    // is turned on only when that permission is already granted; no permission
                    // request is made here.
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        googleMap.setMyLocationEnabled(true);
                    }

                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    googleMap.getUiSettings().setCompassEnabled(true);
                    googleMap.getUiSettings().setZoomControlsEnabled(false);
                    googleMap.getUiSettings().setMyLocationButtonEnabled(false);

                    googleMap.setTrafficEnabled(true);

                    // The three values are stored as strings and parsed with Float.parseFloat,
                    // which throws NumberFormatException on non-numeric text; a zoom string "12"
                    // gives 12.0f. Latitude and longitude keep float precision before being
                    // widened for LatLng.
                    String zoomString = getResources().getString(R.string.map_location_zoom);
                    String latString = getResources().getString(R.string.map_location_lat);
                    String lonString = getResources().getString(R.string.map_location_lon);
                    float zoom = Float.parseFloat(zoomString);
                    float lat = Float.parseFloat(latString);
                    float lon = Float.parseFloat(lonString);
                    // moveCamera jumps straight to the position without animation.
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), zoom);
                    googleMap.moveCamera(cameraUpdate);

                }
            });
        }

    }

    /**
     * NAVBAR
     */
    private void initNavbar() {
        RelativeLayout navBackButton, navCloseButton;
        ImageView navBarLogo, navBarReporter;
        LinearLayout navRightButtonsLayout;
        RelativeLayout navShareButton;
        TextView navRightTitleTextView,navRightNameTextView;

        navBackButton = (RelativeLayout) findViewById(R.id.navBackButton);
        navCloseButton = (RelativeLayout) findViewById(R.id.navCloseButton);
        navBarLogo = (ImageView) findViewById(R.id.navBarLogo);
        navBarReporter = (ImageView) findViewById(R.id.navBarReporter);
        navRightButtonsLayout = (LinearLayout) findViewById(R.id.navRightButtonsLayout);
        navRightTitleTextView = (TextView) findViewById(R.id.navRightTitleTextView);
        navShareButton = (RelativeLayout) findViewById(R.id.navShareButton);
        navRightNameTextView = (TextView) findViewById(R.id.navRightNameTextView);

        navRightNameTextView.setVisibility(VISIBLE);
        navRightNameTextView.setText(getResources().getString(R.string.traffic_temps_reel));

        navBackButton.setVisibility(GONE);
        navBarLogo.setVisibility(GONE);
        navBarReporter.setVisibility(GONE);
        navRightButtonsLayout.setVisibility(GONE);
        navRightTitleTextView.setVisibility(GONE);
        navBackButton.setVisibility(GONE);
        navBackButton.setVisibility(GONE);
        navCloseButton.setVisibility(VISIBLE);
        navShareButton.setVisibility(GONE);

        // The close button hands this view to the activity's showPopupVertically with false; it is
        // the only button in the nav bar given a listener here.
        navCloseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showPopupVertically(false, FLMapView.this);
            }
        });

        // The cast to RelativeLayout.LayoutParams holds only while the share button's parent is a
        // RelativeLayout; requestLayout makes the zero margin take effect.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) navShareButton.getLayoutParams();
        layoutParams.rightMargin = 0;
        navShareButton.requestLayout();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // The map fragment is removed when the view leaves the window so the next map view's
        // lookup finds a fresh fragment. The window may leave after the state was saved or the
        // activity destroyed.
        if(currentMapFragment != null) {
            activity.getSupportFragmentManager().beginTransaction().remove(currentMapFragment).commitAllowingStateLoss();
        }
    }
}
