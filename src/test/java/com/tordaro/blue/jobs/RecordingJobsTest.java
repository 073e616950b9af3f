/*
 * Drives three user flows end to end under Robolectric. An AppHost, rebuilt for every test, starts
 * the main screen and brings a cap with an electrode into range. openCap then taps the cap's tile
 * and builds the detail screen from the intent that was started, and tab pages through the pager
 * to the fragment of the wanted type. Work the app does in the background is advanced with
 * host.run or polled with host.waitFor, so each assertion comes after the wait it depends on.
 * Results are read back from the DAO singletons, from files under NetworkUtilities.LOCAL_PATH_BASE
 * and from the intents the detail screen starts.
 */
package com.tordaro.blue.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.tordaro.blue.AppHost;
import com.tordaro.blue.Cap;
import com.tordaro.blue.LogSession;
import com.tordaro.blue.R;
import com.tordaro.blue.activities.CapDetailActivity;
import com.tordaro.blue.activities.LogHistoryListActivity;
import com.tordaro.blue.activities.MainActivity;
import com.tordaro.blue.activities.QRActivity;
import com.tordaro.blue.database.JobDAO;
import com.tordaro.blue.database.JobDTO;
import com.tordaro.blue.database.JobReadingDAO;
import com.tordaro.blue.database.JobReadingDTO;
import com.tordaro.blue.database.LogSessionDAO;
import com.tordaro.blue.database.LogSessionDTO;
import com.tordaro.blue.fragment.BaseCapFragment;
import com.tordaro.blue.fragment.JobFragment;
import com.tordaro.blue.fragment.LiveMeterFragment;
import com.tordaro.blue.fragment.LogFragment;
import com.tordaro.blue.util.NetworkUtilities;
import com.tordaro.blue.util.SmartFragmentStatePagerAdapter;
import com.tordaro.blue.util.TordaroHelper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Jobs J8/J9 (a logging session and its CSV), J10 (a job's readings shared as a zip) and J15 (a
 * QR code read into a reading's name), each started from the cap's tile on the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingJobsTest {

    /**
     * Made in setUp and stopped in tearDown, so each test and its helpers use a harness of their
     * own.
     */
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        // Each test hands withServer a new temporary directory, so no two tests share one.
        host = new AppHost().withServer(Files.createTempDirectory("outbox").toFile());
    }

    @After
    public void tearDown() {
        // Runs after every test, failed ones included, so the harness is stopped before the next
        // setUp.
        host.stop();
    }

    @Test
    public void loggingSessionWritesRowsToItsCsvAndSharesIt() throws Exception {
        MainActivity main = host.startMainActivity();
        // The first argument, 120, is the value the test later expects as the rows' mV and the
        // reading's value, within 0.5.
        final Cap cap = host.putElectrodeOnCap(host.bringCapIntoRange(120, 25, 90), "1146304");
        CapDetailActivity detail = openCap(main);
        // Pages to the Logging tab, whose root view holds the period field and the logging, share
        // and history buttons.
        View log = tab(detail, LogFragment.class).getView();
        ((EditText) log.findViewById(R.id.timePeriodEditText)).setText("2");
        log.findViewById(R.id.toggleLoggingButton).performClick();
        // Gives the app time to show the confirmation dialog; without it the tag lookup below can
        // come back empty.
        host.run(200);
        // a period under 10 s is confirmed first
        DialogFragment confirm = (DialogFragment) detail.getFragmentManager()
                .findFragmentByTag("com.tordaro.blue.DIALOG_SHORT_LOGGING_PERIOD_CONFIRMATION");
        // Logging starts only once this is confirmed; skipped, cap.isLogging() stays false and the
        // wait below is not met.
        confirm.getDialog().findViewById(R.id.btnAction).performClick();
        host.waitFor(() -> cap.isLogging());
        // With a 2 s period this waits for at least six lines in the session's CSV, counted by
        // rowsOf over the whole file.
        host.waitFor(() -> rowsOf(cap) >= 6);

        LogSessionDTO session = LogSessionDAO.getInstance().retrieveLast(cap.getDTO());
        // The typed "2" is stored as the session's period.
        assertEquals(Integer.valueOf(2), session.periodBetweenLogs);
        // Same path rowsOf builds: LOCAL_PATH_BASE + "logging/" + csvName + ".csv".
        File csv = new File(NetworkUtilities.LOCAL_PATH_BASE + "logging/", session.csvName + ".csv");
        List<String> lines = Files.readAllLines(csv.toPath());
        // The last line is split on ", " and its fifth field (index 4) compared; the row appended
        // below, "99, 0, 0, 120, 120, --", has 120 there.
        assertEquals(120.0, Double.parseDouble(lines.get(lines.size() - 1).split(", ")[4]), 0.5); // the row's mV
        List<LogSession.LogRow> rows = LogSession.instance().getRowsFromCSV(session); // as the history reads them
        // The newest parsed row must carry its primary reading in mV.
        assertEquals("mV", rows.get(rows.size() - 1).readings.getPrimaryReading().getUnits());
        // a row whose temperature is not a number is skipped
        Files.write(csv.toPath(), Collections.singletonList("99, 0, 0, 120, 120, --"), StandardOpenOption.APPEND);
        // Re-reading must not fail on the "--" column; logging is still running, so the count is
        // only bounded below by the earlier one.
        assertTrue(LogSession.instance().getRowsFromCSV(session).size() >= rows.size());

        log.findViewById(R.id.btn_share).performClick();
        // The share may start its activity after background work, so this polls with peek, which
        // leaves the intent in place.
        host.waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
        // getNext removes the intent, so the history button's activity is the next one read in the
        // assertion below.
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the ACTION_SEND intent as its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/comma-separated-values", send.getType());
        // The stream is a file Uri of the same CSV the session wrote.
        assertEquals(Uri.fromFile(csv), send.getParcelableExtra(Intent.EXTRA_STREAM));

        log.findViewById(R.id.btn_history).performClick();
        assertEquals(LogHistoryListActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        // the meter's logging icon opens the Logging tab, which ORP caps have at 2
        tab(detail, LiveMeterFragment.class).getView().findViewById(R.id.statusLogging).performClick();
        // Lets the pager settle on the tab before its index is read.
        host.run(300);
        assertEquals(2, ((ViewPager) detail.findViewById(R.id.screen_cap_pager)).getCurrentItem());
    }

    @Test
    public void jobReadingIsStoredAndTheJobSharedAsZip() throws Exception {
        MainActivity main = host.startMainActivity();
        final Cap cap = host.putElectrodeOnCap(host.bringCapIntoRange(120, 25, 90), "1146304");
        CapDetailActivity detail = openCap(main);
        View jobs = tab(detail, JobFragment.class).getView();
        jobs.findViewById(R.id.btnNewJob).performClick();
        // Gives the new job time to be set up before a reading is stored into it.
        host.run(1000);
        final JobDTO job = storeReading(cap, jobs);
        // One reading has been stored, so it is the only entry.
        JobReadingDTO reading = storedReadings(job).get(0);
        assertEquals(120.0, reading.value, 0.5);
        // The reading is tied to the electrode put on the cap.
        assertEquals(cap.getDTO().electrode.id, reading.electrode.id);
        // a name with a comma and quotes, typed into the reading's name
        final String name = "Tank 3, \"east\"";
        host.run(1000); // the list shows the reloaded job
        ListView readings = (ListView) jobs.findViewById(R.id.list_objects);
        // The first row's name button opens the edit dialog that is looked up by its tag below.
        readings.getChildAt(0).findViewById(R.id.nameButton).performClick();
        host.run(300);
        Dialog dialog = ((DialogFragment) detail.getFragmentManager()
                .findFragmentByTag("com.tordaro.blue.DIALOG_READING_EDIT_PROPERTY")).getDialog();
        ((EditText) dialog.findViewById(R.id.etProperty)).setText(name);
        dialog.findViewById(R.id.btnAction).performClick();
        // Passes once the saved name, comma and quotes intact, shows in the first row.
        host.waitFor(() -> name.equals(((TextView) readings.getChildAt(0).findViewById(R.id.nameButton)).getText().toString()));

        jobs.findViewById(R.id.btn_share).performClick();
        host.waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
        // Only the wrapped intent is checked here; the chooser's own action is checked in the
        // logging test.
        Intent send = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/zip", send.getType());
        // The zip's base name comes from TordaroHelper.createFilename on the job's creation time
        // and name; the CSV inside has the same base name.
        File zip = new File(NetworkUtilities.LOCAL_PATH_BASE + "jobs/", TordaroHelper.createFilename(job.creationDatetime, job.name) + ".zip");
        assertEquals(Uri.fromFile(zip), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // With CSV quoting, Tank 3, "east" must appear as "Tank 3, ""east""": wrapped in quotes,
        // with each inner quote doubled.
        try (ZipFile entries = new ZipFile(zip)) {
            ZipEntry csv = entries.getEntry(TordaroHelper.createFilename(job.creationDatetime, job.name) + ".csv");
            // Decoded as UTF-8 and split on "\n" only, so lines[3] is the fourth line, which the
            // test takes as the reading's row.
            String[] lines = new String(entries.getInputStream(csv).readAllBytes(), "UTF-8").split("\n");
            // the name keeps its comma and quotes inside one quoted column, the quote first
            assertTrue(lines[3], lines[3].startsWith("0,\"Tank 3, \"\"east\"\"\", "));
        }
    }

    @Test
    public void qrCodeIsReadIntoAReadingsName() throws Exception {
        MainActivity main = host.startMainActivity();
        // A different first value, -35; this test checks only the reading's name.
        final Cap cap = host.putElectrodeOnCap(host.bringCapIntoRange(-35, 25, 90), "1146304");
        CapDetailActivity detail = openCap(main);
        View jobs = tab(detail, JobFragment.class).getView();
        // No new job is started here; storeReading only waits for the cap's newest job to hold a
        // reading.
        final JobDTO job = storeReading(cap, jobs);
        ListView readings = (ListView) jobs.findViewById(R.id.list_objects);
        // The name before any edit; the scanned text is expected to be appended to it.
        String name = storedReadings(job).get(0).name;
        host.run(1000); // the list shows the reloaded job
        readings.getChildAt(0).findViewById(R.id.nameButton).performClick();
        host.run(300);
        Dialog dialog = ((DialogFragment) detail.getFragmentManager()
                .findFragmentByTag("com.tordaro.blue.DIALOG_READING_EDIT_PROPERTY")).getDialog();
        dialog.findViewById(R.id.ibQR).performClick();
        // The QR button starts QRActivity for a result; the shadow hands back that intent so the
        // test can build and answer the scanner.
        ShadowActivity.IntentForResult scan = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(QRActivity.class.getName(), scan.intent.getComponent().getClassName());

        // a rear camera for the scanner; its view hands the decoded text to QRActivity
        CameraCharacteristics rear = ShadowCameraCharacteristics.newCameraCharacteristics();
        // Marked as facing back, and added under id "0" to the shadow CameraManager before
        // QRActivity is set up.
        shadowOf(rear).set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK);
        shadowOf((CameraManager) detail.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", rear);
        // Robolectric does not launch started activities, so QRActivity is built from the captured
        // intent and taken through its start-up by setup().
        QRActivity qr = Robolectric.buildActivity(QRActivity.class, scan.intent).setup().get();
        // Still running after setup; nothing in its start-up finished it.
        assertFalse(qr.isFinishing());
        // Feeds a decoded QR_CODE result with text BATCH-7 and no raw bytes or points.
        qr.handleResult(new Result("BATCH-7", null, null, BarcodeFormat.QR_CODE));
        // Handling one result finishes the scanner.
        assertTrue(qr.isFinishing());
        // Delivers the scanner's result code and data to the detail screen as if it had returned,
        // matched to the request by its intent.
        shadowOf(detail).receiveResult(scan.intent, shadowOf(qr).getResultCode(), shadowOf(qr).getResultIntent());
        host.run(300);
        EditText field = (EditText) dialog.findViewById(R.id.etProperty);
        // A name N becomes N + ". BATCH-7": the scanned text follows a period and a space.
        assertEquals(name + ". BATCH-7", field.getText().toString());

        // Saving writes the new name to the reading in the database, which the first wait checks.
        dialog.findViewById(R.id.btnAction).performClick();
        host.waitFor(() -> (name + ". BATCH-7").equals(storedReadings(job).get(0).name));
        // the list shows it once the job is reloaded with the cap
        host.waitFor(() -> (name + ". BATCH-7").equals(((TextView) readings.getChildAt(0).findViewById(R.id.nameButton)).getText().toString()));
    }

    /** Presses store and lets the countdown run until the reading is saved with the job. */
    private JobDTO storeReading(Cap cap, View jobs) throws Exception {
        jobs.findViewById(R.id.btnStore).performClick();
        // Waits for a job of this cap that holds a reading with a value; latestJob is queried
        // again on each poll.
        host.waitFor(() -> latestJob(cap) != null && !storedReadings(latestJob(cap)).isEmpty());
        return latestJob(cap);
    }

    /**
     * Finds the newest job of this cap by scanning every job and keeping the highest id, or gives
     * null when the cap has none; this cap's jobs with ids 3 and 5 give job 5.
     */
    private static JobDTO latestJob(Cap cap) {
        JobDTO latest = null;
        for (JobDTO job : JobDAO.getInstance().getAll()) {
            if (cap.getDTO().id.equals(job.capId) && (latest == null || job.id > latest.id)) {
                latest = job;
            }
        }
        return latest;
    }

    private static List<JobReadingDTO> storedReadings(JobDTO job) {
        List<JobReadingDTO> stored = new ArrayList<>();
        for (JobReadingDTO reading : JobReadingDAO.getInstance().getAll()) {
            // Readings with no job or no value are skipped, so a reading row without a value is
            // not counted.
            if (reading.job != null && job.id.equals(reading.job.id) && reading.value != null) {
                stored.add(reading);
            }
        }
        return stored;
    }

    /**
     * Gives the line count of the cap's latest session CSV, or 0 while there is no session, no CSV
     * name or no file yet, so waitFor can poll it from before logging starts.
     */
    private static int rowsOf(Cap cap) throws Exception {
        LogSessionDTO session = LogSessionDAO.getInstance().retrieveLast(cap.getDTO());
        File csv = session == null || session.csvName == null ? null
                : new File(NetworkUtilities.LOCAL_PATH_BASE + "logging/", session.csvName + ".csv");
        return csv != null && csv.exists() ? Files.readAllLines(csv.toPath()).size() : 0;
    }

    /** Taps the cap's tile on the main screen and opens the screen it starts. */
    private CapDetailActivity openCap(MainActivity main) throws Exception {
        GridView grid = (GridView) main.findViewById(R.id.grid_probes);
        // Child 0 is the tile of the one cap each test brings into range.
        grid.getChildAt(0).performClick();
        // The tap only records an intent in the shadow; it is turned into a running
        // CapDetailActivity here.
        Intent intent = shadowOf(main).getNextStartedActivity();
        CapDetailActivity detail = Robolectric.buildActivity(CapDetailActivity.class, intent).setup().get();
        // Lets the detail screen's start-up work run before its tabs are used.
        host.run(500);
        return detail;
    }

    /** Swipes through the cap's tabs to the one of this type. */
    private <T extends BaseCapFragment> T tab(CapDetailActivity detail, Class<T> type) throws Exception {
        ViewPager pager = (ViewPager) detail.findViewById(R.id.screen_cap_pager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            // Selects each page in turn; the 300 ms run lets the pager create that page's fragment
            // before it is read.
            detail.setCurrentFragment(i);
            host.run(300);
            // Read through the project's adapter, which must be a SmartFragmentStatePagerAdapter
            // for this cast.
            BaseCapFragment fragment = ((SmartFragmentStatePagerAdapter) pager.getAdapter()).getCurrentFragment();
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        // Reached only when no page holds a fragment of the type, and it fails the test with that
        // type's name.
        throw new AssertionError("no tab " + type.getSimpleName());
    }
}
