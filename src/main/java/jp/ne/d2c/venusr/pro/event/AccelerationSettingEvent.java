package jp.ne.d2c.venusr.pro.event;

/**
 * Request to change acceleration setting 
 */
public class AccelerationSettingEvent {
    /**
     * Acceleration sttting
     */
    public final boolean setting;
    
    /**
     * Immutable value: every subscriber gets this same instance, so setting cannot change between
     * them.
     */
    public AccelerationSettingEvent(boolean setting) {
        this.setting = setting;
    }
}
