/*
 * Holds a string map by reference; the final field does not freeze its contents.
 */
package jp.ne.d2c.venusr.event;

import java.util.HashMap;

public class HeaderParamEvent {

    public final HashMap<String, String> params;

    public HeaderParamEvent(HashMap<String, String> params) {
        this.params = params;
    }
}
