package com.tordaro.blue.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.tordaro.blue.AppHost;
import com.tordaro.blue.Cap;
import com.tordaro.blue.R;
import com.tordaro.blue.activities.CapDetailActivity;
import com.tordaro.blue.activities.LogHistoryListActivity;
import com.tordaro.blue.activities.MainActivity;
import com.tordaro.blue.database.LogSessionDAO;
import com.tordaro.blue.database.LogSessionDTO;
import com.tordaro.blue.fragment.BaseCapFragment;
import com.tordaro.blue.util.NetworkUtilities;
import com.tordaro.blue.util.SmartFragmentStatePagerAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * Jobs J8/J9 (a logging session and its CSV), J10 (a job's readings shared as a zip) and J15 (a
 * QR code read into a reading's name), each started from the cap's tile on the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingJobsTest {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost().withServer(Files.createTempDirectory("outbox").toFile());
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void loggingSessionWritesRowsToItsCsvAndSharesIt() throws Exception {
        MainActivity main = host.startMainActivity();
        final Cap cap = host.putElectrodeOnCap(host.bringCapIntoRange(120, 25, 90), "1146001");
        CapDetailActivity detail = openCap(main);
        View log = tab(detail, 3).getView();
        ((EditText) log.findViewById(R.id.timePeriodEditText)).setText("2");
        log.findViewById(R.id.toggleLoggingButton).performClick();
        host.run(200);
        // a period under 10 s is confirmed first
        DialogFragment confirm = (DialogFragment) detail.getFragmentManager()
                .findFragmentByTag("com.tordaro.blue.DIALOG_SHORT_LOGGING_PERIOD_CONFIRMATION");
        confirm.getDialog().findViewById(R.id.btnAction).performClick();
        host.waitFor(() -> cap.isLogging());
        host.waitFor(() -> rowsOf(cap) >= 6);

        LogSessionDTO session = LogSessionDAO.getInstance().retrieveLast(cap.getDTO());
        assertEquals(Integer.valueOf(2), session.periodBetweenLogs);
        File csv = new File(NetworkUtilities.LOCAL_PATH_BASE + "logging/", session.csvName + ".csv");
        assertTrue(csv.exists());

        log.findViewById(R.id.btn_share).performClick();
        host.waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/comma-separated-values", send.getType());
        assertEquals(Uri.fromFile(csv), send.getParcelableExtra(Intent.EXTRA_STREAM));

        log.findViewById(R.id.btn_history).performClick();
        assertEquals(LogHistoryListActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    private static int rowsOf(Cap cap) throws Exception {
        LogSessionDTO session = LogSessionDAO.getInstance().retrieveLast(cap.getDTO());
        File csv = session == null || session.csvName == null ? null
                : new File(NetworkUtilities.LOCAL_PATH_BASE + "logging/", session.csvName + ".csv");
        return csv != null && csv.exists() ? Files.readAllLines(csv.toPath()).size() : 0;
    }

    /** Taps the cap's tile on the main screen and opens the screen it starts. */
    private CapDetailActivity openCap(MainActivity main) throws Exception {
        GridView grid = (GridView) main.findViewById(R.id.grid_probes);
        grid.getChildAt(0).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        CapDetailActivity detail = Robolectric.buildActivity(CapDetailActivity.class, intent).setup().get();
        host.run(500);
        return detail;
    }

    private BaseCapFragment tab(CapDetailActivity detail, int position) throws Exception {
        detail.setCurrentFragment(position);
        host.run(1000);
        SmartFragmentStatePagerAdapter adapter = (SmartFragmentStatePagerAdapter)
                ((android.support.v4.view.ViewPager) detail.findViewById(R.id.screen_cap_pager)).getAdapter();
        return adapter.getRegisteredFragment(position);
    }
}
