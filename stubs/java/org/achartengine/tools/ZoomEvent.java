// Stand-in for the achartengine chart library, which no registry serves; written for this project
// from its callers (only the members the app uses).
package org.achartengine.tools;

/** Passed to ZoomListener.zoomApplied; the app reads nothing from it. */
public class ZoomEvent {
}
