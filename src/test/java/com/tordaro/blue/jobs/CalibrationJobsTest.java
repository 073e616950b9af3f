package com.tordaro.blue.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.support.v4.view.ViewPager;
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

import java.util.List;

/**
 * J5-J7: a pH calibration with two buffers, its history, and a QC check with its history, each
 * from the cap screen's tabs on the simulated cap with a pH electrode.
 */
@RunWith(RobolectricTestRunner.class)
public class CalibrationJobsTest {
    private AppHost host;
    private Long capId;
    private CapDetailActivity capScreen;

    @Before
    public void openCapScreen() throws Exception {
        host = new AppHost();
        MainActivity main = host.startMainActivity();
        Cap cap = host.putElectrodeOnCap(host.bringCapIntoRange(5, 25, 90), "1146001");
        capId = cap.getDTO().id;
        host.run(1000);
        ((GridView) main.findViewById(R.id.grid_probes)).getChildAt(0).performClick();
        capScreen = open(shadowOf(main).getNextStartedActivity());
    }

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void phCalibrationWithTwoBuffersIsSaved() throws Exception {
        calibrate();
        CalibrationDTO saved = CalibrationDAO.getInstance().retrieveLast(cap().getDTO(), cap().getDTO().electrode, true);
        assertEquals(2, saved.calibrationPoints.size());
        assertEquals(5, saved.calibrationPoints.get(0).millivolt, 1);
        assertEquals(170, saved.calibrationPoints.get(1).millivolt, 1);
        assertEquals("1144955", saved.calibrationPoints.get(0).buffer.specification.core.partNumber);
        // 165 mV over 2.99 pH against the ideal 59.16 mV/pH at 25 °C
        assertEquals(0.933, cap().getElectrode().calculateLineOfBestFitM(saved), 0.02);
        assertTrue(cap().getElectrode().isCalibrated());
        host.run(2000);
        assertEquals(4.01, cap().getElectrode().getLastReadings().getPrimaryReading().getValue(), 0.05);
        assertEquals(0, ((ViewPager) capScreen.findViewById(R.id.screen_cap_pager)).getCurrentItem());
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
        host.waitFor(() -> list.getAdapter().getCount() == 1 && list.getChildCount() == 1);
        ViewGroup card = (ViewGroup) list.getChildAt(0);
        card.findViewById(R.id.expandRowButton).performClick();
        LinearLayout table = (LinearLayout) card.findViewById(R.id.llCalibrants);
        assertEquals(2, table.getChildCount());
        assertEquals("170.0", text(table.getChildAt(1), R.id.millivoltTextView).replaceAll("[^0-9.]", "").substring(0, 5));
    }

    @Test
    public void qcCheckIsSavedAndListedInItsHistory() throws Exception {
        calibrate();
        QCCheckFragment tab = tab(QCCheckFragment.class, 2);
        addBuffer(tab, "1145008", 12);
        setMillivolts(-165); // pH 10.01 on the calibrated line
        tab.getView().findViewById(R.id.btn_action).performClick();
        host.run(500);
        takePoint(tab);
        DialogFragment save = (DialogFragment) capScreen.getFragmentManager().findFragmentByTag("com.tordaro.blue.DIALOG_QC_CHECK_SAVE");
        save.getDialog().findViewById(R.id.btnAction).performClick();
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
        assertEquals(saved.buffer.displayName, text(list.getChildAt(0), R.id.tvCalibrantName));
    }

    /** J5's path: buffers pH 7.00 and 4.01 from the inventory, a point each, kept. */
    private void calibrate() throws Exception {
        CalibrationFragment tab = tab(CalibrationFragment.class, 1);
        addBuffer(tab, "1144955", 11);
        addBuffer(tab, "1144885", 11);
        tab.getView().findViewById(R.id.btn_action).performClick();
        host.run(500);
        takePoint(tab);
        setMillivolts(170);
        takePoint(tab);
        DialogFragment save = (DialogFragment) capScreen.getFragmentManager().findFragmentByTag("com.tordaro.blue.DIALOG_CALIBRATION_SAVE");
        save.getDialog().findViewById(R.id.btnAction).performClick();
        host.waitFor(() -> cap().getElectrode().isCalibrated()
                && CalibrationDAO.getInstance().retrieveLast(cap().getDTO(), cap().getDTO().electrode, true) != null);
    }

    private Cap cap() {
        return BTServiceHelper.getInstance().getCap(capId, false);
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        host.run(500);
        return activity;
    }

    /** Taps the tab's title and returns its fragment once loaded. */
    private <T extends Fragment> T tab(Class<T> type, int position) throws Exception {
        ViewGroup strip = (ViewGroup) ((ViewGroup) capScreen.findViewById(R.id.screen_cap_tabs)).getChildAt(0);
        strip.getChildAt(position).performClick();
        host.run(1000);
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
        int rows = calibrants.getAdapter().getCount();
        calibrants.findViewWithTag(-1).performClick();
        Intent pick = shadowOf(capScreen).getNextStartedActivityForResult().intent;
        assertEquals("com.tordaro.blue.ACTION_GET_CALIBRANT", pick.getAction());
        InventoryListActivity inventory = open(pick);
        final ExpandableListView list = (ExpandableListView) inventory.findViewById(R.id.screen_inventory_list);
        host.waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 1);
        int child = 0;
        while (!partNumber.equals(((BufferDTO) list.getExpandableListAdapter().getChild(0, child)).specification.core.partNumber)) {
            child++;
        }
        list.performItemClick(null, 1 + child, 0);
        assertEquals(1, shadowOf(inventory).getResultCode());
        shadowOf(capScreen).receiveResult(pick, 1, shadowOf(inventory).getResultIntent());
        host.waitFor(() -> calibrants.getAdapter().getCount() == rows + 1);
    }

    private void setMillivolts(double millivolts) throws Exception {
        cap().getTestTransport().setMillivolts(millivolts);
        host.waitFor(() -> Math.abs(cap().getElectrode().getLastReadings().getMillivolts().getValue() - millivolts) < 0.5);
    }

    /** Waits for the tick button to be enabled by a stable reading, then taps it. */
    private void takePoint(Fragment tab) throws Exception {
        host.waitFor(() -> tab.getView().findViewById(R.id.btn_is_accurate).isEnabled()
                && tab.getView().findViewById(R.id.btn_is_accurate).isShown());
        tab.getView().findViewById(R.id.btn_is_accurate).performClick();
        host.run(500);
    }

    private static String text(android.view.View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
