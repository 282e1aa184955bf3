/*
 * Shows a SurfaceView overlay at a given rectangle over an Activity's content view, and feeds
 * H.264 data into an H264Decoder that renders onto that view's surface. showOverlayView and
 * closeOverlayView post their view work to a main-looper Handler, so the two run in the order they
 * were called. The inner view creates a decoder each time its surface is created and stops it when
 * the surface is destroyed. Until a decoder exists, submitted data is logged and dropped. The
 * decoder reports size changes back, and the view recomputes a letterboxed rectangle that keeps
 * the video aspect ratio inside the view.
 */
package com.mycompany.plugins.rtsp.nativelib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

/**
 * RTSP视频显示控制类
 * 提供在Android Activity上显示原生SurfaceView的功能
 * 并将H.264编码数据交给解码器进行解码显示
 */
public class rtsp_view {
    private static final String TAG = "RtspView";
    
    /**
     * These fields are written inside runnables posted to the main thread, but submitH264Data and
     * the frame-rate getters read them on the caller's thread, each into a local first.
     * isOverlayShowing is also set on the caller's thread, so a later call sees what was asked.
     */
    private OverlaySurfaceView overlaySurfaceView;
    /**
     * Holds the SurfaceView and is positioned inside the content view through margins.
     */
    private FrameLayout overlayContainer;
    /**
     * Bound to the main looper, so runnables posted by show and close run one after another in
     * posting order.
     */
    private Handler mainHandler;
    private volatile boolean isOverlayShowing = false;
    
    // 颜色标记
    private int currentColorIndex = 0;
    /**
     * Parallel to colors: entry i names colors[i], and both arrays have six entries.
     */
    private String[] colorNames = {"红色", "绿色", "蓝色", "黄色", "品红", "青色"};
    private int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.MAGENTA, Color.CYAN};
    
    /**
     * 显示原生覆盖层
     * 将原生SurfaceView添加到Activity上层的指定区域
     * 
     * @param activity 当前Activity
     * @param x 覆盖层的X坐标
     * @param y 覆盖层的Y坐标
     * @param width 覆盖层的宽度
     * @param height 覆盖层的高度
     * @param videoWidth 视频宽度
     * @param videoHeight 视频高度
     * @param fps 帧率
     */
    public void showOverlayView(final Activity activity, final int x, final int y, final int width, final int height, final int videoWidth, final int videoHeight, final int fps) {
        // The flag is set before the view is added on the main thread. If adding throws, it is
        // cleared again and a later call can try again.
        if (isOverlayShowing) {
            // A second show is ignored while one is active, even with a different position or
            // size; close must come first.
            return;
        }
        isOverlayShowing = true;
        
        // 确保在主线程执行UI操作
        if (mainHandler == null) {
            // Created on whichever thread first shows or closes, but always posts to the main
            // looper.
            mainHandler = new Handler(Looper.getMainLooper());
        }
        
        mainHandler.post(() -> {
            try {
                // 获取Window的根View
                ViewGroup rootView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
                
                // 创建容器FrameLayout
                overlayContainer = new FrameLayout(activity);
                
                // 创建原生SurfaceView
                overlaySurfaceView = new OverlaySurfaceView(activity);
                
                // 将SurfaceView添加到容器
                overlayContainer.addView(overlaySurfaceView);
                
                // 设置容器的布局参数，匹配指定的位置和大小
                FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(width, height);
                // The margins place the container's top-left corner at (x, y) relative to the
                // content view, and the container is width by height.
                containerParams.leftMargin = x;
                containerParams.topMargin = y;
                overlayContainer.setLayoutParams(containerParams);
                
                // 将容器添加到根View
                rootView.addView(overlayContainer);
                
                Log.i(TAG, "原生覆盖层已显示，位置: x=" + x + ", y=" + y + ", width=" + width + ", height=" + height);
                
            } catch (Exception e) {
                isOverlayShowing = false;
                // The resolution call below still runs after a failure. If no view was created, it
                // only logs an error.
                Log.e(TAG, "显示原生覆盖层失败", e);
            }

            // 激活视频显示.
            setVideoResolution(videoWidth, videoHeight, fps);
        });
    }
    
    /**
     * 关闭原生覆盖层
     * @param activity 当前Activity
     */
    public void closeOverlayView(final Activity activity) {
        // Closing when nothing is shown, or closing twice, does nothing.
        if (!isOverlayShowing) {
            return;
        }
        // Cleared before the removal runs, so a show called right after can proceed; its runnable
        // runs after this one on the same Handler.
        isOverlayShowing = false;
        
        // 确保在主线程执行UI操作
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        
        mainHandler.post(() -> {
            try {
                // 停止并释放解码器
                if (overlaySurfaceView != null) {
                    // The decoder is stopped before the view is removed. stopDecoder nulls
                    // mDecoder, so the later call from surfaceDestroyed finds nothing to stop.
                    overlaySurfaceView.stopDecoder();
                }
                
                // 从根View移除容器
                if (overlayContainer != null && overlayContainer.getParent() != null) {
                    ViewGroup rootView = (ViewGroup) overlayContainer.getParent();
                    rootView.removeView(overlayContainer);
                    // The container reference is cleared only when it had a parent; otherwise it
                    // is kept until the next show replaces it.
                    overlayContainer = null;
                }
                
                // 清空引用
                overlaySurfaceView = null;
                
                Log.i(TAG, "原生覆盖层已关闭");
            } catch (Exception e) {
                Log.e(TAG, "关闭原生覆盖层失败", e);
            }
        });
    }
    
    /**
     * 提交H.264数据到解码器
     * 
     * @param data H.264编码数据
     */
    public void submitH264Data(byte[] data) {
        OverlaySurfaceView view = overlaySurfaceView;
        if (view != null) {
            view.submitH264Data(data);
        } else {
            // Data is dropped, not queued, while no overlay view exists.
            Log.e(TAG, "无法提交H.264数据，SurfaceView未初始化");
        }
    }
    
    /**
     * 设置视频分辨率
     * @param width 视频宽度
     * @param height 视频高度
     */
    public void setVideoResolution(int width, int height, int fps) {
        // Reads the field directly; the only call shown comes from show's runnable on the main
        // thread.
        if (overlaySurfaceView != null) {
            overlaySurfaceView.setVideoSize(width, height, fps);
            Log.i(TAG, "视频分辨率已设置: " + width + "x" + height);
        } else {
            Log.e(TAG, "无法设置视频分辨率，SurfaceView未初始化");
        }
    }
    
    /**
     * 原生SurfaceView实现
     * 支持H.264解码和保持视频宽高比
     */
    private class OverlaySurfaceView extends SurfaceView implements SurfaceHolder.Callback, H264Decoder.DecoderCallback {
        /**
         * Replaced on each surfaceCreated and null from surfaceDestroyed until the next creation,
         * which is why readers copy it into a local first.
         */
        private H264Decoder mDecoder;
        private Paint mPaint;
        /**
         * Letterbox rectangle in view pixels, rewritten in place by updateDestinationRect.
         */
        private Rect mDstRect;
        
        // 视频分辨率
        private int mVideoWidth = 3840;
        /**
         * Defaults of 3840x2160 at 30 fps apply until setVideoSize or onVideoSizeChanged supplies
         * other values, and each new decoder is given the current values.
         */
        private int mVideoHeight = 2160;
        private int mFps = 30;
        
        public OverlaySurfaceView(Context context) {
            super(context);
            init();
        }
        
        private void init() {
            SurfaceHolder holder = getHolder();
            holder.addCallback(this);
            
            // 置于顶层，使用不透明格式
            setZOrderOnTop(true);
            // The surface is drawn above the window, including other views, with an opaque pixel
            // format.
            holder.setFormat(android.graphics.PixelFormat.OPAQUE);
            
            // 设置SurfaceView的布局参数
            setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            
            // 初始背景色为黑色
            setBackgroundColor(Color.BLACK);
            
            // 初始化绘图对象
            mPaint = new Paint();
            mPaint.setAntiAlias(true);
            mDstRect = new Rect();
            
            Log.i(TAG, "OverlaySurfaceView初始化完成");
        }
        
        /**
         * 设置视频分辨率
         * @param width 视频宽度
         * @param height 视频高度
         */
        public void setVideoSize(int width, int height, int fps) {
            // A zero or negative width or height rejects the whole call, so the fps is not stored
            // either; the fps itself is not checked.
            if (width > 0 && height > 0) {
                Log.i(TAG, "设置视频尺寸: " + width + "x" + height);
                mVideoWidth = width;
                mVideoHeight = height;
                mFps = fps;
                
                // 更新解码器的视频尺寸
                if (mDecoder != null) {
                    mDecoder.setVideoSize(width, height, fps);
                }
                
                // 更新显示区域
                updateDestinationRect();
            } else {
                Log.e(TAG, "无效的视频尺寸: " + width + "x" + height);
            }
        }
        
        /**
         * 更新目标矩形区域，保持视频宽高比
         */
        private void updateDestinationRect() {
            final int viewWidth = getWidth();
            final int viewHeight = getHeight();
            
            // Before layout, getWidth and getHeight are 0 and the old rectangle is kept;
            // surfaceChanged recomputes it once the view has a size.
            if (viewWidth == 0 || viewHeight == 0 || mVideoWidth == 0 || mVideoHeight == 0) {
                return;  // 视图或视频尺寸无效，无法计算
            }
            
            // Example: a 1000x1000 view (ratio 1.0) with 3840x2160 video (about 1.778) takes the
            // first branch. scaledHeight = (int)(1000 / 1.778) = 562 and top = (1000 - 562) / 2 =
            // 219, giving the rectangle (0, 219, 1000, 781).
            float viewAspectRatio = (float) viewWidth / viewHeight;
            float videoAspectRatio = (float) mVideoWidth / mVideoHeight;
            
            // 计算视频在视图中的显示区域，保持宽高比
            if (videoAspectRatio > viewAspectRatio) {
                // 视频比视图宽，按视图宽度缩放
                int scaledHeight = (int) (viewWidth / videoAspectRatio);
                int top = (viewHeight - scaledHeight) / 2;
                mDstRect.set(0, top, viewWidth, top + scaledHeight);
            } else {
                // 视频比视图窄，按视图高度缩放
                int scaledWidth = (int) (viewHeight * videoAspectRatio);
                // Example: a 1920x1080 view with 1440x1080 video gives scaledWidth 1440 and left
                // 240, so the rectangle is (240, 0, 1680, 1080). Equal ratios also take this
                // branch and fill the view.
                int left = (viewWidth - scaledWidth) / 2;
                mDstRect.set(left, 0, left + scaledWidth, viewHeight);
            }
            
            Log.i(TAG, "更新视频显示区域: " + mDstRect.toString());
        }
        
        /**
         * 提交H.264数据到解码器
         */
        public void submitH264Data(byte[] data) {
            H264Decoder decoder = mDecoder;
            if (decoder != null) {
                // 将数据发送到解码器
                decoder.queueH264Data(data);
            } else {
                Log.e(TAG, "无法提交H.264数据，解码器未初始化");
            }
        }
        
        @Override
        public void surfaceCreated(@NonNull SurfaceHolder holder) {
            Log.i(TAG, "SurfaceView创建");
            
            try {
                // 确保Surface有效
                Surface surface = holder.getSurface();
                // With a null or invalid surface no decoder is made, and data is dropped until the
                // next surfaceCreated.
                if (surface == null) {
                    Log.e(TAG, "Surface为null，无法创建解码器");
                    return;
                } else if (!surface.isValid()) {
                    Log.e(TAG, "Surface无效，无法创建解码器");
                    return;
                }
                
                Log.i(TAG, "Surface已创建并有效: " + surface);
                
                // 创建解码器
                if (mDecoder != null) {
                    // Stops any previous decoder so that only one is bound to the surface.
                    mDecoder.stop();
                    mDecoder = null;
                }
                
                // Callback, size and async mode are all set before start(), so the decoder starts
                // with the stored size and fps.
                mDecoder = new H264Decoder(surface);
                mDecoder.setCallback(this);
                
                // 设置解码器视频分辨率
                mDecoder.setVideoSize(mVideoWidth, mVideoHeight, mFps);
                // 使用异步模式而不是同步模式
                mDecoder.setAsyncMode(true);
                
                // 启动解码器
                mDecoder.start();
                
                Log.i(TAG, "解码器已创建并启动，使用异步模式，Surface: " + surface);
                
                // 验证解码器是否成功启动
                if (!surface.isValid()) {
                    // If the surface became invalid during start, the decoder is stopped and
                    // mDecoder nulled. One retry uses the holder's current surface, and if that is
                    // also invalid mDecoder stays null.
                    Log.e(TAG, "解码器启动后Surface变为无效，尝试重新创建");
                    stopDecoder();
                    
                    // 尝试重新创建解码器
                    surface = holder.getSurface();
                    if (surface != null && surface.isValid()) {
                        mDecoder = new H264Decoder(surface);
                        mDecoder.setCallback(this);
                        mDecoder.setVideoSize(mVideoWidth, mVideoHeight, mFps);
                        mDecoder.setAsyncMode(true);
                        mDecoder.start();
                        
                        Log.i(TAG, "解码器已重新创建并启动");
                    }
                }
            } catch (Exception e) {
                // Exceptions are only logged, and mDecoder keeps whatever was last assigned to it.
                Log.e(TAG, "创建解码器失败: " + e.getMessage(), e);
            }
        }
        
        @Override
        public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
            Log.i(TAG, "SurfaceView改变: " + width + "x" + height);
            // Recomputes the letterbox with the view's current width and height.
            updateDestinationRect();
        }
        
        @Override
        public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
            Log.i(TAG, "SurfaceView销毁");
            // From here until the surface is created again, submitted data is dropped and the
            // frame-rate getters return 0.
            stopDecoder();
        }
        
        /**
         * 停止并释放解码器
         */
        public void stopDecoder() {
            if (mDecoder != null) {
                mDecoder.stop();
                mDecoder = null;
            }
        }
        
        /**
         * 获取当前解码器的实际帧率
         * @return 当前实际帧率，单位：fps
         */
        public float getCurrentFps() {
            H264Decoder decoder = mDecoder;
            if (decoder != null) {
                return decoder.getCurrentFps();
            }
            // 0 here means no decoder exists, not a measured rate.
            return 0.0f;
        }
        
        /**
         * 获取当前解码器的动态目标帧率
         * @return 当前动态目标帧率，单位：fps
         */
        public float getCurrentDynamicFps() {
            H264Decoder decoder = mDecoder;
            if (decoder != null) {
                return decoder.getCurrentDynamicFps();
            }
            return 0.0f;
        }

        // 实现DecoderCallback接口
        @Override
        public void onFrameRateUpdate(float fps) {
            // 仅记录帧率信息
            Log.d(TAG, "帧率更新回调: " + fps + " fps");
        }

        @Override
        public void onVideoSizeChanged(int width, int height) {
            // Only a real change triggers a recompute. Unlike setVideoSize, this leaves the fps
            // alone, does not check for positive sizes and does not forward the size to the
            // decoder.
            if (width != mVideoWidth || height != mVideoHeight) {
                mVideoWidth = width;
                mVideoHeight = height;
                updateDestinationRect();
                Log.i(TAG, "视频尺寸变化回调: " + width + "x" + height);
            }
        }
    }
    
    /**
     * 获取当前视频帧率
     * @return 当前实际帧率，单位：fps
     */
    public float getCurrentFrameRate() {
        OverlaySurfaceView view = overlaySurfaceView;
        if (view != null) {
            return view.getCurrentFps();
        }
        return 0.0f;
    }
    
    /**
     * 获取当前动态目标帧率
     * @return 当前动态目标帧率，单位：fps
     */
    public float getCurrentDynamicFrameRate() {
        OverlaySurfaceView view = overlaySurfaceView;
        if (view != null) {
            return view.getCurrentDynamicFps();
        }
        return 0.0f;
    }
    
    /**
     * 获取缓冲区状态信息
     * @return 包含帧率信息的字符串
     */
    public String getBufferStatus() {
        OverlaySurfaceView view = overlaySurfaceView;
        // mDecoder can become null between this check and the getters below, in which case they
        // return 0.0.
        if (view == null || view.mDecoder == null) {
            return "解码器未初始化";
        }
        
        float dynamicFps = view.getCurrentDynamicFps();
        float currentFps = view.getCurrentFps();
        
        // Floats are concatenated in Java's default form, for example 30.0 and 29.5.
        return "目标帧率: " + dynamicFps + " fps, 实际帧率: " + currentFps + " fps";
    }
}
