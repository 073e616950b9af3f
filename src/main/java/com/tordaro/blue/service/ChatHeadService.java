/*
 * Shows a floating overlay that switches between a small draggable round button and a larger popup
 * holding a chat web page. onCreate builds both views once, defines the key and touch listeners,
 * then calls refreshView to add the button to the window manager. refreshView is the only method
 * that creates layout params; it builds them for whichever view mCurrentVisibleView points at and
 * reuses the stored position, so a switch keeps the overlay where it was dragged. A short tap on
 * the button opens the popup. The popup's action button goes back to the button, and its cancel
 * button removes both views and stops the service.
 */
package com.tordaro.blue.service;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;

import com.tordaro.blue.TordaroApplication;
import com.tordaro.blue.MyWebView;
import com.tordaro.blue.R;
import com.tordaro.blue.util.ZLog;

import java.util.Calendar;

@SuppressWarnings("ALL")
public class ChatHeadService extends Service {
    private static final String TAG = "ChatHeadService";
    /**
     * Popup size in pixels, passed straight into the layout params. The touch handler also
     * compares the current window width with this value to tell which view is showing.
     */
    private final int WEB_VIEW_CONTAINER_WIDTH = 600;
    private final int WEB_VIEW_CONTAINER_HEIGHT = 700;
    /**
     * Side of the square button window, in pixels. Because it is below the popup width, the tap
     * toggle can tell that the button is showing.
     */
    private final int CHAT_HEAD_SIZE = 90;
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mWindowParams;
    private ImageButton mIBChatHead;
    private View mWebViewContainer;
    /**
     * Points at whichever of the two views refreshView should lay out. onCreate sets it to the
     * button before the first refreshView, which needs it to be set.
     */
    private View mCurrentVisibleView;
    private View.OnKeyListener mOnKey;
    private View.OnClickListener mOnClick;
    private View.OnTouchListener mOnTouch;
    private Context mContext;

    //initial window position
    private int mStoredX = 0, mStoredY = 100;

    public ChatHeadService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept for the cancel button's handler, where a plain this would mean the anonymous
        // listener rather than the service.
        mContext = this;
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        //setup ImageButton view
        setupChatHeadView();

        //setup WebView container
        mWebViewContainer = getPopupView();

        //initial view state is the chat head
        mCurrentVisibleView = mIBChatHead;

        // Attached only to the popup, in refreshView. The back key is passed to the activity the
        // application reports as in the foreground, for both the down and up events. Returning
        // false for it lets the event keep going, while any other key returns true.
        mOnKey = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    ZLog.INFO(getClass().getName(), "ChatHead: View " + v.toString() + " back button pressed");
                    //forward the back key to the foreground activity
                    Activity activity = TordaroApplication.getForegroundActivity();
                    if (activity !=null) {
                        View rootView = activity.getWindow().getDecorView().getRootView();
                        rootView.dispatchKeyEvent(event);
                    }
                    return false;
                }
                return true;
            }


        };

        // Attached only to the round button. It tells taps from drags by how long the finger
        // stayed down, not by distance: a press lifted in under 200 ms toggles views even if it
        // moved, while a longer one just ends a drag.
        mOnTouch = new View.OnTouchListener() {
            private static final int MAX_CLICK_DURATION = 200;
            private long startClickTime;
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startClickTime = Calendar.getInstance().getTimeInMillis();
                        // Saves the window origin and the raw screen touch point at press time.
                        // Each move adds the finger's total displacement to this origin rather
                        // than adding up small steps.
                        initialX = mWindowParams.x;
                        initialY = mWindowParams.y;
                        initialTouchX = motionEvent.getRawX();
                        initialTouchY = motionEvent.getRawY();
                        return true;
                    case MotionEvent.ACTION_UP:
                        // Saved on every lift, tap or not, so the next refreshView places the
                        // other view where the button was left.
                        mStoredX = mWindowParams.x;
                        mStoredY = mWindowParams.y;

                        long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
                        if (clickDuration < MAX_CLICK_DURATION) {
                            //a short touch counts as a click
                            mCurrentVisibleView.setOnClickListener(null);
                            //toggle between the two views
                            if (mWindowParams.width < WEB_VIEW_CONTAINER_WIDTH)
                                mCurrentVisibleView = mWebViewContainer;
                            else
                                mCurrentVisibleView = mIBChatHead;

                            // The width test reads the params of the last refreshView. With the
                            // button showing the width is 90, below 600, so the popup is chosen;
                            // refreshView then adds the popup as a new window and gives
                            // mWindowParams the popup's size.
                            refreshView();
                        }
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Example: a press at raw (300, 500) with the window at (0, 100), then a
                        // move to (350, 520), gives x = 50 and y = 120, and the button window is
                        // laid out again at that spot.
                        mWindowParams.x = initialX + (int) (motionEvent.getRawX() - initialTouchX);
                        mWindowParams.y = initialY + (int) (motionEvent.getRawY() - initialTouchY);
                        mWindowManager.updateViewLayout(mIBChatHead, mWindowParams);
                        return true;
                }
                return false;
            }
        };

        //setup window view holder
        refreshView();
    }

    //setting Image button action
    private void setupChatHeadView() {
        // Below Lollipop the vector icon is loaded through VectorDrawableCompat because the
        // platform cannot inflate vector drawables there. From Lollipop on, the resource is set
        // directly.
        mIBChatHead = new ImageButton(this);
        mIBChatHead.setBackgroundResource(R.drawable.selector_circle_button);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            VectorDrawableCompat vectorDrawable = VectorDrawableCompat.
                    create(getResources(), R.drawable.ic_chat_white_24px, getTheme());
            mIBChatHead.setImageDrawable(vectorDrawable);
        } else {
            mIBChatHead.setImageResource(R.drawable.ic_chat_white_24px);
        }
    }

    //setting new window layout for every change of the visible view
    private void refreshView() {
        int width, height, flags, softInputMode, pixelFormat;
        // PixelFormat.TRANSLUCENT is passed straight through as the window pixel format.
        pixelFormat = PixelFormat.TRANSLUCENT;

        // Any view other than the popup falls to the button branch.
        switch (mCurrentVisibleView.equals(mWebViewContainer) ? 1 : 0) {
            case 1:
                //WebView: interactive view
                ZLog.DEBUG(TAG, "ChatHead: refreshView WebViewContainer");
                width = WEB_VIEW_CONTAINER_WIDTH;
                height = WEB_VIEW_CONTAINER_HEIGHT;
                // The popup window is focusable and asks for the keyboard, so the page's text
                // fields can take typing. FLAG_NOT_TOUCH_MODAL still lets touches outside the
                // popup reach the windows behind it.
                softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
                flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                // The popup needs focus to receive key events, and that is how mOnKey gets the
                // back key.
                mCurrentVisibleView.setFocusableInTouchMode(true);
                mCurrentVisibleView.requestFocus();
                mCurrentVisibleView.setOnKeyListener(mOnKey);
                break;
            default:
                //ImageButton
                ZLog.DEBUG(TAG, "ChatHead: refreshView ChatHead");
                width = CHAT_HEAD_SIZE;
                height = CHAT_HEAD_SIZE;
                softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
                // The button never takes focus or keyboard input, and touches outside its small
                // square go to the windows underneath.
                flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                mCurrentVisibleView.setOnTouchListener(mOnTouch);
                break;
        }

        // TYPE_SYSTEM_ALERT makes this a window drawn over other apps, which needs the overlay
        // permission.
        mWindowParams = new WindowManager.LayoutParams(width, height,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, flags, pixelFormat);

        // Makes x and y pixel offsets from the top and start edges of the screen, so the stored
        // position means the same for both views.
        mWindowParams.gravity = Gravity.TOP | Gravity.START;
        mWindowParams.x = mStoredX;
        mWindowParams.y = mStoredY;

        // ADJUST_NOTHING keeps the window from being resized or moved when the keyboard opens.
        mWindowParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING | softInputMode;

        // A view has a window token only while it is attached. So an on-screen view is updated and
        // a detached one is added; adding an attached view again would throw.
        if (mCurrentVisibleView.getWindowToken() != null) {
            mWindowManager.updateViewLayout(mCurrentVisibleView, mWindowParams);
        } else {
            mWindowManager.addView(mCurrentVisibleView, mWindowParams);
        }
    }


    private View getPopupView() {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, since it becomes the root of its own overlay window.
        final View currentView = layoutInflater.inflate(R.layout.popup_chat, null);

        View.OnClickListener popupButtonOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Takes down the popup window and shows the button again. The button is still
                // attached, so refreshView updates its layout instead of adding it.
                if (view.getId() == R.id.btnAction) {
                    mWindowManager.removeViewImmediate(mCurrentVisibleView);
                    mCurrentVisibleView = mIBChatHead;
                    refreshView();
                }
                if (view.getId() == R.id.btnCancel) {
                    // Each removal has its own catch because removing a view that is not attached
                    // throws IllegalArgumentException. That way the second removal and stopService
                    // still run.
                    try {
                        mWindowManager.removeViewImmediate(mWebViewContainer);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                    try {
                        mWindowManager.removeViewImmediate(mIBChatHead);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }

                    // An intent naming this same class stops this service.
                    stopService(new Intent(mContext, ChatHeadService.class));
                }
            }
        };

        ((Button) currentView.findViewById(R.id.btnAction)).setOnClickListener(popupButtonOnClick);
        ((Button) currentView.findViewById(R.id.btnCancel)).setOnClickListener(popupButtonOnClick);

        String chatSession = "311-1432308573402";

        MyWebView webView = (MyWebView) currentView.findViewById(R.id.webview);
        // Setting a WebViewClient keeps followed links loading inside this view instead of handing
        // them to a browser app.
        webView.setWebViewClient(new WebViewClient());

        webView.setWebChromeClient(new WebChromeClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // The session value is appended as a query parameter. The page starts loading as soon as
        // the popup is built in onCreate, while only the button is showing.
        String url = "https://chat.helpdesk.example/chat/chatstart.htm?domain=www.helpdesk.example&session=" + chatSession;
        ZLog.INFO(TAG, "Help: url = " + url);
        webView.loadUrl(url);

        return currentView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it runs only when started.
        return null;
    }

}
