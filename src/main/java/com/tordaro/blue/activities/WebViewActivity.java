package com.tordaro.blue.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.tordaro.blue.R;
import com.tordaro.blue.bluetooth.BTServiceHelper;
import com.tordaro.blue.dialog.HelpDialog;
import com.tordaro.blue.util.MessageListener;
import com.tordaro.blue.util.ZLog;

/**
 * Shows a web page from the EXTRA_URL intent extra. Links leaving the shop host open in another
 * app.
 */
public class WebViewActivity extends BaseActivity
{
    private final String TAG = "WebViewActivity";

    private WebView mWebView;
    private ProgressBar mProgress;

//*********************
//* Initialisation methods
//*

    public WebViewActivity()
    {
        super(BTServiceHelper.getInstance(), HelpDialog.HELP_SHOP, true, null);
    }

    @Override
    public void onViewSetup()
    {
        setContentView(R.layout.activity_web_view);
        mProgress = (ProgressBar)findViewById(R.id.progWeb);

        mWebView = (WebView)findViewById(R.id.webview);
        // This client must be set before loadUrl so that link handling and the progress and
        // visibility toggles apply from the first load.
        mWebView.setWebViewClient(new CustomWebViewClient());

        // load the requested URL
        String url = getIntent().getStringExtra("com.tordaro.blue.EXTRA_URL");
        mWebView.loadUrl(url);
        ZLog.INFO(TAG, "Loading URL " + url);
    }

    @Override
    public void onViewPreSetup(Bundle bundle, View rootView)
    {
    }

//*********************
//* Lifecycle methods
//*

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        ZLog.DEBUG(TAG, "onDestroy");
        // Clears all WebView cookies, which are shared across the whole app, each time this screen
        // is destroyed.
        CookieManager.getInstance().removeAllCookie();
    }


//*********************
//* Service helper methods
//*

    public static boolean isServiceHelperConnected(Intent intent)
    {
        // Missing extra means not connected.
        return intent.getBooleanExtra("com.tordaro.blue.EXTRA_CONNECTED", false);
    }


//*********************
//* Navigation methods
//*

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack())
        {
            mWebView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

//*********************
//* Helper methods
//*

    @Override
    public MessageListener getMessageListener()
    {
        return new MessageListener(this)
        {
            @Override
            protected void onBasketUpdated(Intent intent)
            {
                super.onBasketUpdated(intent);
                // The listener's own handling runs first, then the activity's base handling.
                WebViewActivity.super.onBasketUpdated(intent);
            }

            @Override
            protected void onSubsystemsStarted()
            {
                super.onSubsystemsStarted();
                WebViewActivity.super.onSubsystemsStarted();
            }

            @Override public void onUserServiceUpdated() {}
            @Override public void onGlobalPreferencesUpdated() {}
        };
    }

    @Override
    protected String getToolbarTitle()
    {
        return getString(R.string.web_shop);
    }


//*********************
//* Used to redirect other URLs into another app
//*

    private class CustomWebViewClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Check if the link is to the shop's main site. If it is, then continue over
            if ("www.vendor-shop.example".equals(Uri.parse(url).getHost()))
            {
                return false;
            }

            // Otherwise, the link is not for a page of that site so launch another Activity that handles URLs
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try
            {
                startActivity(intent);
            }
            catch (ActivityNotFoundException e)
            {
                ZLog.INFO(TAG, "No app can open URL " + url);
            }
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            Toast.makeText(mContext, "ERROR - " + description, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            // Runs after each page load finishes. It hides the progress bar and shows the WebView.
            mProgress.setVisibility(View.GONE);
            mWebView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 5 is only logged. No retry happens here.
        if(requestCode == BTServiceHelper.DRAW_OVERLAY_PERMISSION_REQUEST_CODE)
        {
            ZLog.INFO(TAG, "Draw Overlay permission came back. Need to try Live Chat button again");
        }

    }

}
