/*
 * Turns the timing of arriving frames into a target frame rate that rises at once after a long gap
 * between frames and falls back gradually. onNewFrame stamps each frame with wall-clock time,
 * keeps a bounded queue of the gaps, and tracks the largest gap, stepping up to a new maximum
 * immediately but easing down over a 30-second linear transition. getTargetFps scales the default
 * rate by one plus that gap in seconds. All shared state is read and written under the lock on the
 * interval queue, and setDefaultFps and reset clear the history so the next frame only sets a
 * fresh starting timestamp.
 */
package com.mycompany.plugins.rtsp.nativelib;

import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;

public class CalculateTargetFps {
    private static final String TAG = "CalculateTargetFps";
    /**
     * Zero means no frame has been seen yet; the next onNewFrame only stores its time instead of
     * measuring a gap.
     */
    private long mLastFrameTimestamp = 0;
    private final Queue<Long> mIntervalQueue = new LinkedList<>();
    private int mDefaultFps;
    private int mQueueCapacity;
    /**
     * Largest interval used for the target rate; during a transition it sits between the old
     * maximum and the lower queue maximum.
     */
    private long mCurrentMaxInterval = 0;
    private long mTargetMaxInterval = 0;
    /**
     * Start time of the running downward transition, zero when none is in progress;
     * mTransitionStartInterval holds the value the descent began from.
     */
    private long mTransitionStartTime = 0;
    private long mTransitionStartInterval = 0;

    private static final long TRANSITION_DURATION_MS = 30000L;
    /**
     * Gaps shorter than this, such as frames delivered back to back, are dropped rather than
     * queued.
     */
    private static final long MIN_VALID_INTERVAL_MS = 5L;

    public CalculateTargetFps(int defaultFps) {
        // The capacity counts intervals, not seconds: at 30 fps it is 1800 entries, which spans
        // about 60 seconds only while frames arrive at the default rate.
        this.mDefaultFps = defaultFps;
        // 缓存60秒的帧间隔数据
        this.mQueueCapacity = 60 * defaultFps;
        Log.d(TAG, "初始化帧率计算器，默认帧率: " + defaultFps + ", 队列容量: " + mQueueCapacity);
    }

    public void setDefaultFps(int fps) {
        // A non-positive rate is rejected and leaves every field, including the queue, unchanged.
        if (fps <= 0) {
            Log.e(TAG, "无效的帧率设置: " + fps);
            return;
        }

        this.mDefaultFps = fps;
        this.mQueueCapacity = 60 * fps;

        // Gaps measured under the old rate are discarded, and the zeroed timestamp makes the next
        // frame start a fresh measurement.
        synchronized (mIntervalQueue) {
            mIntervalQueue.clear();
            mLastFrameTimestamp = 0;
            mCurrentMaxInterval = 0;
            mTargetMaxInterval = 0;
            mTransitionStartTime = 0;
        }

        Log.d(TAG, "更新默认帧率: " + fps + ", 新队列容量: " + mQueueCapacity);
    }

    public void onNewFrame() {
        long currentTime = System.currentTimeMillis();

        synchronized (mIntervalQueue) {
            if (mLastFrameTimestamp == 0) {
                mLastFrameTimestamp = currentTime;
                return;
            }

            // The timestamp advances before the short-gap filter, so a dropped gap is not added
            // onto the next one.
            long interval = currentTime - mLastFrameTimestamp;
            mLastFrameTimestamp = currentTime;

            // 过滤掉无效间隔
            if (interval < MIN_VALID_INTERVAL_MS) {
                return;
            }

            // 添加新间隔值
            mIntervalQueue.offer(interval);

            // 维护队列大小
            while (mIntervalQueue.size() > mQueueCapacity) {
                // The oldest gaps are evicted first, so a single long gap keeps the maximum raised
                // until a full capacity of newer intervals has arrived after it.
                mIntervalQueue.poll();
            }

            // 计算当前队列最大值
            long queueMaxInterval = 0;
            // The maximum is found by a full scan on every frame, costing up to capacity steps,
            // because the queue keeps no ordering.
            for (Long i : mIntervalQueue) {
                queueMaxInterval = Math.max(queueMaxInterval, i);
            }

            // 处理间隔变化 - 直接使用实际间隔值作为加秒数
            if (queueMaxInterval > mCurrentMaxInterval) {
                // A larger maximum is adopted at once and cancels any running transition, so the
                // target rate rises on the same frame that brought the long gap.
                mCurrentMaxInterval = queueMaxInterval;
                mTargetMaxInterval = queueMaxInterval;
                mTransitionStartTime = 0;

                // 计算增加的百分比：1 + 最大间隔(秒)
                float multiplierForLog = 1.0f + queueMaxInterval / 1000.0f;

                Log.d(TAG, String.format(
                        "检测到帧间隔突增: %dms, 乘数: %.2f (1 + %d/1000), 新目标帧率: %d fps",
                        queueMaxInterval, multiplierForLog, queueMaxInterval,
                        Math.round(mDefaultFps * multiplierForLog)
                ));
            }
            else if (queueMaxInterval < mCurrentMaxInterval &&
                    (mTransitionStartTime == 0 || mTargetMaxInterval != queueMaxInterval)) {
                // 检测到间隔开始缩短，启动平滑过渡
                mTargetMaxInterval = queueMaxInterval;
                // A descent starts when the queue maximum falls below the current value, and
                // restarts from the current interpolated value if the maximum drops again
                // mid-transition; an unchanged target does not restart it.
                mTransitionStartTime = currentTime;
                mTransitionStartInterval = mCurrentMaxInterval;

                // 计算百分比变化（仅用于调试信息）
                float fromMultiplier = 1.0f + mCurrentMaxInterval / 1000.0f;
                float toMultiplier = 1.0f + queueMaxInterval / 1000.0f;

                Log.d(TAG, String.format(
                        "开始平滑过渡，当前间隔: %dms (乘数: %.2f), 目标间隔: %dms (乘数: %.2f), 过渡时间: %ds",
                        mCurrentMaxInterval, fromMultiplier,
                        mTargetMaxInterval, toMultiplier,
                        TRANSITION_DURATION_MS / 1000
                ));
            }

            // 处理平滑过渡
            if (mTransitionStartTime > 0) {
                // Example: starting at 300 ms with a 33 ms target, 15 s in gives progress 0.5 and
                // a value of 300 - 267 * 0.5 = 166.5, rounded to 167.
                float progress = (float)(currentTime - mTransitionStartTime) / TRANSITION_DURATION_MS;
                progress = Math.max(0f, Math.min(1f, progress)); // 限制在0-1范围内

                // 线性插值，同时限制不能低于目标值
                long oldValue = mCurrentMaxInterval;
                // Each step starts from the value the transition started at, so the value falls in a
                // straight line and reaches the target exactly once progress hits 1.
                mCurrentMaxInterval = Math.round(mTransitionStartInterval -
                        (mTransitionStartInterval - mTargetMaxInterval) * progress);

                // 如果有显著变化才记录日志
                if (Math.abs(oldValue - mCurrentMaxInterval) > 10) {
                    // Only changes of more than 10 ms are logged, so a 30-second descent doesn't
                    // log on every frame.
                    Log.d(TAG, String.format(
                            "平滑过渡中: 进度=%.2f, 当前间隔=%dms, 目标间隔=%dms, 已下降=%.1f%%",
                            progress, mCurrentMaxInterval, mTargetMaxInterval,
                            progress * 100
                    ));
                }

                // Pinning the value to the target and clearing the start time ends the transition,
                // so the branch above can begin a new one later.
                if (progress >= 1.0f) {
                    mCurrentMaxInterval = mTargetMaxInterval;
                    mTransitionStartTime = 0;
                    Log.d(TAG, "平滑过渡完成，最大间隔已更新为: " + mCurrentMaxInterval + "ms");
                }
            }
        }
    }


    public int getTargetFps() {
        synchronized (mIntervalQueue) {
            // 如果没有足够数据，返回默认值
            if (mIntervalQueue.size() < 10 || mCurrentMaxInterval <= 0) {
                // Until ten intervals are queued, or while the maximum is zero, the default rate
                // is returned unchanged.
                return mDefaultFps;
            }

            // Example at 30 fps: a 300 ms maximum gives a multiplier of 1.3 and 39 fps; a 2000 ms
            // maximum gives 3.0 and 90 fps, exactly the cap of three times the default.
            float multiplier = 1.0f + mCurrentMaxInterval / 1000.0f;
            int calculatedFps = Math.round(mDefaultFps * multiplier);

            // 限制帧率范围(防止计算异常)
            calculatedFps = Math.min(calculatedFps, mDefaultFps * 3);  // 最大3倍默认帧率

            return calculatedFps;
        }
    }

    /**
     * 获取当前记录的最大帧间隔
     */
    public long getCurrentMaxInterval() {
        synchronized (mIntervalQueue) {
            return mCurrentMaxInterval;
        }
    }

    /**
     * 获取当前队列大小
     */
    public int getQueueSize() {
        synchronized (mIntervalQueue) {
            return mIntervalQueue.size();
        }
    }


    /**
     * 重置所有状态
     */
    public void reset() {
        synchronized (mIntervalQueue) {
            mIntervalQueue.clear();
            mLastFrameTimestamp = 0;
            mCurrentMaxInterval = 0;
            mTargetMaxInterval = 0;
            mTransitionStartTime = 0;
        }
        Log.d(TAG, "帧率计算器已重置");
    }

    public void runTest() {
        // Runs on its own thread because it sleeps for roughly 85 seconds in total; it calls reset
        // first and shares the instance's state, so any frame history from live callers is
        // discarded.
        new Thread(() -> {
            Log.d(TAG, "开始测试帧率计算器...");
            Log.d(TAG, "默认帧率: " + mDefaultFps + ", 正常帧间隔: " + (1000.0f / mDefaultFps) + "ms");

            reset();

            try {
                // 阶段1: 正常帧率 (33ms = ~30fps) - 应该有稳定的目标帧率
                Log.d(TAG, "===== 阶段1: 正常帧率 (33ms间隔，约30fps) =====");
                for (int i = 0; i < 60; i++) {
                    onNewFrame();
                    int fps = getTargetFps();
                    if (i % 10 == 0) {
                        float multiplier = 1.0f + getCurrentMaxInterval() / 1000.0f;
                        Log.d(TAG, String.format(
                                "正常帧率阶段: 帧 #%d, 目标帧率=%d fps, 最大间隔=%d ms, 乘数=%.2f",
                                i, fps, getCurrentMaxInterval(), multiplier
                        ));
                    }
                    Thread.sleep(33);
                }

                // 阶段2: 突然变慢 (300ms间隔) - 应该迅速提高目标帧率
                Log.d(TAG, "===== 阶段2: 突然变慢 (300ms间隔，约3fps) - 应该迅速提高目标帧率 =====");
                for (int i = 0; i < 10; i++) {
                    onNewFrame();
                    int fps = getTargetFps();
                    float multiplier = 1.0f + getCurrentMaxInterval() / 1000.0f;

                    Log.d(TAG, String.format(
                            "变慢阶段: 帧 #%d, 目标帧率=%d fps, 最大间隔=%d ms, 乘数=%.2f",
                            i, fps, getCurrentMaxInterval(), multiplier
                    ));
                    Thread.sleep(300);
                }

                // 阶段3: 恢复正常帧率 (33ms) - 应该缓慢降低目标帧率
                Log.d(TAG, "===== 阶段3: 恢复正常 (33ms间隔，约30fps) - 应该缓慢降低目标帧率 =====");
                // With a default of 30 fps the capacity is 1800 intervals and about 1270 are
                // queued by the end of this phase, so the 300 ms entries are not yet evicted and
                // the maximum stays at that level.
                for (int i = 0; i < 1200; i++) {
                    onNewFrame();
                    int fps = getTargetFps();
                    float multiplier = 1.0f + getCurrentMaxInterval() / 1000.0f;

                    // 减少日志输出频率，前10帧逐帧输出，之后每10帧输出一次
                    if (i < 10 || i % 10 == 0 || i > 900 && i % 30 == 0) {
                        Log.d(TAG, String.format(
                                "恢复阶段: 帧 #%d (%.1f秒), 目标帧率=%d fps, 最大间隔=%d ms, 乘数=%.2f",
                                i, i * 0.033f, fps, getCurrentMaxInterval(), multiplier
                        ));
                    }
                    Thread.sleep(33);
                }

                // 阶段4: 突发卡顿 (2000ms) - 应该大幅提高目标帧率
                Log.d(TAG, "===== 阶段4: 突发卡顿后恢复 (2000ms卡顿) =====");

                // 添加卡顿前的帧
                onNewFrame();

                // 模拟卡顿
                Thread.sleep(2000);

                // 添加卡顿后的帧
                onNewFrame();

                // 获取卡顿后的目标帧率
                int fps = getTargetFps();
                // The 2000 ms pause plus scheduling delay makes the gap slightly over 2000 ms, so
                // at 30 fps the raw result exceeds 90 and is capped at 90.
                float multiplier = 1.0f + getCurrentMaxInterval() / 1000.0f;
                Log.d(TAG, String.format(
                        "卡顿后: 目标帧率=%d fps, 最大间隔=%d ms, 乘数=%.2f",
                        fps, getCurrentMaxInterval(), multiplier
                ));

                // 在卡顿恢复后继续正常帧率以观察逐渐回归过程
                Log.d(TAG, "===== 阶段4.2: 卡顿后恢复正常 =====");
                // At 30 fps these 1200 intervals do not fill the 1800-entry queue, so the 2000 ms
                // gap stays queued and the maximum does not begin to fall.
                for (int i = 0; i < 1200; i++) { // 约40秒
                    onNewFrame();
                    fps = getTargetFps();
                    multiplier = 1.0f + getCurrentMaxInterval() / 1000.0f;

                    // 同样减少日志输出频率
                    if (i < 10 || i % 10 == 0 || i > 900 && i % 30 == 0) {
                        Log.d(TAG, String.format(
                                "卡顿恢复阶段: 帧 #%d (%.1f秒), 目标帧率=%d fps, 最大间隔=%d ms, 乘数=%.2f",
                                i, i * 0.033f, fps, getCurrentMaxInterval(), multiplier
                        ));
                    }
                    Thread.sleep(33);
                }

                Log.d(TAG, "帧率计算器测试完成");
            } catch (InterruptedException e) {
                // An interrupt during any sleep ends the test early and leaves the calculator with
                // whatever state the test had built.
                Log.e(TAG, "测试被中断", e);
            }
        }).start();
    }

}
