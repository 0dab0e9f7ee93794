/*
 * Holds one int range as given; nothing here limits its value.
 */
package jp.ne.d2c.venusr.event;

public class SmartBeatSettingEvent {
    public final int range;

    public SmartBeatSettingEvent(int range) {
        this.range = range;
    }
}
