/*
 * Tests FilePermissionHelper under Robolectric. The tests cover the camera and all-files
 * permission checks, which requests an Activity sends, how permission and activity results are
 * read, creating parent directories for a file path, and the combined check before saving. The
 * camera grant is set through the shadow application, and all-files access through the shadow
 * AppOpsManager mode for OPSTR_MANAGE_EXTERNAL_STORAGE. Each test gets a fresh application, a
 * started Activity and its own temporary folder, so no grant or mode carries over from one test to
 * the next.
 */
package com.mycompany.plugins.rtsp.nativelib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FilePermissionHelperTest {
    /**
     * Gives each test a new directory that is deleted afterwards, so the save paths and directory
     * checks never touch the working directory.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private Activity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Registers an external storage directory with Robolectric for any code in the helper that
        // asks for external storage.
        ShadowEnvironment.addExternalDir("storage");
    }

    /**
     * Sets the app-op for this app's own uid and package. MODE_ERRORED is used for false, so the
     * helper sees all-files access as refused; each test calls this before relying on either
     * state.
     */
    private void allowAllFiles(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(),
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void permissionChecks() {
        // A null context yields false from both checks rather than an exception.
        assertFalse(FilePermissionHelper.hasWritePermission(null));
        assertFalse(FilePermissionHelper.hasCameraPermission(null));
        allowAllFiles(false);
        assertFalse(FilePermissionHelper.hasWritePermission(app));
        assertFalse(FilePermissionHelper.hasCameraPermission(app));
        // Granting only the camera makes the camera check pass. hasAllPermissions still fails
        // while all-files access is refused, and passes only after both are in place.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(FilePermissionHelper.hasCameraPermission(app));
        assertFalse(FilePermissionHelper.hasAllPermissions(app));
        allowAllFiles(true);
        assertTrue(FilePermissionHelper.hasWritePermission(app));
        assertTrue(FilePermissionHelper.hasAllPermissions(app));
    }

    @Test
    public void requestsAskOnlyForWhatIsMissing() {
        allowAllFiles(false);
        ShadowActivity shadow = shadowOf(activity);
        // With nothing granted, one call sends a runtime request for CAMERA alone, under
        // REQUEST_CAMERA.
        FilePermissionHelper.requestAllPermissions(activity);
        assertEquals(FilePermissionHelper.REQUEST_CAMERA, shadow.getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA},
                shadow.getLastRequestedPermission().requestedPermissions);
        // Robolectric records that camera request as an activity started for result with the same
        // code; the null after it shows the all-files settings screen was not also opened while
        // the camera was missing.
        assertEquals(FilePermissionHelper.REQUEST_CAMERA, shadow.getNextStartedActivityForResult().requestCode);
        assertNull(shadow.getNextStartedActivityForResult());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        FilePermissionHelper.requestAllPermissions(activity);
        // Once the camera is granted, the same call opens the all-files access settings screen for
        // this package, under REQUEST_MANAGE_EXTERNAL_STORAGE, with data "package:<name>".
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(FilePermissionHelper.REQUEST_MANAGE_EXTERNAL_STORAGE, started.requestCode);
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, started.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), started.intent.getDataString());

        allowAllFiles(true);
        FilePermissionHelper.requestWritePermission(activity);
        FilePermissionHelper.requestCameraPermission(activity);
        // With both already allowed, neither call starts anything, and the last permission request
        // is still the REQUEST_CAMERA one.
        assertNull(shadow.getNextStartedActivityForResult());
        assertEquals(FilePermissionHelper.REQUEST_CAMERA, shadow.getLastRequestedPermission().requestCode);
    }

    @Test
    public void resultsAreRead() {
        int granted = PackageManager.PERMISSION_GRANTED;
        int denied = PackageManager.PERMISSION_DENIED;
        String[] camera = {Manifest.permission.CAMERA};
        // A result counts as granted only when the grant array is non-empty and granted; an empty
        // array, as from a cancelled request, gives false.
        assertTrue(FilePermissionHelper.handlePermissionResult(FilePermissionHelper.REQUEST_CAMERA, camera, new int[] {granted}));
        assertFalse(FilePermissionHelper.handlePermissionResult(FilePermissionHelper.REQUEST_CAMERA, camera, new int[0]));
        // Under the storage request code, only the grant value is read; the camera name passed
        // with it does not matter. An unknown code such as 42 gives false even when granted.
        assertTrue(FilePermissionHelper.handlePermissionResult(FilePermissionHelper.REQUEST_WRITE_EXTERNAL_STORAGE, camera, new int[] {granted}));
        assertFalse(FilePermissionHelper.handlePermissionResult(FilePermissionHelper.REQUEST_WRITE_EXTERNAL_STORAGE, camera, new int[] {denied}));
        assertFalse(FilePermissionHelper.handlePermissionResult(42, camera, new int[] {granted}));

        allowAllFiles(true);
        // For the all-files request, the answer follows the app-op mode at the time of the call,
        // not resultCode: RESULT_OK gives false once the mode is errored.
        assertTrue(FilePermissionHelper.handleActivityResult(FilePermissionHelper.REQUEST_MANAGE_EXTERNAL_STORAGE, Activity.RESULT_OK));
        assertFalse(FilePermissionHelper.handleActivityResult(42, Activity.RESULT_OK));
        allowAllFiles(false);
        assertFalse(FilePermissionHelper.handleActivityResult(FilePermissionHelper.REQUEST_MANAGE_EXTERNAL_STORAGE, Activity.RESULT_OK));
    }

    @Test
    public void directoriesAreMade() throws Exception {
        // A blank path and a bare file name with no parent both give false. A path whose parent
        // already exists gives true.
        assertFalse(FilePermissionHelper.ensureDirectoryExists(" "));
        assertFalse(FilePermissionHelper.ensureDirectoryExists("snap.jpg"));
        assertTrue(FilePermissionHelper.ensureDirectoryExists(tmp.getRoot() + "/snap.jpg"));
        File missing = new File(tmp.getRoot(), "a/b");
        // Missing parents a/b are created along the way.
        assertTrue(FilePermissionHelper.ensureDirectoryExists(missing + "/snap.jpg"));
        assertTrue(missing.isDirectory());
        File blocked = tmp.newFile("file");
        // A path that runs through a regular file cannot be created, so the result is false.
        assertFalse(FilePermissionHelper.ensureDirectoryExists(blocked + "/a/snap.jpg"));
    }

    @Test
    public void savingIsPreparedOnlyWhenItCanBe() {
        String path = tmp.getRoot() + "/out/snap.jpg";
        allowAllFiles(false);
        // A plain Context cannot ask for all-files access, so without it there is nothing to
        // prepare.
        assertFalse(FilePermissionHelper.checkAndPrepareForSaving(app, path, false));
        // an Activity can ask: the request goes out and saving goes on
        assertTrue(FilePermissionHelper.checkAndPrepareForSaving(activity, path, true));
        ShadowActivity shadow = shadowOf(activity);
        // The Activity call sent both requests: the camera request first, then the settings
        // screen.
        assertEquals(FilePermissionHelper.REQUEST_CAMERA, shadow.getNextStartedActivityForResult().requestCode);
        assertEquals(FilePermissionHelper.REQUEST_MANAGE_EXTERNAL_STORAGE, shadow.getNextStartedActivityForResult().requestCode);

        allowAllFiles(true);
        // With the third argument true and the camera never granted to the application, the result
        // is false even though all-files access is allowed.
        assertFalse(FilePermissionHelper.checkAndPrepareForSaving(app, path, true));
        assertTrue(FilePermissionHelper.checkAndPrepareForSaving(app, path, false));
        // A bare file name fails here as it does for ensureDirectoryExists.
        assertFalse(FilePermissionHelper.checkAndPrepareForSaving(app, "snap.jpg", false));
        // The preparing calls left the parent directory of path in place.
        assertTrue(new File(tmp.getRoot(), "out").isDirectory());
    }
}
