/*
 * Immutable wrapper around one message string, fixed at construction.
 */
package jp.ne.d2c.venusr.event;

public class DebugEvent {

    public final String message;

    public DebugEvent(String message) {
        this.message = message;
    }
}
