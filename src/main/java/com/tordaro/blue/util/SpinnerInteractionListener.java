/*
 * Passes spinner selections to doOnItemSelected only after a touch: onTouch sets a flag that
 * onItemSelected consumes, so selections made from code are ignored. The object must be attached
 * as both the touch and the item-selected listener.
 */
package com.tordaro.blue.util;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

public abstract class SpinnerInteractionListener implements AdapterView.OnItemSelectedListener, View.OnTouchListener {

    boolean userSelect = false;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        userSelect = true;
        // Returning false lets the spinner handle the touch normally.
        return false;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
        // Only react to selections that follow a touch by the user
        if (userSelect) {
            doOnItemSelected(parent, view, i, id);
            userSelect = false;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}

    public abstract void doOnItemSelected(AdapterView<?> parent, View view, int i, long id);
}
