/*
 * Checks that analytics hits follow the consent notice by reading what the app logs under the
 * FLTracking tag, where each sent hit starts with "GA TRACKING". Every test opens the notice from
 * the tutorial layout and answers it. Refusing sends nothing; accepting sends article events and
 * page views until consent is withdrawn from the RGPD setting. sent rebuilds its list from the
 * Robolectric log on each call, so counts are compared before and after an action.
 */
package galrolor.renlalor.renlalor.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

import galrolor.renlalor.renlalor.FLTestApp;
import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.fragments.FLSettingsFragment;

@RunWith(RobolectricTestRunner.class)
public class FLTrackingTest {

    @Test
    public void refusingTheNoticeSendsNothing() {
        FLMainActivity activity = startAndAnswerNotice(DialogInterface.BUTTON_NEGATIVE);
        tapSetting(activity, R.id.settingsMentionsLegalesButton);
        // After a refusal, even a page that is tracked once consent is given logs nothing.
        assertEquals(List.of(), sent());
    }

    @Test
    public void agreeingSendsViewsAndEventsUntilRefused() {
        FLMainActivity activity = startAndAnswerNotice(DialogInterface.BUTTON_POSITIVE);
        ListView list = activity.findViewById(android.R.id.list);
        FLTestApp.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 5);
        list.performItemClick(null, 0, 0);
        // Opening the first article produces an event whose category is Article_read.
        FLTestApp.waitFor(() -> sent().stream().anyMatch(s -> s.startsWith("GA TRACKING EVENT category : Article_read")));
        activity.back(false);
        tapSetting(activity, R.id.settingsMentionsLegalesButton);
        // The legal notice row logs a page view named mentions.
        assertTrue(sent().contains("GA TRACKING : mentions"));

        tapSetting(activity, R.id.settingsRGPDButton);
        // The RGPD row shows the notice again; its negative button withdraws consent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        FLTestApp.waitFor(() -> true);
        // Snapshot of the hit count, so the next tap can be shown to add none.
        int count = sent().size();
        tapSetting(activity, R.id.settingsMentionsLegalesButton);
        assertEquals(count, sent().size());
    }

    private static FLMainActivity startAndAnswerNotice(int button) {
        FLMainActivity activity = FLTestApp.start().get();
        // Nothing is sent before the notice has been answered.
        assertEquals(List.of(), sent());
        activity.findViewById(R.id.tutorielOuvrirLayout).performClick();
        FLTestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        notice.getButton(button).performClick();
        FLTestApp.waitFor(() -> !notice.isShowing());
        return activity;
    }

    private static void tapSetting(FLMainActivity activity, int row) {
        // Opens settings only when no settings fragment exists, so repeated taps reuse the screen
        // already shown.
        if (settings(activity) == null) {
            activity.findViewById(R.id.navSettingsButton).performClick();
            FLTestApp.waitFor(() -> settings(activity) != null && settings(activity).getView() != null);
        }
        settings(activity).getView().findViewById(row).findViewById(R.id.settingsButtonParent).performClick();
        FLTestApp.waitFor(() -> true);
    }

    private static Fragment settings(FLMainActivity activity) {
        return activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof FLSettingsFragment).findFirst().orElse(null);
    }

    private static List<String> sent() {
        // Keeps only messages with the hit prefix, so other log lines under the same tag do not
        // count.
        return ShadowLog.getLogsForTag("FLTracking").stream().map(l -> l.msg)
                .filter(m -> m.startsWith("GA TRACKING")).collect(Collectors.toList());
    }
}
