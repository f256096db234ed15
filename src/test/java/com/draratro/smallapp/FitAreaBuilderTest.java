/*
 * Checks how FitAreaBuilder.getAreas places its areas: a single display is cut into equal parts
 * across its long side, and with two displays the areas follow in display order, each display
 * offset by the size of the one before it.
 */
package com.draratro.smallapp;

import static org.junit.Assert.assertArrayEquals;

import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FitAreaBuilderTest {
    /**
     * DisplayInfo has no constructor that takes a size, so the fields are set one by one here.
     */
    private static FitAreaBuilder.DisplayInfo display(int width, int height) {
        final FitAreaBuilder.DisplayInfo display = new FitAreaBuilder.DisplayInfo();
        display.width = width;
        display.height = height;
        return display;
    }

    @Test
    public void oneDisplayIsCutAcrossItsLongSide() {
        final FitAreaBuilder builder = new FitAreaBuilder();
        // A 320x470 portrait display cut in two: 470*1/2 = 235, so the halves are rows 0 to 235
        // and 235 to 470.
        assertArrayEquals(new Rect[] {new Rect(0, 0, 320, 235), new Rect(0, 235, 320, 470)},
                builder.getAreas(new FitAreaBuilder.DisplayInfo[] {display(320, 470)}, 2, false));
        // Integer division rounds down: 470/3 = 156 and 940/3 = 313, so the widths come out as
        // 156, 157 and 157.
        assertArrayEquals(new Rect[] {new Rect(0, 0, 156, 320), new Rect(156, 0, 313, 320),
                        new Rect(313, 0, 470, 320)},
                builder.getAreas(new FitAreaBuilder.DisplayInfo[] {display(470, 320)}, 3, true));
    }

    @Test
    public void twoDisplaysFollowEachOther() {
        // In portrait the second display starts at left 300, the width of the first; in landscape
        // it starts at top 600, the height of the first.
        final FitAreaBuilder builder = new FitAreaBuilder();
        // Portrait: side by side.
        assertArrayEquals(new Rect[] {new Rect(0, 0, 300, 400), new Rect(0, 400, 300, 800),
                        new Rect(300, 0, 500, 400), new Rect(300, 400, 500, 800)},
                builder.getAreas(new FitAreaBuilder.DisplayInfo[] {display(300, 800),
                        display(200, 800)}, 2, false));
        // Landscape: one above the other.
        assertArrayEquals(new Rect[] {new Rect(0, 0, 400, 600), new Rect(400, 0, 800, 600),
                        new Rect(0, 600, 400, 1080), new Rect(400, 600, 800, 1080)},
                builder.getAreas(new FitAreaBuilder.DisplayInfo[] {display(800, 600),
                        display(800, 480)}, 2, true));
    }
}
