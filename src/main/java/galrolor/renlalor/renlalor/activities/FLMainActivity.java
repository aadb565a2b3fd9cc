/*
 * Runs the app's main screen: it installs a timeline fragment, plays either a launch video or a
 * timed image splash, and shows a tutorial pager on first start. It then drives the navigation
 * bar, a sliding popup layer and a transient message badge through view animations. onCreate must
 * fill every view field through construct before initTuto, the splash tasks or any animation
 * method use them; the splash ends in endLaunch, which counts launches, may ask for a rating and
 * starts a version check. Push extras, new intents and bus messages lead to readPush, which opens
 * an article popup, while camera or gallery results come back through onActivityResult by request
 * code.
 */
package galrolor.renlalor.renlalor.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.messaging.RemoteMessage;

import io.didomi.sdk.Didomi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.adapters.FLTutorielViewPagerAdapter;
import galrolor.renlalor.renlalor.custom.FLCustomViewPager;
import galrolor.renlalor.renlalor.custom.FLTextureVideoView;
import galrolor.renlalor.renlalor.fragments.FLArticleFragment;
import galrolor.renlalor.renlalor.fragments.FLLiveReporterFragment;
import galrolor.renlalor.renlalor.fragments.FLMainSearchFragment;
import galrolor.renlalor.renlalor.fragments.FLProfilFragment;
import galrolor.renlalor.renlalor.fragments.FLReporterFragment;
import galrolor.renlalor.renlalor.fragments.FLSettingsFragment;
import galrolor.renlalor.renlalor.fragments.FLTimelineFragment;
import galrolor.renlalor.renlalor.models.FLNews;
import galrolor.renlalor.renlalor.sqlite.FLArticleDAO;
import galrolor.renlalor.renlalor.tracker.FLTracking;
import galrolor.renlalor.renlalor.utils.FLAsyncTask;
import galrolor.renlalor.renlalor.utils.FLBusMessage;
import galrolor.renlalor.renlalor.utils.FLCheckVersion;
import galrolor.renlalor.renlalor.utils.FLUtils;
import galrolor.renlalor.renlalor.views.FLArticleView;
import galrolor.renlalor.renlalor.views.FLMessageView;
import galrolor.renlalor.renlalor.views.FLMeteoVideoView;
import galrolor.renlalor.renlalor.views.FLNewsScrollView;
import galrolor.renlalor.renlalor.views.FLTutorielView;

/**
 * The navigation state flags below (isHidden, isReporterHidden, isRightTitleHidden, isShareHidden)
 * hold the state reached at the end of the last animation, and each setter compares against them
 * to decide whether to animate at all.
 */
@SuppressLint("NewApi")
public class FLMainActivity extends FLActivity {

    /**
     * Descriptor of the launch video asset: opened in onCreate, handed to the texture view by
     * VideoTask and closed in onDestroy.
     */
    private AssetFileDescriptor mAssetFileDescriptor;
    private FLTextureVideoView mFLTextureVideoView;

    /**
     * Opened through the AssetManager, so the name is relative to the app's assets folder.
     */
    private static final String VIDEO_PATH = "video_lancement.mp4";

	private RelativeLayout 		navBackButton;
	private ImageView 			navBarLogo;
	private ImageView 			navBarReporter;

	private RelativeLayout 		navSettingsButton;
    private RelativeLayout 		navFavoriteButton;
    private ImageView 			navFavoriteImageView;
	private RelativeLayout 		navReporterButton;
	private ProgressBar 		navProgressBar;
	private RelativeLayout 		navShareButton;
	private LinearLayout 		navRightButtonsLayout;
	private TextView 			navRightTitleTextView;
    private RelativeLayout mainVideoView;

    private FLMessageView mainMessageView;
    private RelativeLayout mainPopupLayout;
	private RelativeLayout mainLoadLayout;
	private RelativeLayout mainViewPagerParent;
    private FLCustomViewPager mainViewPager;
    private LinearLayout mainViewPagerPageControl;
    private RelativeLayout mainSplashLayout;
    private RelativeLayout mainSplashImageLayout;

    /**
     * Set by outside callers and notified with videoEnd once the launch splash and, when it is
     * shown, the tutorial are over.
     */
    private FLMainListener mainListener;
    /**
     * Duration in milliseconds shared by the popup slide, the fades and the navigation bar slides;
     * showMessage uses it for its fade only.
     */
    private int TIME_ANIMATION = 300;
    private boolean haveAdd = false;
    private boolean isVideoLoaded = false;
    private boolean isClosingDFP = false;
    /**
     * Lock shared by showMessage and setBackButtonHidden: while a badge with a picto and text is
     * on screen, or while the back button is sliding, a call to either method returns early.
     */
    private boolean isAnimating = false;
    /**
     * True when the tutorial was already seen at startup; endLaunch then reports videoEnd itself,
     * otherwise hideTuto reports it when the tutorial closes.
     */
    private boolean tutoLoaded = false;
    /**
     * Whether the back button is hidden; only changed at the end of its slide animation.
     */
    private boolean isHidden = false;
    /**
     * Selects the favourites list instead of the news list; toggled by selectFavoritesAction and
     * also settable from outside.
     */
    private boolean isFavorites = false;
    /**
     * Starts true, so the first setBackButtonHidden call with removeReporter false runs the logo
     * and reporter cross-fade.
     */
    private boolean isReporterHidden = true;
    private boolean isRightTitleHidden = true;
    private boolean isShareHidden = true;
    /**
     * Set by favoritesAction and read through isChanging(), which flips it on every read.
     */
    private boolean isChanging = false;
    /**
     * Becomes true only after one of the two splash layouts finishes its faded hide in hideView.
     */
    private boolean canStartMeteo = false;

	/**
	 * Screen size in pixels, read in onCreate and again on configuration change; the popup slide
	 * uses heightPixels and the logo slide uses widthPixels.
	 */
	private DisplayMetrics metrics;

    private FLMeteoVideoView        currentMeteoView;

    /**
     * Request codes passed to startActivityForResult; onActivityResult uses them to tell a camera
     * shot from a gallery pick.
     */
    private final int PICK_FROM_CAMERA          = 2;
    private final int PICK_FROM_FILE            = 3;

    /**
     * Black full-screen popup content built by podcastAction.
     */
    private RelativeLayout          container;
    /**
     * Set to true by onActivityFinished when the player returns; otherwise only changed through
     * setHide.
     */
    private boolean                 hide = false;
    /**
     * News item queued by podcastAction and read by startVideo once the popup has slid in.
     */
    private FLNews                  currentNews = null;

    /**
     * Compared in onRequestPermissionsResult, so a location permission request started elsewhere
     * must use this code for the timeline's geoloc to run.
     */
    public int                      requestCodePermissionLocation = 12;

	/**
	 * Callback for the end of the launch, whether the launch ends with the splash or with closing
	 * the tutorial.
	 */
	public interface FLMainListener {
		public void videoEnd();
	}

	public FLMainListener getMainListener() {
		return mainListener;
	}

	public void setMainListener(FLMainListener mainListener) {
		this.mainListener = mainListener;
	}

	/**
	 * The timeline is installed and construct fills every view field before initTuto, the launch
	 * message or the splash tasks use them. The splash kind comes from a string resource: the
	 * exact text "true" picks the video, anything else the three-second image. The launch extras
	 * are then scanned for a push payload: an "action" of "article" with an "id" that parses to a
	 * positive integer opens that article, and an id that fails to parse stays 0 and is ignored.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Statusbar color
        if (Build.VERSION.SDK_INT >= 21) {
            // Status and navigation bar colours can only be set from API 21, hence the surrounding
            // guard.
            Window window = getWindow();
            window.setStatusBarColor(getResources().getColor(R.color.app));
            window.setNavigationBarColor(getResources().getColor(R.color.app));
        }

        // An IOException from openFd is ignored; both field assignments sit inside the same try.
        try {
            mAssetFileDescriptor = getAssets().openFd(VIDEO_PATH);
            mFLTextureVideoView = (FLTextureVideoView) findViewById(R.id.cropTextureView);
        } catch (IOException ignored) {

        }

		FLTimelineFragment fragment = new FLTimelineFragment();
        setFragment(fragment, false);
        construct();
		initTuto();
        // Runs the message animation once with no picto and no text, so the isAnimating lock is
        // not taken; the zero duration makes the scale part immediate, while the fade still takes
        // TIME_ANIMATION.
        FLMainActivity.this.showMessage(true, 0, "", 0);

        if ("true".contentEquals(getResources().getString(R.string.video_demarrage))) {
            mainSplashLayout.setVisibility(View.VISIBLE);
            mainSplashImageLayout.setVisibility(View.GONE);
            new VideoTask().startTask();
        }
        else {
            mainSplashImageLayout.setVisibility(View.VISIBLE);
            mainSplashLayout.setVisibility(View.GONE);
            new SplashTask().startTask();
        }

        // Records a "demarrage" screen view on every creation of the activity.
        FLTracking.trackView(this, "demarrage");

        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            String 	action 		= "";
            int 	id 			= 0;

            // search for push intent
            for (String key : extra.keySet()) {
                // If a key appears more than once, the last one read wins; a missing "action"
                // leaves the empty string, which never equals "article".
                if (key.contentEquals("action")) {
                    action = extra.getString(key);
                }
                else if (key.contentEquals("id")) {
                    try {
                        id = Integer.parseInt(extra.getString(key));
                    } catch (Exception e) {
                        Log.d("FLMainActivity", "Error onCreate : " + e.getMessage());
                    }
                }
            }

            if (action.contentEquals("article")) {
                if (id > 0) {
                    readPush(id);
                }
            }
        }

        FLUtils.screenRatio(this, 0, false);
	}

    @Override
    public void onStart() {
        // Registering in onStart and unregistering in onStop means bus messages posted while the
        // activity is stopped are not delivered here.
        super.onStart();

        // Register EventBus
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Unregister EventBus
        EventBus.getDefault().unregister(this);
    }

	@SuppressLint("NewApi")
	public void hideView(final ViewGroup view, boolean fade) {
		if (fade) {
			AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
			animation.setDuration(TIME_ANIMATION);
			view.startAnimation(animation);
			animation.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					view.setVisibility(View.GONE);
					view.removeAllViews();

                    if (view == mainSplashLayout || view == mainSplashImageLayout) {
                        canStartMeteo = true;
                    }
				}
			});
		} else {
			view.setVisibility(View.GONE);
			view.removeAllViews();
		}
	}

	/**
	 * Must run before any other method here touches the view fields, because they stay null until
	 * these lookups fill them.
	 */
	private void construct() {
		initNavbar();

		mainLoadLayout 			    = (RelativeLayout) findViewById(R.id.mainLoadLayout);
		mainPopupLayout 		    = (RelativeLayout) findViewById(R.id.mainPopupLayout);
		mainMessageView 		    = (FLMessageView) findViewById(R.id.mainMessageView);

        mainVideoView               = (RelativeLayout) findViewById(R.id.mainVideoView);

		mainViewPager 				= (FLCustomViewPager) findViewById(R.id.mainViewPager);
		mainViewPagerParent 		= (RelativeLayout) findViewById(R.id.mainViewPagerParent);
		mainViewPagerPageControl 	= (LinearLayout) findViewById(R.id.mainViewPagerPageControl);
        mainSplashLayout            = (RelativeLayout) findViewById(R.id.mainSplashLayout);
        mainSplashImageLayout       = (RelativeLayout) findViewById(R.id.mainSplashImageLayout);
	}

	/**
	 * Shows the full-screen loader when true and removes it from layout when false.
	 */
	public void updateLoader(boolean value) {
		mainLoadLayout.setVisibility(value ? View.VISIBLE : View.GONE);
	}

	/**
	 * Closing the tutorial also ends the launch for the listener, which endLaunch did not notify
	 * in this case, then fades the pager out and has the consent library set up its UI on this
	 * activity.
	 */
	public void hideTuto() {
		if (mainListener != null) {
			mainListener.videoEnd();
		}

		hideView(mainViewPagerParent, true);
        Didomi.getInstance().setupUI(this);
	}

	/**
	 * The "tutoriel" preference is written true the first time the pager is shown, so later
	 * launches skip it. The pager gets a single tutorial view, and its dot row starts hidden.
	 * Selecting page 3 hides the dots and locks paging; any other page shows them and enables
	 * paging, and every page change recolours the dots through loadAtState.
	 */
	private void initTuto() {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);

		boolean tuto = settings.getBoolean("tutoriel", false);
		if (tuto) {
			tutoLoaded = true;
			mainViewPagerParent.setVisibility(View.GONE);
		} 
		else {
			tutoLoaded = false;
			mainViewPagerParent.setVisibility(View.VISIBLE);
			
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("tutoriel", true);
			// commit writes synchronously, so the flag is stored before the tutorial is built.
			editor.commit();
			
			ArrayList<FLTutorielView> views = new ArrayList<>();
			@SuppressWarnings("unused")
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			views.add(new FLTutorielView(this, 0));
			mainViewPagerPageControl.setVisibility(View.GONE);

			FLTutorielViewPagerAdapter adapter = new FLTutorielViewPagerAdapter(this, views);
			adapter.viewPager = mainViewPager;
			mainViewPager.setAdapter(adapter);
			mainViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageSelected(int page) {
					if (page == 3) {
						mainViewPagerPageControl.setVisibility(View.GONE);
						mainViewPager.setPagingEnabled(false);
					} else {
						mainViewPagerPageControl.setVisibility(View.VISIBLE);
						mainViewPager.setPagingEnabled(true);
					}
					
					loadAtState(page);
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}

				@Override
				public void onPageScrollStateChanged(int state) {
				}

			});
			constructPageControl();
			loadAtState(0);
		}
	}
	
	/**
	 * Clears the row and rebuilds four indicator dots, all in the off state; the first one gets no
	 * left margin.
	 */
	private void constructPageControl() {
		mainViewPagerPageControl.removeAllViews();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		int i = 0;
		while (i < 4) {
			ImageView imageView = new ImageView(this);
			params.setMargins((i == 0 ? 0 : FLUtils.getValueInDP(this, 10)), 0, 0, 0);
			imageView.setBackgroundResource(R.drawable.page_control_off);
			imageView.setLayoutParams(params);
			mainViewPagerPageControl.addView(imageView);
			i++;
		}
	}

	/**
	 * Sets every ImageView child to off, then turns on the one at index page; a page outside the
	 * child range leaves all dots off. For example, page 2 with four dots lights only the third.
	 */
	public void loadAtState(int page) {
		if (mainViewPagerPageControl.getChildCount() > 0) {
			for (int i=0; i<=mainViewPagerPageControl.getChildCount()-1; i++) {
				if (mainViewPagerPageControl.getChildAt(i) instanceof ImageView) {
					ImageView imageView = (ImageView) mainViewPagerPageControl.getChildAt(i);
					imageView.setBackgroundResource(R.drawable.page_control_off);

					if (i == page) {
						imageView.setBackgroundResource(R.drawable.page_control_on);
					}
				}
			}
		}
	}

	/**
	 * Binds the navigation bar views and wires the settings, reporter and favourites buttons; the
	 * back and share buttons get no click listener here.
	 */
	private void initNavbar() {
		navBackButton    		= (RelativeLayout) findViewById(R.id.navBackButton);
		navBarLogo       		= (ImageView) findViewById(R.id.navBarLogo);
		navBarReporter   		= (ImageView) findViewById(R.id.navBarReporter);

		navSettingsButton 		= (RelativeLayout) findViewById(R.id.navSettingsButton);
        navFavoriteButton       = (RelativeLayout) findViewById(R.id.navFavoriteButton);
        navFavoriteImageView    = (ImageView) findViewById(R.id.navFavoriteImageView);
		navReporterButton 		= (RelativeLayout) findViewById(R.id.navReporterButton);
		navShareButton 			= (RelativeLayout) findViewById(R.id.navShareButton);
		navProgressBar 			= (ProgressBar) findViewById(R.id.navProgressBar);

		navRightButtonsLayout 	= (LinearLayout) findViewById(R.id.navRightButtonsLayout);
		navRightTitleTextView 	= (TextView) findViewById(R.id.navRightTitleTextView);

		navSettingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				settingsAction();
			}
		});

		navReporterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reporterAction();
			}
		});

        navFavoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                favoritesAction();
            }
        });
	}

	/**
	 * Pushes a new settings fragment on each tap.
	 */
	private void settingsAction() {
		FLSettingsFragment fragment = new FLSettingsFragment();
		pushFragment(fragment, true);
	}

	/**
	 * The stored "email" preference decides the path: an empty or missing value shows the reporter
	 * fragment, otherwise the photo source dialog from pictureAction opens.
	 */
	private void reporterAction() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		String user = sharedPref.getString("email", "");

		if (user == null || user.length() == 0) {
			FLReporterFragment fragment = new FLReporterFragment();
			pushFragment(fragment, true);
		}
		else {
			pictureAction();
		}
	}

    /**
     * Same email check as reporterAction, but isChanging is set first, so it is true even when the
     * reporter fragment is shown instead of switching lists.
     */
    private void favoritesAction() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String user = sharedPref.getString("email", "");

        isChanging = true;

        if (user == null || user.length() == 0) {
            FLReporterFragment fragment = new FLReporterFragment();
            pushFragment(fragment, true);
        }
        else {
            selectFavoritesAction();
        }
    }

    /**
     * Flips between favourites and news, shows a badge with the matching picto and title, and
     * swaps the button image. The timeline is reloaded only when the first history entry is one;
     * any other fragment there is left as it is.
     */
    private void selectFavoritesAction() {
        isFavorites = !isFavorites;

        FLMainActivity.this.showMessage(true, isFavorites ? R.drawable.fav_on : R.drawable.fav_off, isFavorites ? FLMainActivity.this.getResources().getString(R.string.favoris) : FLMainActivity.this.getResources().getString(R.string.actualites) , FLMainActivity.this.TIME_ANIMATION);

        navFavoriteImageView.setBackgroundResource(isFavorites ? R.drawable.fav_on_button : R.drawable.fav_off_button);

        FLTimelineFragment fragment = null;
        Fragment frag = historyFragment.get(0);

        if (frag instanceof FLTimelineFragment) {
            fragment = (FLTimelineFragment) frag;
        }

        if (fragment != null) {
            fragment.reloadDatas(true);
        }
    }

	public void setRightTitle(String title) {
		navRightTitleTextView.setText(title);
	}

    /**
     * Does nothing when already in the requested state. Otherwise the button moves by 37 dp when
     * hiding or -37 dp when showing while it fades, and at the end its right margin is set to -37
     * dp or 0, so the laid-out position matches where the animation left it. The four-float
     * TranslateAnimation constructor is used, so the ABSOLUTE constant, whose value is 0, acts as
     * the start offset.
     */
    public void setShareHidden(boolean hidden) {
        if (isShareHidden == hidden) {
            return;
        }

        int param = hidden ? 37 : -37;
        int translation = FLUtils.getValueInDP(this, param);

        TranslateAnimation translationAnim = new TranslateAnimation(TranslateAnimation.ABSOLUTE, translation, 0, 0);
        translationAnim.setFillEnabled(true);
        translationAnim.setDuration(TIME_ANIMATION);

        AlphaAnimation fadeIn = new AlphaAnimation( 0, 1 );
        fadeIn.setDuration(TIME_ANIMATION);

        AlphaAnimation fadeOut = new AlphaAnimation( 1, 0 );
        fadeOut.setDuration(TIME_ANIMATION);

        // Kept invisible until the animation starts and then made visible in onAnimationStart, so
        // it does not flash at its old position.
        navShareButton.setVisibility(View.INVISIBLE);

        AnimationSet animation = new AnimationSet( false );
        animation.addAnimation(translationAnim);
        animation.addAnimation(hidden ? fadeOut : fadeIn);

        navShareButton.startAnimation(animation);
        animation.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                navShareButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) navShareButton.getLayoutParams();
                int param = hidden ? -37 : 0;
                layoutParams.rightMargin = FLUtils.getValueInDP(FLMainActivity.this, param);
                navShareButton.requestLayout();

                // The state is stored only at the end, so calls made during a running animation
                // still compare against the old state.
                isShareHidden = hidden;
            }
        });
    }

	public void setRightButtonHidden(boolean hidden) {
        // Together with the next test: asking to hide when already hidden returns, asking to show
        // when already shown replays only the fade-in with no slide, and a real change slides by
        // 80 dp and fades. At the end, the right margin becomes -140 dp when hidden or 0 when
        // shown.
        boolean disableTranslation = ((isRightTitleHidden == hidden) && !hidden);

		if ((isRightTitleHidden == hidden) && !disableTranslation) {
			return;
		}
		
		int param = hidden ? 80 : -80;
		int translation = FLUtils.getValueInDP(this, param);

		TranslateAnimation translationAnim = new TranslateAnimation(TranslateAnimation.ABSOLUTE, translation, 0, 0);
		translationAnim.setFillEnabled(true);
		translationAnim.setDuration(TIME_ANIMATION);

        AlphaAnimation fadeIn = new AlphaAnimation( 0, 1 );
        fadeIn.setDuration(TIME_ANIMATION);

        AlphaAnimation fadeOut = new AlphaAnimation( 1, 0 );
        fadeOut.setDuration(TIME_ANIMATION);

        navRightTitleTextView.setVisibility(View.INVISIBLE);

        AnimationSet animation = new AnimationSet( false );
        if (!disableTranslation) {
            animation.addAnimation(translationAnim);
        }
        animation.addAnimation(hidden ? fadeOut : fadeIn);

        navRightTitleTextView.startAnimation(animation);
        animation.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                navRightTitleTextView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) navRightTitleTextView.getLayoutParams();
                int param = hidden ? -140 : 0;
                layoutParams.rightMargin = FLUtils.getValueInDP(FLMainActivity.this, param);
                navRightTitleTextView.requestLayout();

                isRightTitleHidden = hidden;
            }
        });
	}
	
	/**
	 * When the hidden state changes, three parts move at once: the back button slides by 44 dp,
	 * the right-hand buttons slide by 111 dp the other way, and the logo slides between the centre
	 * and the left edge. Separately, when removeReporter differs from the current state, the logo
	 * and the reporter image cross-fade. Calls are dropped while the back button is still
	 * animating.
	 */
	public void setBackButtonHidden(final boolean hidden, final boolean removeReporter) {
		if (isAnimating) {
			return;
		}
		
		int param = hidden ? -44 : 44;
		final int translation = FLUtils.getValueInDP(this, param);
		
		int paramRight = hidden ? -111 : 111;
		final int translationRight = FLUtils.getValueInDP(this, paramRight);
		
		// Distance from the centred logo to an 8 dp left inset: half of the width left after 135
		// dp, minus 8 dp. If getValueInDP returned 405 for 135 and 24 for 8, a 1080 px wide screen
		// would give (1080 - 405) / 2 - 24 = 337 - 24 = 313 px, negated when hiding.
		final int translationCenter = hidden ? -(((metrics.widthPixels - FLUtils.getValueInDP(this, 135)) / 2) - FLUtils.getValueInDP(this, 8)) : (((metrics.widthPixels - FLUtils.getValueInDP(this, 135)) / 2) - FLUtils.getValueInDP(this, 8)) ;
		
		if (isHidden != hidden) {
			navBackButton.setVisibility(View.INVISIBLE);
			
			TranslateAnimation translateAnimation = new TranslateAnimation(
					TranslateAnimation.ABSOLUTE, translation, 0, 0);
			translateAnimation.setFillEnabled(true);
			translateAnimation.setDuration(TIME_ANIMATION);

			navBackButton.startAnimation(translateAnimation);
			translateAnimation.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					navBackButton.setVisibility(View.VISIBLE);
					// isAnimating is set when the slide starts, not when the call is made, so the
					// guard at the top only blocks calls that arrive after the slide has begun.
					isAnimating = true;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					isAnimating = false;
					// isHidden changes here, at the end of the back button's slide, which lasts
					// the same TIME_ANIMATION as the logo animation that also reads it.
					isHidden = hidden;
					
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) navBackButton
							.getLayoutParams();
					// When hidden, the button rests 44 dp past the left edge; when shown, it
					// returns to margin 0, matching the end point of the slide.
					int param = hidden ? -44 : 0;
					layoutParams.leftMargin = FLUtils.getValueInDP(
							FLMainActivity.this, param);

					navBackButton.requestLayout();
				}
			});
			
			navRightButtonsLayout.setVisibility(View.INVISIBLE);
			
			TranslateAnimation translateRightAnimation = new TranslateAnimation(
					TranslateAnimation.ABSOLUTE, translationRight, 0, 0);
			translateRightAnimation.setFillEnabled(true);
			translateRightAnimation.setDuration(TIME_ANIMATION);

			navRightButtonsLayout.startAnimation(translateRightAnimation);
			translateRightAnimation.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					navRightButtonsLayout.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) navRightButtonsLayout
							.getLayoutParams();
					// The right buttons end at margin 0 when the back button is hidden and at -111
					// dp when it is shown, so one group takes the space as the other leaves.
					int param = hidden ? 0 : -111;
					layoutParams.rightMargin = FLUtils.getValueInDP(
							FLMainActivity.this, param);

					navRightButtonsLayout.requestLayout();
				}
			});
		}


		AlphaAnimation fadeIn = new AlphaAnimation( 0, 1 );
		fadeIn.setDuration(TIME_ANIMATION);

		AlphaAnimation fadeOut = new AlphaAnimation( 1, 0 );
		fadeOut.setDuration(TIME_ANIMATION);

		TranslateAnimation translationCenterAnimation = new TranslateAnimation(
                TranslateAnimation.ABSOLUTE, translationCenter, 0, 0);
		translationCenterAnimation.setFillEnabled(true);
		translationCenterAnimation.setDuration(TIME_ANIMATION);

		// The set can hold the centre slide, a fade or both, sharing one interpolator; it is
		// started only when at least one of them was added.
		AnimationSet animation = new AnimationSet( true );
		
		boolean animationReady = false;
		if (isHidden != hidden) {
			animationReady = true;
			animation.addAnimation(translationCenterAnimation);
		}
			
		if (isReporterHidden != removeReporter) {
			animationReady = true;

			// With removeReporter, the logo fades in and the reporter image fades out; otherwise
			// the reverse happens, and the reporter image gets its own fade.
			if (removeReporter) {
				animation.addAnimation(fadeIn);
			}
			else {
				animation.addAnimation(fadeOut);
			}

            navBarReporter.startAnimation(removeReporter ? fadeOut : fadeIn);
		}

		if (animationReady) {
            navBarLogo.setVisibility(View.INVISIBLE);
            navBarReporter.setVisibility(View.INVISIBLE);

            navBarLogo.startAnimation(animation);
            animation.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Only the view that is fading in is made visible at the start; the one fading
                    // out stays on screen through its running animation.
                    if (isReporterHidden != removeReporter) {
                        if (!removeReporter) {
                            navBarReporter.setVisibility(View.VISIBLE);
                        }
                        else {
                            navBarLogo.setVisibility(View.VISIBLE);
                        }
                    }

                    if (isHidden != hidden) {
                        navBarLogo.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (isHidden != hidden) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) navBarLogo
                                .getLayoutParams();
                        // With the back button shown, the logo is centred again; with it hidden,
                        // the centre rule is dropped and the logo sits at an 8 dp left margin.
                        if (!hidden) {
                            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
                        } else {
                            layoutParams.leftMargin = hidden ? FLUtils.getValueInDP(FLMainActivity.this, 8) : translationCenter + FLUtils.getValueInDP(FLMainActivity.this, 8);
                            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                        }

                        navBarLogo.requestLayout();
                    }

                    if (isReporterHidden != removeReporter) {
                        if (removeReporter) {
                            navBarReporter.setVisibility(View.GONE);
                        }
                        else {
                            navBarLogo.setVisibility(View.GONE);
                        }

                        // After the cross-fade, the faded-out view is removed from layout and the
                        // new reporter state is stored.
                        isReporterHidden = removeReporter;
                    }
                }
            });
		}
	}

	/**
	 * Offers "take a new photo" and "choose from library", or only the library when FLUtils
	 * reports no camera. The tapped row is recognised by comparing its label with the resource
	 * string rather than by index, because the list may have one or two items.
	 */
	private void pictureAction() {
        CharSequence[] items = {
            getResources().getString(R.string.prendre_nouvelle_photo),
            getResources().getString(R.string.choisir_bibliotheque)
        };

        if (!FLUtils.isCameraAvailable(this)) {
            items = new CharSequence[] { getResources().getString(R.string.choisir_bibliotheque) };
        }

        final CharSequence[] dialogItems = items;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.live_reporter));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				String title = dialogItems[item].toString();

				if (title.contentEquals(getResources().getString(
						R.string.prendre_nouvelle_photo))) {
					// The camera writes into a temp file passed as EXTRA_OUTPUT, and the shot is
					// read back in onActivityResult under PICK_FROM_CAMERA.
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra("android.intent.extras.CAMERA_FACING", 1);

					File tmp = FLUtils.getTmpFile();
					// The capture URI is kept in a field so onActivityResult can find the photo
					// after the camera returns. The camera itself gets a content URI of the file.
					mImageCaptureUri = Uri.fromFile(tmp);

					try {
						intent.putExtra(MediaStore.EXTRA_OUTPUT, FLUtils.getTmpFileUri(FLMainActivity.this, tmp));
						intent.putExtra("return-data", true);
						startActivityForResult(intent, PICK_FROM_CAMERA);

					} catch (Exception e) {
						e.printStackTrace();
						new AlertDialog.Builder(FLMainActivity.this).setTitle(R.string.live_reporter)
								.setMessage(R.string.erreur).setNeutralButton(android.R.string.ok, null).show();
					}
				} else {
					// Gallery pick limited to local images and shown through a chooser; the
					// selected URI comes back in the result intent under PICK_FROM_FILE.
					Intent intent = new Intent();

					intent.setType("image/*");
					intent.setAction(Intent.ACTION_PICK);
					intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
					startActivityForResult(Intent.createChooser(intent, "Complete action using"), PICK_FROM_FILE);
				}
			}
		}).show();
	}

	public RelativeLayout getNavBackButton() {
		return navBackButton;
	}

	public ImageView getNavBarLogo() {
		return navBarLogo;
	}

	public ImageView getNavBarReporter() {
		return navBarReporter;
	}

    public RelativeLayout getNavFavoriteButton() {
        return navFavoriteButton;
    }

	public RelativeLayout getNavSettingsButton() {
		return navSettingsButton;
	}

	public RelativeLayout getNavReporterButton() {
		return navReporterButton;
	}

	public TextView getNavRightTitleTextView() {
		return navRightTitleTextView;
	}

    public RelativeLayout getNavShareButton() {
        return navShareButton;
    }

    /**
     * Last image source: the temp file URI for a camera shot, or the picked content URI for a
     * gallery choice.
     */
    private Uri mImageCaptureUri;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The activity may be recreated while the camera is open; the capture URI comes back here.
        outState.putParcelable("mImageCaptureUri", mImageCaptureUri);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mImageCaptureUri = savedInstanceState.getParcelable("mImageCaptureUri");
    }

    /**
     * Results are split by request code. Code 1992 is the player started by startVideo; when the
     * top fragment is not the profile, the popup layer is closed at once, or onActivityFinished
     * runs if haveAdd is set. Camera and gallery results with RESULT_OK become a rotated bitmap
     * handed to a new live reporter fragment. Code 999 only deletes the temp file, and cancelled
     * picks lead to no action.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // When the top fragment is the profile, a 1992 result matches none of the branches and is
        // ignored.
        if (historyFragment != null && historyFragment.size() > 0 && !(historyFragment.get(historyFragment.size() - 1) instanceof FLProfilFragment) && requestCode == 1992) {
			if (haveAdd) {
                onActivityFinished();
            }
			else {
                hideView(mainPopupLayout, false);
            }
        }
		else if ((requestCode == PICK_FROM_CAMERA || requestCode == PICK_FROM_FILE) && resultCode == RESULT_OK) {
            String path = "";

            // Camera shots are read from the saved file URI; gallery picks go first through
            // getRealPathFromURI and fall back to the URI's own path when that returns null.
            if (requestCode == PICK_FROM_CAMERA) {
                path =  mImageCaptureUri.getPath();
            }
            else {
                Uri selectedImage = null;
                // A gallery result without an intent carries no URI, so there is nothing to load.
                if (intent == null) {
                    return;
                }

                selectedImage = intent.getData();
                mImageCaptureUri = selectedImage;
                path = FLUtils.getRealPathFromURI(this, selectedImage);

                if (path == null) {
                    path = mImageCaptureUri.getPath();
                }
            }

            if (path != null && path.length() > 0) {
                // The EXIF orientation becomes a clockwise angle; a missing or unmatched value, or
                // an unreadable file, leaves 0. For example, ORIENTATION_ROTATE_90 gives 90, so
                // the matrix below turns the bitmap a quarter turn.
                int angle = 0;

                try {
                    ExifInterface exif = new ExifInterface(path);
                    int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);

                    switch (ori) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            angle = 90;
                            break;

                        case ExifInterface.ORIENTATION_ROTATE_180:
                            angle = 180;
                            break;

                        case ExifInterface.ORIENTATION_ROTATE_270:
                            angle = 270;
                            break;
                    }
                } catch (IOException e) {
                    Log.v("FLMainActivity", "Can't read exif " + e.getMessage());
                }

                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    // The image is loaded scaled to the 600 by 600 bounds passed here, then copied
                    // through the rotation matrix with filtering. Any failure in loading, rotating
                    // or encoding shows the error dialog instead of the fragment.
                    Bitmap bitmap = FLUtils.loadResizedBitmap(path, 600, 600, false);
                    Matrix m = new Matrix();
                    m.postRotate(angle);
                    Bitmap bmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                    bmp.compress(Bitmap.CompressFormat.PNG, 90, bytes);

                    FLLiveReporterFragment fragment = new FLLiveReporterFragment();
                    fragment.setBitmap(bmp);
                    pushFragment(fragment, true);
                } catch (Exception e) {
                    new AlertDialog.Builder(this).setTitle(R.string.live_reporter)
                            .setMessage(R.string.erreur).setNeutralButton(android.R.string.ok, null).show();
                }
                // The temporary directory is cleared even if decoding or rotation threw, because
                // the catch above only tells the user.
                FLUtils.deleteTmpDirectory();
            }
        }
		else if (requestCode == 999) {
			// Code 999 only removes the temp file if one is present.
			File tmp = FLUtils.getTmpFile();
			if (tmp.exists()) {
				tmp.delete();
			}
		}
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The traffic map waits for the answer on the location permission to be set up.
        FLTimelineFragment timeline = (FLTimelineFragment) historyFragment.get(0);
        if (requestCode == requestCodePermissionLocation && timeline.getAdapter() != null) {
            timeline.getAdapter().geoloc();
        }
    }
	
	/**
	 * Readings are sent on a background task, and the top web view is stopped before the launch
	 * video descriptor is closed.
	 */
	protected void onDestroy() {
		super.onDestroy();
		
		new SendReadingsTask().startTask();
        stopVideo();

        // The launch video's descriptor is opened at every creation, whichever splash is shown.
        if (mAssetFileDescriptor != null) {
            try {
                mAssetFileDescriptor.close();
            } catch (IOException ignored) {
            }
        }
	}

    /**
     * Called by whichever splash task ran: it fades that splash out, notifies the listener when
     * the tutorial was already seen, and bumps "launch_count". On the first launch the count goes
     * from absent to 1. Later, when the count is a multiple of kNotationOuverture and "note_ok" is
     * false, the rating dialog is shown, the count is incremented and the method returns, so no
     * version check runs on that launch; otherwise the count is incremented and the version check
     * starts.
     */
    private void endLaunch(boolean video) {
        isVideoLoaded = true;
        hideView(video ? mainSplashLayout : mainSplashImageLayout, true);

        if (tutoLoaded) {
            if (mainListener != null) {
                mainListener.videoEnd();
            }
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();
        int launch = settings.getInt("launch_count", 0);
        boolean ok = settings.getBoolean("note_ok", false);

        if (launch > 0 ) {
            if ((launch % FLUtils.kNotationOuverture) == 0 && !ok)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.note_message) + " " + getResources().getString(R.string.app_name));

                CharSequence[] items = {
                        getResources().getString(R.string.note_ne_plus_demander),
                        getResources().getString(R.string.note_satisfait),
                        getResources().getString(R.string.note_pas_satisfait),
                        getResources().getString(R.string.note_plus_tard)
                };

                builder.setItems(items , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The four rows map by index: 0 stores note_ok so the prompt never
                        // returns, 1 opens the store page for this package, 2 opens an e-mail
                        // chooser with a feedback subject and body, and 3 closes without storing
                        // anything.
                        switch (which) {
                            case 0:
                                editor.putBoolean("note_ok", true);
                                editor.commit();
                                break;

                            // J'aime
                            case 1:
                                String url = "https://play.google.com/store/apps/details?id=" + getPackageName();
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(url));
                                startActivity(i);
                                break;

                            // Je n'aime pas
                            case 2:

                                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@mail.example","dev@mail.example"});
                                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name) + " - " + getResources().getString(R.string.note_avis_utilisateur));
                                emailIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.note_avis_utilisateur_message) + " " + getResources().getString(R.string.app_name) + " :");
                                emailIntent.setType("message/rfc822");

                                startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.note_avis_utilisateur)));

                                break;
                            case 3:
                                break;
                        }
                    }
                });

                // Not cancelable, so the dialog can only be left by picking one of its rows.
                builder.setCancelable(false);

                // create alert dialog
                AlertDialog alertDialog = builder.create();

                // show it
                alertDialog.show();

                editor.putInt("launch_count", launch + 1);
                editor.commit();
                return;
            }
            else {
                editor.putInt("launch_count", launch + 1);
            }
        }
        else {
            editor.putInt("launch_count", 1);
        }

        editor.commit();

        // The listener shows a dialog whose only button opens this package's store page.
        FLCheckVersion check = new FLCheckVersion();
        check.setOnCheckVersionListener(new FLCheckVersion.FLCheckVersionListener() {
            @Override
            public void updateAvailable(FLCheckVersion check) {
                AlertDialog alertDialog = new AlertDialog.Builder(FLMainActivity.this).create();

                alertDialog.setTitle(getResources().getString(R.string.mise_a_jour_title));
                alertDialog.setMessage(getResources().getString(R.string.mise_a_jour_message));
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Google Play", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String url = "https://play.google.com/store/apps/details?id=" + getPackageName();
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                        return;
                    }
                });

                alertDialog.show();
            }
        });

        check.checkVersion(FLMainActivity.this);
    }

	/**
	 * When showing, the popup layer slides up from the bottom of the screen (from heightPixels to
	 * 0); when hiding, it slides back down. On show, view is added to the layer first, so it must
	 * not already have a parent. On hide, the layer is set GONE and all its children are removed
	 * at the end. startVideo runs at the end in either direction when asked.
	 */
	public void showPopupVertically(final boolean show, final View view, final boolean startVideo) {
		int from = show ? metrics.heightPixels : 0;
		int to = show ? 0 : metrics.heightPixels;

        mainPopupLayout.setVisibility(View.INVISIBLE);

		TranslateAnimation animation = new TranslateAnimation(0f, 0f, from, to);
		animation.setFillEnabled(true);
		animation.setDuration(TIME_ANIMATION);

		if (show) {
			mainPopupLayout.addView(view);
            mainPopupLayout.setVisibility(View.VISIBLE);
		}

		mainPopupLayout.startAnimation(animation);
		
		animation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				if (view != null) {
					view.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				if (!show) {
					mainPopupLayout.setVisibility(View.GONE);
					mainPopupLayout.removeAllViews();
				}

                if (startVideo) {
                    startVideo();
                }
			}
		});
	}

    /**
     * Same slide without starting a video.
     */
    public void showPopupVertically(final boolean show, final View view) {
        showPopupVertically(show, view, false);
    }

	/**
	 * The badge with picto and text zooms from 4x to normal size while fading from 0.75 to full
	 * opacity. On completion, the method calls itself with show false to zoom back to 4x and fade
	 * to 0. For that hide step with a positive duration, a 500 ms start offset keeps the badge on
	 * screen first. The scale lasts duration ms, while the fade always lasts TIME_ANIMATION.
	 */
	public void showMessage(final boolean show, final int picto, final String text, long duration) {
		// Only calls with both a picto and text take the isAnimating lock. Because onAnimationEnd
		// clears the flag before the recursive hide call, that call takes the lock again instead
		// of being blocked.
		if (picto != 0 && text.length() > 0) {
			if (isAnimating) {
                return;
            }

			isAnimating = true;
		}

		if (show) {
			mainMessageView.loadWithPictoAndText(picto, text);
		}

        // Scaling is about the view's centre, since both pivots are 0.5 relative to the view
        // itself.
        float from = show ? 4 : 1;
        float to = show ? 1 : 4;

        float fromAlpha = show ? 0.75f : 1;
        float toAlpha = show ? 1 : 0;


        Animation scale = new ScaleAnimation(from, to, from, to, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // fillAfter keeps the final scale after the animation ends.
        scale.setFillAfter(true);
        scale.setDuration(duration);

        AlphaAnimation alpha = new AlphaAnimation(fromAlpha, toAlpha);
        alpha.setDuration(TIME_ANIMATION);

        AnimationSet animation = new AnimationSet( false );
        animation.addAnimation(scale);
        animation.addAnimation(alpha);

        if (!show && duration > 0) {
            animation.setStartOffset(500);
        }

        mainMessageView.startAnimation(animation);

		animation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
                mainMessageView.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				isAnimating = false;

				if (show) {
					showMessage(false, picto, text, duration);
                }
				else {
                    mainMessageView.setVisibility(View.GONE);
                }
			}
		});
		
	}

	public RelativeLayout getMainPopupLayout() {
		return mainPopupLayout;
	}

	public void setMainPopupLayout(RelativeLayout mainPopupLayout) {
		this.mainPopupLayout = mainPopupLayout;
	}

    public boolean isFavorites() {
        return isFavorites;
    }

    public void setFavorites(boolean favorites) {
        isFavorites = favorites;
    }
	
	/**
	 * Same push scan as in onCreate, for an intent delivered to the already running activity.
	 */
	protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle extra = intent.getExtras();
        if (extra != null) {
            int 	id 			= 0;
            String 	action 		= "";

            // search for push intent
            for (String key : extra.keySet()) {
                if (key.contentEquals("action")) {
                    action = extra.getString(key);
                }
                else if (key.contentEquals("id")) {
                    try {
                        id = Integer.parseInt(extra.getString(key));
                    } catch (Exception e) {
                        Log.d("FLMainActivity", "Error onNewIntent : " + e.getMessage());
                    }
                }
            }

            if (action.contentEquals("article")) {
                if (id > 0) {
                    readPush(id);
                }
            }
        }
    }

    /**
     * The article opens only if FLArticleDAO finds news for that id. It is then marked read,
     * tracked and shown in a full-screen popup, and the first history entry, cast to the timeline,
     * is handed to the article view.
     */
    private void readPush(int idNews) {
        ArrayList<FLNews> resume = FLArticleDAO.newsWithIdCategory(this, idNews, -1, null, FLUtils.NEWS_LIMIT, 0);
        if (idNews > 0 && resume != null && resume.size() > 0) {
            FLArticleDAO.readNewsWithId(this, idNews);
            FLTracking.trackEvent(this, "push_read", String.valueOf(idNews), "", 0);

            FLTimelineFragment timeline = null;
            if (historyFragment != null && historyFragment.size() > 0) {
                timeline = (FLTimelineFragment) historyFragment.get(0);
            }

            android.widget.RelativeLayout.LayoutParams rLayoutParams = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);
            FLArticleView view = new FLArticleView(FLMainActivity.this, idNews, timeline, FLUtils.FLArticleViewSource.FLArticleViewSourcePush);
            view.setLayoutParams(rLayoutParams);

            showPopupVertically(true, view);
        }
    }

    /**
     * Sends stored readings off the main thread; any exception is dropped.
     */
    private class SendReadingsTask extends FLAsyncTask {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                FLArticleDAO.sendReadings(FLMainActivity.this);
            } catch (Exception e) {

            }

            return null;
        }
    }

    /**
     * Sleeps 100 ms in the background, then on the UI thread resets the texture view, sets
     * center-crop, feeds it the asset descriptor and plays it; the end of playback calls
     * endLaunch(true). The listener is attached after play is called.
     */
    private class VideoTask extends FLAsyncTask {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                SystemClock.sleep(100);

            } catch (Exception e) {

            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void res) {
            mFLTextureVideoView.stop();
            mFLTextureVideoView.setScaleType(FLTextureVideoView.ScaleType.CENTER_CROP);
            mFLTextureVideoView.setDataSource(mAssetFileDescriptor);
            mFLTextureVideoView.play();

            mFLTextureVideoView.setListener(new FLTextureVideoView.MediaPlayerListener() {
                @Override
                public void onVideoPrepared() {
                }

                @Override
                public void onVideoEnd() {
                    endLaunch(true);
                }
            });
        }
    }

    /**
     * Keeps the image splash up for 3000 ms off the main thread, then ends the launch on the UI
     * thread.
     */
    private class SplashTask extends FLAsyncTask {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                SystemClock.sleep(3000);

            } catch (Exception e) {

            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void res) {
            endLaunch(false);
        }
    }

    /**
     * If the news scroll view has a top web view, stops it by halting loading, loading an empty
     * URL and reloading.
     */
    public void stopVideo() {
        FLNewsScrollView newsScrollView = getNewsScrollView();
        if (newsScrollView != null) {
            if (newsScrollView.getNewsScrollViewTopWebView() != null) {
                newsScrollView.getNewsScrollViewTopWebView().stopLoading();
                newsScrollView.getNewsScrollViewTopWebView().loadUrl("");
                newsScrollView.getNewsScrollViewTopWebView().reload();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        stopVideo();
    }

    /**
     * A return from sharing only clears FLUtils.fromShare. Otherwise, when the top fragment is an
     * article and the news scroll view has a top web view, the article adapter is told its data
     * changed.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (FLUtils.fromShare) {
            FLUtils.fromShare = false;
        }
        else {
            if (historyFragment != null && historyFragment.size() > 0) {
                Fragment f = historyFragment.get(historyFragment.size() - 1);
                FLNewsScrollView newsScrollView = getNewsScrollView();

                if (f instanceof FLArticleFragment && newsScrollView != null) {
                    if (newsScrollView.getNewsScrollViewTopWebView() != null) {
                        FLArticleFragment fragment = (FLArticleFragment) f;
                        if (fragment.getAdapter() != null) {
                            fragment.getAdapter().notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    public RelativeLayout getMainVideoView() {
        return mainVideoView;
    }

    public void setMainVideoView(RelativeLayout mainVideoView) {
        this.mainVideoView = mainVideoView;
    }

    /**
     * Metrics are read again here because the width and height used by the slides change with
     * rotation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
    }

    /**
     * Fills metrics on demand when a caller asks before onCreate has set them, or after
     * setMetrics(null).
     */
    public DisplayMetrics getMetrics() {
        if (metrics == null) {
            metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
        }

        return metrics;
    }

    public void setMetrics(DisplayMetrics metrics) {
        this.metrics = metrics;
    }

    public ProgressBar getNavProgressBar() {
        return navProgressBar;
    }

    public void setNavProgressBar(ProgressBar navProgressBar) {
        this.navProgressBar = navProgressBar;
    }

    /**
     * Builds a PendingIntent that opens this activity, with request code 0 and no flags.
     */
    public PendingIntent getPendingIntent() {
        return PendingIntent.getActivity(this, 0, new Intent(this, FLMainActivity.class), 0);
    }

    public NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public RelativeLayout getMainSplashLayout() {
        return mainSplashLayout;
    }

    public void setMainSplashLayout(RelativeLayout mainSplashLayout) {
        this.mainSplashLayout = mainSplashLayout;
    }

    // Returns the current value and toggles it
    public boolean isChanging() {
        // For example, after favoritesAction sets it true, the first call returns true and leaves
        // false, and the next returns false and leaves true.
        boolean ret = isChanging;
        isChanging = !isChanging;
        return ret;
    }

    public void setChanging(boolean changing) {
        isChanging = changing;
    }

    public boolean isCanStartMeteo() {
        return canStartMeteo;
    }

    public void setCanStartMeteo(boolean canStartMeteo) {
        this.canStartMeteo = canStartMeteo;
    }

    public FLMeteoVideoView getCurrentMeteoView() {
        return currentMeteoView;
    }

    public void setCurrentMeteoView(FLMeteoVideoView currentMeteoView) {
        this.currentMeteoView = currentMeteoView;
    }

    /**
     * Remembers the news item, slides in an empty black full-screen container and has
     * showPopupVertically call startVideo when the slide finishes.
     */
    public void podcastAction(FLNews news) {
        currentNews = news;

        android.widget.RelativeLayout.LayoutParams rLayoutParams = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);
        android.widget.RelativeLayout.LayoutParams layoutParams = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);

        container = new RelativeLayout(this);
        container.setBackgroundColor(Color.BLACK);
        container.setLayoutParams(rLayoutParams);

        showPopupVertically(true, container, true);
    }

    /**
     * Does nothing without a queued item or with an empty link. Otherwise it opens
     * FLPlayerActivity with the URL under request code 1992, which onActivityResult handles, and
     * suppresses the transition animation.
     */
    private void startVideo() {
        if (currentNews == null) {
            return;
        }

        String url = currentNews.getMovieLink();

        if (currentNews.getType() == FLNews.FLNewsType.FLNewsTypeRenlaLor) {
            // RenlaLor items can hold several links separated by "|". Only the first one is
            // played.
            String split[] = currentNews.getMovieLink().split("\\|");

            if (split != null && split.length > 0) {
                url = split[0];
            }
        }

        if (url.length() > 0) {
            Intent i = new Intent(FLMainActivity.this, FLPlayerActivity.class);
            i.putExtra("url", url);
            startActivityForResult(i, 1992);
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Called from onActivityResult when the player returns with haveAdd set; callers read the
     * result through isHide.
     */
    public void onActivityFinished() {
        hide = true;
    }

    /**
     * Tracks the keyword tap, looks up news with that keyword, and opens a modal search fragment
     * only when at least one item is found.
     */
    public void keywordAction(FLNews news) {
        FLTracking.trackEvent(this, "keywords", String.valueOf(news.getIdNews()), news.getKeyword(), 0);

        ArrayList<FLNews> keywordNews = FLArticleDAO.newsWithIdCategory(this, -1, -1, news.getKeyword(), FLUtils.NEWS_LIMIT, 0);
        if (keywordNews != null && keywordNews.size() > 0) {
            FLMainSearchFragment fragment = new FLMainSearchFragment();
            fragment.setNews(news);
            fragment.setNewsArray(keywordNews);
            pushModalFragment(fragment, true);
        }
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public RelativeLayout getMainSplashImageLayout() {
        return mainSplashImageLayout;
    }

    public void setMainSplashImageLayout(RelativeLayout mainSplashImageLayout) {
        this.mainSplashImageLayout = mainSplashImageLayout;
    }

    /**
     * Only type 1 is handled, and its object is a notification. EventBus delivers on the posting
     * thread by default, so the UI work is posted with runOnUiThread. An article id that parses
     * opens that article, a non-numeric id is logged and dropped, and no id shows the notification
     * in a dialog.
     */
    @Subscribe
    public void onBusEventReceived(FLBusMessage message) {
        if (message != null) {
            switch (message.getType()) {
                case 1:
                    RemoteMessage.Notification notification = (RemoteMessage.Notification) message.getObject();
                    runOnUiThread(() -> {
                        if (message.getIdArticle() != null && message.getIdArticle().length() > 0)  {
                            try {
                                readPush(Integer.parseInt(message.getIdArticle()));
                            } catch (Exception e) {
                                Log.d("FLMainActivity", "Error onBusEventReceived : " + e.getMessage());
                            }
                        } else {
                            showNotificationMessage(notification);
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A null notification shows nothing; otherwise the dialog shows its title and body, and the OK
     * button only dismisses it.
     */
    private void showNotificationMessage(RemoteMessage.Notification notification) {
        if (notification == null) {
            return;
        }

        AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        alertDialog.setTitle(notification.getTitle());
        alertDialog.setMessage(notification.getBody());
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(android.R.string.ok), (dialog, which) -> {
        });

        alertDialog.show();
    }
}
