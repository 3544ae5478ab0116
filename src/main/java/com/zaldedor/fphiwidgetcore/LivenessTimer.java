/*
 * Paces the frames a liveness check keeps: add accepts a time only when the timer is not full and
 * at least one interval has passed since the last accepted time, and evaluate reports the mean
 * spacing of what was kept. reset clears only the count, so the next add starts a new series
 * whatever times came before.
 */
package com.zaldedor.fphiwidgetcore;

/**
 * Paces the frames a liveness check keeps: it accepts a frame time once each interval and is full
 * after a fixed count of frames.
 */
public class LivenessTimer {
    private final int interval;
    private final int capacity;
    private int count;
    private int firstTime;
    private int lastTime;

    public LivenessTimer(int interval, int capacity) {
        this.interval = interval;
        this.capacity = capacity;
    }

    /** Takes the frame time (ms) when the timer isn't full and an interval has passed since the last one it took. */
    public boolean add(int time) {
        // The first time after a reset always passes the spacing test. For example, with interval
        // 100 and capacity 3, times 0, 50, 120 and 230 are accepted, rejected, accepted and
        // accepted, and the timer is then full.
        if (isFull() || (count > 0 && time - lastTime < interval)) {
            return false;
        }
        if (count == 0) {
            firstTime = time;
        }
        lastTime = time;
        count++;
        return true;
    }

    public boolean isFull() {
        return count >= capacity;
    }

    public void reset() {
        count = 0;
    }

    /** The mean time between the frames taken, in ms: how evenly they came. */
    public float evaluate() {
        // Fewer than two frames give no spacing, so the result is 0. For the times 0, 120 and 230
        // it is (230 - 0) / 2 = 115 ms.
        return count > 1 ? (lastTime - firstTime) / (float) (count - 1) : 0f;
    }
}
