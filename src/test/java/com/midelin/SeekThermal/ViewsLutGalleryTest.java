/*
 * Feeds raw touch events to a LutGallery attached to a window and records the gallery's fling
 * status each time its late-up listener fires. A tap with no movement should report Stop. A fast
 * leftward drag should report OnFling. Each finger lift should fire the listener exactly once.
 */
package com.midelin.SeekThermal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** J7: the palette gallery reports each finger lift after its own handling, telling a fling from a tap. */
@RunWith(RobolectricTestRunner.class)
public class ViewsLutGalleryTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);
    private final LutGallery gallery = new LutGallery(activity, null);
    /**
     * One entry per late-up callback, in order, each holding the fling status read at the time of
     * the callback.
     */
    private final List<LutGallery.FlingStatus> lateUps = new ArrayList<>();
    /**
     * Simulated event clock; touch() adds 10 ms per event, so successive events carry increasing
     * times from the same start.
     */
    private long time = SystemClock.uptimeMillis();

    private void touch(long downTime, int action, int x) {
        time += 10;
        // Every event is at y 50 and shares the gesture's down time, so only x and the 10 ms steps
        // vary.
        gallery.onTouchEvent(MotionEvent.obtain(downTime, time, action, x, 50, 0));
    }

    @Test
    public void lateUpTellsAFlingFromATap() {
        // Ten 100 x 100 items are more than fit across the 500-pixel width, so a drag has
        // something to scroll.
        gallery.setAdapter(new BaseAdapter() {
            public int getCount() { return 10; }
            public Object getItem(int i) { return i; }
            public long getItemId(int i) { return i; }
            public View getView(int i, View v, ViewGroup p) {
                TextView t = new TextView(p.getContext());
                t.setLayoutParams(new Gallery.LayoutParams(100, 100));
                return t;
            }
        });
        // Reads the status inside the callback, after the gallery's own handling of the lift.
        gallery.setOnLateUpListener(() -> lateUps.add(gallery.getFlingStatus()));
        // Attached to a window, as in the main screen's layout.
        activity.setContentView(gallery, new ViewGroup.LayoutParams(500, 100));
        // Idling lets the gallery be measured and laid out before touches arrive.
        shadowOf(Looper.getMainLooper()).idle();

        long down = time;
        // A down and up at the same x, 10 ms apart, is a tap, and its late up must report Stop.
        touch(down, MotionEvent.ACTION_DOWN, 250);
        touch(down, MotionEvent.ACTION_UP, 250);
        assertEquals(LutGallery.FlingStatus.Stop, lateUps.get(0));

        down = time;
        // The finger moves from x 450 to 150 in 100-pixel steps every 10 ms, about 300 pixels in
        // 30 ms, fast enough to count as a fling.
        touch(down, MotionEvent.ACTION_DOWN, 450);
        touch(down, MotionEvent.ACTION_MOVE, 350);
        touch(down, MotionEvent.ACTION_MOVE, 250);
        touch(down, MotionEvent.ACTION_UP, 150);
        assertEquals(LutGallery.FlingStatus.OnFling, lateUps.get(1));
        // Exactly two lifts produce exactly two callbacks, so no lift is reported twice or
        // skipped.
        assertEquals(2, lateUps.size());
    }
}
