package com.tordaro.blue;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.tordaro.blue.accounts.UserManager;
import com.tordaro.blue.activities.MainActivity;
import com.tordaro.blue.bluetooth.BTCommsService;
import com.tordaro.blue.bluetooth.BTServiceHelper;
import com.tordaro.blue.database.CapDAO;
import com.tordaro.blue.database.CapDTO;
import com.tordaro.blue.database.DataAccessObject;
import com.tordaro.blue.database.ElectrodeDAO;
import com.tordaro.blue.database.ElectrodeDTO;
import com.tordaro.blue.database.ElectrodeSpecificationDAO;
import com.tordaro.blue.database.DatabaseHelper;
import com.tordaro.blue.preferences.GlobalPreferences;
import com.tordaro.blue.standin.StandInServer;
import com.tordaro.blue.threads.TestCapSimulator;
import com.tordaro.blue.util.TestAdvertisingPacket;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Predicate;

/**
 * Plays Android for the tests and the start command: it binds BTCommsService, runs the services
 * the app starts, serves the stand-in server, and brings a simulated cap (product type 1, driven
 * by the app's own TestCapSimulator) into range through the Bluetooth LE scanner's callback.
 */
public class AppHost {
    /**
     * Lowercase here; it is uppercased wherever BluetoothAdapter needs it, since that adapter only
     * accepts uppercase addresses.
     */
    public static final String CAP_MAC = "de:ad:be:ef:ee:01";

    public final Application app;
    private StandInServer mServer;

    public AppHost() throws Exception {
        // Reset before anything runs, so the service set up below sees a fresh database and fresh
        // singletons.
        resetSingletons();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // BLE scan results on Android need location services switched on as well as the location
        // permissions.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BTCommsService service = Robolectric.setupService(BTCommsService.class);
        // bindService on BTCommsService hands the app this instance's binder, so the app and the
        // tests share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BTCommsService.class), service.onBind(new Intent()));
    }

    /** Singletons outlive a test in Robolectric's sandbox: each test starts on its own database and service. */
    public static void resetSingletons() throws Exception {
        for (Class<?> c : new Class<?>[]{DatabaseHelper.class, UserManager.class, GlobalPreferences.class, BTServiceHelper.class}) {
            for (Field f : c.getDeclaredFields()) {
                // Only fields whose type is the class itself are cleared, and they must be static,
                // because set(null, ...) on an instance field throws.
                if (f.getType() == c) { f.setAccessible(true); f.set(null, null); }
            }
        }
        // Cached DTOs would otherwise carry rows from the previous test's database into this one.
        DataAccessObject.DataAccessObjectCache.getInstance().flush();
    }

    /** Starts the stand-in server on the port of R.string.network_base_url. */
    public AppHost withServer(File outbox) throws Exception {
        // The base URL must name its port explicitly; Uri.getPort() returns -1 when it does not.
        mServer = new StandInServer(android.net.Uri.parse(app.getString(R.string.network_base_url)).getPort(), new File("stubs/server/data"), outbox);
        mServer.start();
        return this;
    }

    /**
     * Stops the server and switches off every simulated cap, then lets the app's background
     * database work finish, so none of it outlives the test and writes into the next one.
     */
    public void stop() {
        if (mServer != null) {
            mServer.stop();
        }
        // Advertising stops first, so no packets reach the app after the simulators quit.
        TestBTTransport.setAutonomousAdvertisingPackets(false);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Simulators that have not yet made their handler cannot take QUIT and are skipped.
            if (thread instanceof TestCapSimulator && ((TestCapSimulator) thread).getRequestHandler() != null) {
                Handler simulator = ((TestCapSimulator) thread).getRequestHandler();
                simulator.sendMessage(simulator.obtainMessage(TestCapSimulator.QUIT));
            }
        }
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        try {
            // Waits at most 100 × 50 ms = 5 s and then returns, even if tasks are still running.
            for (int i = 0; i < 100 && pool.getActiveCount() > 0; i++) {
                Thread.sleep(50);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see the interrupt.
            Thread.currentThread().interrupt();
        }
    }

    /** TordaroApplication is already up; this starts MainActivity from the launcher intent. */
    public MainActivity startMainActivity() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
        // setup() takes the activity through create, start and resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        runStartedServices();
        return controller.get();
    }

    /** Runs, as Android would, every service the app has started since the last call. */
    @SuppressWarnings("unchecked")
    public void runStartedServices() throws Exception {
        Intent intent;
        // The queue is re-read on every pass, so services started by the services run here are run
        // as well.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(BTCommsService.class.getName())) {
                continue; // bound, not started: Robolectric lists the bind intent here too
            }
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().startCommand(0, 1);
            } else {
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            }
        }
    }

    /**
     * Lets the simulated clock run for millis at about twice real time, so that the simulator's
     * real-time delays stay inside the app's command timeouts.
     */
    public void run(long millis) throws Exception {
        // Each step runs 100 ms of simulated time against 50 ms of real time. Steps round up, so
        // run(150) idles 200 ms.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        runStartedServices();
    }

    public void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after 600 × run(100), about 60 s simulated and 30 s real; the final assert
        // re-checks once more.
        for (int i = 0; i < 600 && !condition.call(); i++) {
            run(100);
        }
        assertTrue("condition not met in time", condition.call());
    }

    /**
     * Brings the simulated cap into range: one advertising packet of product type 1 is delivered
     * through the scan callback that the app registered with the Bluetooth LE scanner; once the
     * app has built the cap, its simulator advertises by itself with the values given here.
     * The app builds a new cap's object once per save broadcast, concurrently, so the simulator is
     * started on the cap the app keeps rather than by setAutonomousAdvertisingPackets(true) in
     * every copy, whose defaults would otherwise be advertised too.
     */
    public Cap bringCapIntoRange(final double millivolts, final double celsius, final int battery) throws Exception {
        // Off while the app builds the cap's objects, so no copy advertises its default values.
        TestBTTransport.setAutonomousAdvertisingPackets(false);
        final ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        // The packet can only be delivered after the app has registered its scan callback.
        waitFor(() -> !scanner.getScanCallbacks().isEmpty());
        TestAdvertisingPacket packet = new TestAdvertisingPacket(CAP_MAC, new Cap.LogMetadata(), new ArrayList<>());
        packet.millivolts = millivolts;
        packet.temperatureCelsius = celsius;
        // Cast to a byte; 0 to 100 fit, but values above 127 would wrap negative.
        packet.batteryPercent = (byte) battery;
        packet.poweredOn = true;
        packet.isExternalThermometer = true;
        ScanResult result = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(CAP_MAC.toUpperCase()),
                ScanRecord.parseFromBytes(packet.setAdvertisingRecord()), -60, System.nanoTime());
        for (ScanCallback callback : scanner.getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        final BTServiceHelper helper = BTServiceHelper.getInstance();
        // A non-null displayName shows the app has saved the new cap, not only seen the packet.
        waitFor(() -> !helper.getCapDTOIds(false).isEmpty() && helper.getCap(helper.getCapDTOIds(false).get(0), false) != null
                && helper.getCap(helper.getCapDTOIds(false).get(0), false).getDTO().displayName != null);
        // Lets the concurrent rebuilds settle before taking the instance that the app keeps.
        run(1000);
        Cap cap = helper.getCap(helper.getCapDTOIds(false).get(0), false);
        TestTransport simulated = cap.getTestTransport();
        simulated.startValuesGeneratorThread();
        TestBTTransport.setAutonomousAdvertisingPackets(true);
        Thread.sleep(500); // the simulator drops requests until its thread has made its handler
        simulated.setMillivolts(millivolts);
        simulated.setTemperature(celsius);
        simulated.setBatteryPercent(battery);
        run(2000);
        waitFor(() -> cap.isInRange());
        return cap;
    }

    /**
     * Puts a new inventory electrode of the catalogue's part number on the cap, as the cap screen
     * does with the electrode picked from the inventory, and waits for the rebuilt cap.
     */
    public Cap putElectrodeOnCap(Cap cap, String partNumber) throws Exception {
        ElectrodeDTO electrode = new ElectrodeDTO();
        electrode.specification = ElectrodeSpecificationDAO.getInstance().findByPartNumber(partNumber);
        electrode.displayName = electrode.specification.core.defaultDisplayName;
        electrode.birth = new Date();
        // 365L keeps the arithmetic in long; one year is 31,536,000,000 ms, which would overflow
        // an int.
        electrode.expiry = new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000);
        assertTrue(ElectrodeDAO.getInstance().save(electrode));
        // a refresh in flight swaps the cap's DTO at any time, so one copy is read and saved
        CapDTO capDTO = CapDAO.getInstance().refresh(cap.getDTO());
        capDTO.electrode = electrode;
        assertTrue(CapDAO.getInstance().save(capDTO));
        final Long capId = capDTO.id;
        // The wait lasts until the rebuilt cap carries the new electrode and that electrode has
        // readings.
        return refreshCap(capId, c -> c.hasElectrode() && c.getElectrode().getLastReadings() != null);
    }

    /**
     * Asks the app to rebuild the cap from the database and waits until it satisfies condition.
     * The app refreshes a cap once per save broadcast, concurrently, and a refresh that read the
     * cap before the last save can land last, so the request is repeated while waiting.
     */
    public Cap refreshCap(final Long capId, final Predicate<Cap> condition) throws Exception {
        final BTServiceHelper helper = BTServiceHelper.getInstance();
        // A one-element array gives the lambda a counter it can change.
        final int[] polls = {0};
        helper.refreshCaps(capId);
        waitFor(() -> {
            boolean met = condition.test(helper.getCap(capId, false));
            // Every 20th failed poll, about every 2 s of simulated time, the refresh is asked for
            // again.
            if (!met && ++polls[0] % 20 == 0) {
                helper.refreshCaps(capId);
            }
            return met;
        });
        // Read again after the wait, because a later refresh can replace the instance that met the
        // condition.
        return helper.getCap(capId, false);
    }
}
