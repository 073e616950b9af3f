/*
 * A WebView that logs both the down and up events of the Back key and returns false for them, so
 * neither is passed to WebView's own key handling. Every other key goes to the superclass
 * unchanged.
 */
package com.tordaro.blue;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.tordaro.blue.util.ZLog;

public class MyWebView extends WebView {

// ** CONSTRUCTORS **
public MyWebView(Context context, AttributeSet attrs) {
	super(context, attrs);
}

// ** OVERRIDE METHODS **
@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {
    if(keyCode == KeyEvent.KEYCODE_BACK) {
        // Just ignore the event
        ZLog.INFO(getClass().getName(), "ChatHead: WEBVIEW back button pressed DOWN");
        return false;
    }
    return super.onKeyDown(keyCode, event);
}

@Override
public boolean onKeyUp(int keyCode, KeyEvent event) {
    if(keyCode == KeyEvent.KEYCODE_BACK) {

        // Just ignore the event
        ZLog.INFO(getClass().getName(), "ChatHead: WEBVIEW back button pressed UP");
        return false;
    }
    return super.onKeyUp(keyCode, event);
}

} // end class
