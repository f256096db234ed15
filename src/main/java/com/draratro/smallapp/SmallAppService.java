/*
 * Opens a single floating window when the service is created and ties the window's life to the
 * service. onCreate builds the window, makes this service its listener, gives it a private
 * preferences file named after TAG, marks it resizable, fills its title, content and minimized
 * views, and then shows it. The window calls back here on layout and focus changes, which are only
 * logged; on a close click, which dismisses it and stops the service; and for haptic feedback.
 * Configuration changes are passed on through onRotated, and destroying the service dismisses the
 * window.
 */
package com.draratro.smallapp;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.widget.TextView;

/**
 * The start: a small app that opens one resizable window and owns it.
 */
public class SmallAppService extends Service implements SmallAppWindowImpl.WindowListener {
    private static final String TAG = "SmallAppService";

    private SmallAppWindowImpl mWindow;

    @Override
    public void onCreate() {
        super.onCreate();
        mWindow = new SmallAppWindowImpl(this);
        mWindow.setWindowListener(this);
        // The file name is fixed, so each new instance of the service reads what the previous one
        // stored; the reopen tests rely on this.
        mWindow.setPreferences(getSharedPreferences(TAG, MODE_PRIVATE));

        // The attributes are read, changed and written back, so every field other than flags keeps
        // the window's defaults.
        final SmallAppWindow.Attributes attrs = mWindow.getAttributes();
        // flag 2: resizable
        attrs.flags |= 2;
        mWindow.setAttributes(attrs);

        mWindow.setTitle("Small app");
        final TextView content = new TextView(this);
        content.setText("Drag the title, long-press it to resize, double-tap it to fit.");
        mWindow.setContentViewInternal(content);
        final TextView minimized = new TextView(this);
        minimized.setText("Small app");
        mWindow.setMinimizedViewInternal(minimized);

        mWindow.show();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mWindow.onRotated();
    }

    @Override
    public void onDestroy() {
        mWindow.dismiss();
        super.onDestroy();
    }

    @Override
    public void onLayoutChanged(SmallAppWindow.LayoutEvent event) {
        Log.d(TAG, "layout: action " + event.getAction() + ", type " + event.getType()
                + ", window state " + event.getWindowState());
    }

    @Override
    public void onCloseClicked() {
        mWindow.dismiss();
        // Dismissing alone would leave the service running with no window, so stopSelf ends the
        // service as well.
        stopSelf();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.d(TAG, "focus: " + hasFocus);
    }

    @Override
    public void doTactileFeedback() {
        mWindow.getWindow().getDecorView().performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    }
}
