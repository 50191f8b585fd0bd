/*
 * Counter that steps one at a time and wraps to the opposite end of the closed range min to max.
 */
package net.zalnoren.common.utils;

public class LoopingCounter {
    private int count = 0;
    private int min = 0;
    private int max = 99;
    
    public LoopingCounter() {
    }
    
    /**
     * count is not checked against the range; a start above max wraps to min on the first
     * increment.
     */
    public LoopingCounter(int count, int min, int max) {
        this.count = count;
        this.min = min;
        this.max = max;
    }
    
    public synchronized int getCurrentCount() {
        return count;
    }
    
    public int getMaxCount() {
        return max;
    }

    /**
     * With min 1, max 3 and count 3, increment gives 1; decrement from 1 gives 3.
     */
    public synchronized int increment() {
        count++;
        if(count > max)	count = min;
        return count;
    }
    
    public synchronized int decrement() {
        count--;
        if(count < min)	count = max;
        return count;
    }
    public String toString() {
        return String.valueOf(count);
    }
}
