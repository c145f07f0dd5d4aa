/*
 * Lays a CropView out at 300x200 and drags on it with synthetic touch streams. Each callback is
 * collected as text, to see which drags report a rectangle and how it is clamped and ordered.
 */
package com.pelbevia.view;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CropViewTest {

    private final List<String> crops = new ArrayList<>();
    private final CropView crop = new CropView(RuntimeEnvironment.getApplication(), null);

    /**
     * Each drag is one DOWN, a single MOVE to the end point and an UP, all with zero event times.
     */
    private void drag(float fromX, float fromY, float toX, float toY) {
        crop.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        crop.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, toX, toY, 0));
        crop.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void reportsTheDraggedRectangleInsideTheView() {
        crop.layout(0, 0, 300, 200);
        crop.setCropCallback((l, t, r, b, w, h) -> crops.add(l + "," + t + "," + r + "," + b + " in " + w + "x" + h));
        // Cropping is not yet enabled, so this drag must report nothing.
        drag(10, 10, 50, 50);
        crop.setCropEnabled(true);
        // Dragged up and left past the edges: kept inside, corners put in order.
        drag(250, 150, -40, -30);
        // A tap keeps the last rectangle and reports nothing.
        drag(100, 100, 100, 100);
        // Only the second drag reports. The start 250,150 is kept and the end -40,-30 is clamped
        // to 0,0. The corners are swapped so left and top hold the smaller values, and the view's
        // 300x200 size comes along.
        assertEquals(List.of("0.0,0.0,250.0,150.0 in 300.0x200.0"), crops);
    }
}
