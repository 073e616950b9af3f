/*
 * Writes a tab-separated debug log of received packets for one Cap. Each call records a millivolt
 * reading with its change since the previous reading, the seconds since the previous packet, the
 * packet rate derived from that gap, and the Wi-Fi, airplane-mode and logging flags as 1 or 0. The
 * first row is preceded by a header naming the Cap and the phone's build details. Delta state is
 * kept per instance, so one monitor should serve one Cap and receive its packets in order.
 */
package com.tordaro.blue.bluetooth;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.tordaro.blue.util.ZLog;

public class BTPacketMonitor {

    public static final String TAG = BTPacketMonitor.class.getSimpleName();

    public static final String ROW_HEADER_FORMAT =
        "\tCap [%s] Mfr:%s Brand:%s Product:%s Device:%s Hardware:%s ID:%s\n"
        + "BT Packet log\n\n"
        + "Timestamp\tCap\tmV\tmV delta\tRx time delta\tPackets per second\tWiFi enabled?\tAirplane mode enabled?\tis Logging?\tlog row"
    ;

    /**
     * The leading tab places Cap under the header's second column.
     */
    public static final String ROW_FORMAT = "\tCap [%s]:\t%03.2f\t%+03.2f\t%.2f\t%.1f\t%d\t%d\t%d\t%d";

    private Context mContext;
    private final String mCapName;
    private long mPreviousTimestamp;
    private double mPreviousMillivolts;
    private boolean mHeaderWritten;
    private int mPreviousLogRow;


    public BTPacketMonitor(Context context, String name) {
        mCapName = name;
        mContext = context;
    }

    private void writeHeaderIfRequired() {
        if (!mHeaderWritten) {
            ZLog.DEBUG(TAG, String.format(ROW_HEADER_FORMAT, mCapName, Build.MANUFACTURER, Build.BRAND, Build.PRODUCT, Build.DEVICE, Build.HARDWARE, Build.ID));
            mHeaderWritten = true;
        }
    }

    private void logPacket(double millivolts, int logRow, boolean isLogging) {
        final ContentResolver resolver = mContext.getContentResolver();
        final long timestamp = System.currentTimeMillis();
        // On the first packet the previous time equals now, so the time delta is 0 and the rate
        // column prints 0 instead of dividing by zero. mPreviousMillivolts also starts at 0, so
        // the first mV delta equals the reading itself.
        if (0 == mPreviousTimestamp) {
            mPreviousTimestamp = timestamp;
        }
        // Packets 250 ms apart give 0.25 s here, and 1 / 0.25 = 4.0 packets per second in the row.
        final float timeDelta = (timestamp - mPreviousTimestamp) / 1000f;
        int wifiEnabledVal = 0;
        int airplaneModeEnabledVal = 0;
        // A missing Wi-Fi setting skips the airplane read too, leaving both flags at 0.
        try {
            wifiEnabledVal = Settings.Global.getInt(resolver, Settings.Global.WIFI_ON);
            airplaneModeEnabledVal = Settings.Global.getInt(resolver, Settings.Global.AIRPLANE_MODE_ON);
        } catch (Settings.SettingNotFoundException e) {
            ZLog.ERROR(TAG, "Setting not found: " + e.toString());
        }
        writeHeaderIfRequired();
        ZLog.DEBUG(TAG, String.format(ROW_FORMAT, mCapName, millivolts, millivolts - mPreviousMillivolts, timeDelta, timeDelta > 0 ? 1 / timeDelta : 0, wifiEnabledVal, airplaneModeEnabledVal, isLogging ? 1 : 0, logRow));
        // Stored after printing, so the next row's deltas are measured against this packet.
        mPreviousMillivolts = millivolts;
        mPreviousTimestamp = timestamp;
    }

    public void packetReceived(double millivolts) {
        logPacket(millivolts, 0, false);
    }

    public void loggingPacketReceived(double millivolts, int logRow) {
        logPacket(millivolts, logRow, true);
    }

}
