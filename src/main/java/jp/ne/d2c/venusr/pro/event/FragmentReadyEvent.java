/*
 * Carries one android.app.Fragment reference in a final field, stored without checks.
 */
package jp.ne.d2c.venusr.pro.event;

import android.app.Fragment;

/**
 * フラグメント作成時に発生するイベント
 */
@SuppressWarnings("unused")
public class FragmentReadyEvent {
    public final Fragment fragment;

    public FragmentReadyEvent(Fragment fragment) {
        this.fragment = fragment;
    }
}
