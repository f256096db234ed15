package com.draratro.smallapp;

import android.graphics.Rect;

/**
 * Cuts the displays into the areas that a window can be fitted to.
 */
class FitAreaBuilder {
    static class DisplayInfo {
        int width;
        int height;
    }

    /**
     * Returns areaNumber areas for each display, display by display. Displays lie one above the
     * other in landscape and side by side in portrait. Each display is cut into equal parts, side
     * by side in landscape and one above the other in portrait.
     */
    Rect[] getAreas(DisplayInfo[] displays, int areaNumber, boolean isLandscape) {
        // Display d owns indices d * areaNumber onward; an areaNumber of 0 gives an empty array.
        final Rect[] areas = new Rect[displays.length * areaNumber];
        int left = 0;
        int top = 0;

        for (int d = 0; d < displays.length; ++d) {
            final int w = displays[d].width;
            final int h = displays[d].height;
            for (int i = 0; i < areaNumber; ++i) {
                final Rect r = new Rect(left, top, left + w, top + h);
                if (isLandscape) {
                    // Each edge is measured from the display start, not from the previous part, so
                    // neighbours share an edge and the last part ends exactly at left + w: 470 cut
                    // in 3 gives edges at 156, 313 and 470.
                    r.left = left + w * i / areaNumber;
                    r.right = left + w * (i + 1) / areaNumber;
                } else {
                    r.top = top + h * i / areaNumber;
                    r.bottom = top + h * (i + 1) / areaNumber;
                }
                areas[d * areaNumber + i] = r;
            }

            if (isLandscape) {
                top += h;
            } else {
                left += w;
            }
        }

        return areas;
    }
}
