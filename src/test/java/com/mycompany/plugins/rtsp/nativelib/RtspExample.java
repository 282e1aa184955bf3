/*
 * Runs the full host flow against a stream named by the rtsp.url property and prints each call's
 * return value instead of asserting. rtsp_jni pulls the stream and hands every H.264 packet to
 * rtsp_view, which decodes it onto the overlay surface that Host creates. With the empty default
 * URL, pulling does not start, and only the stop and close steps run.
 */
package com.mycompany.plugins.rtsp.nativelib;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the host app: pulls the stream, shows it, saves a snapshot and a recording, and closes.
 * mvn -q test -Dtest=RtspExample -Drtsp.url=URL -Drtsp.out=DIR
 */
@RunWith(RobolectricTestRunner.class)
public class RtspExample {
    @Test
    public void run() {
        String url = System.getProperty("rtsp.url", "");
        String out = System.getProperty("rtsp.out", "out");
        // Sends the library's Log output to standard output next to the printed results.
        ShadowLog.stream = System.out;

        // what the device gives: storage, a window system and an H.264 decoder
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowEnvironment.addExternalDir("storage");
        Host.registerDecoder();

        rtsp_jni.setContext(activity);
        rtsp_jni jni = new rtsp_jni();
        rtsp_view view = new rtsp_view();
        jni.initJNICallback();
        // Every packet the pull delivers goes straight to the overlay's decoder.
        jni.setH264DataCallback(data -> view.submitH264Data(data));
        view.showOverlayView(activity, 0, 0, 640, 480, 320, 240, 30);
        // Runs the posted overlay setup so the view is in the tree before Host looks it up and
        // fires surfaceCreated on it.
        ShadowLooper.idleMainLooper();
        Host.createSurface(Host.overlaySurface(activity));

        int pulling = jni.startPull(url);
        System.out.println("startPull: " + pulling);
        if (pulling != 0) {
            // Lets frames decode for about 3 s before saving; the second wait records about 3 s
            // before stopping.
            Host.runMainLooper(3000, null);
            System.out.println("setSaveDir: " + jni.setSaveDir(out));
            System.out.println("saveJpg: " + jni.saveJpg(out + "/snapshot.jpg"));
            System.out.println("saveMp4: " + jni.saveMp4(out + "/record.mp4"));
            Host.runMainLooper(3000, null);
            System.out.println("isRecording: " + jni.isRecording());
            System.out.println("stopRecordMp4: " + jni.stopRecordMp4());
            System.out.println("getStatus: " + jni.getStatus());
            System.out.println("isRecording: " + jni.isRecording());
            System.out.println("getCurrentFrameRate: " + view.getCurrentFrameRate());
            System.out.println("getCurrentDynamicFrameRate: " + view.getCurrentDynamicFrameRate());
            System.out.println("getBufferStatus: " + view.getBufferStatus());
        }
        // Stop and close run whether or not the pull started; the short looper run lets the posted
        // close finish.
        System.out.println("stopPull: " + jni.stopPull());
        view.closeOverlayView(activity);
        Host.runMainLooper(100, null);
        System.out.println("getStatus: " + jni.getStatus());
    }
}
