/*
 * Immutable holder for a single boolean flag set at construction.
 */
package jp.ne.d2c.venusr.event;

public class CacheClearEvent {
    public final boolean enable;

    public CacheClearEvent(boolean enable) {
        this.enable = enable;
    }
}
