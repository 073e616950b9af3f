package com.tordaro.blue.util;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextWatcher;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

/**
 * An EditText that keeps track of its TextWatchers so a recycled row can remove them all.
 */
public class TextWatcherEditText extends AppCompatEditText {
    private final List<TextWatcher> mWatchers = new ArrayList<>();

    public TextWatcherEditText(Context context) {
        super(context);
    }

    public TextWatcherEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextWatcherEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void addTextChangedListener(TextWatcher watcher) {
        // Watchers the view adds for itself during construction come before the list exists and
        // are not tracked, so clearing never removes them.
        if (mWatchers != null) {
            mWatchers.add(watcher);
        }
        super.addTextChangedListener(watcher);
    }

    @Override
    public void removeTextChangedListener(TextWatcher watcher) {
        if (mWatchers != null) {
            // Removes one occurrence, matching the single removal in the superclass.
            mWatchers.remove(watcher);
        }
        super.removeTextChangedListener(watcher);
    }

    public void clearTextChangedListeners() {
        // Calls super directly, since this class's removeTextChangedListener would change
        // mWatchers during the loop.
        for (TextWatcher watcher : mWatchers) {
            super.removeTextChangedListener(watcher);
        }
        // Emptied after the loop, so the list can be refilled by the next binding of the row.
        mWatchers.clear();
    }
}
