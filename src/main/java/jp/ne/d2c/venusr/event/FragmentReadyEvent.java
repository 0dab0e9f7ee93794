/*
 * Holds one android.app.Fragment reference, assigned once in the constructor.
 */
package jp.ne.d2c.venusr.event;

import android.app.Fragment;

public class FragmentReadyEvent {
    public final Fragment fragment;

    public FragmentReadyEvent(Fragment f) {
        fragment = f;
    }
}
