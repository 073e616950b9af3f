/*
 * Tests helper code under Robolectric: the TordaroHelper expiry checks, whose day limits come from
 * global preferences, CapMessageListener's filtering of broadcasts by cap id, and the conditional
 * request NetworkUtilities.getProducts makes to a local JDK HttpServer. The expiry tests read the
 * configured number of days, then set dates one hour inside and one hour past that limit, so they
 * hold whatever the configured value is.
 */
package com.tordaro.blue.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.tordaro.blue.Cap;
import com.tordaro.blue.R;
import com.tordaro.blue.database.BufferDTO;
import com.tordaro.blue.database.CalibrationDTO;
import com.tordaro.blue.database.CapDTO;
import com.tordaro.blue.database.ElectrodeDTO;
import com.tordaro.blue.database.ElectrodeSpecificationDTO;
import com.tordaro.blue.preferences.GlobalPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private static final long HOUR = 3600000L;
    /**
     * 86,400,000 ms.
     */
    private static final long DAY = 24 * HOUR;

    /**
     * Waits for the default global preferences, which are created by background saves. The
     * singleton outlives each test's database, so it is dropped and rebuilt first.
     */
    private static long expiryDays(String key) throws InterruptedException {
        GlobalPreferences.getInstance().clear();
        // Polls up to 1000 times with 10 ms sleeps, about 10 s at most, idling the main looper
        // each time so callbacks posted by the background saves can run.
        for (int i = 0; i < 1000 && !GlobalPreferences.getInstance().isReady(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The expiry preferences hold their day count as a Long, hence the cast.
        return (Long) GlobalPreferences.getInstance().getPreference(key).getValue();
    }

    private static Date daysAgo(long days, long plusMillis) {
        // With days 2 and plusMillis HOUR this is now − 172,800,000 + 3,600,000 ms, one hour short
        // of two days ago.
        return new Date(System.currentTimeMillis() - days * DAY + plusMillis);
    }

    @Test
    public void isExpiredOnEitherSideOfTheExpiryDate() {
        // One second in the past counts as expired; one hour ahead does not.
        assertTrue(TordaroHelper.isExpired(new Date(System.currentTimeMillis() - 1000)));
        assertFalse(TordaroHelper.isExpired(new Date(System.currentTimeMillis() + HOUR)));
    }

    @Test
    public void calibrantExpiresByDateOrByBufferExpiryDaysSinceOpening() throws Exception {
        long days = expiryDays(GlobalPreferences.PREF_KEY_BUFFER_EXPIRY_DAYS);
        BufferDTO buffer = new BufferDTO();
        // The expiry is 1000 days ahead, so in the first two checks only the opening date can
        // expire the buffer.
        buffer.expiry = new Date(System.currentTimeMillis() + 1000 * DAY);
        // Opened one hour less than the limit ago, so not yet expired.
        buffer.birth = daysAgo(days, HOUR);
        assertFalse(TordaroHelper.isCalibrantExpired(buffer));
        // Opened one hour more than the limit ago, so expired.
        buffer.birth = daysAgo(days, -HOUR);
        assertTrue(TordaroHelper.isCalibrantExpired(buffer));
        buffer.birth = new Date();
        // Opened just now but past its expiry date, so it is expired by date alone.
        buffer.expiry = new Date(System.currentTimeMillis() - 1000);
        assertTrue(TordaroHelper.isCalibrantExpired(buffer));
    }

    @Test
    public void calibrationExpiresAfterCalibrationExpiryDays() throws Exception {
        long days = expiryDays(GlobalPreferences.PREF_KEY_CALIBRATION_EXPIRY_DAYS);
        ElectrodeDTO electrode = new ElectrodeDTO();
        electrode.id = 7L;
        electrode.specification = new ElectrodeSpecificationDTO();
        electrode.specification.ionType = "pH";
        CalibrationDTO calibration = new CalibrationDTO();
        calibration.completed = true;
        // Matches electrode.id, 7, so the calibration belongs to this electrode.
        calibration.electrodeId = 7L;
        electrode.calibrations.add(calibration);
        CapDTO capDTO = new CapDTO();
        capDTO.id = 3L;
        capDTO.type = 1;
        capDTO.electrode = electrode;
        Cap cap = Cap.create(RuntimeEnvironment.getApplication(), capDTO, "de:ad:be:ef:ee:03");

        // The calibration is changed after Cap.create; these checks rely on the cap reaching this
        // same object through capDTO.
        calibration.completionDateTime = daysAgo(days, HOUR);
        assertFalse(TordaroHelper.isCalibrationExpired(cap));
        calibration.completionDateTime = daysAgo(days, -HOUR);
        assertTrue(TordaroHelper.isCalibrationExpired(cap));
    }

    @Test
    public void capMessageListenerPassesReadingsForItsOwnCapOnly() {
        Context context = RuntimeEnvironment.getApplication();
        final List<Long> readings = new ArrayList<>();
        // Listens for cap 5, and only onReadingReceived records anything.
        CapMessageListener listener = new CapMessageListener(context, 5L) {
            @Override protected void onGlobalPreferencesUpdated() { }
            @Override protected void onUserServiceUpdated() { }
            @Override protected void onCapUpdated(Long capId) { }
            @Override protected void onCapStateChange(Long capId) { }
            @Override protected void onReadingReceived(Long capId) { readings.add(capId); }
        };
        // Sent for cap 6, then for cap 5, under the same action and extra key.
        context.sendBroadcast(new Intent("com.tordaro.blueACTION_READING_RECEIVED").putExtra(".extra_cap_mac", 6L));
        context.sendBroadcast(new Intent("com.tordaro.blueACTION_READING_RECEIVED").putExtra(".extra_cap_mac", 5L));
        // Broadcasts are delivered on the main looper, so it is idled before the listener is
        // destroyed.
        shadowOf(Looper.getMainLooper()).idle();
        listener.destroy();
        // Only the cap 5 broadcast reached onReadingReceived.
        assertEquals(1, readings.size());
        assertEquals(Long.valueOf(5L), readings.get(0));
    }

    @Test
    public void getProductsTurnsA304IntoNotModifiedException() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", android.net.Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.network_base_url)).getPort()), 0);
        server.createContext("/products/products.json", exchange -> {
            exchange.getResponseHeaders().add("ETag", "\"v1\"");
            // A request repeating the ETag "v1" gets 304 with no body (length -1); any other
            // request gets 200 with an empty products object.
            if ("\"v1\"".equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                exchange.sendResponseHeaders(304, -1);
            } else {
                byte[] body = "{\"products\":{}}".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            // The first call sends no If-None-Match and gets the 200 body.
            assertNotNull(NetworkUtilities.getProducts(context));
            try {
                // The second call is expected to send back "v1" and so get the 304.
                NetworkUtilities.getProducts(context);
                fail("a 304 must throw NotModifiedException");
            } catch (NotModifiedException expected) {
                // the ETag of the first answer was sent back
            }
        } finally {
            // stop(0) in finally frees the port at once, even when an assertion failed.
            server.stop(0);
        }
    }
}
