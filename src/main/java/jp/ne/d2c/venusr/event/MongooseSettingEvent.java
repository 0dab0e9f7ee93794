/*
 * Holds one int range as given; no bounds are checked here.
 */
package jp.ne.d2c.venusr.event;

public class MongooseSettingEvent {
    public final int range;

    public MongooseSettingEvent(int range) {
        this.range = range;
    }
}
