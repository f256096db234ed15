package com.draratro.smallapp;

/**
 * The types that a small app and its window exchange: the window's attributes and the layout
 * events that reach the window's listener.
 */
public class SmallAppWindow {
    /**
     * Content size and minimum content size, the frame padding around the content, and flags:
     * 1 hides the title bar, 2 makes the window resizable, 4 hardware-accelerates it.
     */
    public static class Attributes {
        /**
         * Content size without the padding: 200x100 with 4 px of padding on each side gives a
         * 208x108 window.
         */
        public int width;
        public int height;
        public int minWidth;
        public int minHeight;
        /**
         * The bits combine, as in 1 | 2 | 4 = 7.
         */
        public int flags;
        public int paddingLeft;
        public int paddingTop;
        public int paddingRight;
        public int paddingBottom;
    }

    /**
     * Action: 0 start, 1 end, 2 changed. Type: 1 move, 2 resize, 4 window state. The window
     * state holds bit 1 for fitted and bit 2 for minimized.
     */
    public static class LayoutEvent {
        private final int mAction;
        private final int mType;
        /**
         * The only field set after construction. It reads 0 until setWindowState, and 2 for a
         * minimized window.
         */
        private int mWindowState;

        public LayoutEvent(int action, int type) {
            mAction = action;
            mType = type;
        }

        public int getAction() {
            return mAction;
        }

        public int getType() {
            return mType;
        }

        public int getWindowState() {
            return mWindowState;
        }

        public void setWindowState(int windowState) {
            mWindowState = windowState;
        }
    }
}
