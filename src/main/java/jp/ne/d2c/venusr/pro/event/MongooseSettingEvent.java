/*
 * Holds one int range value; no bounds are checked, so any int is accepted.
 */
package jp.ne.d2c.venusr.pro.event;

public class MongooseSettingEvent {
    
    public final int range;
    
    public MongooseSettingEvent(int range) {
        this.range = range;
    }
}
