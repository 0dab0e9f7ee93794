/*
 * Immutable holder for one boolean setting, fixed at construction.
 */
package jp.ne.d2c.venusr.event;

public class AccelerationSettingEvent {
    public final boolean setting;

    public AccelerationSettingEvent(boolean setting) {
        this.setting = setting;
    }

}
