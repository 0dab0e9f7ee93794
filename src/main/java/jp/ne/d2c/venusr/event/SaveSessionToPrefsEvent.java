/*
 * Immutable pair of a url and a force flag, both set at construction.
 */
package jp.ne.d2c.venusr.event;

public class SaveSessionToPrefsEvent {
    public final String url;
    public final boolean force;

    public SaveSessionToPrefsEvent(String url, boolean force) {
        this.url = url;
        this.force = force;
    }
}
