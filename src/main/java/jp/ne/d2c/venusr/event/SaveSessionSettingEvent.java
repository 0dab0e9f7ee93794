/*
 * Immutable holder for one boolean enabled flag, set at construction.
 */
package jp.ne.d2c.venusr.event;

public class SaveSessionSettingEvent {
    public final boolean enabled;

    public SaveSessionSettingEvent(boolean enabled) {
        this.enabled = enabled;
    }
}
