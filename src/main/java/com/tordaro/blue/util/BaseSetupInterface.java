package com.tordaro.blue.util;

import android.os.Bundle;
import android.view.View;

/**
 * The set-up steps that the base screens (fragments and activities) run in order.
 */
public interface BaseSetupInterface {
    void onViewPreSetup(Bundle savedInstanceState, View view);

    void onViewSetup();

    MessageListener getMessageListener();

    /**
     * Takes the saved state so dialogs restored after a restart can be given their listeners.
     */
    void setDialogListeners(Bundle savedInstanceState);
}
