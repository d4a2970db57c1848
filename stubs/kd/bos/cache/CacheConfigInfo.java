// Stand-in for the cache settings, so the scheduler can run outside the platform.
package kd.bos.cache;

public class CacheConfigInfo {
    private Integer timeout;
    private Integer maxItemSize;

    public Integer getTimeout() { return timeout; }
    public void setTimeout(Integer seconds) { this.timeout = seconds; }
    public Integer getMaxItemSize() { return maxItemSize; }
    public void setMaxItemSize(Integer maxItemSize) { this.maxItemSize = maxItemSize; }
}
