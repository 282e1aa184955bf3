/*
 * Checks and requests camera and external-storage write access across Android API levels, and
 * creates the parent directory of a file that is about to be saved. On Android 11 (R) and later,
 * write access means all-files access: it is granted through a settings screen started with
 * startActivityForResult and read back by handleActivityResult. On Android 6 to 10 it is the
 * WRITE_EXTERNAL_STORAGE runtime permission, requested through ActivityCompat and read back by
 * handlePermissionResult. Below 6 both checks return true. The request methods only launch the
 * prompt and return at once, so the host Activity must pass its result callbacks into the two
 * handlers using the request codes declared here.
 */
package com.mycompany.plugins.rtsp.nativelib;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;

/**
 * 文件权限帮助类
 * 用于检查和申请摄像头、存储权限
 */
public class FilePermissionHelper {

    private static final String TAG = "FilePermissionHelper";

    // 权限请求码
    public static final int REQUEST_WRITE_EXTERNAL_STORAGE = 1001;
    public static final int REQUEST_CAMERA = 1002;
    /**
     * Used only for the settings-screen route on Android 11+, so it is recognised by
     * handleActivityResult; handlePermissionResult falls into its default branch for it and
     * returns false.
     */
    public static final int REQUEST_MANAGE_EXTERNAL_STORAGE = 1003;

    /**
     * 检查是否有写入外部存储的权限
     * @param context 上下文
     * @return true表示有权限，false表示没有权限
     */
    public static boolean hasWritePermission(Context context) {
        if (context == null) {
            Log.e(TAG, "Context为空");
            return false;
        }

        // Android 11+ 需要检查 MANAGE_EXTERNAL_STORAGE 权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On R and later the context is not consulted and the legacy WRITE_EXTERNAL_STORAGE
            // grant is ignored, so holding only that permission still reports false here.
            boolean hasPermission = Environment.isExternalStorageManager();
            Log.i(TAG, "Android 11+，管理外部存储权限: " + hasPermission);
            return hasPermission;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android 6-10 检查 WRITE_EXTERNAL_STORAGE
            int permission = ContextCompat.checkSelfPermission(context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            boolean hasPermission = permission == PackageManager.PERMISSION_GRANTED;
            Log.i(TAG, "Android 6-10，写入存储权限: " + hasPermission);
            return hasPermission;
        }

        // Android 5.1 及以下，默认有权限
        Log.i(TAG, "Android 6.0以下，默认有权限");
        // Below Android 6 permissions are granted at install time, so there is nothing to check at
        // runtime.
        return true;
    }

    /**
     * 检查是否有相机权限
     * @param context 上下文
     * @return true表示有权限，false表示没有权限
     */
    public static boolean hasCameraPermission(Context context) {
        if (context == null) {
            Log.e(TAG, "Context为空");
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permission = ContextCompat.checkSelfPermission(context,
                    Manifest.permission.CAMERA);
            boolean hasPermission = permission == PackageManager.PERMISSION_GRANTED;
            Log.i(TAG, "相机权限: " + hasPermission);
            // The runtime check runs only from Android 6 (M) up; any API level below that falls
            // through to the unconditional true below.
            return hasPermission;
        }

        // Android 5.1 及以下，默认有权限
        Log.i(TAG, "Android 6.0以下，默认有相机权限");
        return true;
    }

    /**
     * 请求写入存储权限
     * @param context 上下文（必须是Activity）
     */
    public static void requestWritePermission(Activity context) {
        if (context == null) {
            Log.e(TAG, "Activity为空，无法申请权限");
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+ 需要跳转到设置页面申请 MANAGE_EXTERNAL_STORAGE
            if (!Environment.isExternalStorageManager()) {
                Log.i(TAG, "Android 11+ 跳转到管理外部存储权限设置");

                // First tries the per-app page addressed by a "package:" URI. If starting it
                // throws, for example when no activity handles that intent, it falls back to the
                // general all-files list. Both routes use the same request code, so
                // handleActivityResult processes either.
                try {
                    // 尝试打开精确的包名设置页面
                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    intent.setData(Uri.parse("package:" + context.getPackageName()));
                    context.startActivityForResult(intent, REQUEST_MANAGE_EXTERNAL_STORAGE);
                } catch (Exception e) {
                    // 如果出错，打开通用设置页面
                    Log.e(TAG, "无法打开设置页面", e);
                    Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                    context.startActivityForResult(intent, REQUEST_MANAGE_EXTERNAL_STORAGE);
                }
            } else {
                Log.i(TAG, "Android 11+ 已有管理外部存储权限");
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android 6-10 申请 WRITE_EXTERNAL_STORAGE
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "Android 6-10 申请写入存储权限");
                // Asynchronous: the user's answer arrives later in the Activity's
                // onRequestPermissionsResult with request code 1001, not as a return value here.
                ActivityCompat.requestPermissions(context,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_WRITE_EXTERNAL_STORAGE);
            } else {
                Log.i(TAG, "Android 6-10 已有写入存储权限");
            }
        } else {
            Log.i(TAG, "Android 6.0以下，无需申请权限");
        }
    }

    /**
     * 请求相机权限
     * @param context 上下文（必须是Activity）
     */
    public static void requestCameraPermission(Activity context) {
        if (context == null) {
            Log.e(TAG, "Activity为空，无法申请权限");
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "申请相机权限");
                // Like the storage request, this returns immediately; the answer comes back with
                // request code 1002.
                ActivityCompat.requestPermissions(context,
                        new String[]{Manifest.permission.CAMERA},
                        REQUEST_CAMERA);
            } else {
                Log.i(TAG, "已有相机权限");
            }
        } else {
            Log.i(TAG, "Android 6.0以下，无需申请相机权限");
        }
    }

    /**
     * 同时申请所有必要权限
     * @param context 上下文（必须是Activity）
     */
    public static void requestAllPermissions(Activity context) {
        if (context == null) {
            Log.e(TAG, "Activity为空，无法申请权限");
            return;
        }

        Log.i(TAG, "开始申请所有必要权限");

        // 先申请相机权限
        if (!hasCameraPermission(context)) {
            // At most one request is started per call, camera first. Storage is requested only
            // when camera is already granted, so the caller must call again after the camera
            // result arrives to reach the storage prompt.
            requestCameraPermission(context);
        } else if (!hasWritePermission(context)) {
            requestWritePermission(context);
        } else {
            Log.i(TAG, "所有权限已具备");
        }
    }

    /**
     * 处理权限请求结果
     * @param requestCode 请求码
     * @param permissions 权限列表
     * @param grantResults 权限结果
     * @return true表示权限已授予，false表示被拒绝或未知的请求码
     */
    public static boolean handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i(TAG, "处理权限申请结果，请求代码: " + requestCode);

        // Only grantResults[0] is checked because each request here asks for a single permission.
        // An empty array, as happens when the request is interrupted, is treated as a denial.
        switch (requestCode) {
            case REQUEST_CAMERA:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i(TAG, "✅ 相机权限已授予");
                    return true;
                } else {
                    Log.e(TAG, "❌ 相机权限被拒绝");
                    return false;
                }

            case REQUEST_WRITE_EXTERNAL_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i(TAG, "✅ 写入存储权限已授予");
                    return true;
                } else {
                    Log.e(TAG, "❌ 写入存储权限被拒绝");
                    return false;
                }

            default:
                Log.w(TAG, "未知的权限请求代码: " + requestCode);
                return false;
        }
    }

    /**
     * 处理Activity结果（主要用于MANAGE_EXTERNAL_STORAGE权限）
     * @param requestCode 请求码
     * @param resultCode 结果码
     * @return true表示管理外部存储权限已授予
     */
    public static boolean handleActivityResult(int requestCode, int resultCode) {
        // resultCode is not used; the grant is re-read from isExternalStorageManager instead.
        // Below Android 11, or for any other request code, the method returns false.
        if (requestCode == REQUEST_MANAGE_EXTERNAL_STORAGE) {
            Log.i(TAG, "处理管理外部存储权限结果");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                boolean hasPermission = Environment.isExternalStorageManager();
                Log.i(TAG, "管理外部存储权限: " + (hasPermission ? "已授予" : "被拒绝"));
                return hasPermission;
            }
        }
        return false;
    }

    /**
     * 检查所有必要权限（一次性检查）
     * @param context 上下文
     * @return true表示所有权限都已具备，false表示有权限缺失
     */
    public static boolean hasAllPermissions(Context context) {
        if (context == null) {
            Log.e(TAG, "Context为空");
            return false;
        }

        // Both checks run before combining, rather than short-circuiting, so both states appear in
        // the log line.
        boolean cameraOk = hasCameraPermission(context);
        boolean writeOk = hasWritePermission(context);

        Log.i(TAG, String.format("权限状态 - 相机: %b, 写入: %b", cameraOk, writeOk));

        return cameraOk && writeOk;
    }

    /**
     * 确保目录存在（创建父目录）
     * @param filePath 文件路径
     * @return true表示成功，false表示失败
     */
    public static boolean ensureDirectoryExists(String filePath) {
        if (filePath == null || filePath.trim().isEmpty()) {
            Log.e(TAG, "文件路径为空");
            return false;
        }

        // Example: "/sdcard/rec/a.mp4" yields the parent "/sdcard/rec", which mkdirs creates
        // together with any missing ancestors. A bare name such as "a.mp4" has no parent and
        // returns false.
        File file = new File(filePath);
        File parentDir = file.getParentFile();

        if (parentDir == null) {
            Log.e(TAG, "无法获取父目录");
            return false;
        }

        if (parentDir.exists()) {
            Log.d(TAG, "目录已存在: " + parentDir.getAbsolutePath());
            return true;
        }

        boolean created = parentDir.mkdirs();
        if (created) {
            Log.i(TAG, "目录创建成功: " + parentDir.getAbsolutePath());
        } else {
            Log.e(TAG, "目录创建失败: " + parentDir.getAbsolutePath());
        }

        return created;
    }

    /**
     * 检查并准备文件保存环境
     * @param context 上下文（必须是Activity）
     * @param filePath 文件路径
     * @param needCameraPermission 是否需要相机权限
     * @return true表示检查通过，false表示无法申请权限或目录创建失败
     */
    public static boolean checkAndPrepareForSaving(Context context, String filePath, boolean needCameraPermission) {
        // When a permission is missing and the context is an Activity, the request is only
        // launched and the method carries on. A true result therefore means the directory step
        // passed, not that the user has already granted access. A non-Activity or null context
        // with a missing permission returns false before the directory is touched.
        Log.i(TAG, "开始文件保存检查: " + filePath);

        // 检查写入权限
        if (!hasWritePermission(context)) {
            Log.w(TAG, "没有写入存储权限，尝试申请...");
            if (context instanceof Activity) {
                requestWritePermission((Activity) context);
                Log.i(TAG, "已发起写入权限申请，需要用户确认");
            } else {
                Log.e(TAG, "Context不是Activity，无法申请权限");
                return false;
            }
        }

        // 检查相机权限（如果需要）
        if (needCameraPermission && !hasCameraPermission(context)) {
            Log.w(TAG, "没有相机权限，尝试申请...");
            if (context instanceof Activity) {
                requestCameraPermission((Activity) context);
                Log.i(TAG, "已发起相机权限申请，需要用户确认");
            } else {
                Log.e(TAG, "Context不是Activity，无法申请权限");
                return false;
            }
        }

        // 确保保存目录存在
        if (!ensureDirectoryExists(filePath)) {
            Log.e(TAG, "目录检查或创建失败");
            return false;
        }

        Log.i(TAG, "✅ 文件保存检查通过，所有权限已具备");
        return true;
    }
}
