/*
 * Paces frame consumption using a count of queued frames. A producer calls onFrameReceived, and a
 * consumer polls shouldProcessNextFrame, calling onFrameConsumed for each approved frame. All of
 * these share queuedFrames, lastFrameTime, lastProcessTime and targetFrameCompleteTime without
 * synchronization. While at least targetFrameRate frames are queued, every poll passes. Below
 * that, each frame waits the normal interval plus an extra delay that grows as the queue drains,
 * stretching playback of a thin buffer. The test methods only log computed and simulated timings.
 */
package com.mycompany.plugins.rtsp.nativelib;

import android.util.Log;

/**
 * 帧率控制器
 * 根据队列中的帧数动态控制帧处理节奏
 */
public class FrameRateController {
    private static final String TAG = "FrameRateController";

    // 目标帧率
    private int targetFrameRate;

    // 视频源实际帧率
    private int videoFps;

    // 缓存队列
    private int queuedFrames;

    // 控制参数
    private long lastFrameTime;
    /**
     * lastProcessTime is when the last frame was approved and is the base of each deadline.
     * targetFrameCompleteTime holds that deadline, with 0 meaning none is pending.
     */
    private long lastProcessTime;
    private boolean isPlaying;

    // 配置常量
    private final int initialBufferMs = 1000;  // 初始缓冲1秒
    /**
     * If no frame has been received for longer than this, every poll returns false until a new
     * frame arrives. isPlaying stays true during that time.
     */
    private final int reconnectTimeoutMs = 3000;  // 3秒超时
    /**
     * Read only by testFrameRate, as the reference for its error percentage.
     */
    private final int targetBufferCoverageMs = 3000;  // 目标缓冲覆盖3秒

    // 统一计算：目标帧完成时间
    private long targetFrameCompleteTime = 0;

    public FrameRateController() {
        this.targetFrameRate = 30;  // 默认30帧
        this.videoFps = 30;
        this.queuedFrames = 0;
        this.lastFrameTime = System.currentTimeMillis();
        this.lastProcessTime = System.currentTimeMillis();
        this.isPlaying = false;
        this.targetFrameCompleteTime = 0;
    }

    /**
     * 设置目标帧率和视频帧率
     */
    public void setTargetFrameRate(int targetFrameRate, int videoFps) {
        this.targetFrameRate = targetFrameRate;
        this.videoFps = videoFps;
        Log.d(TAG, "设置目标帧率: " + targetFrameRate + ",视频帧率:" +videoFps);
    }

    /**
     * 设置动态目标帧率
     * 当传入的帧率与当前目标帧率不同时，会更新目标帧率
     */
    public void setDynamicTargetFrameRate(int dynamicFps) {
        // Non-positive or unchanged values are ignored. A deadline that is already pending is not
        // recomputed, so it still reflects the old rate until it fires.
        if (dynamicFps > 0 && targetFrameRate != dynamicFps) {
            Log.d(TAG, "更新动态目标帧率: " + dynamicFps + " (原帧率: " + targetFrameRate + ")");
            targetFrameRate = dynamicFps;
        }
    }

    /**
     * 帧接收处理
     */
    public void onFrameReceived() {
        queuedFrames++;
        lastFrameTime = System.currentTimeMillis();

        // 初始缓冲检查
        if (!isPlaying && queuedFrames >= 1) {
            // The threshold is a single frame, so playback is enabled on the first frame received
            // after construction or reset.
            isPlaying = true;
            Log.d(TAG, "初始缓冲完成，开始播放，当前队列帧数: " + queuedFrames);
        }
    }

    /**
     * 帧消费处理
     */
    public void onFrameConsumed() {
        // Clamped at zero, so extra consume calls cannot drive the count negative.
        if (queuedFrames > 0) {
            queuedFrames--;
        }
    }

    /**
     * 是否应该处理下一帧
     */
    public boolean shouldProcessNextFrame() {
        if (!isPlaying) {
            return false;
        }

        long currentTime = System.currentTimeMillis();

        // 超时检测
        if (currentTime - lastFrameTime > reconnectTimeoutMs) {
            return false;
        }

        // 补帧阶段：队列充足（≥目标帧率），直接播放
        if (queuedFrames >= targetFrameRate) {
            // 重置目标时间，为下一轮做准备
            targetFrameCompleteTime = 0;
            // 补帧时正常更新lastProcessTime，让补帧机制正常工作
            lastProcessTime = currentTime;
            // With at least targetFrameRate frames queued, for example 30 at 30 fps, every poll
            // passes without pacing. It clears any pending deadline and stamps lastProcessTime, so
            // the paced phase measures its deadlines from this frame.
            return true;
        }

        // 首次帧：计算目标完成时间 = 上一帧时间 + 正常帧间隔 + 额外等待时间
        if (targetFrameCompleteTime == 0) {
            // 正常的帧间隔
            float normalFrameInterval = 1000.0f / targetFrameRate;

            // 线性插值计算额外等待时间
            float maxWaitTimeMs = 6000.0f / targetFrameRate;
            // Example at 30 fps: the normal interval is 33.3 ms, truncated to 33, and the maximum
            // extra wait is 200 ms. With 15 frames queued the ratio is 0.5, giving an extra 100
            // ms, so the deadline is lastProcessTime + 133. The 300 ms cap binds only below 20
            // fps; at 10 fps the 600 ms maximum becomes 300.
            float waitRatio = 1.0f - ((float)queuedFrames / targetFrameRate);
            long additionalWaitTimeMs = Math.round(waitRatio * maxWaitTimeMs);
            // 限制最大等待时间不超过300ms
            additionalWaitTimeMs = Math.min(additionalWaitTimeMs, 300);

            // 总的等待时间 = 正常的帧间隔 + 额外等待时间
            targetFrameCompleteTime = lastProcessTime + (long) normalFrameInterval + additionalWaitTimeMs;

            // The new deadline can already be past, for example after a long gap since the last
            // approved frame. In that case the frame is approved on this same poll.
            if (currentTime >= targetFrameCompleteTime) {
                lastProcessTime = currentTime;
                targetFrameCompleteTime = 0; // 重置，为下一帧计算做准备
                return true;
            }
            // The deadline stays set and later polls use the check below. Changes in queue size
            // before it fires do not move it, unless the queue refills to the target rate.
            return false;
        }

        // 检查是否到达目标完成时间
        if (currentTime >= targetFrameCompleteTime) {
            // 到时间了，更新lastProcessTime并重置
            lastProcessTime = currentTime;
            targetFrameCompleteTime = 0;
            return true;
        }

        return false; // 继续等待
    }

    /**
     * 获取当前队列帧数
     */
    public int getQueuedFrames() {
        return queuedFrames;
    }

    /**
     * 重置控制器
     */
    public void reset() {
        // lastFrameTime is set to now so the 3-second stall check does not trip immediately after
        // a reset.
        queuedFrames = 0;
        isPlaying = false;
        lastFrameTime = System.currentTimeMillis();
        lastProcessTime = System.currentTimeMillis();
        // 统一时间计算重置
        targetFrameCompleteTime = 0;
        Log.d(TAG, "帧率控制器已重置");
    }

    /**
     * 测试方法：验证给定帧率下的累积等待时间
     */
    public static void testWaitTimeAccumulation(int[] testFrameRates) {
        // For each rate F, sums the extra wait over queue sizes 0 to F-1. For F of 20 or more the
        // cap does not bind, so the sum is 3000·(F+1)/F: 3100 ms at 30 fps and 3050 ms at 60. The
        // error term (total−3000)/30 is the percentage relative to 3000, for example 3.33 at 30
        // fps.
        Log.d(TAG, "开始测试30帧和60帧下的累积等待时间...");

        for (int frameRate : testFrameRates) {
            // 最大额外等待时间
            float maxWaitTimeMs = 6000.0f / frameRate;

            // 统计等待时间
            float totalWaitTimeMs = 0.0f;
            // Sizes that are logged; at 30 fps these are 0, 7, 15, 22 and 29.
            int[] keyPoints = {0, frameRate/4, frameRate/2, frameRate*3/4, frameRate-1};

            // 模拟从0帧到目标帧率的等待过程
            for (int queueSize = 0; queueSize < frameRate; queueSize++) {
                // 线性插值：queueSize = 0时等待最大时间，queueSize接近frameRate时等待趋近0ms
                float waitRatio = 1.0f - ((float)queueSize / frameRate);
                float additionalWaitTimeMs = waitRatio * maxWaitTimeMs;
                // 限制最大等待时间不超过300ms
                additionalWaitTimeMs = Math.min(additionalWaitTimeMs, 300);

                totalWaitTimeMs += additionalWaitTimeMs;

                // 只在关键点打印日志
                boolean isKeyPoint = false;
                for (int point : keyPoints) {
                    if (queueSize == point) {
                        isKeyPoint = true;
                        break;
                    }
                }

                if (isKeyPoint) {
                    Log.d(TAG, String.format("帧率=%d, 队列=%d, 等待时间=%.2fms",
                            frameRate, queueSize, additionalWaitTimeMs));
                }
            }

            Log.d(TAG, String.format(
                    "帧率=%d, 累积等待时间=%.2fms (目标=3000ms), 误差=%.2f%%",
                    frameRate, totalWaitTimeMs, (totalWaitTimeMs - 3000) / 30));
        }
    }

    /**
     * 计算当前队列帧数对应的额外等待时间
     */
    public float calculateAdditionalWaitTime() {
        // Unlike shouldProcessNextFrame, the value is not rounded and excludes the normal frame
        // interval.
        if (queuedFrames >= targetFrameRate) {
            return 0; // 补帧阶段不需要额外等待
        }

        // 最大额外等待时间
        float maxWaitTimeMs = 6000.0f / targetFrameRate;

        // 线性插值：queuedFrames = 0时等待最大时间，queuedFrames接近targetFrameRate时等待趋近0ms
        float waitRatio = 1.0f - ((float)queuedFrames / targetFrameRate);
        float additionalWaitTime = waitRatio * maxWaitTimeMs;

        // 限制最大等待时间不超过300ms
        return Math.min(additionalWaitTime, 300);
    }

    /**
     * 简单测试方法：在后台线程中测试30帧和60帧
     */
    public void startSimpleTest() {
        // The thread runs reset and feeds synthetic frames into this same instance, so it
        // overwrites any state a live stream has in the controller.
        new Thread(() -> {
            Log.d(TAG, "开始简单测试...");

            // 测试30帧和60帧
            int[] testFrameRates = {30, 60};

            for (int frameRate : testFrameRates) {
                testFrameRate(frameRate);
            }

            Log.d(TAG, "简单测试完成");
        }).start();
    }

    /**
     * 测试特定帧率
     */
    private void testFrameRate(int targetFps) {
        Log.d(TAG, "测试帧率: " + targetFps);

        // 重置状态
        reset();
        // videoFps is set alongside the target rate, but only targetFrameRate drives the pacing
        // that follows.
        setTargetFrameRate(targetFps, targetFps);

        // 预计算累积等待时间（线性插值）
        float maxWaitTimeMs = 6000.0f / targetFps;
        float totalWaitTimeMs = 0.0f;
        for (int queueSize = 0; queueSize < targetFps; queueSize++) {
            float waitRatio = 1.0f - ((float)queueSize / targetFps);
            float additionalWaitTimeMs = waitRatio * maxWaitTimeMs;
            additionalWaitTimeMs = Math.min(additionalWaitTimeMs, 300);
            totalWaitTimeMs += additionalWaitTimeMs;
        }
        Log.d(TAG, String.format("理论计算: 帧率=%d, 累积等待时间=%.2fms (目标=3000ms), 误差=%.2f%%",
            targetFps, totalWaitTimeMs, (totalWaitTimeMs - targetBufferCoverageMs) / 30));

        // Clears the state again before the real-time simulation so the run starts from the
        // non-playing state.
        reset();
        setTargetFrameRate(targetFps, targetFps);

        // 第一步：补帧阶段 - 快速累积到targetFps帧
        for (int i = 0; i < targetFps; i++) {
            // Fills the queue to exactly targetFps, so the first poll takes the unpaced branch and
            // every later frame is paced.
            onFrameReceived();
        }

        // 第二步：用真实时间模拟消费过程
        long startTime = System.currentTimeMillis();
        int frameProcessed = 0;
        int callCount = 0;

        // 用真实时间循环直到消耗完
        while (getQueuedFrames() > 0) {
            callCount++;
            // 调用实际的shouldProcessNextFrame方法
            if (shouldProcessNextFrame()) {
                onFrameConsumed();
                frameProcessed++;
                // No real frames arrive during the simulation, so lastFrameTime is refreshed here
                // to keep the 3-second stall check from halting consumption.
                lastFrameTime = System.currentTimeMillis(); // 模拟更新lastFrameTime

                // 打印关键点的信息
                if (getQueuedFrames() < 5) {
                    Log.d(TAG, String.format("处理帧：队列=%d/%d, 已处理=%d/%d",
                        getQueuedFrames(), targetFrameRate, frameProcessed, targetFps));
                } else if (frameProcessed % 5 == 0) {
                    // 每5帧打印一次进度
                    Log.d(TAG, String.format("处理帧：队列=%d/%d, 已处理=%d/%d",
                        getQueuedFrames(), targetFrameRate, frameProcessed, targetFps));
                }
            }

            // 模拟真实的处理间隔
            try {
                // Polls roughly once per millisecond, which bounds how late an approval can be
                // after its deadline.
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // 安全阈值：防止无限循环
            if (System.currentTimeMillis() - startTime > 5000) { // 5秒超时
                Log.e(TAG, "测试超时！已处理" + frameProcessed + "帧，剩余" + getQueuedFrames() + "帧");
                break;
            }
        }

        long endTime = System.currentTimeMillis();
        long actualTime = endTime - startTime;

        Log.d(TAG, String.format("实际模拟: 帧率=%d, 总用时=%dms, 理论目标=3000ms, 误差=%.2f%%, 总调用次数=%d",
            targetFps, actualTime, (actualTime - targetBufferCoverageMs) / 30f, callCount));
        Log.d(TAG, String.format("最终状态: 已处理%d帧, 剩余队列=%d", frameProcessed, getQueuedFrames()));
    }
}
