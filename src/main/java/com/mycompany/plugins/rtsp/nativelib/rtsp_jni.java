/*
 * Java side of a native RTSP pull library. It loads the native library once, when the class is
 * loaded, and exposes native calls for starting and stopping a pull, taking a snapshot, recording,
 * and reading status. The snapshot, recording and save-directory calls are wrapped in Java checks
 * that read a Context shared by all instances, so setContext must be called first or those
 * wrappers return 0. onH264DataReceived hands each non-empty byte array to the callback registered
 * on the same instance.
 */
package com.mycompany.plugins.rtsp.nativelib;

import android.content.Context;
import android.util.Log;

/**
 * RTSP JNI接口类
 * 提供与原生RTSP库的交互接口
 */
public class rtsp_jni {
    private static final String TAG = "RtspJNI";
    /**
     * Static, so one Context serves every instance, and a later setContext replaces the earlier
     * one for all of them.
     */
    private static Context sContext = null;
    private long framecount = 0;
    
    // H264数据回调接口
    public interface H264DataCallback {
        /**
         * Receives the same array object that onH264DataReceived got, on the thread that called
         * it.
         */
        void onH264DataReceived(byte[] data);
    }
    
    // H264数据回调
    private H264DataCallback mCallback;
    
    /**
     * 设置应用上下文
     * @param context Android上下文
     */
    public static void setContext(Context context) {
        // Passing null here makes saveJpg, saveMp4 and setSaveDir fail with 0 again.
        sContext = context;
        Log.i(TAG, "应用上下文已设置");
    }
    
    /**
     * 设置H.264数据回调
     * @param callback 回调接口
     */
    public void setH264DataCallback(H264DataCallback callback) {
        mCallback = callback;
        Log.i(TAG, "H264数据回调已设置");
    }
    
    /**
     * H.264数据接收回调
     * 将编码数据传递给上层应用
     * 
     * @param data 编码后的H.264数据
     */
    public void onH264DataReceived(byte[] data) {
        // Null and zero-length arrays are logged as errors and never reach the callback.
        if (data != null && data.length > 0) {
            // 首先检查是否有回调设置
            if (mCallback != null) {
                // 将数据传递给回调
                mCallback.onH264DataReceived(data);
            } else {
                // Nothing is buffered, so data that arrives before setH264DataCallback is lost.
                Log.w(TAG, "H264数据回调未设置，丢弃数据");
            }
        } else {
            Log.e(TAG, "收到空的H.264数据");
        }
    }
    
    /**
     * 初始化JNI回调
     */
    public native void initJNICallback();
    
    /**
     * 开始拉流
     * @param url RTSP流地址
     * @return 本地方法的返回值
     */
    public native int startPull(String url);
    
    /**
     * 停止拉流
     * @return 本地方法的返回值
     */
    public native int stopPull();
    
    /**
     * 保存当前帧为JPEG图片
     * @param filePath 保存路径
     * @return 预检查失败时返回0，否则返回本地方法的结果
     */
    public int saveJpg(String filePath) {
        Log.i(TAG, "开始保存JPEG: " + filePath);
        
        // 确保应用上下文已设置
        if (sContext == null) {
            Log.e(TAG, "Context未设置，请先调用setContext()");
            // Returns 0 without reaching the native layer.
            return 0; // 失败
        }
        
        // 预先检查文件路径和权限
        if (!FilePermissionHelper.checkAndPrepareForSaving(sContext, filePath, true)) {
            // saveJpg passes true and saveMp4 passes false as the last argument to the same
            // helper; a false result means the native save is never called.
            Log.e(TAG, "文件保存预检查失败");
            return 0; // 失败
        }
        
        // 调用本地方法保存JPEG
        return saveJpgNative(filePath);
    }
    
    /**
     * 保存当前帧为JPEG图片(内部本地方法)
     * @param filePath 保存路径
     */
    public native int saveJpgNative(String filePath);
    
    /**
     * 开始录制MP4
     * @param filePath 保存路径
     * @return 预检查失败时返回0，否则返回本地方法的结果
     */
    public int saveMp4(String filePath) {
        Log.i(TAG, "开始保存MP4: " + filePath);
        
        // 确保应用上下文已设置
        if (sContext == null) {
            Log.e(TAG, "Context未设置，请先调用setContext()");
            return 0; // 失败
        }
        
        // 预先检查文件路径和权限
        if (!FilePermissionHelper.checkAndPrepareForSaving(sContext, filePath, false)) {
            Log.e(TAG, "MP4保存预检查失败");
            return 0; // 失败
        }
        
        // 调用本地方法保存MP4
        return saveMp4Native(filePath);
    }
    
    /**
     * 开始录制MP4(内部本地方法)
     * @param filePath 保存路径
     */
    public native int saveMp4Native(String filePath);
    
    /**
     * 停止保存MP4
     */
    public native int stopRecordMp4();
    
    /**
     * 查询当前录制状态
     */
    public native int isRecording();
    
    /**
     * 设置保存目录
     * @param dirPath 目录路径
     * @return 检查失败时返回0，否则返回本地方法的结果
     */
    public int setSaveDir(String dirPath) {
        Log.i(TAG, "设置保存目录: " + dirPath);
        
        // 确保应用上下文已设置
        if (sContext == null) {
            Log.e(TAG, "Context未设置，请先调用setContext()");
            return 0; // 失败
        }
        
        // 检查存储权限
        if (!FilePermissionHelper.hasWritePermission(sContext)) {
            // Unlike the two save wrappers, this path checks only the write permission and does
            // not call checkAndPrepareForSaving.
            Log.e(TAG, "没有写入存储权限");
            return 0; // 失败
        }
        
        // 确保目录存在
        String testFilePath = dirPath + "/test.tmp";
        // The helper is given a file path inside dirPath rather than dirPath itself. For example,
        // dirPath /sdcard/rtsp becomes /sdcard/rtsp/test.tmp.
        if (!FilePermissionHelper.ensureDirectoryExists(testFilePath)) {
            Log.e(TAG, "目录创建失败: " + dirPath);
            return 0; // 失败
        }
        
        // 调用本地方法设置保存目录
        return setSaveDirNative(dirPath);
    }
    
    /**
     * 设置保存目录(内部本地方法)
     * @param dirPath 目录路径
     */
    public native int setSaveDirNative(String dirPath);
    
    /**
     * 获取当前RTSP状态
     */
    public native int getStatus();
    
    // 加载原生库
    static {
        // A load failure is only logged, so the class still loads, and a later call to any native
        // method throws UnsatisfiedLinkError.
        try {
            System.loadLibrary("rtsp_jni");
            Log.i(TAG, "rtsp-lib库加载成功8-2-version:51");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "rtsp-lib库加载失败: " + e.getMessage());
        }
    }
}
