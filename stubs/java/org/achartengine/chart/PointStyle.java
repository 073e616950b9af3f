// Stand-in for the achartengine chart library, which no registry serves; written for this project
// from its callers (only the members the app uses).
package org.achartengine.chart;

/** Marker drawn at each point: POINT is a single dot, SQUARE a square of the renderer's point size. */
public enum PointStyle {
    /**
     * The library also has X, CIRCLE, TRIANGLE and DIAMOND.
     */
    POINT, SQUARE
}
