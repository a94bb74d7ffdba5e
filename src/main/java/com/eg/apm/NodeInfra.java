package com.eg.apm;

/**
 * The latest samples the Node.js agent reported for one worker: CPU usage, event loop, garbage
 * collection and memory usage. A sample is null once it has been written out.
 */
public class NodeInfra {
    private CpuUsage cpuUsage;
    private Eventloop eventloop;
    private Gc gc;
    private MemoryUsage memoryUsage;

    public CpuUsage getCpuUsage() {
        return cpuUsage;
    }

    public void setCpuUsage(CpuUsage cpuUsage) {
        this.cpuUsage = cpuUsage;
    }

    public Eventloop getEventloop() {
        return eventloop;
    }

    public void setEventloop(Eventloop eventloop) {
        this.eventloop = eventloop;
    }

    public Gc getGc() {
        return gc;
    }

    public void setGc(Gc gc) {
        this.gc = gc;
    }

    public MemoryUsage getMemoryUsage() {
        return memoryUsage;
    }

    public void setMemoryUsage(MemoryUsage memoryUsage) {
        this.memoryUsage = memoryUsage;
    }

    /** CPU use of the worker: percentages and times (ms) in user and system mode. */
    public static class CpuUsage {
        private double userPct, systemPct, userTime, systemTime;

        public double getUserPct() { return userPct; }
        public double getSystemPct() { return systemPct; }
        public double getUserTime() { return userTime; }
        public double getSystemTime() { return systemTime; }
    }

    /** Event loop turns: longest, shortest and summed duration (ms), count, and lag (ms). */
    public static class Eventloop {
        private double max, min, sum, num, lag;

        public double getMax() { return max; }
        public double getMin() { return min; }
        public double getSum() { return sum; }
        public double getNum() { return num; }
        public double getLag() { return lag; }
    }

    /** Garbage collections: counts by kind, times (ms) by kind and in all, ticks, memory released. */
    public static class Gc {
        private double full, minor, inc, fullTime, incTime, minorTime, time, tick, releasedMem;

        public double getFull() { return full; }
        public double getMinor() { return minor; }
        public double getInc() { return inc; }
        public double getFullTime() { return fullTime; }
        public double getIncTime() { return incTime; }
        public double getMinorTime() { return minorTime; }
        public double getTime() { return time; }
        public double getTick() { return tick; }
        public double getReleasedMem() { return releasedMem; }
    }

    /** Memory of the worker (MB): physical, heap limit, heap used and free, outside the heap. */
    public static class MemoryUsage {
        private double physical, max_heap, heap_used, free_heap, non_heap;

        public double getPhysical() { return physical; }
        public double getMax_heap() { return max_heap; }
        public double getHeap_used() { return heap_used; }
        public double getFree_heap() { return free_heap; }
        public double getNon_heap() { return non_heap; }
    }
}
