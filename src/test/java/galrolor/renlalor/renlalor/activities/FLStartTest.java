package galrolor.renlalor.renlalor.activities;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import galrolor.renlalor.renlalor.FLTestApp;

@RunWith(RobolectricTestRunner.class)
public class FLStartTest {

    @Test
    public void startShowsTheFeed() {
        ActivityController<FLMainActivity> controller = FLTestApp.start();
        FLMainActivity activity = controller.get();
        ListView list = activity.findViewById(android.R.id.list);
        FLTestApp.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 5);
        System.out.println(FLTestApp.texts(activity.getWindow().getDecorView()));
    }
}
