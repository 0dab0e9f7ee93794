/*
 * Immutable title and message pair, fixed when the object is constructed.
 */
package jp.ne.d2c.venusr.event;

public class ShowDialogEvent {

    public final String title;
    public final String message;

    public ShowDialogEvent(String title, String message) {
        this.title = title;
        this.message = message;
    }
}
