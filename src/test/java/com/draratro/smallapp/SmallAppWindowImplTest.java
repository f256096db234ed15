/*
 * Each test starts the service through Robolectric, takes the dialog it shows as the window under
 * test, and then acts only from outside: touch events on frame views found by child index, key
 * events, focus changes and rotations. The main looper is idled after each gesture so that posted
 * work runs before anything is checked. Results are read from the window's layout params, from the
 * visibility and padding of the frame views, and from the service's log lines, which record each
 * layout event's action, type and window state.
 */
package com.draratro.smallapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Binder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Drives the window that the start service opens, with touch events on the frame's own views.
 * The default display is 320x470 with a 24 px status bar; the frame has 4 px of padding and the
 * window opens at 240x300.
 */
@RunWith(RobolectricTestRunner.class)
public class SmallAppWindowImplTest {
    // Child index paths from the frame root (see smallapp_frame.xml): the frame's ids are reset.
    private static final int[] CONTENT_LAYER = {0};
    private static final int[] TITLE_BAR = {0, 0};
    private static final int[] TITLE = {0, 0, 0};
    private static final int[] CUSTOM_TITLE = {0, 0, 1};
    private static final int[] CLOSE = {0, 0, 2};
    private static final int[] HEADER = {0, 1};
    private static final int[] CONTAINER = {0, 2};
    private static final int[] MINIMIZE_LAYER = {1};
    private static final int[] TAB = {1, 0};
    private static final int[] MINIMIZED_CONTAINER = {1, 1};
    /**
     * Index 2 is a third layer above the other two; it holds the move handle and the resize
     * overlay with its edges.
     */
    private static final int[] MOVE = {2, 0};
    private static final int[] OVERLAY = {2, 1};
    private static final int[] EDGE_BOTTOM = {2, 1, 1};
    private static final int[] EDGE_LEFT = {2, 1, 2};

    /**
     * Kept so that tests can destroy the service, send it configuration changes and check whether
     * it stopped itself.
     */
    private ServiceController<SmallAppService> mController;
    private SmallAppWindowImpl mWindow;

    @Before
    public void setUp() {
        start();
    }

    private void start() {
        // create() runs onCreate, which shows the window, so the latest dialog is that window;
        // after a second start it is the new one.
        mController = Robolectric.buildService(SmallAppService.class).create();
        mWindow = (SmallAppWindowImpl) ShadowDialog.getLatestDialog();
        // Runs whatever showing the window posted to the main looper before any assertion.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View frame(int... path) {
        // The decor view's first child is the frame root, and each path entry is a child index
        // below it, so an empty path returns the root itself.
        View v = ((ViewGroup) mWindow.getWindow().getDecorView()).getChildAt(0);
        for (int i : path) {
            v = ((ViewGroup) v).getChildAt(i);
        }
        return v;
    }

    private LayoutParams params() {
        return mWindow.getWindow().getAttributes();
    }

    private void assertGeometry(int x, int y, int w, int h) {
        final LayoutParams p = params();
        // Both sides are joined into one string such as "0,24 240x300", so a mismatch reports all
        // four values at once.
        assertEquals(x + "," + y + " " + w + "x" + h, p.x + "," + p.y + " " + p.width + "x" + p.height);
    }

    private static void touch(View v, int action, float rawX, float rawY) {
        final long now = SystemClock.uptimeMillis();
        // Built with no offset, the event has equal raw and view-local coordinates.
        final MotionEvent event = MotionEvent.obtain(now, now, action, rawX, rawY, 0);
        v.dispatchTouchEvent(event);
        event.recycle();
    }

    private void drag(int[] handle, float fromX, float fromY, float toX, float toY) {
        // A drag with no detour: the single move goes straight to the drop point.
        dragVia(handle, fromX, fromY, toX, toY, toX, toY);
    }

    private void dragVia(int[] handle, float fromX, float fromY, float viaX, float viaY,
            float toX, float toY) {
        final View v = frame(handle);
        // Down, one move and up. The separate move point lets a test pass through one place and
        // drop at another, as the fit-release test needs.
        touch(v, MotionEvent.ACTION_DOWN, fromX, fromY);
        touch(v, MotionEvent.ACTION_MOVE, viaX, viaY);
        touch(v, MotionEvent.ACTION_UP, toX, toY);
        idle();
    }

    private void tap(int[] handle) {
        // Down and up at the same point, 50,40, which is also the usual drag start, so no movement
        // is seen between them.
        touch(frame(handle), MotionEvent.ACTION_DOWN, 50, 40);
        touch(frame(handle), MotionEvent.ACTION_UP, 50, 40);
        idle();
    }

    private void doubleTapTitle() {
        tap(TITLE);
        // The 100 ms gap keeps both taps inside the double-tap timeout, so the second tap counts
        // as a double tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        tap(TITLE);
    }

    private void pressBack() {
        // Both the down and the up are sent, as in a real key press.
        mWindow.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        mWindow.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private void rotate(String orientation) {
        // The qualifiers change the display size and orientation, and the service is then passed
        // the new configuration directly.
        RuntimeEnvironment.setQualifiers(orientation);
        mController.get().onConfigurationChanged(mController.get().getResources().getConfiguration());
    }

    private static List<String> serviceLog() {
        final List<String> messages = new ArrayList<>();
        // Only the messages logged under the service's tag, in the formats that onLayoutChanged
        // and onWindowFocusChanged build.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SmallAppService")) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static boolean isSet(int flags, int flag) {
        // True only when every bit of flag is set in flags.
        return (flags & flag) == flag;
    }

    @Test
    public void startOpensTheWindowAtTheDefaultSize() {
        assertTrue(mWindow.isShowing());
        assertEquals(WindowManager.LayoutParams.TYPE_PHONE, params().type);
        // Opened at 0,0 and pulled below the status bar.
        assertGeometry(0, 24, 240, 300);
        // The decor view is already 240 wide, so layout has run by the time setUp returns.
        assertEquals(240, mWindow.getWindow().getDecorView().getWidth());
        assertEquals("Small app", ((TextView) frame(TITLE)).getText().toString());
        assertTrue(frame(CONTAINER).isShown());
        assertTrue(((ViewGroup) frame(CONTAINER)).getChildAt(0) instanceof TextView);
        assertEquals(View.GONE, frame(MINIMIZE_LAYER).getVisibility());
        assertEquals(View.GONE, frame(OVERLAY).getVisibility());
        assertEquals(View.GONE, frame(MOVE).getVisibility());
        // This reflects flag 2, which the service sets in onCreate.
        assertTrue(mWindow.isResizable());
    }

    @Test
    public void reopensWhereItWasClosed() {
        // Moving from 50,40 to 80,90 shifts the window by 30,50, from 0,24 to 30,74.
        drag(TITLE, 50, 40, 80, 90);
        mWindow.setWindowHeight(200);
        // Destroying the service dismisses the window, and the next window reads back its last
        // place and height.
        mController.destroy();
        assertFalse(mWindow.isShowing());

        start();
        // The new service and window come back at 30,74 with a height of 200.
        assertGeometry(30, 74, 240, 200);

        // A window that is not resizable gets its place back but keeps its size.
        mWindow.dismiss();
        final SmallAppWindow.Attributes attrs = mWindow.getAttributes();
        attrs.width = 150;
        attrs.flags = 0;
        mWindow.setAttributes(attrs);
        // show() applies the stored place 30,74 again; the width is 150 plus 4 px of padding on
        // each side, which is 158.
        mWindow.show();
        assertGeometry(30, 74, 158, 200);
    }

    @Test
    public void fillsTheWindow() {
        mWindow.setContentViewInternal(android.R.layout.simple_list_item_1);
        // findApplicationViewById searches the views that the app placed in the frame, starting
        // with the content.
        assertSame(((ViewGroup) frame(CONTAINER)).getChildAt(0),
                mWindow.findApplicationViewById(android.R.id.text1));
        // MATCH_PARENT width takes the default width, WRAP_CONTENT height stays.
        assertGeometry(0, 24, 240, LayoutParams.WRAP_CONTENT);

        final TextView minimized = new TextView(mWindow.getContext());
        minimized.setId(android.R.id.text2);
        // The minimized view goes into the tab layer's container, and the id lookup finds it there
        // too.
        mWindow.setMinimizedViewInternal(minimized);
        assertSame(minimized, mWindow.findApplicationViewById(android.R.id.text2));
        assertSame(minimized, ((ViewGroup) frame(MINIMIZED_CONTAINER)).getChildAt(0));

        final View header = new View(mWindow.getContext());
        mWindow.setHeaderView(header);
        assertSame(header, ((ViewGroup) frame(HEADER)).getChildAt(0));
        final View custom = new View(mWindow.getContext());
        mWindow.setCustomTitleView(custom);
        assertSame(custom, ((ViewGroup) frame(CUSTOM_TITLE)).getChildAt(0));

        final ImageView tab = (ImageView) frame(TAB);
        final Drawable drag = tab.getDrawable();
        // Setting an app icon replaces the tab's starting drag drawable with a different drawable
        // object.
        mWindow.setApplicationIconRes(android.R.drawable.sym_def_app_icon);
        assertNotNull(tab.getDrawable());
        assertFalse(drag == tab.getDrawable());

        // With no title text, the drag icon marks the title.
        final TextView title = (TextView) frame(TITLE);
        // While the title has text, its start compound drawable is empty.
        assertNull(title.getCompoundDrawables()[0]);
        mWindow.setTitle("");
        assertNotNull(title.getCompoundDrawables()[0]);
    }

    // Native graphics reads a nine-patch's padding.
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test
    public void backgroundSetsTheFramePadding() {
        // Padding 8, 3, 9, 4.
        final Drawable ninePatch =
                mWindow.getContext().getDrawable(android.R.drawable.editbox_background_normal);
        // This check makes sure the resource really loaded as a nine-patch, whose padding the
        // frame should copy.
        assertTrue(ninePatch instanceof NinePatchDrawable);

        mWindow.setBackgroundDrawable(ninePatch);
        idle();
        // The frame takes the drawable as its background and copies its padding, and getAttributes
        // reports the same padding.
        assertSame(ninePatch, frame().getBackground());
        assertEquals(8, frame().getPaddingLeft());
        assertEquals(3, frame().getPaddingTop());
        assertEquals(9, mWindow.getAttributes().paddingRight);
        assertEquals(4, mWindow.getAttributes().paddingBottom);

        // A color drawable has no padding, so the frame padding drops to 0.
        mWindow.setBackgroundDrawable(new ColorDrawable(0xff000000));
        idle();
        assertEquals(0, frame().getPaddingLeft());
        assertEquals(0, mWindow.getAttributes().paddingTop);
    }

    @Test
    public void contentLayoutSizeSetsTheWindowSize() {
        final View content = new View(mWindow.getContext());
        // A fixed content width of 100 does not become the window width, which wraps; the
        // MATCH_PARENT height takes the default 300.
        content.setLayoutParams(new ViewGroup.LayoutParams(100, ViewGroup.LayoutParams.MATCH_PARENT));
        mWindow.setContentViewInternal(content);
        assertGeometry(0, 24, LayoutParams.WRAP_CONTENT, 300);

        // The other way round: the MATCH_PARENT width takes the default 240, and the fixed height
        // of 50 makes the window height wrap.
        content.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
        mWindow.setContentViewInternal(content);
        assertGeometry(0, 24, 240, LayoutParams.WRAP_CONTENT);
    }

    @Test
    public void setAttributesSizesAndFlagsTheWindow() {
        final SmallAppWindow.Attributes attrs = mWindow.getAttributes();
        attrs.width = 200;
        attrs.height = 100;
        attrs.minWidth = 100;
        attrs.minHeight = 80;
        attrs.flags = 1 | 2 | 4;
        mWindow.setAttributes(attrs);
        idle();
        // Content of 200x100 plus 4 px of padding on each side gives a window of 208x108.
        assertGeometry(0, 24, 208, 108);
        assertEquals(View.GONE, frame(TITLE_BAR).getVisibility());
        // With the title bar hidden, the move handle shows in its place.
        assertEquals(View.VISIBLE, frame(MOVE).getVisibility());
        assertTrue(isSet(params().flags, LayoutParams.FLAG_HARDWARE_ACCELERATED));

        // The size stays between the minimum and the display.
        attrs.width = 1000;
        attrs.height = 10;
        attrs.flags = 0;
        mWindow.setAttributes(attrs);
        // 1000 is clamped to the 320 px display, and 10 is raised to the 80 minimum plus 8 px of
        // padding, giving 320x88.
        assertGeometry(0, 24, 320, 88);
        // getAttributes reports the content size: 320 minus 8 px of padding is 312, and the height
        // is the 80 minimum.
        assertEquals(312, mWindow.getAttributes().width);
        assertEquals(80, mWindow.getAttributes().height);
        mWindow.setWindowHeight(2000);
        // setWindowHeight caps the height at the 470 px display.
        assertEquals(470, params().height);
        assertEquals(View.VISIBLE, frame(TITLE_BAR).getVisibility());
        assertEquals(View.GONE, frame(MOVE).getVisibility());
        assertFalse(isSet(params().flags, LayoutParams.FLAG_HARDWARE_ACCELERATED));
        // Flags 0 clears the hidden title, the resizable flag and hardware acceleration together.
        assertFalse(mWindow.isResizable());

        mWindow.setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        assertEquals(LayoutParams.SOFT_INPUT_ADJUST_RESIZE, params().softInputMode);
        final Binder token = new Binder();
        // Like the soft input mode, the token is written straight into the window's layout params.
        mWindow.setToken(token);
        assertSame(token, params().token);
    }

    @Test
    public void dragsByTheTitle() {
        drag(TITLE, 50, 40, 80, 90);
        assertGeometry(30, 74, 240, 300);
        // A drag logs a start (action 0) and an end (action 1) of a move (type 1).
        assertTrue(serviceLog().contains("layout: action 0, type 1, window state 0"));
        assertTrue(serviceLog().contains("layout: action 1, type 1, window state 0"));

        // Without the title bar, the move handle drags.
        final SmallAppWindow.Attributes attrs = mWindow.getAttributes();
        attrs.flags |= 1;
        mWindow.setAttributes(attrs);
        // Moving by -20,+20 takes the window from 30,74 to 10,94.
        drag(MOVE, 50, 40, 30, 60);
        // setAttributes takes the content size: 240x300 plus the padding.
        assertGeometry(10, 94, 248, 308);
    }

    @Test
    public void dragStaysInsideTheDisplayBelowTheStatusBar() {
        // Moving by -40,-30 from 0,24 would leave the display, so the window is held at 0,24, just
        // below the status bar.
        drag(TITLE, 50, 40, 10, 10);
        assertGeometry(0, 24, 240, 300);
        // Past the right edge by less than the minimize threshold.
        drag(TITLE, 50, 40, 150, 100);
        assertGeometry(80, 84, 240, 300);
        assertFalse(mWindow.isWindowMinimized());
    }

    @Test
    public void longPressOnTheTitleResizesFromAnEdge() {
        // First the window moves right by 40 to 40,24, so its right edge is at 280.
        drag(TITLE, 50, 40, 90, 40);
        final View title = frame(TITLE);
        touch(title, MotionEvent.ACTION_DOWN, 50, 40);
        // At 999 ms the overlay is still hidden; one more millisecond reaches the one-second long
        // press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertEquals(View.GONE, frame(OVERLAY).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        touch(title, MotionEvent.ACTION_UP, 50, 40);
        // The long press enters resize mode: it shows the edge overlay, asks the listener for
        // haptic feedback and logs a resize start (type 2).
        assertEquals(View.VISIBLE, frame(OVERLAY).getVisibility());
        assertEquals(HapticFeedbackConstants.LONG_PRESS,
                shadowOf(mWindow.getWindow().getDecorView()).lastHapticFeedbackPerformed());
        assertTrue(serviceLog().contains("layout: action 0, type 2, window state 0"));

        // The left edge moves, the right edge stays at 280.
        drag(EDGE_LEFT, 50, 100, 20, 100);
        // Dragging the left edge by -30 moves x from 40 to 10 and widens the window from 240 to
        // 270.
        assertGeometry(10, 24, 270, 300);
        // Never below the minimum (half the default size: 120x150, plus padding).
        drag(EDGE_BOTTOM, 100, 320, 100, 40);
        // Dragging the bottom up by 280 would leave 20 px, so the height stops at 150 plus 8,
        // which is 158.
        assertGeometry(10, 24, 270, 158);
        // Moving the left edge by +230 stops at the minimum width of 128 (120 plus 8); with the
        // right edge kept at 280, x = 280 - 128 = 152.
        drag(EDGE_LEFT, 20, 100, 250, 100);
        assertGeometry(152, 24, 128, 158);

        // A tap on the overlay ends resize mode.
        tap(OVERLAY);
        assertEquals(View.GONE, frame(OVERLAY).getVisibility());
    }

    @Test
    public void backKeyAndFocusLossLeaveResizeMode() {
        mWindow.setResizeMode(true);
        // In resize mode, back only leaves resize mode, and the window stays open.
        pressBack();
        assertEquals(View.GONE, frame(OVERLAY).getVisibility());
        assertTrue(mWindow.isShowing());

        mWindow.setResizeMode(true);
        // Losing window focus ends resize mode as well.
        mWindow.getWindow().getDecorView().dispatchWindowFocusChanged(false);
        assertEquals(View.GONE, frame(OVERLAY).getVisibility());
    }

    @Test
    public void doubleTapFitsAndUnfits() {
        drag(TITLE, 50, 40, 80, 90);
        doubleTapTitle();
        assertTrue(mWindow.isWindowFitted());
        // The upper of the two areas, 320x235, with the padding around it.
        assertGeometry(-4, -4, 328, 243);

        doubleTapTitle();
        // The second double tap restores the geometry from before the fit, 30,74 at 240x300.
        assertFalse(mWindow.isWindowFitted());
        assertGeometry(30, 74, 240, 300);
    }

    @Test
    public void dragOfMoreThanTenPixelsReleasesTheFit() {
        doubleTapTitle();
        // Dragged away and dropped 10 px from where the finger went down.
        dragVia(TITLE, 50, 40, 80, 40, 56, 48);
        // The drop is 6,8 from the start, which is exactly 10 px away, so the fit holds; the
        // window still moves by 6,8 from -4,-4 to 2,4.
        assertTrue(mWindow.isWindowFitted());
        assertGeometry(2, 4, 328, 243);

        // A drop 8,8 away is about 11.3 px, more than 10, so the fit is released.
        dragVia(TITLE, 50, 40, 80, 40, 58, 48);
        assertFalse(mWindow.isWindowFitted());
        // The fitted size is kept, clamped to the display; the position is clamped too.
        assertGeometry(0, 24, 320, 243);
    }

    @Test
    public void fittedWindowReopensFitted() {
        doubleTapTitle();
        mController.destroy();

        start();
        // The fitted state is restored on reopening; the later double tap falls back to the
        // default geometry.
        assertTrue(mWindow.isWindowFitted());
        assertGeometry(-4, -4, 328, 243);
        doubleTapTitle();
        assertGeometry(0, 24, 240, 300);
    }

    @Test
    public void dropPastTheRightEdgeDocksTheWindowUntilTheTabIsTapped() {
        drag(TITLE, 50, 40, 250, 40);
        // Moving by 200 puts the window's far edge well past the right edge, so it docks as a tab.
        assertTrue(mWindow.isWindowMinimized());
        // 40 px of the tab stay on the display.
        assertEquals(320 - 4 - 40, params().x);
        assertEquals(LayoutParams.WRAP_CONTENT, params().width);
        assertEquals(View.VISIBLE, frame(MINIMIZE_LAYER).getVisibility());
        assertEquals(View.GONE, frame(CONTENT_LAYER).getVisibility());
        // Docking logs a change (action 2) of window state (type 4) with the minimized bit 2.
        assertTrue(serviceLog().contains("layout: action 2, type 4, window state 2"));

        // A tap on the tab restores the geometry the window had before the drag.
        tap(TAB);
        assertFalse(mWindow.isWindowMinimized());
        assertGeometry(0, 24, 240, 300);
        assertEquals(View.VISIBLE, frame(CONTENT_LAYER).getVisibility());

        // A fitted window docks as a tab too.
        doubleTapTitle();
        drag(TITLE, 50, 40, 250, 40);
        assertTrue(mWindow.isWindowMinimized());
        assertEquals(LayoutParams.WRAP_CONTENT, params().width);
    }

    @Test
    public void dockAndUndockThresholds() {
        // The far edge (x + 236) 60 px past the right edge docks; 59 px does not.
        drag(TITLE, 50, 40, 193, 40);
        assertFalse(mWindow.isWindowMinimized());
        assertEquals(80, params().x);
        // Moving by 64 from 80 puts the far edge at 144 + 236 = 380, 60 px past the edge, which
        // docks the window.
        drag(TITLE, 50, 40, 114, 40);
        assertTrue(mWindow.isWindowMinimized());

        // Past the bottom edge docks there.
        tap(TAB);
        drag(TITLE, 50, 40, 50, 400);
        assertTrue(mWindow.isWindowMinimized());
        // Docked at the bottom, the same 40 px of the tab stay above the 470 px edge.
        assertEquals(470 - 4 - 40, params().y);

        // A drag on the tab restores the window and moves it; a short one docks it again.
        drag(TAB, 50, 450, 50, 300);
        assertTrue(mWindow.isWindowMinimized());
        // A drag of 350 px up restores the window and leaves it undocked at 80,76.
        drag(TAB, 50, 450, 50, 100);
        assertFalse(mWindow.isWindowMinimized());
        assertGeometry(80, 76, 240, 300);
    }

    @Test
    public void setWindowMinimizedDocksToTheRight() {
        mWindow.setWindowMinimized(true);
        assertTrue(mWindow.isWindowMinimized());
        // 276 = 320 - 4 - 40, the same right-edge dock that a drop gives.
        assertEquals(276, params().x);
        // While docked, the window is not focusable.
        assertTrue(isSet(params().flags, LayoutParams.FLAG_NOT_FOCUSABLE));

        mWindow.setWindowMinimized(false);
        assertFalse(mWindow.isWindowMinimized());
        assertGeometry(0, 24, 240, 300);

        // A fitted window docks on the display too and comes back to its free geometry.
        doubleTapTitle();
        mWindow.setWindowMinimized(true);
        assertEquals(276, params().x);
        mWindow.setWindowMinimized(false);
        // Restoring from the dock clears the fit.
        assertFalse(mWindow.isWindowFitted());
        assertGeometry(0, 24, 240, 300);
    }

    @Test
    public void closeButtonAndBackKeyCloseTheWindowAndStopTheService() {
        // The close button reaches the service's onCloseClicked, which dismisses the window and
        // stops the service.
        tap(CLOSE);
        assertFalse(mWindow.isShowing());
        assertTrue(shadowOf(mController.get()).isStoppedBySelf());

        start();
        // Outside resize mode, back closes the window and stops the service too.
        pressBack();
        assertFalse(mWindow.isShowing());
        assertTrue(shadowOf(mController.get()).isStoppedBySelf());
    }

    @Test
    public void touchesInsideAndOutsideSetFocusability() {
        final View decor = mWindow.getWindow().getDecorView();
        // A touch outside the window makes it not focusable; a touch inside makes it focusable
        // again.
        touch(decor, MotionEvent.ACTION_OUTSIDE, 300, 400);
        assertTrue(isSet(params().flags, LayoutParams.FLAG_NOT_FOCUSABLE));
        touch(decor, MotionEvent.ACTION_DOWN, 100, 100);
        touch(decor, MotionEvent.ACTION_UP, 100, 100);
        assertFalse(isSet(params().flags, LayoutParams.FLAG_NOT_FOCUSABLE));

        // Focus changes reach the listener, which logs them.
        decor.dispatchWindowFocusChanged(true);
        decor.dispatchWindowFocusChanged(false);
        assertTrue(serviceLog().contains("focus: true"));
        assertTrue(serviceLog().contains("focus: false"));
    }

    @Test
    public void rotationClampsAndRefits() {
        mWindow.setWindowHeight(400);
        // Moving by 80 gives x = 80; y stays at 24, because the drag is horizontal.
        drag(TITLE, 50, 40, 130, 40);
        assertGeometry(80, 24, 240, 400);

        rotate("+land");
        // 470x320: the height is cut to the display, then the window moved up to fit.
        assertGeometry(80, 0, 240, 320);

        doubleTapTitle();
        // A fitted window is refitted to the new display's areas, back to the upper portrait half.
        rotate("+port");
        assertTrue(mWindow.isWindowFitted());
        assertGeometry(-4, -4, 328, 243);
    }
}
