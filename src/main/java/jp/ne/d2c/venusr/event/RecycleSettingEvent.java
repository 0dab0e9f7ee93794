/*
 * Wraps one of three RecycleSetting values, OFF, ON or FORCE; null is not rejected.
 */
package jp.ne.d2c.venusr.event;

public class RecycleSettingEvent {
    public enum RecycleSetting {

        OFF,

        ON,

        FORCE

    }

    public final RecycleSetting setting;

    public RecycleSettingEvent(RecycleSetting setting) {
        this.setting = setting;
    }
}
