/*
 * Tests the rtsp_view overlay and H264Decoder under Robolectric. Host supplies a pass-through AVC
 * decoder, the overlay's surface and a looper driven frame feed. Showing and closing the overlay
 * are posted to the main looper, so the tests run the looper before they inspect the view tree.
 */
package com.mycompany.plugins.rtsp.nativelib;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RtspViewTest {
    @Test
    public void overlayShowsDecodesAndCloses() {
        Host.registerDecoder();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        rtsp_view view = new rtsp_view();
        // Data submitted before any overlay exists must be accepted without an error.
        view.submitH264Data(new byte[] {0, 0, 0, 1, 0x67});

        view.showOverlayView(activity, 10, 20, 640, 480, 320, 240, 30);
        // Runs the posted show so the container is attached before its layout is checked.
        ShadowLooper.idleMainLooper();
        SurfaceView surface = Host.overlaySurface(activity);
        View container = (View) surface.getParent();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container.getLayoutParams();
        // The position arguments 10 and 20 become margins, and 640 by 480 becomes the container
        // size.
        assertEquals(10, params.leftMargin);
        assertEquals(20, params.topMargin);
        assertEquals(640, params.width);
        assertEquals(480, params.height);

        Host.createSurface(surface);
        // Feeds about 1.5 s of 30 fps frames once the surface exists, so a measured rate is
        // available.
        Host.feedFrames(1500, view::submitH264Data);
        float fps = view.getCurrentFrameRate();
        assertTrue(fps > 0);
        // The status text is built from the target rate and the measured rate in this exact form.
        assertEquals("目标帧率: " + view.getCurrentDynamicFrameRate() + " fps, 实际帧率: " + fps + " fps",
                view.getBufferStatus());

        view.closeOverlayView(activity);
        Host.runMainLooper(100, null);
        // After the posted close runs, the container is detached and both rates are back to 0.
        assertNull(container.getParent());
        assertEquals(0f, view.getCurrentFrameRate(), 0f);
        assertEquals(0f, view.getCurrentDynamicFrameRate(), 0f);
    }

    @Test
    public void overlayCallsBeforeTheMainThreadRuns() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        rtsp_view view = new rtsp_view();
        view.showOverlayView(activity, 0, 0, 640, 480, 320, 240, 30);
        view.showOverlayView(activity, 0, 0, 640, 480, 320, 240, 30);
        ShadowLooper.idleMainLooper();
        // Two shows queued before the looper runs still add only one overlay.
        assertEquals(1, content.getChildCount());

        view.closeOverlayView(activity);
        view.showOverlayView(activity, 0, 0, 640, 480, 320, 240, 30);
        view.closeOverlayView(activity);
        ShadowLooper.idleMainLooper();
        // Close, show and close queued together are applied in order, so the last close leaves
        // nothing in the content.
        assertEquals(0, content.getChildCount());
    }

    /** In the default sync mode and in async mode. */
    @Test
    public void decoderCallbackHearsFrameRate() {
        Host.registerDecoder();
        // Each mode gets its own decoder and surface. At least one rate callback must arrive, and
        // the first rate must be above 0.
        for (boolean async : new boolean[] {false, true}) {
            H264Decoder decoder = new H264Decoder(new Surface(new SurfaceTexture(0)));
            List<Float> rates = new ArrayList<>();
            decoder.setCallback(new H264Decoder.DecoderCallback() {
                public void onVideoSizeChanged(int width, int height) {}
                public void onFrameRateUpdate(float fps) { rates.add(fps); }
            });
            decoder.setAsyncMode(async);
            decoder.start();
            Host.feedFrames(1500, decoder::queueH264Data);
            decoder.stop();
            assertFalse("async " + async, rates.isEmpty());
            assertTrue(rates.get(0) > 0);
        }
    }
}
