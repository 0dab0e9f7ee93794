/*
 * Holds one boolean flag, set once when the event is built.
 */
package jp.ne.d2c.venusr.pro.event;

public class SaveSessionSettingEvent {

    public final boolean enabled;

    public SaveSessionSettingEvent(boolean enabled) {
        this.enabled = enabled;
    }

}
