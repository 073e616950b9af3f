// Stand-in for the achartengine chart library, which no registry serves; written for this project
// from its callers (only the members the app uses).
package org.achartengine.renderer;

/** A dash pattern for series lines (on/off lengths in pixels). */
public class BasicStroke {

    /**
     * Only DOTTED here; the library also has SOLID and DASHED.
     */
    public static final BasicStroke DOTTED = new BasicStroke(new float[] { 2, 6 });

    private final float[] mIntervals;

    private BasicStroke(float[] intervals) {
        mIntervals = intervals;
    }

    public float[] getIntervals() {
        return mIntervals;
    }
}
