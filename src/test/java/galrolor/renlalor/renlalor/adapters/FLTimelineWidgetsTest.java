/*
 * Tests widgets inside the timeline feed: the weather pages and their automatic turning, the
 * traffic widget of a later category with its map and location permission, and sponsored widgets
 * that open links. Helpers set the default time zone so that local time reads a chosen hour, open
 * the feed past the tutorial, swipe the category bar with synthetic touches, scroll the list to a
 * widget row, and read then close the popup browser. The app, activity and list fields are set by
 * openFeed and read by every other helper, so openFeed must run first. restoreZone puts back the
 * zone saved at class load after each test.
 */
package galrolor.renlalor.renlalor.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import galrolor.renlalor.renlalor.FLTestApp;
import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.models.FLWidget.FLWidgetType;
import galrolor.renlalor.renlalor.models.FLWidget;
import galrolor.renlalor.renlalor.custom.FLCustomViewPager;
import galrolor.renlalor.renlalor.views.FLBrowserView;
import galrolor.renlalor.renlalor.views.FLMapView;
import galrolor.renlalor.renlalor.views.FLMeteoVideoView;

@RunWith(RobolectricTestRunner.class)
public class FLTimelineWidgetsTest {

    /**
     * Captured once when the class loads, before any test changes the default zone.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();
    private ActivityController<FLMainActivity> app;
    private FLMainActivity activity;
    private ListView list;

    @After
    public void restoreZone() {
        TimeZone.setDefault(ZONE);
    }

    /** Sets the default time zone so that the local time is now hh:30. */
    private static void localTime(int hour) {
        // Current minute of the day in UTC, from 0 to 1439, since currentTimeMillis counts from
        // the UTC epoch.
        long minutes = System.currentTimeMillis() / 60000 % 1440;
        // Offset from UTC to the target hh:30, folded into -720..719 minutes; for example, at
        // 10:05 UTC with hour 12, 750 - 605 + 720 = 865, floorMod gives 865, minus 720 gives 145,
        // which is GMT+02:25 and so 12:30 local.
        long offset = Math.floorMod(hour * 60 + 30 - minutes + 720, 1440) - 720;
        // Splits the absolute offset into hours and minutes and adds the sign, so -90 becomes
        // GMT-01:30.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
    }

    private void openFeed() {
        app = FLTestApp.start();
        activity = app.get();
        // Closes the first-start tutorial before the feed is used.
        activity.findViewById(R.id.tutorielOuvrirLayout).performClick();
        list = activity.findViewById(android.R.id.list);
        // More than 20 items is taken as a filled feed of news and widgets.
        FLTestApp.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 20);
    }

    /** Swipes the category bar by a step (1 to the next category, -1 back) and waits for the feed. */
    private void swipe(int step) {
        View bar = activity.findViewById(R.id.categoriesTouchView);
        long t = SystemClock.uptimeMillis();
        // A step of 1 drags from x 250 to x 50, leftward across the bar; -1 drags from 50 to 250.
        // The three events are 20 ms apart from the same down time.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150 + step * 100, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 150 - step * 100, 10, 0));
        // The navigation progress bar going away is taken as the new category's feed having
        // loaded.
        FLTestApp.waitFor(() -> activity.getNavProgressBar().getVisibility() == View.GONE);
    }

    private int position(FLWidgetType type) {
        // Returns the first adapter index holding a widget of that type, or -1 when the feed has
        // none.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof FLWidget && ((FLWidget) item).getType() == type) {
                return i;
            }
        }
        return -1;
    }

    /** Scrolls the feed to the widget and returns its row as shown. */
    private View row(FLWidgetType type) {
        int i = position(type);
        // setSelection only asks for the scroll, so the wait ensures layout has put the row on
        // screen before a child is read.
        list.setSelection(i);
        FLTestApp.waitFor(() -> list.getFirstVisiblePosition() <= i && i <= list.getLastVisiblePosition());
        // A ListView's children are only its visible rows, so the adapter index is offset by the
        // first visible position.
        return list.getChildAt(i - list.getFirstVisiblePosition());
    }

    /** The url of the browser on screen, which is then closed. */
    private String browserUrl() {
        FLTestApp.waitFor(() -> activity.getMainPopupLayout().getChildCount() > 0);
        FLBrowserView browser = (FLBrowserView) activity.getMainPopupLayout().getChildAt(0);
        // Read before closing, since closing removes the browser from the popup.
        String url = shadowOf((WebView) browser.findViewById(R.id.browserWebView)).getLastLoadedUrl();
        browser.findViewById(R.id.navCloseButton).performClick();
        // Waiting for an empty popup leaves the screen ready for the next tap.
        FLTestApp.waitFor(() -> activity.getMainPopupLayout().getChildCount() == 0);
        return url;
    }

    @Test
    public void weatherShowsItsFivePages() {
        // Fixes local time at 12:30 before the feed loads, so hour-dependent weather content is
        // the one the test expects.
        localTime(12);
        openFeed();
        View weather = row(FLWidgetType.FLWidgetTypeWeather);
        assertEquals(0xFFFFC800, ((ColorDrawable) weather.findViewById(R.id.widgetMeteoContentLayout).getBackground()).getColor());
        FLCustomViewPager pager = weather.findViewById(R.id.meteoViewPager);
        List<String> expected = List.of("21°", "Ensoleillé", "Humidité", "79%", "Indice UV", "3",
                "Lever", "07:12", "19:40", "15 km/h NO", "10 km", "12h", "23h", "12°", "16°", "23°", "dim.");
        // Texts are collected across many polls because the pager turns its pages by itself, so no
        // single moment shows all of them.
        Set<String> texts = new HashSet<>();
        FLTestApp.waitFor(() -> {
            texts.addAll(FLTestApp.texts(pager));
            return texts.containsAll(expected);
        });

        // A swipe to the hours page shows its list from the first hour.
        int hoursPage = pager.getCurrentItem() + 6 - pager.getCurrentItem() % 5;
        // Going to the page before first makes the later move to hoursPage a step of one page, as
        // a swipe would be.
        pager.setCurrentItem(hoursPage - 1);
        FLTestApp.waitFor(() -> true);
        HorizontalScrollView hours = (HorizontalScrollView) ((FLMeteoVideoView) weather.findViewById(R.id.widgetMeteoView)).getFourthView().getChildAt(0);
        // Moves the hours list away from its start so that a reset on reaching the page can be
        // seen.
        hours.scrollTo(200, 0);
        assertEquals(200, hours.getScrollX());
        pager.setCurrentItem(hoursPage);
        FLTestApp.waitFor(() -> true);
        assertEquals(0, hours.getScrollX());
    }

    @Test
    public void weatherStopsTurningItsPagesOnceTheScreenIsClosed() {
        localTime(12);
        openFeed();
        FLCustomViewPager pager = row(FLWidgetType.FLWidgetTypeWeather).findViewById(R.id.meteoViewPager);
        // Waits for at least one automatic turn, so turning is known to run before the screen is
        // closed.
        int first = pager.getCurrentItem();
        FLTestApp.waitFor(() -> pager.getCurrentItem() != first);

        // The page shown right after destroy is the reference; three seconds of real time must not
        // change it.
        app.pause().stop().destroy();
        int closed = pager.getCurrentItem();
        long end = System.currentTimeMillis() + 3000;
        FLTestApp.waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(closed, pager.getCurrentItem());
    }

    /** Answers the pending location request as the system does once the user has chosen. */
    private void answerLocationPermission(int result) {
        // Takes the permission request the activity started for result and answers it with the
        // extras that carry permission names and results.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.ACCESS_FINE_LOCATION})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
    }

    /** Records the map fragments asked for their map: Play services, which would answer, is not on the host. */
    @Implements(SupportMapFragment.class)
    public static class ShadowMapFragment {
        /**
         * Static, so it collects fragments across tests; the checks only look for one specific
         * fragment instance.
         */
        static final List<Fragment> ASKED = new ArrayList<>();
        @RealObject
        private SupportMapFragment real;

        @Implementation
        protected void getMapAsync(OnMapReadyCallback callback) {
            ASKED.add(real);
        }
    }

    @Test
    @Config(shadows = ShadowMapFragment.class, instrumentedPackages = "com.google.android.gms.maps")
    public void trafficShowsInSocieteFromSixToTenAndOpensTheMap() {
        // At 23:30 local time the traffic widget must be missing from the category the three
        // swipes reach.
        localTime(23);
        openFeed();
        // Denies the location request raised when the feed opened, so the traffic map cannot ask
        // for its map yet.
        answerLocationPermission(PackageManager.PERMISSION_DENIED);
        swipe(1);
        swipe(1);
        swipe(1);
        // This article title is how the test confirms three swipes reached that category.
        assertTrue(FLTestApp.texts(list).contains("Un nouveau terrain synthétique pour les jeunes"));
        assertEquals(-1, position(FLWidgetType.FLWidgetTypeTrafic));

        // After moving the clock to 12:30, swiping back and forward reloads the category under the
        // new hour, and the widget is then expected.
        localTime(12);
        swipe(-1);
        swipe(1);
        View traffic = row(FLWidgetType.FLWidgetTypeTrafic);
        assertTrue(FLTestApp.texts(traffic).contains("Trafic en temps réel"));
        Fragment trafficMap = activity.getSupportFragmentManager().findFragmentById(R.id.widgetTrafficMap);
        // While location stays denied the map has not been asked; granting it must trigger the
        // request.
        assertFalse(ShadowMapFragment.ASKED.contains(trafficMap));
        answerLocationPermission(PackageManager.PERMISSION_GRANTED);
        assertTrue(ShadowMapFragment.ASKED.contains(trafficMap));
        traffic.findViewById(R.id.widgetTrafficClickableView).performClick();
        FLTestApp.waitFor(() -> activity.getMainPopupLayout().getChildCount() > 0);
        FLMapView map = (FLMapView) activity.getMainPopupLayout().getChildAt(0);
        assertTrue(FLTestApp.texts(map).contains("Trafic en temps réel"));
        // The popup map view hosts its own map fragment, which closing the popup must remove as
        // well.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.viewMapFragment) != null);
        map.findViewById(R.id.navCloseButton).performClick();
        FLTestApp.waitFor(() -> activity.getMainPopupLayout().getChildCount() == 0
                && activity.getSupportFragmentManager().findFragmentById(R.id.viewMapFragment) == null);
    }

    @Test
    @Config(shadows = ShadowMapFragment.class, instrumentedPackages = "com.google.android.gms.maps")
    public void trafficMapIsSetUpAgainOnTheRecreatedScreen() {
        // Location is granted before the traffic widget is built, so its map can be asked at once.
        localTime(12);
        openFeed();
        answerLocationPermission(PackageManager.PERMISSION_GRANTED);
        swipe(1);
        swipe(1);
        swipe(1);
        row(FLWidgetType.FLWidgetTypeTrafic);

        // recreate gives a new activity instance; the fields are pointed at it because every
        // helper reads them.
        activity = app.recreate().get();
        list = activity.findViewById(android.R.id.list);
        FLTestApp.waitFor(() -> activity.findViewById(R.id.mainSplashImageLayout).getVisibility() == View.GONE
                && list.getAdapter() != null && list.getAdapter().getCount() > 20);
        swipe(1);
        swipe(1);
        swipe(1);
        row(FLWidgetType.FLWidgetTypeTrafic);
        // The map fragment of the recreated activity must be asked again, not only the one from
        // before.
        assertTrue(ShadowMapFragment.ASKED.contains(activity.getSupportFragmentManager().findFragmentById(R.id.widgetTrafficMap)));
    }

    @Test
    public void sponsoredWidgetsShowTheirItemAndOpenItsLink() {
        openFeed();
        // The first category shows both priority-1 and priority-2 sponsored widgets, each with its
        // own item's title.
        assertEquals("Équipez-vous pour la saison", title(row(FLWidgetType.FLWidgetTypeSponsorisePriorite1)));
        View sponsored = row(FLWidgetType.FLWidgetTypeSponsorisePriorite2);
        assertEquals("Vos places pour le derby", title(sponsored));
        ImageView image = sponsored.findViewById(R.id.sponsoriseImageView);
        // The image must be loaded as a bitmap before the tap.
        FLTestApp.waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
        sponsored.findViewById(R.id.sponsoriseResizableLayout).performClick();
        assertEquals("https://www.billetterie.example/derby", browserUrl());

        // In the category three swipes away, the priority-1 widget shows generic sponsored content
        // with its own link.
        swipe(1);
        swipe(1);
        swipe(1);
        View generic = row(FLWidgetType.FLWidgetTypeSponsorisePriorite1);
        assertEquals("Contenu sponsorisé", title(generic));
        generic.findViewById(R.id.sponsoriseResizableLayout).performClick();
        assertEquals("https://www.newsportal.example/partenaires", browserUrl());
    }

    /**
     * Reads the title of a sponsored widget row.
     */
    private static String title(View sponsored) {
        return ((TextView) sponsored.findViewById(R.id.sponsoriseTitleTextView)).getText().toString();
    }
}
