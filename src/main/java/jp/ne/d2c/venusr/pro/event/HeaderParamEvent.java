/*
 * Keeps the caller's parameter map by reference, not a copy, so later changes to it show through
 * this field.
 */
package jp.ne.d2c.venusr.pro.event;

import java.util.HashMap;

/**
 * ヘッダ情報の設定イベント定義
 */
public class HeaderParamEvent {

    public final HashMap<String, String> params;

    public HeaderParamEvent(HashMap<String, String> params) {
        this.params = params;
    }
    
}
