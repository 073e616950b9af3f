/*
 * Drives the cap screen of a simulated cap with a pH electrode through Robolectric to run a
 * two-buffer calibration, open its history, and run a QC check with its history. Before each test,
 * openCapScreen pauses frames, starts the host, puts the electrode on a cap, and opens the cap
 * screen from the main grid; stop shuts the host down afterwards. Each test first runs calibrate.
 * calibrate selects the calibration tab with tab, adds two buffers through the inventory picker
 * with addBuffer, and records a point per buffer with takePoint. Every later step reads the live
 * cap through cap(), so it always sees the service's current Cap object.
 */
package com.tordaro.blue.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tordaro.blue.AppHost;
import com.tordaro.blue.Cap;
import com.tordaro.blue.R;
import com.tordaro.blue.activities.CalibrationHistoryActivity;
import com.tordaro.blue.activities.CapDetailActivity;
import com.tordaro.blue.activities.InventoryListActivity;
import com.tordaro.blue.activities.MainActivity;
import com.tordaro.blue.activities.QCCheckHistoryActivity;
import com.tordaro.blue.bluetooth.BTServiceHelper;
import com.tordaro.blue.database.BufferDTO;
import com.tordaro.blue.database.CalibrationDAO;
import com.tordaro.blue.database.CalibrationDTO;
import com.tordaro.blue.database.CalibrationPointDTO;
import com.tordaro.blue.database.QCCheckDAO;
import com.tordaro.blue.database.QCCheckDTO;
import com.tordaro.blue.fragment.CalibrationFragment;
import com.tordaro.blue.fragment.QCCheckFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * J5-J7: a pH calibration with two buffers, its history, and a QC check with its history, each
 * from the cap screen's tabs on the simulated cap with a pH electrode.
 */
@RunWith(RobolectricTestRunner.class)
// A phone's screen: the default one leaves the calibrant list one row high.
@Config(qualifiers = "w411dp-h891dp", shadows = CalibrationJobsTest.ShadowUnregisteredReceiver.class)
public class CalibrationJobsTest {

    /**
     * Android drops a queued broadcast whose receiver was unregistered before delivery (a tab
     * fragment paused by the pager); Robolectric 4.18 still delivers it to the detached fragment.
     */
    @Implements(BroadcastReceiver.class)
    public static class ShadowUnregisteredReceiver extends ShadowBroadcastReceiver {
        /**
         * Robolectric injects the receiver this shadow stands behind; it is compared by identity
         * with the registrations below.
         */
        @RealObject
        private BroadcastReceiver mReceiver;

        /**
         * Passes the broadcast on only while this receiver is still registered with the
         * application; otherwise it returns without calling onReceive, so an unregistered tab
         * fragment never handles it.
         */
        @Override
        public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
            for (ShadowApplication.Wrapper registered : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
                // Identity, not equals, so another registration of an equal receiver does not
                // count.
                if (registered.broadcastReceiver == mReceiver) {
                    super.onReceive(context, intent, abort);
                    return;
                }
            }
        }
    }

    /**
     * The host owns the simulated cap, the server outbox and the clock that host.run and
     * host.waitFor advance.
     */
    private AppHost host;
    /**
     * Only the id is kept, and cap() looks the Cap up again on each use.
     */
    private Long capId;
    private CapDetailActivity capScreen;

    @Before
    public void openCapScreen() throws Exception {
        // Frames run only as the clock moves; otherwise the calibrant list's smooth scroll, which
        // re-posts itself every frame, keeps idle() busy for ever.
        ShadowChoreographer.setPaused(true);
        host = new AppHost().withServer(new File("target/outbox"));
        MainActivity main = host.startMainActivity();
        // The cap starts at 5 mV and 25 °C, the values that the first point and its temperature
        // are checked against.
        Cap cap = host.putElectrodeOnCap(host.bringCapIntoRange(5, 25, 90), "1146001");
        capId = cap.getDTO().id;
        // Lets the cap's tile appear in the grid before its first child is clicked.
        host.run(1000);
        ((GridView) main.findViewById(R.id.grid_probes)).getChildAt(0).performClick();
        // The tile's click only queues an intent; open builds and sets up the activity it names.
        capScreen = open(shadowOf(main).getNextStartedActivity());
    }

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void phCalibrationWithTwoBuffersIsSaved() throws Exception {
        calibrate();
        // The stored calibration is read back through the DAO rather than from the fragment, so
        // this proves it was persisted.
        CalibrationDTO saved = CalibrationDAO.getInstance().retrieveLast(cap().getDTO(), cap().getDTO().electrode, true);
        assertEquals(2, saved.calibrationPoints.size());
        for (CalibrationPointDTO point : saved.calibrationPoints) {
            // Buffer 1144955 (pH 7.00) got its point at 5 mV and the other buffer (pH 4.01) at 170
            // mV, as calibrate sets them.
            assertEquals(point.buffer.specification.core.partNumber.equals("1144955") ? 5 : 170, point.millivolt, 0.1);
            assertEquals(25, point.temperatureCelsius, 0.5);
        }
        // 165 mV over 2.99 pH against the ideal 59.16 mV/pH at 25 °C
        assertEquals(0.933, cap().getElectrode().calculateLineOfBestFitM(saved), 0.02);
        assertTrue(cap().getElectrode().isCalibrated());
        host.run(2000);
        // The simulated cap still sends 170 mV from the last point, and on the new line that reads
        // as the 4.01 buffer.
        assertEquals(4.01, cap().getElectrode().getLastReadings().getPrimaryReading().getValue(), 0.05);
    }

    @Test
    public void calibrationHistoryListsTheCalibration() throws Exception {
        calibrate();
        CalibrationFragment tab = tab(CalibrationFragment.class, 1);
        tab.getView().findViewById(R.id.btn_history).performClick();
        Intent intent = shadowOf(capScreen).getNextStartedActivity();
        assertEquals(CalibrationHistoryActivity.class.getName(), intent.getComponent().getClassName());
        Activity history = open(intent);
        final ListView list = (ListView) history.findViewById(R.id.list_objects);
        // Waits for both the adapter's row and its laid-out child, since getChildAt(0) needs the
        // latter.
        host.waitFor(() -> list.getAdapter().getCount() == 1 && list.getChildCount() == 1);
        ViewGroup card = (ViewGroup) list.getChildAt(0);
        // An odd number of taps, three here, leaves the card expanded.
        card.findViewById(R.id.expandRowButton).performClick();
        card.findViewById(R.id.expandRowButton).performClick(); // collapsed and expanded again
        card.findViewById(R.id.expandRowButton).performClick();
        LinearLayout table = (LinearLayout) card.findViewById(R.id.llCalibrants);
        assertEquals(2, table.getChildCount());
        assertEquals(1, ((ViewGroup) card.findViewById(R.id.chart)).getChildCount());
        // Units and labels are stripped so that only the signed number is parsed.
        double first = Double.parseDouble(text(table.getChildAt(0), R.id.millivoltTextView).replaceAll("[^0-9.-]", ""));
        double second = Double.parseDouble(text(table.getChildAt(1), R.id.millivoltTextView).replaceAll("[^0-9.-]", ""));
        // The product 5 × 170 = 850 accepts the two rows in either order, within 20.
        assertEquals(5 * 170, first * second, 20); // the points at 5 and 170 mV
    }

    @Test
    public void qcCheckIsSavedAndListedInItsHistory() throws Exception {
        calibrate();
        QCCheckFragment tab = tab(QCCheckFragment.class, 2);
        // The QC tab asks the inventory with request code 12, whereas the calibration tab uses 11.
        addBuffer(tab, "1145008", 12);
        tab.getView().findViewById(R.id.btn_action).performClick();
        host.run(500);
        // On the calibrated line pH 7.00 sits at 5 mV with about 55.2 mV/pH, so pH 10.01 is 3.01 ×
        // 55.2 ≈ 166 mV lower, about -161 mV.
        takePoint(tab, 0, -161); // pH 10.01 on the calibrated line
        DialogFragment save = (DialogFragment) capScreen.getFragmentManager().findFragmentByTag("com.tordaro.blue.DIALOG_QC_CHECK_SAVE");
        save.getDialog().findViewById(R.id.btnAction).performClick();
        // Saving is not immediate, so the test polls the DAO until a QC check for this cap and
        // electrode exists.
        host.waitFor(() -> QCCheckDAO.getInstance().retrieveLast(cap().getDTO(), cap().getDTO().electrode, true) != null);
        QCCheckDTO saved = QCCheckDAO.getInstance().retrieveLast(cap().getDTO(), cap().getDTO().electrode, true);
        assertEquals("1145008", saved.buffer.specification.core.partNumber);
        assertEquals(10.01, saved.value, 0.1);
        assertTrue(saved.result);

        tab.getView().findViewById(R.id.btn_history).performClick();
        Intent intent = shadowOf(capScreen).getNextStartedActivity();
        assertEquals(QCCheckHistoryActivity.class.getName(), intent.getComponent().getClassName());
        Activity history = open(intent);
        final ListView list = (ListView) history.findViewById(R.id.list_objects);
        host.waitFor(() -> list.getAdapter().getCount() == 1 && list.getChildCount() == 1);
        // The history row must show the same buffer name as the stored check.
        assertEquals(saved.buffer.displayName, text(list.getChildAt(0), R.id.tvCalibrantName));
    }

    /** J5's path: buffers pH 7.00 and 4.01 from the inventory, a point each, kept. */
    private void calibrate() throws Exception {
        // Buffers become rows 0 and 1 in the order added, which is how takePoint pairs 1144955
        // with 5 mV and 1144885 with 170 mV.
        CalibrationFragment tab = tab(CalibrationFragment.class, 1);
        addBuffer(tab, "1144955", 11);
        addBuffer(tab, "1144885", 11);
        // The action button starts the calibration, and the short run lets the tick and readings
        // come up.
        tab.getView().findViewById(R.id.btn_action).performClick();
        host.run(500);
        takePoint(tab, 0, 5);
        takePoint(tab, 1, 170);
        // The save dialog appears once the last point is taken and is found by its fragment tag.
        DialogFragment save = (DialogFragment) capScreen.getFragmentManager().findFragmentByTag("com.tordaro.blue.DIALOG_CALIBRATION_SAVE");
        save.getDialog().findViewById(R.id.btnAction).performClick();
        // Requires both the live electrode to be calibrated and a stored calibration, since tests
        // read either.
        host.waitFor(() -> cap().getElectrode().isCalibrated()
                && CalibrationDAO.getInstance().retrieveLast(cap().getDTO(), cap().getDTO().electrode, true) != null);
        // saved, the screen goes back to the meter tab
        host.waitFor(() -> ((ViewPager) capScreen.findViewById(R.id.screen_cap_pager)).getCurrentItem() == 0);
    }

    /**
     * Asked afresh each call so the live Cap and electrode from the service are used, never a
     * stale copy.
     */
    private Cap cap() {
        return BTServiceHelper.getInstance().getCap(capId, false);
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(Intent intent) throws Exception {
        // The class comes from the intent's component, so one helper opens any activity; the cast
        // is unchecked and relies on the caller's T.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup() runs the activity through create, start and resume, and host.run then lets its
        // asynchronous loads finish.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        host.run(500);
        return activity;
    }

    /** Taps the tab's title and returns its fragment once loaded. */
    private <T extends Fragment> T tab(Class<T> type, int position) throws Exception {
        // The tab layout's first child is the strip of title views, indexed by tab position.
        ViewGroup strip = (ViewGroup) ((ViewGroup) capScreen.findViewById(R.id.screen_cap_tabs)).getChildAt(0);
        strip.getChildAt(position).performClick();
        host.run(1000);
        // Returns the first fragment of the requested type; an AssertionError reports when none
        // was attached after the tap.
        for (Fragment f : capScreen.getFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type + " not shown");
    }

    /** The "add calibrant" row opens the inventory picker; the buffer tapped there comes back. */
    private void addBuffer(Fragment tab, String partNumber, int requestCode) throws Exception {
        ListView calibrants = (ListView) tab.getView().findViewById(R.id.list_objects);
        // The row count before the pick lets the final wait recognise the added calibrant.
        int rows = calibrants.getAdapter().getCount();
        // The "add calibrant" row carries the tag -1, while calibrant rows are tagged with their
        // index.
        calibrants.findViewWithTag(-1).performClick();
        ShadowActivity.IntentForResult started = shadowOf(capScreen).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        Intent pick = started.intent;
        assertEquals("com.tordaro.blue.ACTION_GET_CALIBRANT", pick.getAction());
        InventoryListActivity inventory = open(pick);
        final ExpandableListView list = (ExpandableListView) inventory.findViewById(R.id.screen_inventory_list);
        // The picker shows a single group of buffers; its children are searched by part number.
        host.waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 1);
        int child = 0;
        while (!partNumber.equals(((BufferDTO) list.getExpandableListAdapter().getChild(0, child)).specification.core.partNumber)) {
            child++;
        }
        // In the expanded list the group header takes flat position 0, so child n sits at 1 + n.
        list.performItemClick(null, 1 + child, 0);
        // A pick finishes the inventory with result code 1.
        assertEquals(1, shadowOf(inventory).getResultCode());
        // Robolectric does not route the result back itself, so the cap screen is handed the
        // picker's code and intent.
        shadowOf(capScreen).receiveResult(pick, 1, shadowOf(inventory).getResultIntent());
        host.waitFor(() -> calibrants.getAdapter().getCount() == rows + 1);
    }

    /**
     * Sets the simulated millivolts, waits until the calibrant's row shows them from a new, stable
     * reading (the tick button enabled), then taps the tick.
     */
    private void takePoint(Fragment tab, int row, double millivolts) throws Exception {
        cap().getTestTransport().setMillivolts(millivolts);
        // Captured after the millivolts change so that only a later readings object satisfies the
        // wait below.
        final Object before = cap().getElectrode().getLastReadings();
        final ListView list = (ListView) tab.getView().findViewById(R.id.list_objects);
        final View tick = tab.getView().findViewById(R.id.btn_is_accurate);
        // Requires a new readings object, the row on screen, an enabled and shown tick, and the
        // row showing exactly the set millivolts; an older or unsettled reading fails one of
        // these.
        host.waitFor(() -> cap().getElectrode().getLastReadings() != before && list.findViewWithTag(row) != null && tick.isEnabled() && tick.isShown()
                && Double.parseDouble(text(list.findViewWithTag(row), R.id.millivoltTextView)) == millivolts);
        tick.performClick();
        // Lets the app record the point before the next step.
        host.run(500);
    }

    /**
     * Throws a ClassCastException if the id is not a TextView, and a NullPointerException if the
     * row lacks it.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
