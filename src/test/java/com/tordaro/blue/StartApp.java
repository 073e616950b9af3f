package com.tordaro.blue;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.tordaro.blue.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): starts the app as a person does, with the stand-in server
 * running and a simulated cap in range, prints the main screen's cap tiles and writes
 * target/main-screen.png. The cap's values come from -Dcap.millivolts, -Dcap.celsius and
 * -Dcap.battery; -Dcap.electrode names the catalogue electrode put on it (pH by default).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The server writes into target/outbox.
        AppHost host = new AppHost().withServer(new File("target/outbox"));
        try {
            MainActivity main = host.startMainActivity();
            // Unset properties give 50 mV, 25 °C and a battery of 97; a value that is not a number
            // stops the run with NumberFormatException.
            Cap cap = host.bringCapIntoRange(Double.parseDouble(System.getProperty("cap.millivolts", "50")),
                    Double.parseDouble(System.getProperty("cap.celsius", "25")),
                    Integer.parseInt(System.getProperty("cap.battery", "97")));
            host.putElectrodeOnCap(cap, System.getProperty("cap.electrode", "1146001"));
            GridView grid = (GridView) main.findViewById(R.id.grid_probes);
            // a tile shows "-" until the cap's first reading with its electrode reaches it
            host.waitFor(() -> grid.getChildCount() > 0 && !text(grid.getChildAt(0), R.id.tvPrimaryReading).equals("-"));
            System.out.println("Main screen: " + grid.getChildCount() + " cap(s)");
            for (int i = 0; i < grid.getChildCount(); i++) {
                View tile = grid.getChildAt(i);
                System.out.println("  name: " + text(tile, R.id.tvName)
                        + " | reading: " + text(tile, R.id.tvPrimaryReading) + " " + text(tile, R.id.tvPrimaryUnits)
                        + " | temperature: " + text(tile, R.id.tvCapTemperature) + " " + text(tile, R.id.tvCapTemperatureUnits)
                        + " | " + text(tile, R.id.tvMsgNoElectrode));
            }
            // The decor view has its size only once the activity is set up; Bitmap.createBitmap
            // throws for a width or height of zero.
            View decor = main.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File("target/main-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality of 100 is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to " + png.getAbsolutePath());
        } finally {
            // Stopped in finally, so the host also stops when a step above throws.
            host.stop();
        }
    }

    /**
     * A missing, hidden or non-text view gives "", so a hidden reading also ends the wait in
     * start().
     */
    private static String text(View tile, int id) {
        View view = tile.findViewById(id);
        return view instanceof TextView && view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }
}
