/*
 * Decodes an H.264 stream with Android MediaCodec and renders the frames straight to a Surface.
 * queueH264Data copies each incoming frame into a bounded queue and drops the oldest frame once it
 * is full. start() creates the codec, and either a decode thread (sync mode) or the codec's
 * callbacks (async mode) take frames from the queue into the codec, gated by a frame rate
 * controller. Each rendered frame updates once-per-second fps statistics, which feed the callback
 * and push a dynamic target rate back into the controller. Decoding threads hold their own codec
 * reference and exit once mDecoder no longer matches it, so releaseDecoder or a rebuild in
 * initDecoder ends them. Call setCallback, setVideoSize and setAsyncMode before start(); stop()
 * releases the codec and clears state.
 */
package com.mycompany.plugins.rtsp.nativelib;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

public class H264Decoder {
    private static final String TAG = "H264Decoder";
    /**
     * Volatile because the decode thread, the monitor thread and the codec callbacks compare it
     * with their captured codec; releaseDecoder sets it to null and initDecoder replaces it, which
     * ends those loops.
     */
    private volatile MediaCodec mDecoder;
    /**
     * Rebuilt by every initDecoder call; configureAsyncDecoder changes it once more before
     * configure, so the keys set here take effect only at configure time.
     */
    private MediaFormat mFormat;
    private Surface mSurface;
    /**
     * Defaults of 1920x1080 at 30 fps hold until setVideoSize is called; in async mode
     * onOutputFormatChanged also overwrites the width and height with the size the codec reports.
     */
    private int mVideoWidth = 1920;
    private int mVideoHeight = 1080;
    private int mFps = 30;

    /**
     * True only from a successful configure and start until releaseDecoder; setVideoSize and
     * setAsyncMode read it to decide whether a live codec must be torn down.
     */
    private volatile boolean mIsDecoderConfigured = false;
    /**
     * Read once to build the queue's capacity and again as the overflow limit in queueH264Data; at
     * 30 fps, 360 frames hold 12 s of video.
     */
    private int buf_queue_num=360;
    /**
     * Shared between the producer calling queueH264Data and the consumer (decode thread or input
     * callback); LinkedBlockingQueue makes each single poll and offer thread-safe.
     */
    private final LinkedBlockingQueue<byte[]> mDataQueue = new LinkedBlockingQueue<>(buf_queue_num);
    /**
     * Set by configureSyncDecoder and cleared by stopDecoder; only the sync decode loop reads it.
     */
    private volatile boolean mIsRunning = false;
    /**
     * Chooses between configureAsyncDecoder and configureSyncDecoder in initDecoder; an
     * IllegalArgumentException during async configuration also sets it back to false.
     */
    private volatile boolean mIsAsync = false;  // 默认使用同步模式
    
    // 帧率控制器
    private FrameRateController mFrameRateController;
    // 动态帧率计算器
    private CalculateTargetFps mFpsCalculator;

    
    // 帧率统计相关变量
    private long mLastStatTime = 0;
    /**
     * Frames rendered since mLastStatTime; updateFrameStats zeroes it at the end of each window of
     * at least 1 s.
     */
    private int mFrameCount = 0;
    /**
     * Result of the last completed window; it stays 0 until the first window closes after
     * construction or reset.
     */
    private float mCurrentFps = 0;
    
    // 帧间隔监控
    private long mLastFrameTimestamp = 0;
    /**
     * Only the async callbacks compare intervals against it, and a larger interval is only logged.
     */
    private long mFrameIntervalThreshold = 300; // 帧间隔阈值，单位毫秒
    
    // 丢帧统计
    private long mTotalFramesReceived = 0;   // 总共接收到的帧数
    /**
     * Counts queue overflows only; frames skipped by the frame rate controller are not counted
     * here.
     */
    private long mTotalFramesDropped = 0;    // 总共丢弃的帧数
    /**
     * Advanced at most once every 5 s inside queueH264Data.
     */
    private long mLastQueueLogTime = 0;      // 上次打印队列状态的时间


    // 回调接口
    public interface DecoderCallback {
        /**
         * Invoked from onOutputFormatChanged, so only in async mode and on the codec's callback
         * thread.
         */
        void onVideoSizeChanged(int width, int height);
        /**
         * Invoked from updateFrameStats, on the decode thread in sync mode or on the codec
         * callback thread in async mode.
         */
        void onFrameRateUpdate(float fps);
    }
    private DecoderCallback mCallback;

    /**
     * Stores the surface and sets up the statistics and rate helpers; no codec exists until
     * start() is called.
     */
    public H264Decoder(Surface surface) {
        this.mSurface = surface;
        // init builds its helpers from mFps, which is still its initial 30 here because
        // setVideoSize can only run after construction.
        init();
    }

    /**
     * Unlike reset, creates new FrameRateController and CalculateTargetFps instances rather than
     * resetting existing ones.
     */
    private void init() {
        mLastStatTime = System.currentTimeMillis();
        mFrameCount = 0;
        mCurrentFps = 0;
        mLastFrameTimestamp = 0;
        
        // 重置丢帧统计
        mTotalFramesReceived = 0;
        mTotalFramesDropped = 0;
        mLastQueueLogTime = 0;
        
        // 初始化帧率控制器，初始目标帧率与视频设置帧率一致
        mFrameRateController = new FrameRateController();
        // The same value is passed as both arguments; later changes reach the controller only
        // through setDynamicTargetFrameRate in updateDynamicFrameRate.
        mFrameRateController.setTargetFrameRate(mFps, mFps);
        // 初始化动态帧率计算器
        mFpsCalculator = new CalculateTargetFps(mFps);
        Log.i(TAG, "H264Decoder初始化完成");

    }

    /**
     * Clears the counters and resets both helpers in place while keeping the same instances; the
     * frame queue is left alone, and stop() empties it through stopDecoder before calling this.
     */
    public void reset(){
        if (mFrameRateController != null) {
            mFrameRateController.reset();
        }
        
        if (mFpsCalculator != null) {
            mFpsCalculator.reset();
        }

        
        // Restarting the window at the current time keeps the first fps value after a reset from
        // spanning the idle period.
        mLastStatTime = System.currentTimeMillis();
        mFrameCount = 0;
        mCurrentFps = 0;
        mLastFrameTimestamp = 0;
        
        // 重置丢帧统计
        mTotalFramesReceived = 0;
        mTotalFramesDropped = 0;
        mLastQueueLogTime = 0;
        
        Log.i(TAG, "H264Decoder已重置");
    }
    
    public void setCallback(DecoderCallback callback) {
        mCallback = callback;
    }
    
    /**
     * Width and height must both be positive or the call only logs an error; fps itself is not
     * range-checked. Example: setVideoSize(3840, 2160, 25) on a running decoder releases the
     * codec, which also clears the queue, then builds a 3840x2160 one.
     */
    public void setVideoSize(int width, int height, int fps) {
        if (width > 0 && height > 0) {
            Log.i(TAG, "设置视频尺寸: " + width + "x" + height + ",fps:"+fps);
            this.mVideoWidth = width;
            this.mVideoHeight = height;
            this.mFps=fps;

            // 更新动态帧率计算器的默认帧率
            if (mFpsCalculator != null) {
                // Only the calculator's default changes here; mFrameRateController receives a new
                // target at the next once-per-second update.
                mFpsCalculator.setDefaultFps(fps);
            }
            // 更新解码器配置
            if (mIsDecoderConfigured) {
                // Release must come first because initDecoder overwrites mDecoder without stopping
                // the previous codec.
                releaseDecoder();
                initDecoder();
            }
        } else {
            Log.e(TAG, "无效的视频尺寸: " + width + "x" + height);
        }
    }

    public void setFrameIntervalThreshold(long threshold) {
        this.mFrameIntervalThreshold = threshold;
    }
    
    /**
     * Null or empty input returns before any counter or helper is touched. Otherwise the frame is
     * counted, both rate helpers are told of it, the oldest queued frame is dropped if the queue
     * is full, and a private copy is queued.
     */
    public void queueH264Data(byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        
        // 增加接收帧计数
        mTotalFramesReceived++;
        
        if (mFrameRateController != null) {
            // 通知帧率控制器收到了一帧
            mFrameRateController.onFrameReceived();
            
        }
        
        // 通知动态帧率计算器收到新帧
        if (mFpsCalculator != null) {
            // Called for every accepted frame, including ones later dropped for overflow, so the
            // calculator sees the arrival rate rather than the decode rate.
            mFpsCalculator.onNewFrame();
        }

        // 队列已满时丢弃最旧的一帧
        if (mDataQueue.size()>=buf_queue_num){
            mDataQueue.poll();
            mTotalFramesDropped++;
            // Logs on every tenth drop; e.g. after 10 drops out of 400 frames received it reports
            // a drop rate of 10 * 100 / 400 = 2.50%.
            if (mTotalFramesDropped % 10 == 0) {  // 每丢弃10帧打印一次，避免日志过多
                Log.w(TAG, String.format("解码队列溢出: 已丢弃 %d 帧，总接收 %d 帧，丢帧率 %.2f%%",
                        mTotalFramesDropped, mTotalFramesReceived,
                        (float) mTotalFramesDropped * 100 / mTotalFramesReceived));
            }
        }
        
        // 每5秒更新一次队列日志时间
        long currentTime = System.currentTimeMillis();
        if (currentTime - mLastQueueLogTime > 5000) {
            mLastQueueLogTime = currentTime;
        }
        
        // 创建新的数组并复制数据
        byte[] dataCopy = new byte[data.length];
        System.arraycopy(data, 0, dataCopy, 0, data.length);
        
        try {
            // offer never blocks the producer; when the queue is full at this moment it returns
            // false and the frame is not queued.
            mDataQueue.offer(dataCopy);
        } catch (Exception e) {
            Log.e(TAG, "添加数据到队列失败", e);
        }
    }

    /**
     * In sync mode, which is the default, a decode thread feeds and drains the codec. In async mode
     * the codec's callbacks do.
     */
    public void start() {
        // Returns with only a log when there is no surface; initDecoder also logs its errors
        // rather than throwing, so a failed start does not reach the caller.
        if (mSurface == null) {
            Log.e(TAG, "Surface未初始化，无法启动解码器");
            return;
        }
        initDecoder();
    }

    /**
     * stopDecoder ends the sync loop and empties the queue, releaseDecoder stops and frees the
     * codec, and reset zeroes the statistics; start() can be called again afterwards.
     */
    public void stop() {
        stopDecoder();
        releaseDecoder();
        reset();
    }

    public float getCurrentFps() {
        // Value from the last completed one-second window, not an instantaneous rate.
        return mCurrentFps;
    }
    
    public float getCurrentDynamicFps() {
        if (mFpsCalculator != null) {
            return mFpsCalculator.getTargetFps();
        }
        // Falls back to the configured fps only if the calculator is null.
        return mFps; // 如果计算器不可用，返回默认帧率
    }

    /**
     * Creates a new codec and format on every call; of the exceptions thrown here only IOException
     * from codec creation is caught, while configure and start failures are caught inside the
     * configure methods.
     */
    private void initDecoder() {
        try {
            // 记录目标分辨率
            Log.i(TAG, "开始初始化H.264解码器, 目标分辨率: " + mVideoWidth + "x" + mVideoHeight);
            
            mDecoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            mFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,mVideoWidth, mVideoHeight);
            
            // 设置格式参数
            mFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1024 * 1024);
            
            // 设置解码器优先级为实时优先
            mFormat.setInteger(MediaFormat.KEY_PRIORITY, 0); // 实时优先级

            // 设置最大处理速率
            try {
                // A high operating rate asks the codec to run faster than the nominal frame rate;
                // a failure only logs and configuration continues.
                mFormat.setInteger(MediaFormat.KEY_OPERATING_RATE, 0x7FFF); // 无限制
            } catch (Exception e) {
                // 忽略不支持的设置
                Log.w(TAG, "不支持设置最大处理速率: " + e.getMessage());
            }

            // The timing covers configure and start only, not codec creation above.
            long startTime=System.currentTimeMillis();
            
            if (mIsAsync) {
                configureAsyncDecoder();
            } else {
                configureSyncDecoder();
            }
            long endTime=System.currentTimeMillis();
            // 以更详细的日志记录解码器初始化成功
            Log.i(TAG, "解码器初始化成功，耗时: " + (endTime-startTime) + " ms, 分辨率: " + 
                  mVideoWidth + "x" + mVideoHeight + ", 模式: " + (mIsAsync ? "异步" : "同步"));
        } catch (IOException e) {
            Log.e(TAG, "初始化解码器失败", e);
        }
    }

    // 配置异步解码器
    private void configureAsyncDecoder() {
        try {
            // 检查Surface是否有效
            if (mSurface == null) {
                Log.e(TAG, "Surface为null，无法配置解码器");
                return;
            }
            
            if (!mSurface.isValid()) {
                Log.e(TAG, "Surface无效，无法配置解码器");
                return;
            }
            
            // 检查是否已经配置过，避免重复配置
            if (mIsDecoderConfigured) {
                Log.w(TAG, "解码器已经配置，先释放再重新配置");
                // Release must precede initDecoder, which would otherwise replace mDecoder while
                // the old codec is still running.
                releaseDecoder();
                initDecoder();
                return;
            }
            
            Log.d(TAG, "开始配置异步解码器，Surface: " + mSurface + ", 有效: " + mSurface.isValid());
            
            // 用于跟踪解码器状态的变量
            final long[] lastOutputTime = {0};
            final int[] consecutiveDelays = {0};
            final int[] outputBufferCount = {0}; // 输出缓冲区计数
            final int[] inputBufferCount = {0};  // 输入缓冲区计数
            final int[] tryAgainCount = {0};     // 尝试再次计数
            final long[] lastInputCallTime = {0};
            final long[] lastLogTime = {0};

            
            // 设置异步回调
            mDecoder.setCallback(new MediaCodec.Callback() {
                @Override
                public void onInputBufferAvailable(MediaCodec codec, int index) {
                    try {
                        long startTime = System.currentTimeMillis();
                        
                        // 记录本次调用间隔
                        long currentTime = System.currentTimeMillis();
                        long timeSinceLastCall = currentTime - lastInputCallTime[0];
                        lastInputCallTime[0] = currentTime;

                        ByteBuffer inputBuffer = codec.getInputBuffer(index);
                        if (inputBuffer != null) {
                            // 帧率控制 - 因为每次onInputBufferAvailable调用都对应一帧
                            // 我们需要确保这一帧应该被处理
                            if (mFrameRateController != null) {
                                // When the controller declines a frame, the queued data stays in
                                // place and the buffer goes back empty.
                                if (!mFrameRateController.shouldProcessNextFrame()) {
                                    // 如果这一帧不应该被处理，提交一个空缓冲区给解码器，使其不处理
                                    try {
                                        // Zero size, zero timestamp and no flags return the buffer
                                        // without any data to decode; the 2 ms sleep blocks the
                                        // callback thread so the codec does not re-offer buffers
                                        // in a tight loop.
                                        codec.queueInputBuffer(index, 0, 0, 0, 0);
                                        // 添加微小延迟，防止CPU空转
                                        Thread.sleep(2);
                                    } catch (IllegalStateException e) {
                                        Log.e(TAG, "提交空缓冲区失败，解码器可能处于无效状态", e);
                                    }
                                    return;
                                }
                            }
                            
                            // poll does not block the callback thread; null means the producer has
                            // not supplied a frame yet.
                            byte[] data = mDataQueue.poll();
                            if (data != null) {
                            	// 帧间隔监控 - 检测与上一帧处理的时间间隔
                                long currentTimestamp = System.currentTimeMillis();
                                // Skipped for the first frame after construction or reset, when
                                // the timestamp is still 0.
                                if (mLastFrameTimestamp > 0) {
                                    long frameInterval = currentTimestamp - mLastFrameTimestamp;
                                    if (frameInterval > mFrameIntervalThreshold) {
                                        Log.i(TAG, "解码帧间隔过大: " + frameInterval + " ms，当前时间戳: " + currentTimestamp);
                                    }
                                }
                                // 更新上一帧的时间戳
                                mLastFrameTimestamp = currentTimestamp;
                                
                                // 清除缓冲区
                                inputBuffer.clear();
                                // The 4 MiB input limit set before configure bounds what fits
                                // here; a larger frame makes put throw and is reported by the
                                // outer catch.
                                inputBuffer.put(data);
                                // Presentation time comes from the monotonic clock in
                                // microseconds; e.g. 5,000,000,000 ns becomes 5,000,000 µs.
                                long presentationTimeUs = System.nanoTime() / 1000;
                                try{
                                    codec.queueInputBuffer(index, 0, data.length, presentationTimeUs,0);
                                    inputBufferCount[0]++;
                                    
                                    // 通知帧率控制器已消费了一帧
                                    if (mFrameRateController != null) {
                                        // Called only after a successful queueInputBuffer, so the
                                        // controller counts frames the codec actually accepted.
                                        mFrameRateController.onFrameConsumed();
                                    }
                                    
                                    // 重置尝试再次计数
                                    tryAgainCount[0] = 0;
                                } catch (IllegalStateException e) {
                                    Log.e(TAG, "提交输入缓冲区失败，解码器可能处于无效状态", e);
                                    // Rebuilds the codec from inside its own callback; the frame
                                    // already polled for this buffer is not requeued.
                                    releaseDecoder();
                                    initDecoder();
                                }
                            } else {
                                // 队列中没有可处理的数据，提交一个空缓冲区
                                try {
                                    // An empty queue also returns the buffer empty, and the 33 ms
                                    // sleep, about one frame period at 30 fps, paces the
                                    // re-offers.
                                    codec.queueInputBuffer(index, 0, 0, 0, 0);
                                    // 防止CPU空转
                                    Thread.sleep(33);
                                } catch (IllegalStateException e) {
                                    Log.e(TAG, "提交空缓冲区失败，解码器可能处于无效状态", e);
                                } 
                            }
                        } else {
                            Log.e(TAG, "获取输入缓冲区失败，索引: " + index);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "处理输入缓冲区失败: " + e.getMessage(), e);
                    }
                }

                @Override
                public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
                    try {
                        // 记录处理开始时间
                        long startTime = System.currentTimeMillis();
                        long lastTime = lastLogTime[0];
                        long elapsedTime = startTime - lastTime;
                        
                        // 检查Surface是否有效
                        if (mSurface == null || !mSurface.isValid()) {
                            Log.e(TAG, "Surface无效，无法渲染输出缓冲区");
                            // 释放输出缓冲区但不渲染
                            try {
                                codec.releaseOutputBuffer(index, false);
                            } catch (IllegalStateException e) {
                                Log.e(TAG, "释放输出缓冲区失败，解码器可能处于无效状态", e);
                            }
                            return;
                        }
                        
                        
                        // 计算两次回调之间的间隔
                        long currentTime = System.currentTimeMillis();
                        // The first output after configuration has no previous time, so no
                        // interval is measured.
                        if (lastOutputTime[0] > 0) {
                            long interval = currentTime - lastOutputTime[0];
                            if (interval > mFrameIntervalThreshold) {
                                Log.w(TAG, String.format("异步输出缓冲区延迟: %d ms, 索引: %d, 大小: %d 字节,mDataQueue:%d",
                                        interval, index, info.size,mDataQueue.size()));
                            }
                        }
                        lastOutputTime[0] = currentTime;
                        consecutiveDelays[0] = 0;
                        
                        // 重置尝试再次计数，因为成功获取到了一个输出缓冲区
                        tryAgainCount[0] = 0;
                        
                        // 检查是否是流结束标志
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            Log.i(TAG, "接收到流结束标志");
                            // End of stream carries no picture, so the buffer is released without
                            // rendering.
                            codec.releaseOutputBuffer(index, false);
                            return;
                        }
                        
                        // 检查输出缓冲区是否有效
                        if (info.size == 0) {
                            Log.d(TAG, "接收到空输出缓冲区，不渲染");
                            codec.releaseOutputBuffer(index, false);
                            return;
                        }
                        
                        // 成功获取到有效的输出缓冲区
                        outputBufferCount[0]++;

                        // 渲染输出缓冲区
                        try {
                            // Render true sends the decoded frame to the configured surface; stats
                            // update only when this succeeds.
                            codec.releaseOutputBuffer(index, true);
                            updateFrameStats();
                        } catch (IllegalStateException e) {
                            Log.e(TAG, "渲染输出缓冲区失败，解码器可能处于无效状态", e);
                            // 尝试不渲染直接释放
                            try {
                                codec.releaseOutputBuffer(index, false);
                            } catch (Exception ex) {
                                Log.e(TAG, "释放输出缓冲区也失败", ex);
                            }
                        }

                    } catch (Exception e) {
                        Log.e(TAG, "处理输出缓冲区失败: " + e.getMessage(), e);
                    } 
                }

                @Override
                public void onError(MediaCodec codec, MediaCodec.CodecException e) {
                    // initDecoder configures and starts a new codec.
                    Log.e(TAG, "解码器错误: " + e.getDiagnosticInfo(), e);
                    
                    // 尝试重置解码器
                    try {
                        releaseDecoder();
                        initDecoder();
                    } catch (Exception ex) {
                        Log.e(TAG, "重置解码器失败", ex);
                    }
                }

                @Override
                public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
                    Log.i(TAG, "输出格式已更改: " + format);
                    
                    // 尝试从格式中获取新的宽度和高度
                    if (format.containsKey(MediaFormat.KEY_WIDTH) && format.containsKey(MediaFormat.KEY_HEIGHT)) {
                        int newWidth = format.getInteger(MediaFormat.KEY_WIDTH);
                        int newHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
                        
                        if (newWidth != mVideoWidth || newHeight != mVideoHeight) {
                            // Storing the decoded size means any later rebuild, e.g. from onError
                            // or setVideoSize, starts from it.
                            mVideoWidth = newWidth;
                            mVideoHeight = newHeight;
                            
                            if (mCallback != null) {
                                mCallback.onVideoSizeChanged(newWidth, newHeight);
                            }
                            
                            Log.i(TAG, "更新视频尺寸: " + newWidth + "x" + newHeight);
                        }
                    }
                    
                    // 尝试获取帧率信息
                    if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                        float frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
                        Log.i(TAG, "解码器报告的帧率: " + frameRate);
                    }
                    
                    // 尝试获取比特率
                    if (format.containsKey(MediaFormat.KEY_BIT_RATE)) {
                        int bitrate = format.getInteger(MediaFormat.KEY_BIT_RATE);
                        Log.i(TAG, "解码器报告的码率: " + bitrate);
                    }
                }
            });
            
            try {
                // 设置更大的输入缓冲区
                mFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 4 * 1024 * 1024);
                
                // 再次检查Surface是否有效，防止在异步操作过程中失效
                if (mSurface.isValid()) {
                    // 配置解码器
                    mDecoder.configure(mFormat, mSurface, null, 0);
                    // 启动解码器
                    mDecoder.start();
                    
                    // 标记解码器已配置
                    mIsDecoderConfigured = true;
                    
                    // 启动监控线程
                    startMonitorThread();

                    Log.i(TAG, "异步解码器配置成功，优化了4K视频处理参数");
                } else {
                    Log.e(TAG, "配置解码器前Surface已变为无效");
                }
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "配置异步解码器失败: " + e.getMessage() + ", 尝试使用同步模式", e);
                // 如果异步配置失败，切换为同步模式
                mIsAsync = false;
            } catch (Exception e) {
                Log.e(TAG, "配置异步解码器失败: " + e.getMessage(), e);
            }
        } catch (Exception e) {
            Log.e(TAG, "配置异步解码器过程中发生异常: " + e.getMessage(), e);
        }
    }
    
    // 配置同步解码器：解码线程按帧率控制器的节奏从队列取帧送入解码器，并渲染输出
    private void configureSyncDecoder() {
        try {
            // The captured codec lets the loop see when mDecoder is released or replaced and stop
            // touching a codec it no longer owns.
            final MediaCodec codec = mDecoder;
            codec.configure(mFormat, mSurface, null, 0);
            codec.start();
            mIsDecoderConfigured = true;
            mIsRunning = true;
            Thread decodeThread = new Thread(() -> {
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                // A dequeued input index is kept across iterations until a frame is available, so
                // no buffer is queued empty and no extra index is dequeued.
                int inputIndex = -1;
                try {
                    // A release or a new configuration replaces mDecoder, which ends this loop.
                    while (mIsRunning && codec == mDecoder) {
                        if (inputIndex < 0) {
                            // Waits up to 10,000 µs (10 ms) for an input buffer.
                            inputIndex = codec.dequeueInputBuffer(10000);
                        }
                        // Because of the short-circuit, the controller is consulted only once an
                        // input buffer is held; a refused or missing frame keeps the index for the
                        // next pass.
                        if (inputIndex >= 0 && mFrameRateController.shouldProcessNextFrame()) {
                            byte[] data = mDataQueue.poll();
                            if (data != null) {
                                ByteBuffer inputBuffer = codec.getInputBuffer(inputIndex);
                                inputBuffer.clear();
                                inputBuffer.put(data);
                                codec.queueInputBuffer(inputIndex, 0, data.length, System.nanoTime() / 1000, 0);
                                mFrameRateController.onFrameConsumed();
                                inputIndex = -1;
                            }
                        }
                        // Output is drained every pass even when no input was queued, waiting up
                        // to 10 ms, so decoded frames keep flowing while input is paced.
                        int outputIndex = codec.dequeueOutputBuffer(info, 10000);
                        handleDecoderOutputStatus(outputIndex);
                        if (outputIndex >= 0) {
                            // Every valid index is released; only buffers with data are rendered
                            // and counted.
                            codec.releaseOutputBuffer(outputIndex, info.size > 0);
                            if (info.size > 0) {
                                updateFrameStats();
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "同步解码线程结束: " + e.getMessage());
                }
            });
            // Daemon so the thread does not keep the process alive.
            decodeThread.setDaemon(true);
            decodeThread.start();
            Log.i(TAG, "同步解码器配置成功");
        } catch (Exception e) {
            Log.e(TAG, "配置同步解码器失败: " + e.getMessage(), e);
        }
    }

    // 优化4K视频解码
    private void optimizeDecoderForHighResolution() {
        try {
            // 尝试设置更高级的优化参数，但要确保能兼容
            try {
                // 这些参数在某些设备上可能不支持
                mFormat.setInteger("vendor.qti-ext-dec-low-latency.enable", 1);
            } catch (Exception e) {
                // 忽略不支持的设置
            }
            
            try {
                mFormat.setInteger(MediaFormat.KEY_PRIORITY, 0); // 实时优先级
            } catch (Exception e) {
                // 忽略不支持的设置
                Log.w(TAG, "不支持设置解码器优先级: " + e.getMessage());
            }
            
            try {
                // Unlike the 0x7FFF set in initDecoder, this requests an operating rate of 120.
                mFormat.setInteger(MediaFormat.KEY_OPERATING_RATE, 120);
            } catch (Exception e) {
                // 忽略不支持的设置
                Log.w(TAG, "不支持设置操作速率: " + e.getMessage());
            }
            
            try {
                mFormat.setInteger("latency", 0); // 低延迟模式
            } catch (Exception e) {
                // 忽略不支持的设置
                Log.w(TAG, "不支持设置延迟模式: " + e.getMessage());
            }
            
            Log.i(TAG, "已应用高分辨率视频解码优化参数");
        } catch (Exception e) {
            Log.e(TAG, "应用解码器优化参数失败: " + e.getMessage());
            // 不抛出异常，允许使用默认参数继续
        }
    }

    /**
     * Touches only the sync loop flag and the queue; clearing the queue keeps stale frames from
     * being decoded after a restart.
     */
    private void stopDecoder() {
        mIsRunning = false;
        mDataQueue.clear();
    }

    /**
     * The codec may be in use on another thread, so mDecoder is set to null before stop and
     * release; the sync loop and monitor thread then see the change and exit, and a repeated call
     * takes the else branch.
     */
    private void releaseDecoder() {
        stopDecoder();
        if (mDecoder != null) {
            try {
                // 创建本地临时变量，确保在finally块中可以访问
                final MediaCodec decoder = mDecoder;
                mDecoder = null; // 防止重复释放
                
                try {
                    // 停止解码器
                    decoder.stop();
                } catch (IllegalStateException e) {
                    Log.w(TAG, "停止解码器失败，可能已经停止: " + e.getMessage());
                } catch (Exception e) {
                    Log.e(TAG, "停止解码器时发生异常: " + e.getMessage());
                }
                
                try {
                    // 释放解码器资源
                    decoder.release();
                } catch (Exception e) {
                    Log.e(TAG, "释放解码器资源时发生异常: " + e.getMessage());
                }
                
                Log.i(TAG, "解码器已释放");
            } catch (Exception e) {
                Log.e(TAG, "释放解码器过程中发生异常", e);
            } finally {
                // The finally clears the configured flag even if logging or the codec calls above
                // throw.
                mDecoder = null;
                mIsDecoderConfigured = false;
            }
        } else {
            // 即使解码器为null，也更新状态
            mIsDecoderConfigured = false;
            Log.i(TAG, "解码器已为null，无需释放");
        }
    }

    /**
     * Counts one rendered frame and closes the window once at least 1000 ms have passed. Example:
     * 27 frames over 1012 ms gives 27 * 1000 / 1012 = 26.68 fps. A low-rate warning needs both
     * under 15 fps and more than 5 frames, so a near-empty window does not trigger it.
     */
    private void updateFrameStats() {
        mFrameCount++;
        long currentTime = System.currentTimeMillis();
        long elapsedTime = currentTime - mLastStatTime;
        
        if (elapsedTime >= 1000) { // 每秒更新一次
            float previousFps = mCurrentFps;
            mCurrentFps = mFrameCount * 1000f / elapsedTime;
            
            // 每秒打印一次帧率信息
            Log.d(TAG, String.format("帧率统计: 当前帧率: %.2f fps (上一次: %.2f fps), 累计帧数: %d, 间隔: %d ms,mIsAsync:%b", 
                  mCurrentFps, previousFps, mFrameCount, elapsedTime,mIsAsync));
            
            // 如果帧率异常低，打印警告
            if (mCurrentFps < 15 && mFrameCount > 5) {
                Log.w(TAG, String.format("帧率异常低: %.2f fps，可能存在性能问题", mCurrentFps));
            }

            
            if (mCallback != null) {
                mCallback.onFrameRateUpdate(mCurrentFps);
            }
            
            // 更新动态帧率计算
            updateDynamicFrameRate();
            
            // Counters restart only after the callback and dynamic update, which both see the
            // closed window.
            mFrameCount = 0;
            mLastStatTime = currentTime;
        }
    }
    
    // 根据队列状态输出动态帧率
    private void updateDynamicFrameRate() {
        if (mFpsCalculator != null && mFrameRateController != null) {
            // 获取当前计算出的目标帧率
            int targetFps = mFpsCalculator.getTargetFps();
            // 应用到帧率控制器
            mFrameRateController.setDynamicTargetFrameRate(targetFps);

            long currentMaxInterval = mFpsCalculator.getCurrentMaxInterval();
            int queueSize = mFpsCalculator.getQueueSize();

            // 只在目标帧率与默认帧率不同时输出日志
            if (targetFps != mFps) {
                 Log.d(TAG, String.format("动态帧率更新: %d/%d fps (默认: %d fps), 最大间隔: %d ms, 队列大小: %d",
                 mDataQueue.size(), targetFps, mFps, currentMaxInterval, queueSize));
             }
        }
    }

    // 获取输出缓冲区状态的描述字符串
    private String getOutputBufferStatusString(int index) {
        // Known MediaCodec status codes get fixed labels; any other negative value is labelled
        // with its raw number.
        switch (index) {
            case MediaCodec.INFO_TRY_AGAIN_LATER:
                return "需要重试 (INFO_TRY_AGAIN_LATER)";
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                return "输出格式变化 (INFO_OUTPUT_FORMAT_CHANGED)";
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                return "输出缓冲区变化 (INFO_OUTPUT_BUFFERS_CHANGED)";
            default:
                return (index >= 0) ? ("有效缓冲区索引: " + index) : ("未知状态: " + index);
        }
    }

    // 设置是否使用异步模式
    public void setAsyncMode(boolean async) {
        // A matching mode returns early, so a live codec is not released.
        if (mIsAsync == async) {
            return; // 无需更改
        }
        
        // 如果解码器已配置，需要重新配置
        if (mIsDecoderConfigured) {
            // The codec is released but not restarted; start() must be called again to decode in
            // the new mode.
            releaseDecoder();
        }
        
        mIsAsync = async;
        Log.i(TAG, "设置解码模式: " + (async ? "异步" : "同步"));
    }

    // 监控线程，定期检查解码器状态
    private void startMonitorThread() {
        // The loop checks its condition only once per second, so it can outlive a release by up to
        // about 1 s. A new thread is started on every successful async configuration, and ends
        // once its codec is released or replaced.
        final MediaCodec codec = mDecoder;
        Thread monitorThread = new Thread(() -> {
            Log.i(TAG, "解码器监控线程启动");
            long lastLogTime = 0;
            int lastTryAgainCount = 0;
            int lastOutputCount = 0;
            int consecutiveTryAgainCount = 0;
            long lastTryAgainResetTime = 0;
            
            // Any one of a release, a switch to sync mode or a new codec in mDecoder ends the loop
            // at its next check.
            while (mIsDecoderConfigured && mIsAsync && codec == mDecoder) {
                try {
                    Thread.sleep(1000);
                    
                    long currentTime = System.currentTimeMillis();
                    long elapsedTime = currentTime - lastLogTime;
                    
                    // 每5秒重置一次统计
                    if (elapsedTime > 5000) { // 5秒
                        lastLogTime = currentTime;
                        lastTryAgainCount = 0;
                    }
                } catch (InterruptedException e) {
                    Log.w(TAG, "解码器监控线程被中断");
                    // An interrupt ends the thread; other exceptions are logged and the loop
                    // continues.
                    break;
                } catch (Exception e) {
                    Log.e(TAG, "解码器监控线程异常: " + e.getMessage());
                }
            }
            Log.i(TAG, "解码器监控线程结束");
        });
        monitorThread.setDaemon(true);
        monitorThread.start();
    }

    // 状态统计变量
    private final int[] mStatusCount = new int[4]; // 记录各种状态出现的次数
    private long mLastResetTime = 0;
    /**
     * Reset by every status other than TRY_AGAIN_LATER, so it measures an unbroken run of empty
     * dequeues.
     */
    private int mConsecutiveTryAgain = 0;

    /**
     * Returns true at most once per 10 s, and only after more than 20 consecutive TRY_AGAIN_LATER
     * results; with the 10 ms dequeue timeout that means at least about 210 ms without output.
     * Status codes outside the four handled ones leave all counters unchanged and return false.
     */
    private boolean handleDecoderOutputStatus(int index) {
        if (index >= 0) {
            // 有效的输出缓冲区
            mStatusCount[0]++;
            mConsecutiveTryAgain = 0; // 重置连续TRY_AGAIN计数
            return false; // 不需要重置解码器
        } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
            mStatusCount[1]++;
            mConsecutiveTryAgain++;
            
            // 如果连续多次都是TRY_AGAIN，可能需要检查解码器状态
            if (mConsecutiveTryAgain > 20) {
                long currentTime = System.currentTimeMillis();
                // 限制日志输出频率
                if (currentTime - mLastResetTime > 10000) { // 每10秒最多输出一次
                    Log.w(TAG, String.format("连续%d次获取不到输出缓冲区，考虑重置解码器", 
                        mConsecutiveTryAgain));
                    mLastResetTime = currentTime;
                    return true; // 可能需要重置解码器
                }
            }
            
            // 不打印每次TRY_AGAIN的日志，减少日志量
            if (mConsecutiveTryAgain > 5) {
                // 添加短暂延迟，减少CPU使用率
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    // 忽略
                }
            }
        } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            mStatusCount[2]++;
            mConsecutiveTryAgain = 0; // 重置连续TRY_AGAIN计数
        } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            mStatusCount[3]++;
            mConsecutiveTryAgain = 0; // 重置连续TRY_AGAIN计数
        }
        return false;
    }

}
