package com.midelin.SeekThermal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J6 thermal plus: the blend slider is drawn and a drag of its grabber sets the blend ratio. */
@RunWith(RobolectricTestRunner.class)
public class ViewsMixerTest {
    private final MixerView mixer = new MixerView(RuntimeEnvironment.getApplication(), null);

    private boolean dispatch(int action, int x, int y) {
        long t = SystemClock.uptimeMillis();
        return mixer.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** Where the grabber was last drawn on the screen, as "at (x,y)". */
    private String lastGrabber() {
        Bitmap screen = Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888);
        mixer.draw(new Canvas(screen));
        String drawn = shadowOf(screen).getDescription();
        String tail = drawn.substring(drawn.lastIndexOf("thermalplus_grabber"));
        return tail.substring(tail.indexOf(" at ("), tail.indexOf(')') + 1).trim();
    }

    private float ratio() {
        return ((Bundle) mixer.onSaveInstanceState()).getFloat("ratioX");
    }

    @Test
    public void grabberDragSetsBlendAndMovesTheSlider() {
        mixer.setThermalPlusOn(true);
        mixer.layout(0, 0, 1000, 500);
        // Starts in the middle (grabber 40 x 40).
        assertEquals("at (480,230)", lastGrabber());

        // A press away from the slider does not move it.
        assertFalse(dispatch(MotionEvent.ACTION_DOWN, 100, 100));
        dispatch(MotionEvent.ACTION_MOVE, 150, 100);
        dispatch(MotionEvent.ACTION_UP, 150, 100);
        assertEquals(0.5f, ratio(), 0.001f);

        // Dragging the grabber to a quarter of the width blends 25 %.
        assertTrue(dispatch(MotionEvent.ACTION_DOWN, 500, 250));
        assertTrue(mixer.isMoving());
        dispatch(MotionEvent.ACTION_MOVE, 250, 400);
        dispatch(MotionEvent.ACTION_UP, 250, 400);
        assertFalse(mixer.isMoving());
        assertEquals(0.25f, ratio(), 0.001f);
        assertEquals("at (230,230)", lastGrabber());
    }
}
