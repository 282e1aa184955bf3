package com.mycompany.plugins.rtsp.nativelib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;

import java.util.function.Consumer;

/** Plays the device's parts that Robolectric leaves out: the window system and the H.264 decoder. */
public final class Host {
    private static final int BUFFER_SIZE = 4 * 1024 * 1024;

    private Host() {}

    public static void registerDecoder() {
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(BUFFER_SIZE, BUFFER_SIZE, (in, out) -> out.put(in)));
    }

    /** The overlay's SurfaceView, last added to the activity's content. */
    public static SurfaceView overlaySurface(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup container = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        return (SurfaceView) container.getChildAt(0);
    }

    /** What the window system does once the overlay is shown: a valid surface is created. */
    public static void createSurface(SurfaceView view) {
        Surface surface = new Surface(new SurfaceTexture(0));
        SurfaceHolder holder = new SurfaceHolder() {
            public void addCallback(Callback callback) {}
            public void removeCallback(Callback callback) {}
            public boolean isCreating() { return false; }
            public void setType(int type) {}
            public void setFixedSize(int width, int height) {}
            public void setSizeFromLayout() {}
            public void setFormat(int format) {}
            public void setKeepScreenOn(boolean screenOn) {}
            public android.graphics.Canvas lockCanvas() { return null; }
            public android.graphics.Canvas lockCanvas(Rect dirty) { return null; }
            public void unlockCanvasAndPost(android.graphics.Canvas canvas) {}
            public Rect getSurfaceFrame() { return new Rect(); }
            public Surface getSurface() { return surface; }
        };
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    /**
     * Runs the main looper for about the given time, one task at a time: the decoder hands its
     * input buffer back after every callback, so the looper is never idle.
     */
    public static void runMainLooper(long millis, Runnable eachStep) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (eachStep != null) {
                eachStep.run();
            }
            ShadowLooper.shadowMainLooper().runOneTask();
        }
    }

    /** Runs the main looper while a 30 fps stream of stand-in frames goes to the sink. */
    public static void feedFrames(long millis, Consumer<byte[]> sink) {
        byte[] frame = new byte[64 * 1024];
        long[] next = {0};
        runMainLooper(millis, () -> {
            long now = System.currentTimeMillis();
            if (now >= next[0]) {
                next[0] = now + 33;
                sink.accept(frame);
            }
        });
    }
}
