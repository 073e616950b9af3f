/*
 * Shared base for the dialogs in this package. It sets the activity's keyboard mode when a dialog
 * is built, ties a MessageListener to the resumed period, and provides the highlight used for
 * invalid fields. Subclasses supply their callback through setCallback and their listener through
 * getMessageListener.
 */
package com.tordaro.blue.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.tordaro.blue.R;
import com.tordaro.blue.util.MessageListener;

/**
 * Base class for other dialogs to extend.
 */
public abstract class BaseDialogFragment extends DialogFragment implements View.OnClickListener {

    private MessageListener messageListener;
    private Dialog mDialog;

    /**
     * Each subclass narrows this with its own callback interface and casts to it in setCallback.
     */
    public interface BaseCallback {
        void setDialogListeners(Bundle dialogRetention);

        void onSaveInstanceState(Bundle outState);
    }

    public abstract void setCallback(BaseCallback callback);
    protected abstract MessageListener getMessageListener();

    /**
     * Subclasses must call super. This changes the activity's window, not the dialog's: no resize,
     * keyboard always hidden.
     */
    @CallSuper
    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mDialog = super.onCreateDialog(savedInstanceState);
        Activity a = getActivity();
        Window w = a.getWindow();
        w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        return mDialog;
    }

    @CallSuper
    @Override
    public void onResume() {
        super.onResume();
        // A fresh listener is created on each resume and destroyed in onPause, so every
        // resume/pause pair owns exactly one.
        messageListener = getMessageListener();
    }

    @CallSuper
    @Override
    public void onPause() {
        super.onPause();
        messageListener.destroy();
    }

    /**
     * Replaces the background drawable with a solid color and moves focus to the field. A subclass
     * that wants to undo this has to keep the original drawable, as AtmosphericPressureDialog
     * does.
     */
    protected void highlightEditText(EditText et) {
        et.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.highlight_text_box));
        et.requestFocus();
    }
}
