/*
 * Drives each activity under Robolectric from an intent built the way its caller builds it. setUp
 * first saves one cap with its Bluetooth record and binds the communications service, then waits
 * until the service helper holds that cap and the global preferences are ready. Tests open screens
 * through open(), which runs the activity to resumed and drains the main looper, and then check
 * views, fragments, results or database rows. Some tests save data first (an electrode, a buffer,
 * a log session, an alarm) so the screens have something to show. The shared waitFor polls, idling
 * the main looper, because results from other threads reach the views only through posted
 * messages.
 */
package com.tordaro.blue.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.tordaro.blue.Alarm;
import com.tordaro.blue.AppHost;
import com.tordaro.blue.R;
import com.tordaro.blue.TordaroApplication;
import com.tordaro.blue.bluetooth.BTCommsService;
import com.tordaro.blue.bluetooth.BTServiceHelper;
import com.tordaro.blue.database.AlarmDTO;
import com.tordaro.blue.database.BTCapDAO;
import com.tordaro.blue.database.BTCapDTO;
import com.tordaro.blue.database.BufferDAO;
import com.tordaro.blue.database.BufferDTO;
import com.tordaro.blue.database.CapDAO;
import com.tordaro.blue.database.CapDTO;
import com.tordaro.blue.database.DataAccessObject;
import com.tordaro.blue.database.ElectrodeDAO;
import com.tordaro.blue.database.ElectrodeDTO;
import com.tordaro.blue.database.LogSessionDAO;
import com.tordaro.blue.database.LogSessionDTO;
import com.tordaro.blue.dialog.HelpDialog;
import com.tordaro.blue.dialog.ManualTemperatureCalibrationDialog;
import com.tordaro.blue.preferences.GlobalPreferences;
import com.tordaro.blue.util.CustomDTOCreator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Opens each screen from the intent its caller builds, with one cap (simulator type) bound
 * through BTCommsService.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * The Robolectric application, used as the context for intents, views and string lookups.
     */
    private Application app;
    /**
     * Database id of the cap saved in setUp; screens receive it as a Long under the cap extra.
     */
    private Long capId;

    @Before
    public void setUp() throws Exception {
        AppHost.resetSingletons();
        TordaroApplication.setAlarmActivityAsGone();
        app = RuntimeEnvironment.getApplication();

        // The cap is saved through BTCapDAO together with its BTCapDTO; save fills cap.id, which
        // the next lines read.
        CapDTO cap = new CapDTO();
        cap.displayName = "Cap A";
        cap.type = 1;
        BTCapDTO btCap = new BTCapDTO();
        btCap.macAddress = "de:ad:be:ef:ee:01";
        btCap.cap = cap;
        assertTrue(BTCapDAO.getInstance().save(btCap));
        capId = cap.id;

        // The service is created directly and its binder registered with the shadow application,
        // so a bindService for that component connects to this instance.
        BTCommsService service = Robolectric.setupService(BTCommsService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BTCommsService.class), service.onBind(new Intent()));
        final BTServiceHelper helper = BTServiceHelper.getInstance();
        // the screens show units and dates once the global preferences are read
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // All three must hold before any screen opens: the screens look the cap up through
                // the helper, and they need the preferences for units and dates.
                return helper.isServiceConnected() && helper.getCap(capId, false) != null
                        && GlobalPreferences.getInstance().isReady();
            }
        });
    }

    /**
     * Polls up to 300 times, idling the main looper and sleeping 10 ms each time, so the condition
     * gets about 3 seconds; the final call is asserted, so a condition that never holds fails the
     * test instead of falling through.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("condition not met in time", condition.call());
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() runs the activity through create, start, resume and visible; the extra idle then
        // runs messages the screen posted while starting.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * Every cap screen in these tests is addressed by this one extra carrying the Long cap id.
     */
    private Intent capIntent(Class<?> screen) {
        return new Intent(app, screen).putExtra(".extra_cap_mac", capId);
    }

    @Test
    public void capDetailShowsTheTabsOfTheCapsElectrode() {
        // MainActivity.setCurrentCap: the Long cap id under ".extra_cap_mac"
        CapDetailActivity activity = open(CapDetailActivity.class, capIntent(CapDetailActivity.class));
        ViewPager pager = (ViewPager) activity.findViewById(R.id.screen_cap_pager);
        // The page count follows the cap's electrode; with none set in setUp it is 6.
        assertEquals(6, pager.getAdapter().getCount()); // no electrode: meter .. alarms
        assertEquals("Cap A", ((TextView) activity.findViewById(R.id.screen_toolbar_title)).getText().toString());
        // Moving to index 2 and then back to 0 checks that both calls move the pager in both
        // directions.
        activity.setCurrentFragment(2);
        assertEquals(2, pager.getCurrentItem());
        activity.changeScreen(0);
        assertEquals(0, pager.getCurrentItem());
        // drawer HELP item
        activity.showHelpDialog();
        // Showing the dialog goes through a fragment transaction that commits only when the looper
        // runs, so the lookup by tag needs the idle first.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getFragmentManager().findFragmentByTag("com.tordaro.blue.DIALOG_HELP") instanceof HelpDialog);
    }

    @Test
    public void historyScreensHostTheirFragments() throws Exception {
        // an electrode chosen for the cap (request 10 from LiveMeterFragment's inventory picker)
        final ElectrodeDTO electrode = CustomDTOCreator.createElectrode(app);
        electrode.specification.ionType = "pH";
        // Saving gives the electrode its id, which the first wait below compares with the cap's
        // stored electrode.
        assertTrue(ElectrodeDAO.getInstance().save(electrode));
        ActivityController<CapDetailActivity> capDetail =
                Robolectric.buildActivity(CapDetailActivity.class, capIntent(CapDetailActivity.class)).setup();
        // Replays the inventory picker's answer: request code 10, result code 1 and the electrode
        // under the object extra, the same shape of result the calibrant picker test checks.
        capDetail.get().onActivityResult(10, 1, new Intent().putExtra("com.tordaro.blue.extra_object", electrode));
        // saved with the cap; the service's caps are then read back from the database
        final Long electrodeId = electrode.id;
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The DAO cache is flushed on each poll so CapDAO reads the row from the database,
                // not a cached CapDTO.
                DataAccessObject.DataAccessObjectCache.getInstance().flush();
                ElectrodeDTO saved = CapDAO.getInstance().get(capId).electrode;
                return saved != null && electrodeId.equals(saved.id);
            }
        });
        // The cap screen is torn down and its teardown messages run before the history screens
        // open.
        capDetail.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // The helper's in-memory cap existed before the electrode was saved, so it is refreshed
        // and then polled until its DTO carries an electrode.
        BTServiceHelper.getInstance().refreshCaps(capId);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return BTServiceHelper.getInstance().getCap(capId, false).getDTO().electrode != null;
            }
        });

        // Each history screen must have added its fragment under a fixed tag by the time open()
        // returns.
        assertNotNull(open(CalibrationHistoryActivity.class, capIntent(CalibrationHistoryActivity.class))
                .getFragmentManager().findFragmentByTag("CalibrationHistoryFragment"));
        assertNotNull(open(JobListActivity.class, capIntent(JobListActivity.class))
                .getFragmentManager().findFragmentByTag("JobListFragment"));
        assertNotNull(open(LogHistoryListActivity.class, capIntent(LogHistoryListActivity.class))
                .getFragmentManager().findFragmentByTag("LogHistoryListFragment"));
        // LogHistoryListFragment row: a past session of the cap
        LogSessionDTO session = new LogSessionDTO();
        // The session is tied to this cap and the saved electrode, and marked both started and
        // completed.
        session.capId = capId;
        session.electrodeId = electrode.id;
        session.csvName = "past_session";
        session.sessionId = 1;
        session.started = true;
        session.completed = true;
        session.periodBetweenLogs = 60;
        // Starts 3600000 ms (one hour) before now and stops now, so the session lies wholly in the
        // past.
        session.startDateTime = new Date(System.currentTimeMillis() - 3600000L);
        session.stopDateTime = new Date();
        // Saving fills session.id, which is passed as the log session extra to pick the session to
        // show.
        assertTrue(LogSessionDAO.getInstance().save(session));
        assertNotNull(open(LogHistoryActivity.class, capIntent(LogHistoryActivity.class)
                .putExtra("com.tordaro.blue.EXTRA_LOG_SESSION_ID", session.id))
                .getFragmentManager().findFragmentByTag("LogFragment"));
    }

    @Test
    public void calibrantPickerReturnsTheChosenItem() throws Exception {
        final BufferDTO buffer = CustomDTOCreator.createBuffer(app);
        // The buffer must be in the database before the list opens, because the list is expected
        // to show it as the only group's only item.
        assertTrue(BufferDAO.getInstance().save(buffer));

        // CalibrantListAdapter.createAddCalibrantIntent
        Intent intent = new Intent(app, InventoryListActivity.class)
                .setAction("com.tordaro.blue.ACTION_GET_CALIBRANT")
                .putExtra("com.tordaro.blue.service.StartupService.extra_inventory_filter", new String[]{"Buffers"})
                .putExtra(".EXTRA_TITLE", "Choose a buffer")
                .putExtra("com.tordaro.blue.EXTRA_FLAG_FINISH_ACTIVITY_ON_ITEM_SELECTED", true)
                .putExtra(".EXTRA_REQUEST_CODE", 11);
        // Opened with the calibrant action, a Buffers filter, a title, finish-on-select and
        // request code 11.
        final InventoryListActivity activity = open(InventoryListActivity.class, intent);
        assertEquals("Choose a buffer", ((TextView) activity.findViewById(R.id.screen_toolbar_title)).getText().toString());

        final ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.screen_inventory_list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The adapter is filled after the screen loads its items, so the group count is
                // polled until the one group appears.
                return list.getExpandableListAdapter().getGroupCount() == 1;
            }
        });
        // Expanding first makes flat position 1 the group's first child; with the group collapsed
        // only position 0 would exist.
        list.expandGroup(0);
        list.performItemClick(null, 1, 0); // row 1: the first child of the open group

        assertTrue(activity.isFinishing());
        // Choosing an item finishes the screen with result code 1 and the chosen BufferDTO under
        // the object extra, compared here by id.
        assertEquals(1, shadowOf(activity).getResultCode());
        BufferDTO chosen = (BufferDTO) shadowOf(activity).getResultIntent().getSerializableExtra("com.tordaro.blue.extra_object");
        assertEquals(buffer.id, chosen.id);
    }

    @Test
    public void electrodePickerAndInventoryOpen() throws Exception {
        // LiveMeterFragment.handleElectrodeStatusButtonClick
        Intent picker = capIntent(InventoryListActivity.class)
                .putExtra("com.tordaro.blue.service.StartupService.extra_inventory_filter", new String[]{"Electrodes"})
                .putExtra("com.tordaro.blue.EXTRA_FLAG_FINISH_ACTIVITY_ON_ITEM_SELECTED", true)
                .putExtra(".EXTRA_REQUEST_CODE", 10)
                .putExtra(".EXTRA_TITLE", "Choose or add an electrode");
        // With nothing chosen, the electrode picker must stay open.
        assertFalse(open(InventoryListActivity.class, picker).isFinishing());
        // TordaroDrawerAdapter: browsing, no extras; a second cap is found but not named yet
        CapDTO unnamed = new CapDTO();
        unnamed.type = 1;
        // A second cap with no name and no Bluetooth record; the inventory must still list it.
        assertTrue(CapDAO.getInstance().save(unnamed));
        // Opened with no extras: no filter, no title and no finish-on-select.
        InventoryListActivity inventory = open(InventoryListActivity.class, new Intent(app, InventoryListActivity.class));
        assertFalse(inventory.isFinishing());
        final ExpandableListView list = (ExpandableListView) inventory.findViewById(R.id.screen_inventory_list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getExpandableListAdapter().getGroupCount() == 1;
            }
        });
        // Two children: the named cap from setUp and the unnamed one saved above.
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0)); // the caps
    }

    @Test
    public void inventoryItemHostsTheFragmentOfItsItem() {
        // CustomInventoryItemDialog.handleCreateButtonClick
        Intent intent = new Intent(app, InventoryItemActivity.class)
                .putExtra("com.tordaro.blue.EXTRA_FLAG_NEW_PRODUCT", true)
                .putExtra("EXTRA_ION_TYPE", "pH")
                .putExtra("com.tordaro.blue.extra_object", CustomDTOCreator.createBuffer(app));
        ActivityController<InventoryItemActivity> controller = Robolectric.buildActivity(InventoryItemActivity.class, intent);
        // Set on the controller's activity before setup(), so the calling activity is already in
        // place when onCreate runs.
        shadowOf(controller.get()).setCallingActivity(new ComponentName(app, InventoryListActivity.class)); // started for a result
        InventoryItemActivity activity = controller.setup().get();
        // The buffer passed as the object must select BufferItemFragment under the
        // InventoryItemFragment tag.
        assertTrue(activity.getFragmentManager().findFragmentByTag("InventoryItemFragment")
                instanceof com.tordaro.blue.fragment.BufferItemFragment);
    }

    @Test
    public void manualTemperatureOfJustAMinusSignIsRefused() {
        // Collects every temperature the dialog hands to its callback; for input that is only "-"
        // it must stay empty.
        final List<Double> set = new ArrayList<>();
        ManualTemperatureCalibrationDialog dialog = ManualTemperatureCalibrationDialog.newInstance(
                new ManualTemperatureCalibrationDialog.ManualTemperatureCallback() {
                    public void setTemperatureOfCap(boolean continueToNextStep, Double temperature, boolean isFahrenheit) {
                        set.add(temperature);
                    }

                    public void cancelManualTemperature() {
                    }

                    public void setDialogListeners(Bundle dialogRetention) {
                    }

                    public void onSaveInstanceState(Bundle outState) {
                    }
                }, "calibration");
        // JobListActivity serves only as a host with a fragment manager; the idle commits the show
        // transaction so getDialog() is not null.
        dialog.show(open(JobListActivity.class, capIntent(JobListActivity.class)).getFragmentManager(), "manual");
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) dialog.getDialog().findViewById(R.id.etProperty)).setText("-");
        dialog.getDialog().findViewById(R.id.btnAction).performClick();
        // No value reaches the callback, and the refusal is reported as the invalid-temperature
        // toast.
        assertTrue(set.isEmpty());
        assertEquals(app.getString(R.string.error_invalid_temperature), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alarmRingerShowsTheAlarmAndDismissesIt() throws Exception {
        // the device's default alarm sound, which Alarm plays and dismiss() stops
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The helper's live Cap for the cap from setUp; the alarm set on it here is read back
        // through it after dismissal.
        final com.tordaro.blue.Cap cap = BTServiceHelper.getInstance().getCap(capId, false);
        AlarmDTO alarm = new AlarmDTO();
        // An active, already triggered temperature alarm whose rule is "greater than 33.5", with a
        // triggered reading of 35.0.
        alarm.type = Alarm.TYPE_TEMPERATURE;
        alarm.operator = Alarm.OPERATOR_GREATER;
        alarm.threshold = 33.5; // 92.3 °F, not 92.30000000000001
        alarm.triggeredReading = 35.0;
        alarm.active = true;
        alarm.triggered = true;
        // The alarm list is polled until the cap reports it, before the ringer screen opens.
        cap.setAlarms(Collections.singletonList(alarm));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !cap.getAlarms().isEmpty();
            }
        });

        // Alarm.playAlarm
        TordaroApplication.setAlarmActivityAsVisible();
        // With Fahrenheit selected the rule shows 33.5 × 9/5 + 32 = 60.3 + 32 = 92.3, so the check
        // on the end of the text covers both the conversion and its rounding.
        GlobalPreferences.getInstance().getPreference(GlobalPreferences.PREF_KEY_TEMPERATURE_IS_FAHRENHEIT).setValue(true);
        // The intent carries the alarm object and the cap id; the screen shows the cap's name and
        // the alarm's rule from them.
        Intent intent = new Intent(app, AlarmRingerActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("com.tordaro.blue.extra_object", alarm)
                .putExtra(".extra_cap_mac", capId);
        ActivityController<AlarmRingerActivity> controller = Robolectric.buildActivity(AlarmRingerActivity.class, intent).setup();
        AlarmRingerActivity activity = controller.get();
        assertEquals("Cap A", ((TextView) activity.findViewById(R.id.screen_alarm_cap_name)).getText().toString());
        // the threshold is stored in °C and shown in the selected unit
        assertTrue(((TextView) activity.findViewById(R.id.screen_alarm_rule)).getText().toString().endsWith(" 92.3"));

        // Dismissing must finish the screen and make the stored alarm inactive, read back through
        // the cap by the alarm's id.
        activity.findViewById(R.id.screen_btn_alarm_dismiss).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(cap.getAlarm(alarm.id).getDTO().active);
        // The visibility flag set above is checked only after the full teardown.
        controller.pause().stop().destroy();
        assertFalse(TordaroApplication.isAlarmActivityVisible());
    }
}
