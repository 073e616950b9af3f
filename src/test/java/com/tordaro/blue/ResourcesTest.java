/*
 * Checks under Robolectric that the app's resources resolve. The barcode scanner library's colour,
 * layout and id constants in its core package must resolve to the expected entries, with the same
 * colour value as the zxing package. Every file under src/main/res/layout must inflate under the
 * app theme into a parent that then has at least one child.
 */
package com.tordaro.blue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void scannerResourcesResolveThroughTheCommittedIds() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Both R classes name the same colour entry, so the two ids must give one colour value; a
        // mismatch means they point at different resources.
        int laser = context.getResources().getColor(me.dm7.barcodescanner.core.R.color.viewfinder_laser, null);
        assertEquals(context.getResources().getColor(me.dm7.barcodescanner.zxing.R.color.viewfinder_laser, null), laser);
        assertEquals("viewfinder_laser", context.getResources().getResourceEntryName(me.dm7.barcodescanner.core.R.color.viewfinder_laser));
        // The library's own layout names a class it doesn't ship, so it is read, not inflated.
        XmlResourceParser layout = context.getResources().getLayout(me.dm7.barcodescanner.core.R.layout.merge_camera_preview_view_finder);
        // Skips the document start and any other leading events until the first start tag, which
        // is the layout's root element.
        int event = layout.next();
        while (event != XmlPullParser.START_TAG) {
            event = layout.next();
        }
        assertEquals("merge", layout.getName());
        assertEquals("camera_preview", context.getResources().getResourceEntryName(me.dm7.barcodescanner.core.R.id.camera_preview));
    }

    @Test
    public void everyLayoutOfTheAppInflates() throws Exception {
        // Wrapping the application in AppTheme lets theme attributes used by the layouts resolve
        // during inflation.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        String[] files = new File("src/main/res/layout").list();
        // The path is relative to the working directory; requiring more than 60 files stops a
        // wrong or near-empty listing from letting the loop pass with little or nothing checked.
        assertTrue(files.length > 60);
        for (String file : files) {
            // Strips the suffix so that a file x.xml gives the field name x; getField then throws
            // if R.layout has no constant of that name.
            String name = file.substring(0, file.length() - ".xml".length());
            int id = (Integer) R.layout.class.getField(name).get(null);
            FrameLayout parent = new FrameLayout(context);
            try {
                LayoutInflater.from(context).inflate(id, parent, true);
            } catch (RuntimeException e) {
                // Re-thrown with the layout's name, so the failure says which file did not
                // inflate.
                throw new AssertionError("layout " + name + " does not inflate", e);
            }
            assertTrue(name, parent.getChildCount() > 0);
        }
    }
}
