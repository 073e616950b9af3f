/*
 * Picks a help topic by the index in its arguments and loads that topic's local HTML file into a
 * WebView, or shows a not-downloaded message if the file is absent. The Live Chat button starts
 * ChatHeadService when overlays are allowed and otherwise opens the overlay-permission dialog.
 * Either button then closes the help.
 */
package com.tordaro.blue.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.tordaro.blue.R;
import com.tordaro.blue.service.ChatHeadService;
import com.tordaro.blue.util.MessageListener;
import com.tordaro.blue.util.TordaroHelper;
import com.tordaro.blue.util.ZLog;

import java.io.File;

/**
 * Shows the help page of one screen from the help files downloaded at start-up
 * (GetHelpFilesServiceImplementation), and offers the Live Chat head.
 */
public class HelpDialog extends BaseDialogFragment implements View.OnClickListener {

    private static final String TAG = "HelpDialog";

    /**
     * Topic ids must stay valid indexes into HELP_FILES, so a new topic needs an id and a file
     * name in the same position.
     */
    public static final int HELP_MAIN = 0;
    public static final int HELP_SHOP = 1;
    public static final int HELP_SETTINGS = 2;
    public static final int HELP_QR = 3;
    public static final int HELP_QC_CHECK_HISTORY = 4;

    // File names of the topics, indexed by the HELP_* values.
    private static final String[] HELP_FILES = {
            "main.html", "shop.html", "settings.html", "qr.html", "qc_check_history.html"};

    private Dialog dialog;

    public static HelpDialog newInstance(int helpId) {
        HelpDialog frag = new HelpDialog();
        Bundle args = new Bundle();
        args.putInt("helpId", helpId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = super.onCreateDialog(savedInstanceState);
        dialog.setContentView(R.layout.dialog_help);

        TextView tvTitle = (TextView) dialog.findViewById(R.id.dialog_title);
        tvTitle.setText(R.string.screen_help);

        // A missing helpId argument reads as 0, the main topic.
        File helpFile = getHelpFile(getArguments().getInt("helpId"));
        WebView webView = (WebView) dialog.findViewById(R.id.screen_help_web_view);
        TextView tvMissing = (TextView) dialog.findViewById(R.id.tvDialogText1);
        // Exactly one of the WebView and the message is left visible.
        if (helpFile.exists()) {
            // Loaded as a file URI inside the app's private files folder.
            webView.loadUrl(Uri.fromFile(helpFile).toString());
            tvMissing.setVisibility(View.GONE);
        } else {
            ZLog.WARNING(TAG, "onCreateDialog(): help file not downloaded: " + helpFile);
            webView.setVisibility(View.GONE);
            tvMissing.setText(R.string.screen_help_not_downloaded);
        }

        Button btnLiveChat = (Button) dialog.findViewById(R.id.btnAction);
        btnLiveChat.setText(R.string.screen_live_chat);
        btnLiveChat.setOnClickListener(this);
        Button btnClose = (Button) dialog.findViewById(R.id.btnCancel);
        btnClose.setText(R.string.screen_close);
        btnClose.setOnClickListener(this);

        dialog.show();
        return dialog;
    }

    /**
     * The topic's file in the folder NetworkUtilities.getHelpFiles() downloads into.
     */
    private File getHelpFile(int helpId) {
        // Throws ArrayIndexOutOfBoundsException for an id outside 0 to 4.
        return new File(new File(getActivity().getFilesDir(), "help"), HELP_FILES[helpId]);
    }

    @Override
    public void onClick(View v) {
        // Every click dismisses, so Live Chat closes the help after starting the chat head or its
        // permission dialog.
        if (v.getId() == R.id.btnAction) {
            startLiveChat();
        }
        dismiss();
    }

    /**
     * The chat head is drawn over other apps, which needs the overlay permission on API 23+.
     */
    private void startLiveChat() {
        // The SDK check short-circuits before canDrawOverlays, which exists only from API 23.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(getActivity())) {
            getActivity().startService(new Intent(getActivity(), ChatHeadService.class));
        } else {
            // showDialog removes any earlier permission dialog shown under this tag before showing
            // the new one.
            TordaroHelper.showDialog(getActivity(), DrawOverlayPermissionsDialog.newInstance(),
                    "com.tordaro.blue.DIALOG_DRAW_OVERLAY_PERMISSIONS");
        }
    }

    @Override
    public void setCallback(BaseCallback callback) {
        // no callback
    }

    /**
     * Both hooks are empty: the help does nothing on these broadcasts.
     */
    @Override
    protected MessageListener getMessageListener() {
        return new MessageListener(getActivity()) {
            @Override
            protected void onGlobalPreferencesUpdated() {
            }

            @Override
            protected void onUserServiceUpdated() {
            }
        };
    }
}
