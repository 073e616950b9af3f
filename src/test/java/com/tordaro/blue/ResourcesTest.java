package com.tordaro.blue;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void scannerResourcesResolveThroughTheCommittedIds() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        int laser = context.getResources().getColor(me.dm7.barcodescanner.core.R.color.viewfinder_laser, null);
        assertEquals(context.getResources().getColor(me.dm7.barcodescanner.zxing.R.color.viewfinder_laser, null), laser);
        assertEquals("viewfinder_laser", context.getResources().getResourceEntryName(me.dm7.barcodescanner.core.R.color.viewfinder_laser));
        // The library's own layout names a class it doesn't ship, so it is read, not inflated.
        XmlResourceParser layout = context.getResources().getLayout(me.dm7.barcodescanner.core.R.layout.merge_camera_preview_view_finder);
        int event = layout.next();
        while (event != XmlPullParser.START_TAG) {
            event = layout.next();
        }
        assertEquals("merge", layout.getName());
        assertEquals("camera_preview", context.getResources().getResourceEntryName(me.dm7.barcodescanner.core.R.id.camera_preview));
    }
}
