/*
 * Builds and runs a floating dialog window for a small app. The frame layout and its resources
 * come from another package, and the user can drag the window by its title or move handle, resize
 * it from its edge controls, minimize it into a tab by dropping it past the right or bottom
 * display edge, and double-tap to fit it into one of several screen areas. The window's placement
 * lives in the WindowManager.LayoutParams. mAttr mirrors it as a content size with the frame
 * padding removed, and the mLastWindow fields hold the last free-floating geometry. That geometry
 * and the fit state are written to SharedPreferences on dismiss and read back on show, so
 * setPreferences must be called before show for either to happen. Static display and size settings
 * are loaded once per process by the first constructor and shared by every later window.
 */
package com.draratro.smallapp;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Method;

/**
 * Runs as a Dialog with the input-method theme. The constructor sets the window type, flags and
 * frame, and layout changes and close requests are reported through WindowListener.
 */
class SmallAppWindowImpl extends Dialog {
    private static final boolean DEBUG = false;

    /**
     * Used as the default for missing preference keys, so a window really saved at x or y of -1 is
     * also treated as having no saved position.
     */
    private static final int INVALID_DATA = -1;

    private static final String TAG = "SmallAppWindowImpl";

    private static final String RESOURCES_PACKAGE_NAME = "com.draratro.smallapp.managerservice";

    /**
     * These preference keys are written together in savePositionAndSizeToDisk and read in
     * restorePositionAndSizeFromDisk, so both methods must change together.
     */
    private static final String KEY_W = "w";
    private static final String KEY_H = "h";
    private static final String KEY_X = "x";
    private static final String KEY_Y = "y";
    private static final String KEY_IS_FITTED = "is_fitted";
    private static final String KEY_FITTED_AREA = "fit_area";

    // Touch listener types: plain drag, edge resize, drag with long-press resize mode
    private static final int TYPE_DRAGONLY = 1;
    /**
     * Starts resizing on the first touch, with no wait state and no long press.
     */
    private static final int TYPE_RESIZE = 2;
    /**
     * Waits after touch down: a move of more than 16 px starts a drag, and a hold of 1000 ms with
     * no such move enters resize mode.
     */
    private static final int TYPE_DRAGWHENRESIZED = 3;

    // Edge bits: 1 = top, 2 = bottom, 4 = left, 8 = right
    private static final int[] RESIZE_CORNERS = new int[] {
            1,
            2,
            4,
            8
    };

    /**
     * Index i here pairs with RESIZE_CORNERS[i] in initDecorWindow, so both arrays must keep the
     * same length and order.
     */
    private static final String[] RESIZE_CONTROL_IDS = new String[] {
            "smallappResizeControlsTop",
            "smallappResizeControlsBottom",
            "smallappResizeControlsLeft",
            "smallappResizeControlsRight"
    };

    /**
     * Looked up by reflection; if the class cannot be loaded or called, initConfig treats the
     * device as having a single display.
     */
    private static final String MULTI_DISPLAY_CLASS_NAME =
            "com.draratro.nfx.android.internal.util.MultiDisplayInfoImpl";

    /**
     * The static fields below are shared by all windows in the process and are filled once by
     * initConfig, so their values come from the resources of the first window built.
     */
    private static int sDefaultWindowHeight;
    private static int sDefaultWindowWidth;
    private static int sMinimizeVisibleSize;
    private static int sTitleBarHeight;
    private static int sMinSizeToUnlockMinimize;
    private static int sMinSizeToMinimize;
    private static boolean sInit = false;
    private static boolean sIsDualScreen = true;
    private static FitAreaBuilder.DisplayInfo[] sDisplayInfo;
    private static int sWindowType = 0;
    /**
     * left and top are set once in initConfig, while right and bottom are rewritten on every
     * adjustPositionToBoundsParams call for the current window size, so this rect is shared
     * scratch state.
     */
    private static final Rect sRectMovable = new Rect();
    /**
     * Replaced with a new array on every updateFitAreaInfo call, so Rect identity checks only hold
     * against the latest array.
     */
    private static Rect[] sRectFitArea;
    private static boolean sCanMinimize = false;

    private static boolean sCanFit = false;

    /**
     * Every call into this listener is guarded by a null check, so the window runs without one and
     * just reports nothing.
     */
    static interface WindowListener {
        public void onLayoutChanged(SmallAppWindow.LayoutEvent event);
        public void onCloseClicked();
        public void onWindowFocusChanged(boolean hasFocus);
        public void doTactileFeedback();
    }

    private Context mContext;
    private WindowListener mWindowListener;

    /**
     * Resolves the frame layout, view ids, dimensions, booleans and drawables from
     * RESOURCES_PACKAGE_NAME rather than from the app's own package.
     */
    private RemoteResources mCommonRes;

    private boolean mTitlebarEnabled;
    private View mFrameView;
    private View mCloseButton;
    /**
     * Back presses outside resize mode reach the same onCloseClicked callback.
     */
    private View.OnClickListener mCloseButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mWindowListener != null) {
                mWindowListener.onCloseClicked();
            }
        }
    };
    private ViewGroup mContentAreaView;

    private ViewGroup mTitleBarView;
    private ViewGroup mCustomViewContainerView;
    private ViewGroup mHeaderView;
    private TextView mTitleView;
    private ViewGroup mMinimizedAreaView;
    private String mTitle;

    private View mMoveHandle;
    /**
     * Parallel to RESIZE_CORNERS; an entry stays null when the frame layout has no control with
     * that id.
     */
    private View[] mResizeViews = new View[RESIZE_CORNERS.length];
    private OnTouchListener[] mResizeListeners;

    private View mDragView;
    private OnTouchListener mDragTouchListener;

    private ImageView mMinDragHandle;
    private View mLayerMin;
    private View mLayerMax;
    private View mLayerHandles;
    /**
     * width and height hold the content size; the window size is that value plus the matching
     * paddings.
     */
    private SmallAppWindow.Attributes mAttr;
    /**
     * Index into sRectFitArea; it is persisted and reused after rotation, so it can point past a
     * smaller area list.
     */
    private int mFitAreaId;

    /**
     * Set by dispatchTouchEvent and combined with mIsMinimized to decide focusability.
     */
    private boolean mClickedInWindow;
    private boolean mIsFitted;
    private boolean mIsMinimized;
    /**
     * Gravity.RIGHT or Gravity.BOTTOM; decides which display edge the minimized tab is pinned to.
     */
    private int mMinimizeGravity;
    private View mResizeControls;
    private boolean mResizeMode;
    private GestureDetector mDoubleTapGestureDetector;

    /**
     * Only savePositionAndSize refreshes these, and only while the window is neither minimized nor
     * fitted, so they always describe a free-floating window.
     */
    private int mLastWindowX;
    private int mLastWindowY;
    private int mLastWindowW;
    private int mLastWindowH;

    private SharedPreferences mPref;
    /**
     * True only while a drag listener is in STATE_DRAG; it suspends the layout listener's clamp
     * and keeps FLAG_LAYOUT_NO_LIMITS set.
     */
    private boolean mDraggingWindow;

    /**
     * Refreshed on each global layout; its bottom is used to lift the window above the soft
     * keyboard, and a bottom of 0 before the first layout skips that lift.
     */
    protected Rect mVisibleFrame = new Rect();

    /**
     * Attached only when sCanFit is set. Returning true makes the drag listener treat the double
     * tap as consumed and drop back to idle.
     */
    private final SimpleOnGestureListener mTitleViewGestureListener = new SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (isResizable()) {
                setWindowFitted(!mIsFitted);
            }
            return true;
        }
    };

    /**
     * Each handle gets its own instance, since the state and start values below belong to one
     * gesture. Touch down records the start geometry and picks a state: WAIT, DRAG or RESIZE.
     * Moves then update the window from the finger's offset, and up or cancel commits the result
     * and returns to IDLE.
     */
    class DragAndResizeListener implements OnTouchListener {
        protected static final int STATE_IDLE = 0;
        protected static final int STATE_WAIT = 1;
        protected static final int STATE_DRAG = 2;
        protected static final int STATE_RESIZE = 3;
        protected static final int STATE_RESIZE_EXT = 4;

        private static final int MSG_LONG_PRESS = 1001;

        private int mType;
        private int mResizeCorner;
        private int mState = STATE_IDLE;

        /**
         * Raw screen coordinates taken at touch down; every later position is the start value plus
         * the finger's offset, so moving the window under the finger does not skew the math.
         */
        private float mStartTouchX, mStartTouchY;
        private float mStartWindowX, mStartWindowY, mStartWindowW, mStartWindowH;

        /**
         * Re-read from the window on every event that is not consumed as a gesture, changed in
         * place and written back with setAttributes.
         */
        private WindowManager.LayoutParams params;

        private GestureDetector mGestureDetector;

        /**
         * True when the visible display frame ends above the display bottom, which the code takes
         * to mean the soft keyboard is showing.
         */
        boolean mIsInputMethodVisible = false;

        Rect mVisibleDisplayFrame = new Rect();

        public DragAndResizeListener(int type, int resizeCorner, GestureDetector gestureDetector) {
            mType = type;
            mResizeCorner = resizeCorner;
            mGestureDetector = gestureDetector;
        }

        /**
         * A no-argument Handler binds to the looper of the thread that builds the listener, so the
         * delayed long press is delivered on that thread.
         */
        private Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case MSG_LONG_PRESS:
                    onLongPress();
                    break;
                }
            }
        };

        /**
         * Acts only if the gesture is still waiting; leaving WAIT removes the pending message, and
         * a drag or release changes the state first. With all four edges, it shows the resize
         * overlay and moves to STATE_RESIZE_EXT, where moves change nothing in onTouch.
         */
        private void onLongPress() {
            if (mState == STATE_WAIT) {
                // 15: all four edges
                if (mResizeCorner == 15) {
                    setResizeMode(true);
                    setState(STATE_RESIZE_EXT);
                } else {
                    setState(STATE_RESIZE);
                    // resize start
                    onLayoutChanged(new SmallAppWindow.LayoutEvent(0, 2));
                }
                if (mWindowListener != null) {
                    mWindowListener.doTactileFeedback();
                }
            }
        }

        /**
         * The hook runs before the old state's exit steps, and mState is assigned between exit and
         * entry steps. Repeating the current state is a no-op, so start and end events are never
         * sent twice in a row.
         */
        private void setState(int s) {
            if (s == mState) {
                return;
            }

            onStateChanged(mState, s);

            // Leaving WAIT cancels the long-press timer so a drag or release cannot later flip the
            // window into resize mode.
            if (mState == STATE_WAIT) {
                if (mType == TYPE_DRAGWHENRESIZED) {
                    mHandler.removeMessages(MSG_LONG_PRESS);
                }
            } else if (mState == STATE_DRAG) {
                // move end
                onLayoutChanged(new SmallAppWindow.LayoutEvent(1, 1));
                mDraggingWindow = false;
                updateLayoutLimitFlag();
            } else if (mState == STATE_RESIZE) {
                // resize end
                onLayoutChanged(new SmallAppWindow.LayoutEvent(1, 2));
            }

            mState = s;

            if (mState == STATE_WAIT) {
                if (mType == TYPE_DRAGWHENRESIZED) {
                    // The long press fires 1000 ms after touch down unless the state changes
                    // first.
                    mHandler.sendEmptyMessageDelayed(MSG_LONG_PRESS, 1000);
                }
            } else if (mState == STATE_DRAG) {
                // move start
                onLayoutChanged(new SmallAppWindow.LayoutEvent(0, 1));
                mDraggingWindow = true;
                updateLayoutLimitFlag();
            } else if (mState == STATE_RESIZE) {
                // resize start
                onLayoutChanged(new SmallAppWindow.LayoutEvent(0, 2));
            }
        }

        /**
         * Empty by default; the minimized tab's listener overrides it to restore the window.
         */
        protected void onStateChanged(int prev, int next) {
        }

        /**
         * Top and left edges shift the origin so the opposite edge stays put. For example, with
         * the left edge, a start width of 400, a start touch x of 100 and a finger at 60, w is 440
         * and x becomes the start x minus 40. During moves only the minimum size applies. On
         * release, update routes w and h through the setters, which also clamp to the display,
         * re-clamp the position and refresh mAttr.
         */
        private void updateWindowSize(MotionEvent event, boolean update) {
            int w = (int) mStartWindowW;
            int h = (int) mStartWindowH;

            if ((mResizeCorner & 4) != 0) {
                w = (int) (mStartWindowW + mStartTouchX - event.getRawX());
            } else if ((mResizeCorner & 8) != 0) {
                w = (int) (mStartWindowW - mStartTouchX + event.getRawX());
            }
            if ((mResizeCorner & 1) != 0) {
                h = (int) (mStartWindowH + mStartTouchY - event.getRawY());
            } else if ((mResizeCorner & 2) != 0) {
                h = (int) (mStartWindowH - mStartTouchY + event.getRawY());
            }

            final int horizontalPadding = mAttr.paddingLeft + mAttr.paddingRight;
            final int verticalPadding = mAttr.paddingTop + mAttr.paddingBottom;

            params.width = Math.max(w, mAttr.minWidth + horizontalPadding);
            params.height = Math.max(h, mAttr.minHeight + verticalPadding);

            if ((mResizeCorner & 4) != 0) {
                params.x = (int) (mStartWindowX + mStartWindowW - params.width);
            }
            if ((mResizeCorner & 1) != 0) {
                params.y = (int) (mStartWindowY + mStartWindowH - params.height);
            }

            if (update) {
                setWindowWidthParam(params, w);
                setWindowHeightParam(params, h);
            }

            // If the keyboard is visible and the window now reaches past the display height, the
            // height is cut so the window ends at the display bottom, with y first raised to 0 if
            // it was negative.
            final int y2 = params.y + params.height;
            final int screenHeight = getDisplayHeight();
            if (mIsInputMethodVisible && screenHeight < y2) {
                if (params.y < 0) {
                    params.y = 0;
                }

                params.height = screenHeight - params.y;
            }

            getWindow().setAttributes(params);
        }

        /**
         * Always returns true so this view keeps getting the whole gesture. A gesture consumed by
         * the detector resets the state and skips the drag and resize handling.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (mGestureDetector != null && mGestureDetector.onTouchEvent(event)) {
                if (mState != STATE_IDLE) {
                    setState(STATE_IDLE);
                }
            } else {
                getWindow().getDecorView().getWindowVisibleDisplayFrame(mVisibleDisplayFrame);
                mIsInputMethodVisible = mVisibleDisplayFrame.bottom < getDisplayHeight();

                params = getWindow().getAttributes();

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Records the pre-gesture geometry so a later unfit or restore can return
                        // to it; this does nothing while the window is minimized or fitted.
                        savePositionAndSize();
                        mStartTouchX = event.getRawX();
                        mStartTouchY = event.getRawY();
                        mStartWindowX = params.x;

                        // When the keyboard covers the window's bottom, the start y is taken as if
                        // the window sat just above the visible frame, never above 0, so the drag
                        // math starts from that lifted position.
                        final boolean hidesThisWindow = mVisibleDisplayFrame.bottom < params.y + params.height;
                        if (mIsInputMethodVisible && hidesThisWindow) {
                            params.y = mVisibleDisplayFrame.bottom - params.height;
                            if (params.y < 0) {
                                params.y = 0;
                            }
                        }

                        mStartWindowY = params.y;

                        mStartWindowW = params.width;
                        mStartWindowH = params.height;
                        // DRAGONLY waits for movement, RESIZE resizes at once, and the long-press
                        // listener waits only for a resizable window that is not minimized; any
                        // other case drags at once.
                        if (mType == TYPE_DRAGONLY) {
                            setState(STATE_WAIT);
                        } else if (mType == TYPE_RESIZE) {
                            setState(STATE_RESIZE);
                        } else if (!mIsMinimized && isResizable()) {
                            setState(STATE_WAIT);
                        } else {
                            setState(STATE_DRAG);
                        }
                        v.setPressed(true);
                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // Cancel is handled exactly like a release, so an interrupted drag still
                        // commits its last position.
                        if (mState == STATE_DRAG) {
                            params.x = (int) (mStartWindowX - mStartTouchX + event.getRawX());
                            params.y = (int) (mStartWindowY - mStartTouchY + event.getRawY());

                            // Keeps the dropped window's bottom above the keyboard, but not above
                            // y of 0.
                            if (mIsInputMethodVisible) {
                                final int y2 = params.y + params.height;
                                if (mVisibleDisplayFrame.bottom < y2) {
                                    params.y = mVisibleDisplayFrame.bottom - params.height;
                                    if (params.y < 0) {
                                        params.y = 0;
                                    }
                                }
                            }

                            // Works on the content edges inside the padding. A window that is not
                            // minimized goes to the right edge when its center passes the display
                            // width, or when x2 minus sMinSizeToMinimize reaches it. For example,
                            // with a width of 1080 and a value of 100, x2 of 1180 is enough. A
                            // window already at the right stays only while both its center and x
                            // plus the visible and unlock sizes still reach the edge. If both axes
                            // match, BOTTOM wins because it is assigned last.
                            if (sCanMinimize) {
                                final int x = params.x + mAttr.paddingLeft;
                                final int y = params.y + mAttr.paddingTop;
                                final int x2 = params.x + params.width - mAttr.paddingRight;
                                final int y2 = params.y + params.height - mAttr.paddingBottom;
                                final int cx = (x + x2) / 2;
                                final int cy = (y + y2) / 2;
                                final int sw = getDisplayWidth();
                                final int sh = getDisplayHeight();

                                boolean minimizeHorizontal = false;
                                boolean minimizeVertical = false;

                                if (mIsMinimized && mMinimizeGravity == Gravity.RIGHT) {
                                    if (cx >= sw && x + sMinimizeVisibleSize + sMinSizeToUnlockMinimize >= sw) {
                                        minimizeHorizontal = true;
                                    }
                                } else {
                                    if (cx >= sw || x2 - sMinSizeToMinimize >= sw) {
                                        minimizeHorizontal = true;
                                    }
                                }
                                if (minimizeHorizontal) {
                                    mMinimizeGravity = Gravity.RIGHT;
                                }

                                if (mIsMinimized && mMinimizeGravity == Gravity.BOTTOM) {
                                    if (cy >= sh && y + sMinimizeVisibleSize + sMinSizeToUnlockMinimize >= sh) {
                                        minimizeVertical = true;
                                    }
                                } else {
                                    if (cy >= sh || y2 - sMinSizeToMinimize >= sh) {
                                        minimizeVertical = true;
                                    }
                                }
                                if (minimizeVertical) {
                                    mMinimizeGravity = Gravity.BOTTOM;
                                }

                                final boolean minimizeWindow = minimizeHorizontal || minimizeVertical;
                                // setMinimized runs only on a real change, so its event and layer
                                // swaps fire once per transition.
                                if (mIsMinimized != minimizeWindow) {
                                    setMinimized(minimizeWindow);
                                }
                            }

                            // A fitted window is released from its area only when the finger moved
                            // more than 10 px in straight-line distance. For example, 6 and 8 px
                            // give exactly 10, so the window stays fitted, and the bounds clamp
                            // below then returns early.
                            if (mIsFitted) {
                                int a = Math.abs((int) (mStartTouchX - event.getRawX()));
                                int b = Math.abs((int) (mStartTouchY - event.getRawY()));
                                if ((int) Math.sqrt(a * a + b * b) > 10) {
                                    mIsFitted = false;
                                    // A window docked by this drop keeps wrapping its tab.
                                    if (!mIsMinimized) {
                                        adjustSizeToBoundsParams(params);
                                    }
                                    onWindowStateChanged();
                                }
                            }
                            // For a minimized window this pins the tab to its chosen edge;
                            // otherwise it keeps the window inside the movable rect.
                            adjustPositionToBoundsParams(params);
                            getWindow().setAttributes(params);
                        } else if (mState == STATE_RESIZE) {
                            // The fit flag is cleared before updateWindowSize because both bounds
                            // clamps return early while fitted.
                            if (mIsFitted) {
                                mIsFitted = false;
                                onWindowStateChanged();
                            }
                            updateWindowSize(event, true);

                            // updateWindowSize already wrote the attributes, so the keyboard lift
                            // needs a second setAttributes.
                            if (mIsInputMethodVisible) {
                                final int y2 = params.y + params.height;
                                if (mVisibleDisplayFrame.bottom < y2) {
                                    params.y = mVisibleDisplayFrame.bottom - params.height;
                                    if (params.y < 0) {
                                        params.y = 0;
                                    }
                                }
                                getWindow().setAttributes(params);
                            }
                        }

                        // Moving to idle sends the move-end or resize-end event only after the
                        // final attributes are applied.
                        setState(STATE_IDLE);
                        v.setPressed(false);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // The drag threshold is 16 px on either axis, separate from the 10 px
                        // straight-line distance that releases a fitted window.
                        if (mState == STATE_WAIT) {
                            float a = Math.abs(mStartTouchX - event.getRawX());
                            float b = Math.abs(mStartTouchY - event.getRawY());
                            if (a > 16 || b > 16) {
                                setState(STATE_DRAG);
                            }
                        }

                        // Live drags are not clamped, and FLAG_LAYOUT_NO_LIMITS is set during the
                        // drag, so the window can follow the finger past the screen until release.
                        if (mState == STATE_DRAG) {
                            params.x = (int) (mStartWindowX - mStartTouchX + event.getRawX());
                            params.y = (int) (mStartWindowY - mStartTouchY + event.getRawY());
                            getWindow().setAttributes(params);
                        } else if (mState == STATE_RESIZE) {
                            updateWindowSize(event, false);
                        }
                        break;

                    default:
                        break;
                }
            }

            return true;
        }
    }

    /**
     * initConfig must run before initWindow, because initWindow reads the default sizes loaded
     * there.
     */
    SmallAppWindowImpl(Context context) {
        super(context, android.R.style.Theme_DeviceDefault_InputMethod);
        mContext = context;
        mCommonRes = new RemoteResources(getContext(), RESOURCES_PACKAGE_NAME);

        initConfig(mCommonRes);

        initWindow();
    }

    /**
     * Does nothing while fitted. A minimized window is measured as its visible tab plus the
     * leading padding. Clamps run left before right and top before bottom, so the right and bottom
     * limits win. For example, a window 1200 wide on a 1080 display gets a right limit of -120, so
     * x ends at -120.
     */
    private void adjustPositionToBoundsParams(WindowManager.LayoutParams params) {
        if (mIsFitted) {
            return;
        }

        final int paramW = mIsMinimized ? sMinimizeVisibleSize + mAttr.paddingLeft : params.width;
        final int paramH = mIsMinimized ? sMinimizeVisibleSize + mAttr.paddingTop : params.height;
        sRectMovable.right = getDisplayWidth() - paramW;
        sRectMovable.bottom = getDisplayHeight() - paramH;

        // overlap works out to the display height minus the visible frame bottom, so with a
        // keyboard showing y is raised by that amount before the top clamp.
        if (!mIsMinimized && mVisibleFrame.bottom > 0) {
            final int vfHeight = mVisibleFrame.bottom - paramH;
            final int overlap = sRectMovable.bottom - vfHeight;

            if (overlap > 0) {
                params.y -= overlap;
            }
        }

        if (params.x < sRectMovable.left) {
            params.x = sRectMovable.left;
        }

        // The minimized tab is placed so only sMinimizeVisibleSize of content, plus the left
        // padding, stays on screen at the right.
        if (mIsMinimized && mMinimizeGravity == Gravity.RIGHT) {
            params.x = getDisplayWidth() - mAttr.paddingLeft - sMinimizeVisibleSize;
        } else if (sRectMovable.right < params.x) {
            params.x = sRectMovable.right;
        }

        if (params.y < sRectMovable.top) {
            params.y = sRectMovable.top;
        }

        if (mIsMinimized && mMinimizeGravity == Gravity.BOTTOM) {
            params.y = getDisplayHeight() - mAttr.paddingTop - sMinimizeVisibleSize;
        } else if (sRectMovable.bottom < params.y) {
            params.y = sRectMovable.bottom;
        }
    }

    /**
     * Does nothing while fitted. The minimum is applied before the display limit, so the display
     * wins; for example, a minimum of 540 plus 20 padding on a 480 display ends at 480. mAttr then
     * gets the result without padding.
     */
    private void adjustSizeToBoundsParams(WindowManager.LayoutParams params) {
        if (mIsFitted) {
            return;
        }

        final int horizontalPadding = mAttr.paddingLeft + mAttr.paddingRight;
        final int verticalPadding = mAttr.paddingTop + mAttr.paddingBottom;

        params.width = Math.max(params.width, horizontalPadding + mAttr.minWidth);
        params.width = Math.min(params.width, getDisplayWidth());
        mAttr.width = params.width - horizontalPadding;

        params.height = Math.max(params.height, verticalPadding + mAttr.minHeight);
        params.height = Math.min(params.height, getDisplayHeight());
        mAttr.height = params.height - verticalPadding;
    }

    /**
     * Focus changes only through updateFocusableState, which also depends on the minimized flag.
     */
    private void clickedInWindow(boolean clicked) {
        mClickedInWindow = clicked;
        updateFocusableState();
    }

    /**
     * Clears the id after lookup, so each frame view can be found by name only once and is reached
     * afterward only through the field that stores it.
     */
    private View findViewAndResetID(String idName) {
        View view = mFrameView.findViewById(mCommonRes.getId(idName));
        if (view != null) {
            view.setId(View.NO_ID);
        }

        return view;
    }

    /**
     * Queried on every call, so each clamp uses the display size for the current rotation.
     */
    private int getDisplayHeight() {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getHeight();
    }

    private int getDisplayWidth() {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getWidth();
    }

    /**
     * Rebuilds the areas and returns the one whose center is nearest to the point. Because of <=,
     * a tie goes to the later area. For example, the point (540, 500) with centers (540, 480) and
     * (540, 1440) gives distances 20 and 940, so the first area wins. An empty area list throws.
     */
    private Rect getScreenAreaAt(int x, int y) {
        updateFitAreaInfo();

        Rect nearest = null;
        double min = Double.MAX_VALUE;

        for (Rect r : sRectFitArea) {
            int a = Math.abs(x - r.centerX());
            int b = Math.abs(y - r.centerY());
            double d = Math.sqrt(a * a + b * b);
            if (d <= min) {
                nearest = r;
                min = d;
            }
        }

        if (nearest == null) {
            throw new RuntimeException();
        }

        return nearest;
    }

    /**
     * Reads static config, which stays at 0 until the first window has been constructed.
     */
    static int getTitleBarHeight() {
        return sTitleBarHeight;
    }

    /**
     * Returns 0 until the first window's initConfig has set the type.
     */
    static int getWindowType() {
        return sWindowType;
    }

    /**
     * Runs once per process, guarded by sInit; later calls keep the first window's values. The
     * status bar height comes from the framework's resources and becomes the top of the movable
     * rect.
     */
    private static void initConfig(RemoteResources res) {
        if (sInit) {
            return;
        }

        final Resources r = res.getResources();
        final int statusBarHeight = r.getDimensionPixelSize(r.getIdentifier("status_bar_height",
                "dimen", "android"));

        sDefaultWindowWidth = res.getDimen("default_window_width");
        sDefaultWindowHeight = res.getDimen("default_window_height");

        sRectMovable.left = 0;
        sRectMovable.top = statusBarHeight;

        sCanMinimize = res.getBoolean("can_minimize");
        sCanFit = res.getBoolean("can_fit");

        sMinimizeVisibleSize = res.getDimen("minimize_visible_size");
        sMinSizeToMinimize = res.getDimen("min_size_to_minimize");
        sMinSizeToUnlockMinimize = res.getDimen("min_size_to_unlock_minimize");

        sTitleBarHeight = res.getDimen("titlebar_height");

        try {
            final Class<?> multiDisplayClass = Class.forName(MULTI_DISPLAY_CLASS_NAME);
            final Method getInstance = multiDisplayClass.getMethod("getInstance");
            final Method getCount = multiDisplayClass.getMethod("getCount");
            // The device counts as dual screen only when the display count is exactly 2; a missing
            // class or any failed call falls back to a single display.
            sIsDualScreen = (Integer) getCount.invoke(getInstance.invoke(null)) == 2;
        } catch (ClassNotFoundException e) {
            sIsDualScreen = false;
        } catch (Throwable e) {
            e.printStackTrace();
            sIsDualScreen = false;
        }

        // sDisplayInfo is sized to match the screen count so updateDisplayInfo can fill each entry
        // in place.
        if (sIsDualScreen) {
            sDisplayInfo = new FitAreaBuilder.DisplayInfo[2];
            sDisplayInfo[0] = new FitAreaBuilder.DisplayInfo();
            sDisplayInfo[1] = new FitAreaBuilder.DisplayInfo();
        } else {
            sDisplayInfo = new FitAreaBuilder.DisplayInfo[1];
            sDisplayInfo[0] = new FitAreaBuilder.DisplayInfo();
        }

        // If the custom window type cannot be read by reflection, TYPE_PHONE is used instead.
        try {
            sWindowType =
                    Class.forName("com.draratro.smallapp.internal.util.WindowUtils$LayoutParams")
                            .getDeclaredField("TYPE_SMALLAPP_WINDOW").getInt(null);
        } catch (Exception e) {
            e.printStackTrace();
            sWindowType = WindowManager.LayoutParams.TYPE_PHONE;
        }

        sInit = true;
    }

    /**
     * Replaces the decor's children with the inflated frame. The touch listeners must exist before
     * the handles are bound, and mDragTouchListener must be chosen before setTitlebarEnabled,
     * which attaches it. updateMinimizeVisibility then needs all three layers already found.
     */
    private void initDecorWindow() {
        ViewGroup decor = (ViewGroup) getWindow().getDecorView();
        decor.removeAllViews();

        mFrameView = mCommonRes.inflate("smallapp_frame", null);
        decor.addView(mFrameView);
        mDoubleTapGestureDetector = new GestureDetector(mContext, mTitleViewGestureListener);
        // The edge listeners get no gesture detector, so double taps on the resize edges never
        // toggle fitting.
        mResizeListeners = new OnTouchListener[RESIZE_CORNERS.length];

        for (int i = 0; i < RESIZE_CORNERS.length; ++i) {
            mResizeListeners[i] = new DragAndResizeListener(TYPE_RESIZE, RESIZE_CORNERS[i], null);
        }

        mCloseButton = findViewAndResetID("smallappClose");
        if (mCloseButton != null) {
            mCloseButton.setOnClickListener(mCloseButtonClickListener);
            mCloseButton.setFocusable(false);
        }

        for (int i = 0; i < RESIZE_CORNERS.length; ++i) {
            mResizeViews[i] = findViewAndResetID(RESIZE_CONTROL_IDS[i]);
            if (mResizeViews[i] != null) {
                mResizeViews[i].setVisibility(View.VISIBLE);
                mResizeViews[i].setOnTouchListener(mResizeListeners[i]);
            }
        }

        mResizeControls = findViewAndResetID("smallappResizeControls");

        final GestureDetector doubleTapGestureDetector = sCanFit ? mDoubleTapGestureDetector : null;
        // A frame with a resize overlay gets a drag listener that can enter resize mode by long
        // press; releasing a touch on the overlay leaves that mode. The overlay starts hidden.
        if (mResizeControls != null) {
            mResizeControls.setVisibility(View.GONE);
            mResizeControls.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        setResizeMode(false);
                    }
                    return true;
                }
            });

            // 15: all four edges
            mDragTouchListener = new DragAndResizeListener(TYPE_DRAGWHENRESIZED, 15,
                    doubleTapGestureDetector);
        } else {
            mDragTouchListener =
                    new DragAndResizeListener(TYPE_DRAGONLY, 0, doubleTapGestureDetector);
        }

        mTitleBarView = (ViewGroup) findViewAndResetID("smallappTitleBar");
        mCustomViewContainerView = (ViewGroup) findViewAndResetID("smallappCustomView");
        mHeaderView = (ViewGroup) findViewAndResetID("smallappHeaderView");
        mTitleView = (TextView) findViewAndResetID("smallappTitle");
        mMoveHandle = findViewAndResetID("smallappMove");
        setTitlebarEnabled(true);

        mMinDragHandle = (ImageView) findViewAndResetID("smallappMinimizeMove");
        if (mMinDragHandle != null) {
            // On the minimized tab, a drag restores the window and lets the drag go on, and a
            // plain tap restores both the window and its saved geometry. The hook sees the old
            // state before setState's exit steps run.
            mMinDragHandle.setOnTouchListener(new DragAndResizeListener(TYPE_DRAGONLY, 0, null) {
                @Override
                protected void onStateChanged(int prev, int next) {
                    if (prev == STATE_WAIT && next == STATE_DRAG) {
                        setMinimized(false);
                    }
                    if (prev == STATE_WAIT && next == STATE_IDLE) {
                        setMinimized(false);
                        restorePositionAndSize();
                    }
                }
            });
        }

        mLayerMin = findViewAndResetID("smallappMinimizeLayer");
        mLayerMax = findViewAndResetID("smallappContentLayer");
        mLayerHandles = findViewAndResetID("smallappHandlerLayer");
        updateMinimizeVisibility();

        mContentAreaView = (ViewGroup) findViewAndResetID("smallappContainer");
        mMinimizedAreaView = (ViewGroup) findViewAndResetID("smallappMinimizeContainer");

        // On each layout the visible frame is refreshed and, unless a drag is running, the window
        // is pulled back into bounds. setAttributes is called only when the clamp actually moved
        // it.
        final ViewTreeObserver observer = getWindow().getDecorView().getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mFrameView.getWindowVisibleDisplayFrame(mVisibleFrame);
                if (!mDraggingWindow) {
                    final LayoutParams params = getWindow().getAttributes();
                    final int x = params.x;
                    final int y = params.y;
                    adjustPositionToBoundsParams(params);
                    if (x != params.x || y != params.y) {
                        getWindow().setAttributes(params);
                    }
                }
            }
        });
    }

    /**
     * The default size is clamped to the display; for example, a 720 default width on a 480
     * display gives 480. FLAG_NOT_TOUCH_MODAL lets outside touches reach the windows behind, and
     * FLAG_WATCH_OUTSIDE_TOUCH delivers ACTION_OUTSIDE to dispatchTouchEvent.
     */
    private void initWindow() {
        final int w = Math.min(sDefaultWindowWidth, getDisplayWidth());
        final int h = Math.min(sDefaultWindowHeight, getDisplayHeight());

        LayoutParams params = getWindow().getAttributes();
        params.type = getWindowType();
        params.setTitle("smallapp:" + mContext.getClass().getName());
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.width = w;
        params.height = h;
        params.flags =
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        params.packageName = RESOURCES_PACKAGE_NAME;
        getWindow().setAttributes(params);
        getWindow().setWindowAnimations(
                mCommonRes.getIdentifier("style", "SmallAppAnimation"));

        initDecorWindow();

        // Attributes are read again after the frame is built, and then the in-screen layout and
        // pan soft-input mode are added.
        params = getWindow().getAttributes();
        params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
        getWindow().setAttributes(params);

        mAttr = new SmallAppWindow.Attributes();
        mAttr.width = w;
        mAttr.height = h;
        // The minimum size is half the initial size, so 720 by 960 allows shrinking to 360 by 480.
        mAttr.minWidth = w / 2;
        mAttr.minHeight = h / 2;
        mAttr.flags = 0;
        mAttr.paddingLeft = mFrameView.getPaddingLeft();
        mAttr.paddingTop = mFrameView.getPaddingTop();
        mAttr.paddingRight = mFrameView.getPaddingRight();
        mAttr.paddingBottom = mFrameView.getPaddingBottom();
    }

    private void onLayoutChanged(SmallAppWindow.LayoutEvent event) {
        if (mWindowListener != null) {
            mWindowListener.onLayoutChanged(event);
        }
    }

    /**
     * For example, a window that is both fitted and minimized reports state 3.
     */
    private void onWindowStateChanged() {
        // bit 1: fitted, bit 2: minimized
        int windowState = 0;
        if (mIsFitted) {
            windowState |= 1;
        }
        if (mIsMinimized) {
            windowState |= 2;
        }

        // window state changed, main content
        SmallAppWindow.LayoutEvent event = new SmallAppWindow.LayoutEvent(2, 4);
        event.setWindowState(windowState);

        onLayoutChanged(event);
    }

    /**
     * Clears the container so it holds at most the one child that findApplicationViewById expects.
     */
    private ViewGroup prepareContentView() {
        mContentAreaView.removeAllViews();
        return mContentAreaView;
    }

    private ViewGroup prepareMinimizedView() {
        mMinimizedAreaView.removeAllViews();
        return mMinimizedAreaView;
    }

    /**
     * Position is clamped using the restored width and height before the size clamp, which also
     * refreshes mAttr.
     */
    private void restorePositionAndSize() {
        final LayoutParams params = getWindow().getAttributes();
        params.x = mLastWindowX;
        params.y = mLastWindowY;
        params.width = mLastWindowW;
        params.height = mLastWindowH;
        adjustPositionToBoundsParams(params);
        adjustSizeToBoundsParams(params);
        getWindow().setAttributes(params);
    }

    /**
     * Does nothing when setPreferences was not called. Position applies only when both x and y
     * were saved, and size only for a resizable window. A saved fit is re-applied with the stored
     * area id, which throws when that id is not below the current area count.
     */
    private void restorePositionAndSizeFromDisk() {
        if (mPref != null) {
            mLastWindowX = mPref.getInt(KEY_X, INVALID_DATA);
            mLastWindowY = mPref.getInt(KEY_Y, INVALID_DATA);
            mLastWindowW = mPref.getInt(KEY_W, INVALID_DATA);
            mLastWindowH = mPref.getInt(KEY_H, INVALID_DATA);

            boolean changed = false;
            final LayoutParams params = getWindow().getAttributes();

            if (mLastWindowX != INVALID_DATA && mLastWindowY != INVALID_DATA) {
                params.x = mLastWindowX;
                params.y = mLastWindowY;
                changed = true;
            }

            if (isResizable() && mLastWindowW != INVALID_DATA && mLastWindowH != INVALID_DATA) {
                params.width = mLastWindowW;
                params.height = mLastWindowH;
                changed = true;
            }

            if (changed) {
                setWindowWidthParam(params, params.width);
                setWindowHeightParam(params, params.height);
                adjustPositionToBoundsParams(params);
                getWindow().setAttributes(params);
            }

            final boolean isFitted = mPref.getBoolean(KEY_IS_FITTED, false);
            mFitAreaId = mPref.getInt(KEY_FITTED_AREA, 0);
            if (isFitted) {
                setWindowFitted(isFitted, true);
            }
        }
    }

    /**
     * Geometry is recorded only in the normal state, so minimizing or fitting never overwrites the
     * free-floating size to return to.
     */
    private void savePositionAndSize() {
        if (!mIsMinimized && !mIsFitted) {
            final LayoutParams params = getWindow().getAttributes();
            mLastWindowX = params.x;
            mLastWindowY = params.y;
            mLastWindowW = params.width;
            mLastWindowH = params.height;
        }
    }

    /**
     * Refreshes the geometry first, then commits synchronously with the fit flag and area id.
     */
    private void savePositionAndSizeToDisk() {
        if (mPref != null) {
            savePositionAndSize();
            SharedPreferences.Editor editor = mPref.edit();
            editor.putInt(KEY_X, mLastWindowX);
            editor.putInt(KEY_Y, mLastWindowY);
            editor.putInt(KEY_W, mLastWindowW);
            editor.putInt(KEY_H, mLastWindowH);
            editor.putBoolean(KEY_IS_FITTED, mIsFitted);
            editor.putInt(KEY_FITTED_AREA, mFitAreaId);
            editor.commit();
        }
    }

    /**
     * The flag is set first because every helper after it reads mIsMinimized. Minimizing sets
     * no-limits, shrinks the window to wrap the tab and removes focusability.
     */
    private void setMinimized(boolean enable) {
        mIsMinimized = enable;
        updateLayoutLimitFlag();
        onWindowStateChanged();
        updateMinimizeVisibility();
        updateWindowSizeWhenMinimized();
        updateFocusableState();
    }

    /**
     * Posted to the current thread's looper, so the frame padding changes on a later loop pass,
     * not during this call.
     */
    private void setPadding(final int left, final int top, final int right, final int bottom) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                mFrameView.setPadding(left, top, right, bottom);
            }
        });
    }

    /**
     * setDragHandle detaches the previous handle, so only the visible one moves the window.
     */
    private void setTitlebarEnabled(boolean enable) {
        if (enable) {
            setDragHandle(mTitleView);
        } else {
            setDragHandle(mMoveHandle);
        }

        mTitlebarEnabled = enable;
        updateTitlebarVisibility();
    }

    /**
     * restore re-applies a fit even when the flag already matches, as rotation and the saved state
     * need. The window is placed so its content equals the area; for example, an area of (0, 75,
     * 1080, 960) with 10 px padding on each side gives x -10, y 65, width 1100 and height 905.
     * Unfitting returns to the saved free-floating geometry.
     */
    private void setWindowFitted(boolean enable, boolean restore) {
        if (mIsFitted == enable && !restore) {
            return;
        }

        if (enable) {
            savePositionAndSize();
            updateFitAreaInfo();

            Rect r;
            LayoutParams params = getWindow().getAttributes();
            if (!restore) {
                // The sum inside the parentheses is twice the window center; the area is found by
                // Rect identity in the array rebuilt by getScreenAreaAt.
                r = getScreenAreaAt((params.x + params.x + params.width) / 2,
                        (params.y + params.y + params.height) / 2);
                for (int i = 0; i < sRectFitArea.length; ++i) {
                    if (sRectFitArea[i] == r) {
                        mFitAreaId = i;
                        break;
                    }
                }
            } else {
                if (mFitAreaId >= sRectFitArea.length) {
                    throw new RuntimeException();
                }
                r = sRectFitArea[mFitAreaId];
            }

            final int horizontalPadding = mAttr.paddingLeft + mAttr.paddingRight;
            final int verticalPadding = mAttr.paddingTop + mAttr.paddingBottom;

            params.x = r.left - mAttr.paddingLeft;
            params.y = r.top - mAttr.paddingTop;
            params.width = r.width() + horizontalPadding;
            params.height = r.height() + verticalPadding;
            getWindow().setAttributes(params);

        } else {
            restorePositionAndSize();
        }

        mIsFitted = enable;
        onWindowStateChanged();
    }

    /**
     * While fitted, adjustSizeToBoundsParams returns early, so the line that recomputes
     * mAttr.height is the only update in that state.
     */
    private void setWindowHeightParam(final LayoutParams params, int h) {
        params.height = h;
        adjustSizeToBoundsParams(params);
        adjustPositionToBoundsParams(params);

        final int verticalPadding = mAttr.paddingTop + mAttr.paddingBottom;
        mAttr.height = params.height - verticalPadding;
    }

    private void setWindowWidth(int w) {
        final LayoutParams params = getWindow().getAttributes();
        setWindowWidthParam(params, w);
        getWindow().setAttributes(params);
    }

    /**
     * Size is clamped first, and the position is then clamped with the new width.
     */
    private void setWindowWidthParam(final LayoutParams params, int w) {
        params.width = w;
        adjustSizeToBoundsParams(params);
        adjustPositionToBoundsParams(params);

        final int horizontalPadding = mAttr.paddingLeft + mAttr.paddingRight;
        mAttr.width = params.width - horizontalPadding;
    }

    /**
     * In portrait each display gets the full screen height. Unlike initConfig, any reflection
     * failure here throws instead of falling back.
     */
    private void updateDisplayInfo() {
        final int screenW = getDisplayWidth();
        final int screenH = getDisplayHeight();
        final boolean isLandscape = screenW > screenH;

        if (sIsDualScreen) {
            try {
                final Class<?> multiDisplayClass = Class.forName(MULTI_DISPLAY_CLASS_NAME);
                final Method getInstance = multiDisplayClass.getMethod("getInstance");
                final Method getWidth = multiDisplayClass.getMethod("getWidth", int.class);
                final Method getHeight = multiDisplayClass.getMethod("getHeight", int.class);
                final Object multiDisplayClassInstance = getInstance.invoke(null);

                final int w0 = (Integer) getWidth.invoke(multiDisplayClassInstance, 0);
                final int h0 = (Integer) getHeight.invoke(multiDisplayClassInstance, 0);
                final int w1 = (Integer) getWidth.invoke(multiDisplayClassInstance, 1);
                final int h1 = (Integer) getHeight.invoke(multiDisplayClassInstance, 1);
                int sh0 = screenH;
                int sh1 = screenH;

                if (isLandscape) {
                    sh0 = h0;
                    // In landscape the second display gets the screen height left below the
                    // first display. For example, 1080 minus 600 gives 480.
                    sh1 = screenH - sh0;
                }

                sDisplayInfo[0].width = w0;
                sDisplayInfo[0].height = sh0;
                sDisplayInfo[1].width = w1;
                sDisplayInfo[1].height = sh1;
            } catch (Throwable e) {
                e.printStackTrace();
                throw new RuntimeException();
            }
        } else {
            sDisplayInfo[0].width = screenW;
            sDisplayInfo[0].height = screenH;
        }
    }

    /**
     * The area count comes from the remote resources, and a new array is built on each call.
     */
    private void updateFitAreaInfo() {
        final boolean isLandscape = getDisplayWidth() > getDisplayHeight();
        updateDisplayInfo();

        final int areaNumber = mCommonRes.getInteger("fit_area_number");
        sRectFitArea = new FitAreaBuilder().getAreas(sDisplayInfo, areaNumber, isLandscape);
    }

    /**
     * The window becomes focusable only after a touch inside it and while not minimized; the flag
     * changes only when it differs.
     */
    private void updateFocusableState() {
        final LayoutParams params = getWindow().getAttributes();
        final boolean focusable = mClickedInWindow && !mIsMinimized;
        final boolean isNotFocusable =
                (params.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        if (focusable) {
            if (isNotFocusable) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }
        } else {
            if (!isNotFocusable) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }
        }
    }

    /**
     * No-limits stays set while minimized or dragging, which lets the tab or the dragged window
     * sit partly off screen.
     */
    private void updateLayoutLimitFlag() {
        final boolean layoutLimit = mIsMinimized || mDraggingWindow;
        if (layoutLimit) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    private void updateMinimizeVisibility() {
        mLayerMin.setVisibility(mIsMinimized ? View.VISIBLE : View.GONE);
        mLayerMax.setVisibility(mIsMinimized ? View.GONE : View.VISIBLE);
        mLayerHandles.setVisibility(mIsMinimized ? View.GONE : View.VISIBLE);
    }

    private void updateTitlebarVisibility() {
        if (mTitlebarEnabled) {
            mTitleBarView.setVisibility(View.VISIBLE);
            mMoveHandle.setVisibility(View.GONE);
            updateTitleIconVisibility();
        } else {
            mTitleBarView.setVisibility(View.GONE);
            mMoveHandle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * For child sizes, MATCH_PARENT becomes the default window size. An explicit positive size
     * becomes WRAP_CONTENT, which lets the frame size to the child.
     */
    private void updateWindowSize(View content) {
        final ViewGroup.LayoutParams layoutParams = content.getLayoutParams();
        int w = layoutParams.width;
        int h = layoutParams.height;

        // Zero and WRAP_CONTENT pass through unchanged. setLayout skips the bounds clamps and
        // leaves mAttr untouched.
        if (w == LayoutParams.MATCH_PARENT) {
            w = sDefaultWindowWidth;
        } else if (w > 0) {
            w = LayoutParams.WRAP_CONTENT;
        }

        if (h == LayoutParams.MATCH_PARENT) {
            h = sDefaultWindowHeight;
        } else if (h > 0) {
            h = LayoutParams.WRAP_CONTENT;
        }

        getWindow().setLayout(w, h);
    }

    /**
     * Minimizing lets the window wrap the tab. Restoring brings back the saved geometry and clamps
     * the position, but not the size.
     */
    private void updateWindowSizeWhenMinimized() {
        LayoutParams params = getWindow().getAttributes();
        if (mIsMinimized) {
            params.width = LayoutParams.WRAP_CONTENT;
            params.height = LayoutParams.WRAP_CONTENT;
        } else {
            params.x = mLastWindowX;
            params.y = mLastWindowY;
            params.width = mLastWindowW;
            params.height = mLastWindowH;
            adjustPositionToBoundsParams(params);
        }
        getWindow().setAttributes(params);
    }

    @Override
    public void dismiss() {
        // Saving runs before super.dismiss so the window's current attributes are read first.
        savePositionAndSizeToDisk();
        super.dismiss();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // ACTION_OUTSIDE arrives because of FLAG_WATCH_OUTSIDE_TOUCH. The event is always passed
        // on to the normal dispatch.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                clickedInWindow(true);
                break;
            case MotionEvent.ACTION_OUTSIDE:
                clickedInWindow(false);
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Searches the content child first and then the minimized child, each only when its container
     * holds exactly one view.
     */
    public View findApplicationViewById(int id) {
        View view = null;

        if (mContentAreaView != null && mContentAreaView.getChildCount() == 1) {
            view = mContentAreaView.getChildAt(0).findViewById(id);
        }

        if (view == null && mMinimizedAreaView != null
                && mMinimizedAreaView.getChildCount() == 1) {
            view = mMinimizedAreaView.getChildAt(0).findViewById(id);
        }

        return view;
    }

    /**
     * Returns the live object, so a caller's changes affect later size and bounds math.
     */
    SmallAppWindow.Attributes getAttributes() {
        return mAttr;
    }

    public boolean isResizable() {
        // flag 2: resizable
        return (mAttr.flags & 2) != 0;
    }

    boolean isWindowFitted() {
        return mIsFitted;
    }

    boolean isWindowMinimized() {
        return mIsMinimized;
    }

    /**
     * Does not call super, so back never cancels the dialog directly; it leaves resize mode or
     * asks the listener to close.
     */
    @Override
    public void onBackPressed() {
        if (mResizeMode) {
            setResizeMode(false);
        } else {
            if (mWindowListener != null) {
                mWindowListener.onCloseClicked();
            }
        }
    }

    /**
     * A fitted window is re-placed into the area with the same id, now computed for the new
     * orientation.
     */
    void onRotated() {
        final LayoutParams params = getWindow().getAttributes();
        if (!mIsMinimized) {
            adjustSizeToBoundsParams(params);
        }
        adjustPositionToBoundsParams(params);

        if (mIsFitted) {
            setWindowFitted(mIsFitted, true);
        } else {
            getWindow().setAttributes(params);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (mWindowListener != null) {
            mWindowListener.onWindowFocusChanged(hasFocus);
        }
        // Losing focus leaves resize mode, which hides the resize overlay.
        if (!hasFocus) {
            setResizeMode(false);
        }
    }

    /**
     * The icon comes from the app's own resources, not the remote package; an id of 0 is ignored.
     */
    void setApplicationIconRes(int iconRes) {
        if (iconRes != 0) {
            Resources r = getContext().getResources();
            Drawable drawable = r.getDrawable(iconRes);
            if (drawable != null) {
                mMinDragHandle.setImageDrawable(drawable);
            }
        }
    }

    /**
     * The caller's object replaces mAttr before the sizes are applied, because the setters read
     * its padding and minimums. Sizes in attrs are content sizes: a width of 400 with 10 px
     * padding on each side makes a 420 px window.
     */
    void setAttributes(SmallAppWindow.Attributes attrs) {
        int width = attrs.width;
        int height = attrs.height;
        mAttr = attrs;

        final int horizontalPadding = mAttr.paddingLeft + mAttr.paddingRight;
        final int verticalPadding = mAttr.paddingTop + mAttr.paddingBottom;
        setWindowWidth(width + horizontalPadding);
        setWindowHeight(height + verticalPadding);
        // flag 1: no title bar, flag 4: hardware accelerated
        setTitlebarEnabled((mAttr.flags & 1) == 0);
        setHwAcceleratedEnabled((mAttr.flags & 4) != 0);
        setPadding(mAttr.paddingLeft, mAttr.paddingTop, mAttr.paddingRight, mAttr.paddingBottom);
    }

    /**
     * Only a nine-patch supplies padding; any other drawable clears it. The window size is not
     * recomputed here.
     */
    void setBackgroundDrawable(Drawable drawable) {
        mFrameView.setBackgroundDrawable(drawable);
        if (drawable instanceof NinePatchDrawable) {
            Rect padding = new Rect();
            drawable.getPadding(padding);
            mAttr.paddingLeft = padding.left;
            mAttr.paddingTop = padding.top;
            mAttr.paddingRight = padding.right;
            mAttr.paddingBottom = padding.bottom;
        } else {
            mAttr.paddingLeft = 0;
            mAttr.paddingTop = 0;
            mAttr.paddingRight = 0;
            mAttr.paddingBottom = 0;
        }

        setPadding(mAttr.paddingLeft, mAttr.paddingTop, mAttr.paddingRight, mAttr.paddingBottom);
    }

    void setContentViewInternal(int layoutResID) {
        ViewGroup group = prepareContentView();
        // Inflating with the group as parent but not attached gives the view layout params that
        // updateWindowSize can read.
        View view = LayoutInflater.from(mContext).inflate(layoutResID, group, false);
        group.addView(view);
        updateWindowSize(view);
        setPadding(mAttr.paddingLeft, mAttr.paddingTop, mAttr.paddingRight, mAttr.paddingBottom);
    }

    void setContentViewInternal(View view) {
        ViewGroup group = prepareContentView();
        group.addView(view);
        updateWindowSize(view);
        setPadding(mAttr.paddingLeft, mAttr.paddingTop, mAttr.paddingRight, mAttr.paddingBottom);
    }

    void setCustomTitleView(View view) {
        mCustomViewContainerView.removeAllViews();
        mCustomViewContainerView.addView(view);
    }

    /**
     * A null handle is allowed and just leaves no drag handle.
     */
    void setDragHandle(View v) {
        if (mDragView != null) {
            mDragView.setOnTouchListener(null);
        }
        mDragView = v;

        if (mDragView != null) {
            mDragView.setOnTouchListener(mDragTouchListener);
            mDragView.setFocusable(false);
        }
    }

    void setHeaderView(View view) {
        mHeaderView.removeAllViews();
        mHeaderView.addView(view);
    }

    void setHwAcceleratedEnabled(boolean enable) {
        LayoutParams params = getWindow().getAttributes();
        if (enable) {
            params.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        } else {
            params.flags &= ~WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        }
        getWindow().setAttributes(params);
    }

    void setMinimizedViewInternal(int layoutResID) {
        ViewGroup group = prepareMinimizedView();
        View view = LayoutInflater.from(mContext).inflate(layoutResID, group, false);
        group.addView(view);
    }

    void setMinimizedViewInternal(View view) {
        ViewGroup group = prepareMinimizedView();
        group.addView(view);
    }

    void setPreferences(SharedPreferences pref) {
        mPref = pref;
    }

    /**
     * The event and overlay change only on a real change, so repeated calls are no-ops.
     */
    public void setResizeMode(boolean resizeMode) {
        if (mResizeMode != resizeMode) {
            mResizeMode = resizeMode;

            // resize start / end
            onLayoutChanged(new SmallAppWindow.LayoutEvent(resizeMode ? 0 : 1, 2));

            if (mResizeControls != null) {
                mResizeControls.setVisibility(resizeMode ? View.VISIBLE : View.GONE);
            }
        }
    }

    void setSoftInputMode(int mode) {
        getWindow().setSoftInputMode(mode);
    }

    void setTitle(String title) {
        mTitle = title;

        if (mTitleView != null) {
            mTitleView.setText(mTitle);
            updateTitleIconVisibility();
        }
    }

    void setToken(IBinder token) {
        LayoutParams params = getWindow().getAttributes();
        params.token = token;
        getWindow().setAttributes(params);
    }

    void setWindowFitted(boolean enable) {
        setWindowFitted(enable, false);
    }

    void setWindowHeight(int h) {
        LayoutParams params = getWindow().getAttributes();
        setWindowHeightParam(params, h);
        getWindow().setAttributes(params);
    }

    void setWindowListener(WindowListener listener) {
        mWindowListener = listener;
    }

    /**
     * Minimizing from code always docks to the right and, like a drop there, ends fitting. Setting
     * x to the display width pushes the window past the edge before the clamp pins it.
     */
    public void setWindowMinimized(boolean enable) {
        // setMinimized runs before the clamp so the clamp takes the minimized branch and pins the
        // tab to the right.
        if (mIsMinimized != enable) {
            if (enable) {
                savePositionAndSize();
                mIsFitted = false;
                final LayoutParams params = getWindow().getAttributes();
                params.x = getDisplayWidth();
                mMinimizeGravity = Gravity.RIGHT;

                setMinimized(true);
                adjustPositionToBoundsParams(params);
                getWindow().setAttributes(params);
            } else {
                setMinimized(false);
            }
        }
    }

    @Override
    public void show() {
        // Saved geometry is applied before the window is shown.
        restorePositionAndSizeFromDisk();
        super.show();
    }

    void updateTitleIconVisibility() {
        // The drag icon appears only when the title is null or empty; otherwise the title text
        // stands alone.
        final boolean showDragHandle = mTitle == null || mTitle.length() == 0;
        final Drawable drawable = showDragHandle ? mCommonRes.getDrawable("smallapp_ic_drag")
                : null;
        mTitleView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }
}
