package galrolor.renlalor.renlalor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import galrolor.renlalor.renlalor.activities.FLMainActivity;
import newsportal.backend.NewsBackend;

/**
 * The host's part for tests: the backend stand-in on 127.0.0.1 with the app's URL settings
 * pointed at it, the app's start, and waiting on the main looper as the device would run it.
 */
public final class FLTestApp {

    /**
     * One backend for the whole test JVM, shared by every test and started on first use.
     */
    private static NewsBackend backend;

    private FLTestApp() {
    }

    public static synchronized NewsBackend backend() {
        if (backend == null) {
            try {
                // Port 0 lets the system choose a free port; the URLs below are then read from the
                // running backend.
                backend = NewsBackend.start(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            // Set once, before start() builds the first activity, and pointing the app's URLs at
            // the local backend.
            System.setProperty("kURLBase", backend.dataProviderUrl());
            System.setProperty("kServiceBitLy", backend.shortenerUrl());
            System.setProperty("APP_VERSION_URL", backend.versionLookupUrl());
        }
        return backend;
    }

    /** Starts FLMainActivity and lets the splash and the first sync run until the feed shows. */
    public static ActivityController<FLMainActivity> start() {
        backend();
        // Each test is a new process for the app; FileProvider keeps the storage root of the last one.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        ActivityController<FLMainActivity> controller = Robolectric.buildActivity(FLMainActivity.class).setup();
        // The splash layout going GONE marks the end of the splash.
        waitFor(() -> controller.get().findViewById(R.id.mainSplashImageLayout).getVisibility() == View.GONE);
        return controller;
    }

    /** The screen on top of the app's history. */
    public static Fragment top(FLMainActivity activity) {
        // The last entry in the history is the top screen. The history must not be empty.
        return activity.getHistoryFragment().get(activity.getHistoryFragment().size() - 1);
    }

    /** Runs the main looper, with time passing, until the condition holds (20 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        // 20 000 ms of wall clock time, not looper time.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            // idleFor advances the paused looper's clock by 50 ms and runs whatever is due. The
            // short real sleep lets background threads, like the backend and the loaders, make
            // progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag. The loop keeps going until the condition holds or
                // the time runs out.
                Thread.currentThread().interrupt();
            }
        }
        // One more 50 ms step, so work posted by the step that met the condition also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** The texts of the visible text views under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
