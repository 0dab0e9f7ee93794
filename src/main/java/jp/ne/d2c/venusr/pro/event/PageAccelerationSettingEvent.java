package jp.ne.d2c.venusr.pro.event;

/**
 * Request to change acceleration setting.
 */
public class PageAccelerationSettingEvent {
    /**
     * Acceleration sttting
     */
    public final boolean accelerated;
    
    /**
     * Same shape as AccelerationSettingEvent but a distinct type, so Otto delivers each to
     * different subscribers.
     */
    public PageAccelerationSettingEvent(boolean accelerated) {
        this.accelerated = accelerated;
    }
}
