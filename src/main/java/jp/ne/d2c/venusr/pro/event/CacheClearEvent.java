package jp.ne.d2c.venusr.pro.event;

/**
 * Cache clearing is occurring or done
 */
public class CacheClearEvent {
    /**
     * The class comment says this flag marks clearing in progress versus done.
     */
    public final boolean enable;
    
    public CacheClearEvent(boolean enable) {
        this.enable = enable;
    }
}
