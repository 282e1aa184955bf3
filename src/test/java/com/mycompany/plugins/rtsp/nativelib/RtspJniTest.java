/*
 * Integration tests for rtsp_jni against a local RTSP server script. The script starts once per
 * class on a free port and prints its URL on the first line of its output. Each test collects
 * H.264 packets through the data callback, pulls until enough have arrived, and stops pulling
 * afterwards. The tests check the 1/0 return codes, Annex B framing with an SPS, JPEG and MP4 file
 * structure, relative paths under the save directory, and failures without a stream or context.
 */
package com.mycompany.plugins.rtsp.nativelib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class RtspJniTest {
    private static Process camera;
    private static String url;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Packets arrive while the test thread sleeps and polls the size, so the list has to allow
     * concurrent adds and reads.
     */
    private final List<byte[]> packets = new CopyOnWriteArrayList<>();
    private rtsp_jni jni;

    /** Starts the RTSP camera stand-in on a free local port. */
    @BeforeClass
    public static void startCamera() throws Exception {
        camera = new ProcessBuilder("/usr/bin/python3", "stubs/rtsp_server.py", String.valueOf(freePort()))
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Blocks until the script prints its URL; null means it ended without printing one.
        url = new BufferedReader(new InputStreamReader(camera.getInputStream(), StandardCharsets.UTF_8)).readLine();
        assertNotNull("the RTSP camera stand-in did not start", url);
    }

    @AfterClass
    public static void stopCamera() {
        camera.destroy();
    }

    private static int freePort() throws Exception {
        // Binding port 0 lets the system choose a free port, which is read and then released. The
        // failure test also uses it for a port with nothing listening.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("storage");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The camera grant and the context are in place before the instance is made.
        rtsp_jni.setContext(app);
        jni = new rtsp_jni();
        jni.initJNICallback();
        jni.setH264DataCallback(packets::add);
    }

    @After
    public void tearDown() {
        // Stops after every test so the next startPull begins from idle; this also runs after
        // tests that never pulled.
        jni.stopPull();
    }

    /** Pulls until the given number of packets has arrived. */
    private void pull(int count) throws InterruptedException {
        // A started pull returns 1. The loop then polls every 20 ms for up to 15 s until count
        // packets have arrived.
        assertEquals(1, jni.startPull(url));
        long end = System.currentTimeMillis() + 15000;
        while (packets.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(packets.size() >= count);
    }

    @Test
    public void pullHandsOnH264() throws Exception {
        pull(10);
        assertEquals(1, jni.getStatus());
        // A second startPull while already pulling returns 0.
        assertEquals(0, jni.startPull(url));
        boolean sps = false;
        for (byte[] data : packets.subList(0, 10)) {
            // Each packet starts with an Annex B start code, either 00 00 01 or 00 00 00 01.
            assertTrue(data[0] == 0 && data[1] == 0 && (data[2] == 1 || data[2] == 0 && data[3] == 1));
            for (int i = 0; i + 3 < data.length; i++) {
                // The low five bits of the byte after a start code are the NAL type; 7 marks an
                // SPS, and at least one of the first ten packets must carry one.
                sps |= data[i] == 0 && data[i + 1] == 0 && data[i + 2] == 1 && (data[i + 3] & 0x1f) == 7;
            }
        }
        assertTrue(sps);
        // The first stop returns 1 and clears the status; stopping again returns 0.
        assertEquals(1, jni.stopPull());
        assertEquals(0, jni.getStatus());
        assertEquals(0, jni.stopPull());
    }

    @Test
    public void snapshotIsJpeg() throws Exception {
        pull(45);
        File file = new File(tmp.getRoot(), "snapshot.jpg");
        assertNotEquals(0, jni.saveJpg(file.getPath()));
        byte[] jpeg = Files.readAllBytes(file.toPath());
        // A JPEG begins with FF D8 and ends with FF D9.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        assertEquals((byte) 0xFF, jpeg[jpeg.length - 2]);
        assertEquals((byte) 0xD9, jpeg[jpeg.length - 1]);
    }

    @Test
    public void recordingIsMp4() throws Exception {
        pull(1);
        File file = new File(tmp.getRoot(), "record.mp4");
        assertEquals(1, jni.saveMp4(file.getPath()));
        assertEquals(1, jni.isRecording());
        // A second saveMp4 while recording is refused with 0.
        assertEquals(0, jni.saveMp4(file.getPath()));
        Thread.sleep(2500);
        assertEquals(1, jni.stopRecordMp4());
        assertEquals(0, jni.isRecording());
        // ISO_8859_1 maps each byte to one char, so string offsets match byte offsets: "ftyp" sits
        // at bytes 4 to 7, after the 4-byte box size.
        String mp4 = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        assertEquals("ftyp", mp4.substring(4, 8));
        assertTrue(mp4.contains("moov"));
        assertTrue(mp4.contains("avc1"));
    }

    @Test
    public void relativePathsGoUnderSaveDir() throws Exception {
        File dir = new File(tmp.getRoot(), "saves");
        // setSaveDir creates the directory and returns 1.
        assertEquals(1, jni.setSaveDir(dir.getPath()));
        assertTrue(dir.isDirectory());
        pull(45);
        // The relative "./snap.jpg" is written under the save directory, not the working
        // directory.
        assertNotEquals(0, jni.saveJpg("./snap.jpg"));
        assertTrue(new File(dir, "snap.jpg").isFile());
        assertFalse(new File("snap.jpg").exists());
    }

    @Test
    public void failuresReturnZero() throws Exception {
        long start = System.currentTimeMillis();
        // Connecting to a port with nothing listening fails with 0, within 10 s.
        assertEquals(0, jni.startPull("rtsp://127.0.0.1:" + freePort() + "/live"));
        assertTrue(System.currentTimeMillis() - start < 10000);
        assertEquals(0, jni.startPull(""));
        assertEquals(0, jni.getStatus());
        String path = tmp.getRoot() + "/x.jpg";
        // Without a stream, snapshots, recordings and stop all return 0.
        assertEquals(0, jni.saveJpg(path));
        assertEquals(0, jni.saveJpg("x.jpg"));
        assertEquals(0, jni.saveMp4(tmp.getRoot() + "/x.mp4"));
        assertEquals(0, jni.stopRecordMp4());
        // With the context cleared, saveJpg and setSaveDir also return 0.
        rtsp_jni.setContext(null);
        assertEquals(0, jni.saveJpg(path));
        assertEquals(0, jni.setSaveDir(tmp.getRoot().getPath()));
    }
}
