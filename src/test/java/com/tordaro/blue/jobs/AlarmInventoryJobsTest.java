/*
 * Drives the whole app through AppHost, from its screens to a mail relay that writes into a
 * temporary outbox folder: an alarm rings, notifies and sends an e-mail; buffers are added from
 * the catalogue, edited and retired; items about to expire are notified at start-up. Robolectric
 * does not start activities by itself, so the tests take each started intent with started(), build
 * that activity from it, and hand the item screen's result back to its caller with receiveResult.
 * itemScreen marks the item screen as started for a result by the inventory list. findBuffer
 * depends on the buffers seeded when the main activity first starts. Each test stops the host in a
 * finally block.
 */
package com.tordaro.blue.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.support.v7.widget.RecyclerView;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import com.tordaro.blue.Alarm;
import com.tordaro.blue.AppHost;
import com.tordaro.blue.Cap;
import com.tordaro.blue.R;
import com.tordaro.blue.TordaroApplication;
import com.tordaro.blue.TordaroDrawerAdapter;
import com.tordaro.blue.activities.AlarmRingerActivity;
import com.tordaro.blue.activities.CapDetailActivity;
import com.tordaro.blue.activities.InventoryItemActivity;
import com.tordaro.blue.activities.InventoryListActivity;
import com.tordaro.blue.activities.MainActivity;
import com.tordaro.blue.activities.ShoppingBasketActivity;
import com.tordaro.blue.database.AlarmDAO;
import com.tordaro.blue.database.AlarmDTO;
import com.tordaro.blue.database.BufferDAO;
import com.tordaro.blue.database.BufferDTO;
import com.tordaro.blue.database.BufferSpecificationDTO;
import com.tordaro.blue.database.CalibrationDAO;
import com.tordaro.blue.database.CalibrationDTO;
import com.tordaro.blue.database.CalibrationPointDTO;
import com.tordaro.blue.database.CapDAO;
import com.tordaro.blue.database.CapDTO;
import com.tordaro.blue.database.DataAccessObject;
import com.tordaro.blue.database.ElectrodeDAO;
import com.tordaro.blue.database.ElectrodeDTO;
import com.tordaro.blue.database.ElectrodeSpecificationDAO;
import com.tordaro.blue.database.StandardDAO;
import com.tordaro.blue.database.StandardDTO;
import com.tordaro.blue.database.StandardInstanceDAO;
import com.tordaro.blue.database.StandardInstanceDTO;
import com.tordaro.blue.database.StandardSpecificationDAO;
import com.tordaro.blue.database.ZeroSolutionDAO;
import com.tordaro.blue.database.ZeroSolutionDTO;
import com.tordaro.blue.fragment.BufferItemFragment;
import com.tordaro.blue.util.CustomDTOCreator;
import com.tordaro.blue.util.SmartFragmentStatePagerAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.function.Predicate;

/**
 * Jobs J11 (an alarm set on the Alarms tab rings, notifies and e-mails), J12 (the inventory: add
 * from the catalogue with its CofA, edit, retire) and J19 (the expiry notification at start-up).
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmInventoryJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void alarmSetOnTheAlarmsTabRingsNotifiesAndEmailsWhenTheReadingCrossesIt() throws Exception {
        TordaroApplication.setAlarmActivityAsGone();
        File outbox = tmp.newFolder("outbox");
        // The relay writes each message it accepts into this folder, which the alarm test reads
        // back.
        AppHost host = new AppHost().withServer(outbox);
        try {
            // Robolectric has no default alarm sound; Alarm plays it
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
            MainActivity main = host.startMainActivity();
            // pH alarms need a calibrated electrode; 0 mV is then pH 7
            final Cap cap = calibrate(host, host.putElectrodeOnCap(host.bringCapIntoRange(0, 25, 90), "1146001"));
            GridView grid = (GridView) main.findViewById(R.id.grid_probes);
            // The probe grid fills in asynchronously, so the test waits for the one tile before
            // clicking it.
            host.waitFor(() -> grid.getChildCount() == 1);
            grid.getChildAt(0).performClick();
            // The tile's click only records an intent, so the detail screen is built from the
            // first matching intent, and any other started intents are dropped.
            CapDetailActivity detail = Robolectric.buildActivity(CapDetailActivity.class, started(host, i -> i.getComponent() != null
                    && i.getComponent().getClassName().equals(CapDetailActivity.class.getName()))).setup().get();
            ViewPager pager = (ViewPager) detail.findViewById(R.id.screen_cap_pager);
            pager.setCurrentItem(5); // the Alarms tab
            // Gives the pager time to create the Alarms fragment before its list is read.
            host.run(500);
            RecyclerView list = (RecyclerView) ((SmartFragmentStatePagerAdapter) pager.getAdapter()).getCurrentFragment()
                    .getView().findViewById(R.id.list_objects);
            list.getChildAt(0).performClick(); // the "add alarm" row
            // The list has only the add row until the new alarm appears as a second row.
            host.waitFor(() -> list.getChildCount() == 2);
            assertFalse(cap.isAlarmed()); // a new alarm starts inactive
            View row = list.getChildAt(1);
            Spinner operator = (Spinner) row.findViewById(R.id.spinnerOperator);
            // The touch reaches the spinner before its selection changes, as a person's tap would.
            operator.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            operator.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
            // Selects the spinner position at which getOperators lists the greater-than operator.
            operator.setSelection(Alarm.getOperators().indexOf(Alarm.OPERATOR_GREATER));
            ((EditText) row.findViewById(R.id.etThreshold)).setText("9.0");
            ((EditText) row.findViewById(R.id.etThreshold)).setText(""); // cleared: the threshold stays
            // Ticking the e-mail box comes before the address is typed in, and the alarm is
            // enabled last.
            row.findViewById(R.id.chkEmail).performClick();
            ((EditText) row.findViewById(R.id.etEmail)).setText("lab@example.com");
            row.findViewById(R.id.btnEnabled).performClick();
            host.run(500);
            // This is the only alarm in the database, so the first row is the one just set up.
            AlarmDTO saved = AlarmDAO.getInstance().getAll().get(0);
            assertEquals(Alarm.OPERATOR_GREATER, saved.operator);
            assertEquals(9.0, saved.threshold, 0);
            assertTrue(saved.active && saved.sendEmail && cap.isAlarmed());

            // The calibration gives 177.48 mV over 7.00 - 4.01 = 2.99 pH, which is about 59.36 mV
            // per pH. -180 mV is then about 3.03 pH above 7, or pH 10.03, which is over the
            // threshold of 9.0.
            cap.getTestTransport().setMillivolts(-180); // about pH 10
            NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
            // Notification, ringer and e-mail all come from background work, so the test waits for
            // the first notification.
            host.waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
            Intent ringer = started(host, i -> i.getComponent() != null
                    && i.getComponent().getClassName().equals(AlarmRingerActivity.class.getName()));
            // The ringer intent must carry FLAG_ACTIVITY_NEW_TASK.
            assertTrue((ringer.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
            Notification notification = shadowOf(notifications).getAllNotifications().get(0);
            assertTrue(shadowOf(notification).getContentTitle().toString().endsWith("ALARM"));
            // The request code equals the alarm's row id, so each alarm's pending intent is kept
            // apart from the others.
            assertEquals(saved.id.intValue(), shadowOf(notification.contentIntent).getRequestCode()); // each alarm opens its own
            // the relay wrote the message and answered 200, so no more e-mails are due
            host.waitFor(() -> outbox.list().length > 0 && !AlarmDAO.getInstance().refresh(saved).awaitingSendEmail);
            String mail = new String(Files.readAllBytes(outbox.listFiles()[0].toPath()), "UTF-8");
            // The message starts with the recipient header, and its body shows the operator in
            // capitals beside the threshold.
            assertTrue(mail, mail.startsWith("To: lab@example.com\n"));
            assertTrue(mail, mail.contains("<strong>GREATER THAN</strong> <strong>9.0</strong>"));

            // back under the threshold, the reading leaves the alarm colour, also after a cap
            // refresh has rebuilt the alarm objects
            assertTrue(cap.isValueAlarmTriggered());
            final Alarm before = cap.getAlarms().get(0);
            // Waits until the cap's alarm list no longer holds the old Alarm object, which proves
            // a refresh has rebuilt the alarms.
            host.refreshCap(cap.getDTO().id, c -> !c.getAlarms().contains(before));
            // 0 mV is pH 7 under this calibration, below the threshold of 9.0.
            cap.getTestTransport().setMillivolts(0);
            host.waitFor(() -> !cap.isValueAlarmTriggered());
        } finally {
            // Stopping in the finally block shuts the host down even when an assertion has failed.
            host.stop();
        }
    }

    @Test
    public void bufferAddedFromTheCatalogueWithItsCofA() throws Exception {
        AppHost host = new AppHost().withServer(tmp.newFolder("outbox"));
        try {
            InventoryListActivity inventory = openInventory(host);
            ExpandableListView list = (ExpandableListView) inventory.findViewById(R.id.screen_inventory_list);
            // The add button lists catalogue specifications in the same expandable list.
            // clickChild returns false until part 1144885 is shown, so waitFor keeps polling it.
            inventory.findViewById(R.id.screen_btn_inventory_add).performClick();
            host.waitFor(() -> clickChild(list, o -> o instanceof BufferSpecificationDTO
                    && "1144885".equals(((BufferSpecificationDTO) o).core.partNumber)));
            // The inventory started the item screen for a result, so its intent is taken from the
            // for-result queue.
            Intent request = shadowOf(inventory).getNextStartedActivityForResult().intent;
            InventoryItemActivity item = itemScreen(request);
            View form = item.getFragmentManager().findFragmentByTag("InventoryItemFragment").getView();
            EditText batch = (EditText) form.findViewById(R.id.etBatchNumber);
            batch.setText("B421");
            batch.getText().delete(3, 4); // a backspace leaves "B42"
            // Before any download, the CofA button offers to open the certificate.
            assertEquals(item.getString(R.string.label_tap_here_to_view), ((Button) form.findViewById(R.id.btnCofA)).getText().toString());

            // with no PDF viewer the user is sent to install one, and the spinner goes
            form.findViewById(R.id.btnCofA).performClick();
            // With no activity able to view a PDF, the button sends a view intent with the market
            // scheme, and the progress indicator is hidden again.
            assertEquals("market", started(host, i -> Intent.ACTION_VIEW.equals(i.getAction())).getData().getScheme());
            assertEquals(View.INVISIBLE, form.findViewById(R.id.progCofA).getVisibility());

            // a PDF viewer is installed, so the CofA is downloaded and shown
            ComponentName viewer = new ComponentName("org.example.pdf", "org.example.pdf.ViewerActivity");
            ShadowPackageManager packages = shadowOf(host.app.getPackageManager());
            // The viewer is registered with a filter for ACTION_VIEW, the DEFAULT category and the
            // PDF MIME type, so that a PDF view intent resolves to it.
            packages.addActivityIfNotPresent(viewer);
            IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
            pdf.addCategory(Intent.CATEGORY_DEFAULT);
            pdf.addDataType("application/pdf");
            packages.addIntentFilterForActivity(viewer, pdf);
            form.findViewById(R.id.btnCofA).performClick();
            Intent view = started(host, i -> Intent.ACTION_VIEW.equals(i.getAction()));
            assertEquals("application/pdf", view.getType());
            File file = new File(view.getData().getPath());
            // The certificate is written under the external cache directory before it is handed to
            // the viewer.
            assertTrue(file.getPath().startsWith(host.app.getExternalCacheDir().getPath()));
            // The file holds the part number next to the batch as edited, so the download used the
            // batch text as it stood after the backspace.
            assertTrue(new String(Files.readAllBytes(file.toPath()), "US-ASCII").contains("1144885 B42"));

            form.findViewById(R.id.btnAction).performClick();
            assertTrue(item.isFinishing());
            // Robolectric does not deliver results between activities, so the item screen's result
            // code and intent are handed to the inventory by hand.
            shadowOf(inventory).receiveResult(request, shadowOf(item).getResultCode(), shadowOf(item).getResultIntent());
            // findBuffer throws an AssertionError if no saved buffer has the batch.
            BufferDTO added = findBuffer(b -> "B42".equals(b.batchNumber));
            assertEquals("1144885", added.specification.core.partNumber);
            // The list reloads asynchronously, so the test polls until the new buffer's row
            // appears.
            host.waitFor(() -> contains(list, added.id)); // back on the stock list
        } finally {
            host.stop();
        }
    }

    @Test
    public void inventoryItemEditedAndRetired() throws Exception {
        AppHost host = new AppHost().withServer(tmp.newFolder("outbox"));
        try {
            InventoryListActivity inventory = openInventory(host);
            ExpandableListView list = (ExpandableListView) inventory.findViewById(R.id.screen_inventory_list);
            final BufferDTO buffer = findBuffer(b -> "1144955".equals(b.specification.core.partNumber)); // seeded pH 7.00
            // The row is picked by id, so the edit applies to the seeded buffer.
            host.waitFor(() -> clickChild(list, o -> o instanceof BufferDTO && ((BufferDTO) o).id.equals(buffer.id)));
            Intent request = shadowOf(inventory).getNextStartedActivityForResult().intent;
            InventoryItemActivity item = itemScreen(request);
            View form = item.getFragmentManager().findFragmentByTag("InventoryItemFragment").getView();
            ((EditText) form.findViewById(R.id.etDisplayName)).setText("Bench buffer");
            form.findViewById(R.id.btnProductExpiry).performClick(); // a new expiry date from the calendar
            host.run(300);
            // The date picker comes up as a dialog fragment under a fixed tag after the expiry
            // button is clicked.
            Dialog calendar = ((DialogFragment) item.getFragmentManager().findFragmentByTag("com.tordaro.blue.DIALOG_CALENDAR")).getDialog();
            // A date two years ahead keeps the chosen expiry in the future whenever the test runs.
            int year = Calendar.getInstance().get(Calendar.YEAR) + 2;
            ((DatePicker) calendar.findViewById(R.id.datePicker)).updateDate(year, Calendar.MARCH, 15);
            calendar.findViewById(R.id.btnAction).performClick();
            form.findViewById(R.id.btnAction).performClick();
            shadowOf(inventory).receiveResult(request, shadowOf(item).getResultCode(), shadowOf(item).getResultIntent());
            // refresh reads the buffer back from the database, so the check sees what the item
            // screen saved.
            BufferDTO edited = BufferDAO.getInstance().refresh(buffer);
            assertEquals("Bench buffer", edited.displayName);
            Calendar expiry = Calendar.getInstance();
            expiry.setTime(edited.expiry);
            assertEquals(year, expiry.get(Calendar.YEAR));
            assertEquals(Calendar.MARCH, expiry.get(Calendar.MONTH));

            // Finding the row by its new display name also shows that the list has picked up the
            // edit.
            host.waitFor(() -> clickChild(list, o -> o instanceof BufferDTO && "Bench buffer".equals(((BufferDTO) o).displayName)));
            request = shadowOf(inventory).getNextStartedActivityForResult().intent;
            item = itemScreen(request);
            item.getFragmentManager().findFragmentByTag("InventoryItemFragment").getView().findViewById(R.id.btnRetire).performClick();
            host.run(300);
            // Retiring asks for confirmation in a dialog, and only its action button retires the
            // item.
            DialogFragment retire = (DialogFragment) item.getFragmentManager().findFragmentByTag("com.tordaro.blue.DIALOG_RETIRE_PRODUCT");
            retire.getDialog().findViewById(R.id.btnAction).performClick();
            assertTrue(item.isFinishing());
            shadowOf(inventory).receiveResult(request, shadowOf(item).getResultCode(), shadowOf(item).getResultIntent());
            BufferDTO retired = BufferDAO.getInstance().refresh(buffer);
            assertTrue(retired.deleted);
            // A retired buffer stays in the database, flagged as deleted and renamed with a
            // retired prefix.
            assertEquals("(RETIRED) Bench buffer", retired.displayName);
            host.run(500);
            // After the list reloads, the retired buffer is no longer shown.
            assertFalse(contains(list, buffer.id));

            // a zero solution is retired from its screen too
            ZeroSolutionDTO zero = CustomDTOCreator.createZeroSolution(host.app);
            assertTrue(ZeroSolutionDAO.getInstance().save(zero));
            // The item screen is started straight from an intent that carries the saved zero
            // solution, without going through the list.
            item = itemScreen(new Intent(host.app, InventoryItemActivity.class).putExtra("com.tordaro.blue.extra_object", zero));
            item.getFragmentManager().findFragmentByTag("InventoryItemFragment").getView().findViewById(R.id.btnRetire).performClick();
            host.run(300);
            ((DialogFragment) item.getFragmentManager().findFragmentByTag("com.tordaro.blue.DIALOG_RETIRE_PRODUCT")).getDialog().findViewById(R.id.btnAction).performClick();
            assertTrue(item.isFinishing());
            // The shared DAO cache is flushed first, so the deleted flag is checked as read back
            // after the retire.
            DataAccessObject.DataAccessObjectCache.getInstance().flush();
            assertTrue(ZeroSolutionDAO.getInstance().get(zero.id).deleted);

            // a catalogue standard in ppm keeps its units when it is saved
            StandardDTO standard = CustomDTOCreator.createStandard(host.app);
            // The standard's specification is replaced by the catalogue entry for this part number
            // before it is saved.
            standard.specification = StandardSpecificationDAO.getInstance().findByPartNumber("1148001");
            assertTrue(StandardDAO.getInstance().save(standard));
            item = itemScreen(new Intent(host.app, InventoryItemActivity.class).putExtra("com.tordaro.blue.extra_object", standard));
            host.run(300);
            item.getFragmentManager().findFragmentByTag("InventoryItemFragment").getView().findViewById(R.id.btnAction).performClick();
            // Saving from the item screen returns the standard in the result intent, and its
            // specification must still have ppm units.
            assertEquals("ppm", ((StandardDTO) shadowOf(item).getResultIntent().getSerializableExtra("com.tordaro.blue.extra_object")).specification.units);
        } finally {
            host.stop();
        }
    }

    @Test
    public void itemExpiringWithinAWeekIsNotifiedAtStartUp() throws Exception {
        AppHost host = new AppHost().withServer(tmp.newFolder("outbox"));
        try {
            host.startMainActivity(); // the first start downloads the catalogue and seeds the buffers
            // No expiry notification is expected from the first start.
            host.run(1000);
            NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
            assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
            // an electrode and a buffer of the same row id both expire within the week
            Date soon = new Date(System.currentTimeMillis() + 3 * 24 * 3600 * 1000L + 3600 * 1000L);
            ElectrodeDTO electrode = new ElectrodeDTO();
            electrode.specification = ElectrodeSpecificationDAO.getInstance().findByPartNumber("1146001");
            electrode.displayName = "Bench pH";
            electrode.birth = new Date();
            electrode.expiry = soon;
            assertTrue(ElectrodeDAO.getInstance().save(electrode));
            // save gave the electrode its id, and the buffer chosen has the same id, so the
            // notifications must tell the two items apart by kind as well as by id.
            BufferDTO buffer = findBuffer(b -> b.id.equals(electrode.id));
            buffer.expiry = soon;
            assertTrue(BufferDAO.getInstance().save(buffer));
            // a dilution made today expires tomorrow; a retired one is not notified
            StandardDTO standard = CustomDTOCreator.createStandard(host.app);
            assertTrue(StandardDAO.getInstance().save(standard));
            StandardInstanceDTO dilution = CustomDTOCreator.createDilution(host.app, standard);
            assertTrue(StandardInstanceDAO.getInstance().save(dilution));
            StandardInstanceDTO retired = CustomDTOCreator.createDilution(host.app, standard);
            retired.deleted = true;
            // The retired dilution is saved as well, so the count below shows that it is left out.
            assertTrue(StandardInstanceDAO.getInstance().save(retired));

            host.startMainActivity(); // the next start checks the expiry dates
            // Three notifications are expected: the electrode, the buffer and today's dilution.
            host.waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 3);
            // Extra time lets any late notification arrive, so the count of three is confirmed
            // rather than passed on the way up.
            host.run(500);
            assertEquals(3, shadowOf(notifications).getAllNotifications().size());
            Intent open = null;
            for (Notification notification : shadowOf(notifications).getAllNotifications()) {
                // Of the intents saved in the pending intent, the last is the one that opens the
                // item.
                Intent opens = last(shadowOf(notification.contentIntent).getSavedIntents());
                Object item = opens.getSerializableExtra("com.tordaro.blue.extra_object");
                // The buffer's notification is found by its display name. Only that notification
                // is checked for a Re-order action leading to the shopping basket.
                if (shadowOf(notification).getContentText().toString().contains(buffer.displayName)) {
                    assertEquals(buffer.id, ((BufferDTO) item).id);
                    assertEquals("Re-order", notification.actions[0].title.toString());
                    Intent reorder = last(shadowOf(notification.actions[0].actionIntent).getSavedIntents());
                    assertEquals(ShoppingBasketActivity.class.getName(), reorder.getComponent().getClassName());
                    open = opens;
                } else if (item instanceof StandardInstanceDTO) {
                    assertEquals(dilution.id, ((StandardInstanceDTO) item).id);
                } else {
                    assertEquals(electrode.id, ((ElectrodeDTO) item).id);
                }
            }

            // opened from the notification, the edited item is saved
            InventoryItemActivity opened = Robolectric.buildActivity(InventoryItemActivity.class, open).setup().get();
            Intent edit = shadowOf(opened).getNextStartedActivityForResult().intent;
            InventoryItemActivity item = itemScreen(edit);
            Fragment fragment = item.getFragmentManager().findFragmentByTag("InventoryItemFragment");
            // For a buffer, the item screen shows the buffer form.
            assertTrue(fragment instanceof BufferItemFragment);
            ((EditText) fragment.getView().findViewById(R.id.etDisplayName)).setText("Renewed buffer");
            fragment.getView().findViewById(R.id.btnAction).performClick();
            shadowOf(opened).receiveResult(edit, shadowOf(item).getResultCode(), shadowOf(item).getResultIntent());
            // Once the edited item's result is handed back, the screen opened from the
            // notification finishes.
            assertTrue(opened.isFinishing());
            assertEquals("Renewed buffer", BufferDAO.getInstance().refresh(buffer).displayName);
        } finally {
            host.stop();
        }
    }

    /** A completed two-buffer calibration (pH 7.00 at 0 mV, pH 4.01 at +177.5 mV), saved as CalibrationFragment saves one. */
    private static Cap calibrate(AppHost host, Cap cap) throws Exception {
        // a refresh in flight swaps the cap's DTO at any time, so one copy is read and saved
        CapDTO capDTO = CapDAO.getInstance().refresh(cap.getDTO());
        CalibrationDTO calibration = new CalibrationDTO();
        calibration.creationDateTime = new Date();
        calibration.completionDateTime = new Date();
        calibration.completed = true;
        calibration.capId = capDTO.id;
        calibration.electrodeId = capDTO.electrode.id;
        // Each pair is a buffer part number and the millivolts read in it. The second point is
        // 177.48 mV, which together with 0 mV sets the slope that the alarm test relies on.
        for (String[] point : new String[][]{{"1144955", "0"}, {"1144885", "177.48"}}) {
            CalibrationPointDTO calibrationPoint = new CalibrationPointDTO();
            calibrationPoint.buffer = findBuffer(b -> point[0].equals(b.specification.core.partNumber));
            calibrationPoint.millivolt = Double.valueOf(point[1]);
            calibrationPoint.temperatureCelsius = 25.0;
            calibrationPoint.calibration = calibration;
            calibration.calibrationPoints.add(calibrationPoint);
        }
        // The calibration is attached to the electrode and saved on its own, then the cap is saved
        // with it.
        capDTO.electrode.calibrations.add(calibration);
        assertTrue(CalibrationDAO.getInstance().save(calibration));
        assertTrue(CapDAO.getInstance().save(capDTO));
        // Waits for a cap refresh that shows the electrode as calibrated, and returns that cap.
        return host.refreshCap(capDTO.id, c -> c.getElectrode().isCalibrated());
    }

    /** The item screen as started for a result by the inventory. */
    private static InventoryItemActivity itemScreen(Intent request) {
        ActivityController<InventoryItemActivity> controller = Robolectric.buildActivity(InventoryItemActivity.class, request);
        // The caller is set on the built activity before setup runs its lifecycle, so it is in
        // place from onCreate on.
        shadowOf(controller.get()).setCallingActivity(new ComponentName(controller.get(), InventoryListActivity.class));
        return controller.setup().get();
    }

    /** Starts the app and opens the inventory from the drawer's INVENTORY item. */
    private static InventoryListActivity openInventory(AppHost host) throws Exception {
        MainActivity main = host.startMainActivity();
        // Lets the first start's catalogue download and buffer seeding settle before the drawer is
        // used.
        host.run(1000);
        ListView drawer = (ListView) main.findViewById(R.id.screen_drawer_list);
        // Every drawer item equal to INVENTORY gets its row view built and clicked, because the
        // loop does not stop at the first match.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (Integer.valueOf(TordaroDrawerAdapter.INVENTORY).equals(drawer.getAdapter().getItem(i))) {
                drawer.getAdapter().getView(i, null, drawer).performClick();
            }
        }
        Intent intent = started(host, i -> i.getComponent() != null
                && i.getComponent().getClassName().equals(InventoryListActivity.class.getName()));
        InventoryListActivity inventory = Robolectric.buildActivity(InventoryListActivity.class, intent).setup().get();
        host.run(500);
        return inventory;
    }

    /** Clicks the first child row matching, expanding its group as a person does; false if none is shown yet. */
    private static boolean clickChild(ExpandableListView list, Predicate<Object> match) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                if (match.test(adapter.getChild(g, c))) {
                    // The group is expanded first, because a child of a collapsed group has no
                    // flat list position.
                    list.expandGroup(g);
                    int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    // Returns what performItemClick returns, which is true only when a click
                    // listener handled the row.
                    return list.performItemClick(null, position, adapter.getChildId(g, c));
                }
            }
        }
        return false;
    }

    /**
     * Only buffer rows are compared, so an item of another kind with the same id never matches.
     */
    private static boolean contains(ExpandableListView list, Long id) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                Object child = adapter.getChild(g, c);
                if (child instanceof BufferDTO && id.equals(((BufferDTO) child).id)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Searches the buffers in the order getAll returns them and takes the first match. It throws
     * instead of returning null, so the callers need no null check.
     */
    private static BufferDTO findBuffer(Predicate<BufferDTO> match) {
        for (BufferDTO buffer : BufferDAO.getInstance().getAll()) {
            if (match.test(buffer)) {
                return buffer;
            }
        }
        throw new AssertionError("no such buffer");
    }

    /** The next activity started (by any component) that matches, skipping the others. */
    private static Intent started(AppHost host, Predicate<Intent> match) throws Exception {
        // A one-element array holds the match, because the lambda cannot assign a local variable.
        final Intent[] found = new Intent[1];
        host.waitFor(() -> {
            Intent next;
            // Non-matching intents are taken off the queue and lost. Once a match is found the
            // loop stops, so later intents stay queued for the next call.
            while (found[0] == null && (next = shadowOf(host.app).getNextStartedActivity()) != null) {
                if (match.test(next)) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static Intent last(Intent[] intents) {
        // An empty array makes this throw an ArrayIndexOutOfBoundsException.
        return intents[intents.length - 1];
    }
}
