package com.pelbevia.view;

import static org.junit.Assert.assertEquals;

import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.view.MotionEvent;

import com.pelbevia.gifer.video.encode.VideoConvertActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** A 1000 px wide bar: fences every 50 px, handles 12 px wide (mdpi). */
@RunWith(RobolectricTestRunner.class)
public class DraggerViewTest {

    private final VideoConvertActivity.PlaybackHandler handler = new VideoConvertActivity.PlaybackHandler(null);
    private DraggerView dragger;

    @Before
    public void setUp() {
        dragger = new DraggerView(RuntimeEnvironment.getApplication());
        dragger.setHandler(handler);
        dragger.layout(0, 0, 1000, 54);
        dragger.setMaxClip(20);
    }

    /** The queued requests of one kind (3 fence, 4 end, 5 start), in order, as "what arg". */
    private List<String> sent(int... kinds) throws Exception {
        Field head = MessageQueue.class.getDeclaredField("mMessages");
        Field next = Message.class.getDeclaredField("next");
        head.setAccessible(true);
        next.setAccessible(true);
        List<String> out = new ArrayList<>();
        for (Message m = (Message) head.get(Looper.getMainLooper().getQueue()); m != null; m = (Message) next.get(m)) {
            for (int kind : kinds) {
                if (m.getTarget() == handler && m.what == kind) {
                    out.add(m.what + " " + m.arg1);
                }
            }
        }
        return out;
    }

    private void touch(int action, float x) {
        dragger.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 20, 0));
    }

    private void drag(float from, float... moves) {
        touch(MotionEvent.ACTION_DOWN, from);
        for (float x : moves) {
            touch(MotionEvent.ACTION_MOVE, x);
        }
        touch(MotionEvent.ACTION_UP, moves[moves.length - 1]);
    }

    @Test
    public void reportsEachFenceTheHandleCrosses() throws Exception {
        // Fences sit at 25, 75, 125, ...; the left handle starts at 6.
        drag(6, 20, 30, 70, 90, 130, 110, 60);
        // Scrolled by 40 px they move to 35, 85, ...
        dragger.setFence(40);
        drag(60, 80, 90);
        // The right handle reports its own fence: 994 to 970 crosses 975.
        dragger.setFence(0);
        drag(994, 970);
        assertEquals(List.of("3 0", "3 1", "3 2", "3 2", "3 1", "3 1", "3 19"), sent(3));
    }

    @Test
    public void keepsHandlesApartAndInsideTheClips() throws Exception {
        // Dragged past the end, the right handle stops where it started.
        drag(994, 2000);
        drag(6, 2000);
        drag(938, -2000);
        drag(988, -2000);
        // Four clips cap the right handle at 4 * 50 - 6, even when dragged past.
        dragger.setMaxClip(4);
        drag(56, 2000);
        // One clip: the cap wins over the 50 px gap.
        dragger.setMaxClip(1);
        drag(50, 0);
        assertEquals(List.of("4 994", "5 944", "5 6", "4 56", "4 194", "4 44"), sent(4, 5));
    }
}
