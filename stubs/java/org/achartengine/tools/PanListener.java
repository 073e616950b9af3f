// Stand-in for the achartengine chart library, which no registry serves; written for this project
// from its callers (only the members the app uses).
package org.achartengine.tools;

public interface PanListener {
    void panApplied();
}
