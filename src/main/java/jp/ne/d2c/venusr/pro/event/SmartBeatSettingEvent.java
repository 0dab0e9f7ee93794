/*
 * Holds one int range; the constructor accepts any int without bounds checks.
 */
package jp.ne.d2c.venusr.pro.event;

public class SmartBeatSettingEvent {
    
    public final int range;
    
    public SmartBeatSettingEvent(int range) {
        this.range = range;
    }
    
}
