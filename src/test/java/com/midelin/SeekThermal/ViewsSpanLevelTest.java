package com.midelin.SeekThermal;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J5 span and level: dragging the gauge's handles and the span between them sets the levels. */
@RunWith(RobolectricTestRunner.class)
public class ViewsSpanLevelTest {
    private SpanLevelView view;
    private float over;
    private float under;

    @Before
    public void setUp() {
        view = new SpanLevelView(RuntimeEnvironment.getApplication(), null);
        view.setTempMin(-50);
        view.setTempMax(50);
        view.setSpanLevelListener((a, b) -> { over = a; under = b; });
        // 400 x 1000 px at density 1: bar from y 100 to 920, handles 70 x 30 at x 100.
        view.layout(0, 0, 400, 1000);
        view.draw(new Canvas(Bitmap.createBitmap(400, 1000, Bitmap.Config.ARGB_8888)));
    }

    private void touch(int action, int x, int y) {
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    private void drag(int x, int y, int toY) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x, toY);
        touch(MotionEvent.ACTION_UP, x, toY);
    }

    @Test
    public void handlesAndSpanDragSetTheLevels() {
        // First layout: each end region is 10 % of the bar.
        assertEquals(40f, over, 0.01f);
        assertEquals(-40f, under, 0.01f);

        // The over handle (bottom at y 182) dragged down 20 % of the bar.
        drag(130, 170, 334);
        assertEquals(20f, over, 0.01f);
        assertEquals(-40f, under, 0.01f);

        // The over handle cannot be dragged past the under handle.
        drag(130, 334, 900);
        assertEquals(20f, over, 0.01f);

        // A drag away from the handles moves the whole span; past the bar end it stops at the minimum.
        drag(300, 500, 582);
        assertEquals(10f, over, 0.01f);
        assertEquals(-50f, under, 0.01f);
    }
}
