/*
 * Tests the frame pacing in FrameRateController and the target frame rate in CalculateTargetFps.
 * Instead of sleeping, the tests set their private timestamp fields through ReflectionHelpers, so
 * each check sees a chosen elapsed time. A last test reads Robolectric's captured log for the
 * wait-time summary.
 */
package com.mycompany.plugins.rtsp.nativelib;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PacingTest {
    @Test
    public void controllerPacesFrames() {
        FrameRateController controller = new FrameRateController();
        controller.setTargetFrameRate(10, 10);
        // Nothing has been received yet, so there is nothing to process.
        assertFalse(controller.shouldProcessNextFrame());

        controller.onFrameReceived();
        long now = System.currentTimeMillis();
        // one frame queued at 10 fps: 100 ms interval plus an extra wait of 540 ms, capped at 300
        ReflectionHelpers.setField(controller, "lastProcessTime", now - 350);
        // 350 ms is still under the 400 ms wait.
        assertFalse(controller.shouldProcessNextFrame());
        ReflectionHelpers.setField(controller, "lastProcessTime", now - 450);
        // Clears the completion gate so that only the 450 ms elapsed time decides. The single
        // queued frame is then taken, and the next call finds nothing.
        ReflectionHelpers.setField(controller, "targetFrameCompleteTime", 0L);
        assertTrue(controller.shouldProcessNextFrame());
        assertFalse(controller.shouldProcessNextFrame());

        for (int i = 0; i < 9; i++) {
            controller.onFrameReceived();
        }
        // With nine frames backed up, frames are released back to back without waiting out the
        // interval.
        assertTrue(controller.shouldProcessNextFrame());
        assertTrue(controller.shouldProcessNextFrame());

        ReflectionHelpers.setField(controller, "lastFrameTime", System.currentTimeMillis() - 3001);
        // The last frame arrived more than 3000 ms ago, so processing stops even though frames are
        // queued.
        assertFalse(controller.shouldProcessNextFrame());
    }

    @Test
    public void targetFpsFollowsLargestInterval() {
        CalculateTargetFps fps = new CalculateTargetFps(30);
        frames(fps, 200, 9);
        // Nine 200 ms intervals leave the default of 30; the tenth moves the target to 36, and a
        // single 5000 ms interval pushes it to 90.
        assertEquals(30, fps.getTargetFps());
        frames(fps, 200, 1);
        assertEquals(36, fps.getTargetFps());
        frames(fps, 5000, 1);
        assertEquals(90, fps.getTargetFps());
        fps.reset();
        frames(fps, 200, 10);
        // After reset, ten 200 ms intervals give 36 again, so the recorded history is cleared;
        // reset alone returns to the default.
        assertEquals(36, fps.getTargetFps());
        fps.reset();
        assertEquals(30, fps.getTargetFps());

        // once a 1000 ms spike leaves the 60-interval window, it eases to 100 ms in a straight line
        fps.setDefaultFps(1);
        frames(fps, 1000, 1);
        frames(fps, 100, 60);
        // Right after the spike leaves the window, the maximum is still 1000 rather than dropping
        // at once.
        assertEquals(1000, fps.getCurrentMaxInterval());
        ReflectionHelpers.setField(fps, "mTransitionStartTime", System.currentTimeMillis() - 15000);
        frames(fps, 100, 2);
        // Pretends 15 s of the transition have passed; 550 is midway from 1000 to 100, so 15 s is
        // half of the way, within 2 ms.
        assertEquals(550, fps.getCurrentMaxInterval(), 2);
    }

    /** Gives count intervals of the given milliseconds. */
    private static void frames(CalculateTargetFps fps, long interval, int count) {
        for (int i = 0; i < count; i++) {
            long last = System.currentTimeMillis() - interval;
            // Backdating the previous timestamp before each onNewFrame records exactly the given
            // interval with no real wait.
            ReflectionHelpers.setField(fps, "mLastFrameTimestamp", last);
            fps.onNewFrame();
        }
    }

    @Test
    public void waitTimeAccumulationAt30Fps() {
        FrameRateController.testWaitTimeAccumulation(new int[] {30});
        // The controller must log the summary line for 30 fps with exactly 3100.00 ms of
        // accumulated wait under its own tag.
        assertTrue(ShadowLog.getLogsForTag("FrameRateController").stream()
                .anyMatch(item -> item.msg.contains("帧率=30, 累积等待时间=3100.00ms")));
    }
}
