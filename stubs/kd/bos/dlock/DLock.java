// Stand-in for the distributed lock (an in-memory lock table), so the scheduler can run outside the platform.
package kd.bos.dlock;

import java.util.concurrent.ConcurrentHashMap;

public class DLock {
    /**
     * Locks live only in this JVM's static map, unlike the platform's distributed lock, which all
     * nodes share.
     */
    private static final ConcurrentHashMap<String, LockInfo> LOCKS = new ConcurrentHashMap<>();

    private final String key;
    private final String desc;
    private LockInfo held;

    private DLock(String key, String desc) { this.key = key; this.desc = desc; }

    public static DLock create(String key, String desc) { return new DLock(key, desc); }
    public static LockInfo getLockInfo(String key) { return LOCKS.get(key); }

    public synchronized boolean tryLock() {
        LockInfo info = new LockInfo(desc);
        if (LOCKS.putIfAbsent(key, info) != null) return false;
        held = info;
        return true;
    }

    public synchronized void unlock() {
        if (held != null) {
            LOCKS.remove(key, held);
            held = null;
        }
    }

    public static class LockInfo {
        private final String desc;

        LockInfo(String desc) { this.desc = desc; }
        public String getDesc() { return desc; }
    }
}
