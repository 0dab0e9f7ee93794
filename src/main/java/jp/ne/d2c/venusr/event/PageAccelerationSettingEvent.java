/*
 * Immutable holder for one boolean, stored from the constructor's acc argument.
 */
package jp.ne.d2c.venusr.event;

public class PageAccelerationSettingEvent {
    public final boolean accelerated;

    public PageAccelerationSettingEvent(boolean acc) {
        accelerated = acc;
    }
}
