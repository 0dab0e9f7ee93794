/*
 * Wraps one of three RecycleSetting values, OFF, ON or FORCE, in a final field; the constructor
 * also accepts null.
 */
package jp.ne.d2c.venusr.pro.event;

/**
 * Event for changes in recycle setting
 */
public class RecycleSettingEvent {
    
    public static enum RecycleSetting {
        OFF, ON, FORCE;
    }
    
    public final RecycleSetting setting;
    
    public RecycleSettingEvent(RecycleSetting setting) {
        this.setting = setting;
    }

}
