/*
 * Drives the main screen and the cap screen of a simulated cap through Robolectric: the cap's
 * tile, the tabs each electrode type gets, the meter's rename, notes, reading and battery, and an
 * electrode swapped in from the inventory. setUp starts the host with a fresh temporary outbox and
 * the main activity, and tearDown stops the host. Each test puts an electrode on a cap brought
 * into range, then opens its screen through openCap. Views are read through meter, tabs and text.
 * Stored values are read through savedCap, which flushes the DAO cache first so the database is
 * read.
 */
package com.tordaro.blue.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import com.tordaro.blue.AppHost;
import com.tordaro.blue.Cap;
import com.tordaro.blue.R;
import com.tordaro.blue.activities.CapDetailActivity;
import com.tordaro.blue.activities.InventoryListActivity;
import com.tordaro.blue.activities.MainActivity;
import com.tordaro.blue.bluetooth.BTServiceHelper;
import com.tordaro.blue.database.CapDAO;
import com.tordaro.blue.database.CapDTO;
import com.tordaro.blue.database.DataAccessObject;
import com.tordaro.blue.database.ElectrodeDAO;
import com.tordaro.blue.database.ElectrodeDTO;
import com.tordaro.blue.database.ElectrodeSpecificationDAO;
import com.tordaro.blue.util.SmartFragmentStatePagerAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Jobs J1 (the simulated cap on the main screen), J2 (the cap's tabs for its electrode), J3 (the
 * live meter: rename, notes, reading) and J4 (the cap's electrode changed from the inventory).
 */
@RunWith(RobolectricTestRunner.class)
public class CapJobsTest {

    private AppHost host;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // A new temporary directory per test keeps each test's server outbox apart.
        host = new AppHost().withServer(Files.createTempDirectory("outbox").toFile());
        main = host.startMainActivity();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void mainScreenShowsTheCapAndOpensIt() throws Exception {
        // The cap starts at 50 mV and 25 °C, the values the tile's reading and temperature are
        // checked against.
        Cap cap = host.putElectrodeOnCap(host.bringCapIntoRange(50, 25, 97), "1146001");
        GridView grid = (GridView) main.findViewById(R.id.grid_probes);
        // the tile shows "-" until the cap's first reading with its electrode reaches it
        host.waitFor(() -> grid.getChildCount() == 1 && !text(grid.getChildAt(0), R.id.tvPrimaryReading).equals("-"));
        View tile = grid.getChildAt(0);
        assertNotNull(cap.getDTO().displayName);
        assertEquals(cap.getDTO().displayName, text(tile, R.id.tvName));
        // uncalibrated pH: 7 - 50 mV / 59.16 mV; 25 degrees C in the US locale's Fahrenheit
        assertEquals(6.15, number(tile, R.id.tvPrimaryReading), 0.02);
        // 25 × 9 / 5 + 32 = 77 °F.
        assertEquals(77.0, number(tile, R.id.tvCapTemperature), 0.2);

        tile.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CapDetailActivity.class.getName(), intent.getComponent().getClassName());
        // The extra named ".extra_cap_mac" carries the cap's database id; the default -1 would
        // fail the comparison.
        assertEquals(cap.getDTO().id, Long.valueOf(intent.getLongExtra(".extra_cap_mac", -1)));
    }

    @Test
    public void capScreenShowsTheTabsOfItsElectrode() throws Exception {
        Cap cap = host.putElectrodeOnCap(host.bringCapIntoRange(50, 25, 97), "1146001");
        // The list comparison checks the titles' order as well as their set.
        ActivityController<CapDetailActivity> ph = openCap();
        assertEquals(titles(R.string.meter, R.string.calibration, R.string.qc, R.string.logging, R.string.jobs, R.string.alarms),
                tabs(ph.get()));
        // The first screen is torn down before the electrode changes, so the next openCap builds a
        // fresh screen for the new electrode.
        ph.pause().stop().destroy();
        // an O2 electrode: no QC tab
        host.putElectrodeOnCap(cap, "1146203");
        assertEquals(titles(R.string.meter, R.string.calibration, R.string.logging, R.string.jobs, R.string.alarms), tabs(openCap().get()));
    }

    @Test
    public void liveMeterRenamesTheCapEditsItsNotesAndShowsTheReading() throws Exception {
        final Cap cap = host.putElectrodeOnCap(host.bringCapIntoRange(50, 25, 97), "1146001");
        final Long capId = cap.getDTO().id;
        CapDetailActivity detail = openCap().get();
        final View meter = meter(detail);

        editInDialog(detail, meter, R.id.btnCapName, "com.tordaro.blue.DIALOG_CAP_EDIT_DISPLAY_NAME", "Tank 3");
        // The button shows the name through a "Name: " label, which appears only after the
        // dialog's save.
        host.waitFor(() -> "Name: Tank 3".equals(text(meter, R.id.btnCapName)));
        editInDialog(detail, meter, R.id.btnCapNotes, "com.tordaro.blue.DIALOG_CAP_EDIT_NOTES", "rinse daily");
        // The expected notes label is formatted from the same string resource the screen uses.
        final String notes = detail.getString(R.string.notes_is, "rinse daily");
        host.waitFor(() -> notes.equals(text(meter, R.id.btnCapNotes)));
        // Checks that the name and notes reached storage, not only the views.
        CapDTO saved = savedCap(capId);
        assertEquals("Tank 3", saved.displayName);
        assertEquals("rinse daily", saved.notes);

        assertEquals(6.15, number(meter, R.id.tvPrimaryReading), 0.02);
        // 0 mV is the uncalibrated line's neutral point, so the reading should settle at 7.00.
        BTServiceHelper.getInstance().getCap(capId, false).getTestTransport().setMillivolts(0);
        host.waitFor(() -> Math.abs(number(meter, R.id.tvPrimaryReading) - 7.0) < 0.02);

        // a powered cap's low battery shows in the error colour
        assertTrue(cap.isPowered());
        BTServiceHelper.getInstance().getCap(capId, false).getTestTransport().setBatteryPercent(10);
        // The colour is resolved from the activity's resources so it matches what the meter sets.
        final int error = ContextCompat.getColor(detail, R.color.error);
        host.waitFor(() -> ((TextView) meter.findViewById(R.id.tvBattery)).getCurrentTextColor() == error);
    }

    @Test
    public void electrodeFromTheInventoryGoesOnTheCap() throws Exception {
        // the cap's pH electrode is changed for another pH electrode of the inventory
        final Long capId = host.putElectrodeOnCap(host.bringCapIntoRange(50, 25, 97), "1146001").getDTO().id;
        ElectrodeDTO electrode = new ElectrodeDTO();
        electrode.specification = ElectrodeSpecificationDAO.getInstance().findByPartNumber("1146001");
        electrode.displayName = "Bench pH";
        electrode.birth = new Date();
        // The L suffix keeps the arithmetic in long: 365 × 24 × 3600 × 1000 = 31,536,000,000 ms,
        // past the int range.
        electrode.expiry = new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000);
        // The saved electrode must get an id here, since the picker's rows are matched by it
        // below.
        assertTrue(ElectrodeDAO.getInstance().save(electrode));
        CapDetailActivity detail = openCap().get();
        final View meter = meter(detail);

        meter.findViewById(R.id.btnSensor).performClick();
        ShadowActivity.IntentForResult started = shadowOf(detail).getNextStartedActivityForResult();
        // The meter's sensor button asks the inventory with request code 10.
        assertEquals(10, started.requestCode);
        InventoryListActivity inventory = Robolectric.buildActivity(InventoryListActivity.class, started.intent).setup().get();
        final ExpandableListView list = (ExpandableListView) inventory.findViewById(R.id.screen_inventory_list);
        host.waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 1);
        int row = 1; // the group's rows follow it, open in a picker
        // Flat position row maps to child row − 1, because the expanded group's header takes
        // position 0.
        while (!electrode.id.equals(((ElectrodeDTO) list.getExpandableListAdapter().getChild(0, row - 1)).id)) {
            row++;
        }
        list.performItemClick(null, row, 0);
        // Picking an electrode closes the picker straight away.
        assertTrue(inventory.isFinishing());

        // Hands the picker's result to the cap screen by hand, as Robolectric does not deliver it.
        shadowOf(detail).receiveResult(started.intent, shadowOf(inventory).getResultCode(), shadowOf(inventory).getResultIntent());
        final String shown = detail.getString(R.string.electrode_name_dash_type, "Bench pH", electrode.specification.ionType);
        host.waitFor(() -> shown.equals(text(meter, R.id.btnSensor)));
        // The live cap switches at once, while the stored cap is polled below because its save can
        // lag.
        assertEquals(electrode.id, BTServiceHelper.getInstance().getCap(capId, false).getElectrode().getDTO().id);
        host.waitFor(() -> electrode.id.equals(savedCap(capId).electrode.id));
    }

    /** Taps the cap's tile on the main screen and opens the screen it starts. */
    private ActivityController<CapDetailActivity> openCap() throws Exception {
        // Lets the grid show the cap's tile before its first child is clicked.
        host.run(500);
        ((GridView) main.findViewById(R.id.grid_probes)).getChildAt(0).performClick();
        ActivityController<CapDetailActivity> detail =
                Robolectric.buildActivity(CapDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // Gives the pager time to create its tab fragments before callers look them up.
        host.run(1000);
        return detail;
    }

    private static View meter(CapDetailActivity detail) {
        ViewPager pager = (ViewPager) detail.findViewById(R.id.screen_cap_pager);
        // The meter is the pager's first registered fragment; its view is null if that page has
        // not been created.
        return ((SmartFragmentStatePagerAdapter) pager.getAdapter()).getRegisteredFragment(0).getView();
    }

    /** Taps the meter's button, types the text into the dialog it opens and saves. */
    private void editInDialog(CapDetailActivity detail, View meter, int button, String tag, String value) throws Exception {
        meter.findViewById(button).performClick();
        // Lets the dialog fragment be added before it is looked up by tag; the save itself is not
        // awaited, so callers wait for its effect.
        host.run(200);
        DialogFragment dialog = (DialogFragment) detail.getFragmentManager().findFragmentByTag(tag);
        ((EditText) dialog.getDialog().findViewById(R.id.etProperty)).setText(value);
        dialog.getDialog().findViewById(R.id.btnAction).performClick();
    }

    private static CapDTO savedCap(Long capId) {
        // Without the flush, the cached DAO copy could hide whether the change was written.
        DataAccessObject.DataAccessObjectCache.getInstance().flush();
        return CapDAO.getInstance().get(capId);
    }

    /**
     * Resolves titles through the main activity's resources so they match the screen's locale.
     */
    private List<String> titles(int... ids) {
        List<String> titles = new ArrayList<>();
        for (int id : ids) {
            titles.add(main.getString(id));
        }
        return titles;
    }

    /**
     * Reads the titles in strip order, one text view per tab.
     */
    private static List<String> tabs(CapDetailActivity detail) {
        ViewGroup strip = (ViewGroup) ((ViewGroup) detail.findViewById(R.id.screen_cap_tabs)).getChildAt(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < strip.getChildCount(); i++) {
            titles.add(((TextView) strip.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private static double number(View parent, int id) {
        // A non-numeric text such as "-" throws NumberFormatException, so waits that call this
        // need the reading shown first.
        return Double.parseDouble(text(parent, id));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
