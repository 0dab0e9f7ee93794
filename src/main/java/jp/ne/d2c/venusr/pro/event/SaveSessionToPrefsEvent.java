/*
 * Holds a URL together with a force flag, both fixed at construction and stored without checks.
 */
package jp.ne.d2c.venusr.pro.event;

public class SaveSessionToPrefsEvent {

    public final String url;
    public final boolean force;

    public SaveSessionToPrefsEvent(String url, boolean force) {
        this.url = url;
        this.force = force;
    }

}
