/*
 * Keeps string settings in an in-memory map mirrored to the private SharedPreferences file
 * "SaveSetting". Load replaces the map with the file's contents, Set changes the map only, and
 * Save writes every map entry back with commit. Changes made with Set are lost unless Save runs
 * afterwards.
 */
package jp.ne.d2c.venusr;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * preference保存クラス
 * 
 * 
 */
public class SaveSetting {
    private static String TAG = "SaveSetting";
    private Activity m_Activity = null;
    private HashMap<String, String> m_SaveList;
    public static final String SAVE_PREFERENCE = "SaveSetting";
    
    /**
     * コンストラクタ
     * 
     */
    public SaveSetting(Context context) {
        // The context must be an Activity; any other Context makes this cast throw
        // ClassCastException.
        m_Activity = (Activity) context;
        m_SaveList = new HashMap<String, String>();
    }

    /**
     * 設定をロードする
     * 
     */
    public void Load() {
        m_SaveList.clear();
        // 設定のロード
        SharedPreferences sharedPreferences = m_Activity.getSharedPreferences(SAVE_PREFERENCE, Context.MODE_PRIVATE);
        Map<String, ?> pref_map = sharedPreferences.getAll();
        
        for (String key : pref_map.keySet()) {
            // Each stored value is cast to String, so a non-string value in this file would throw.
            // Save only ever writes strings.
            Set(key, (String) pref_map.get(key));
            UtilsLog.printdLog(TAG, "Load Setting:" + key + ":" + pref_map.get(key));
        }
    }

    /**
     * 設定をセットする
     * 
     */
    public void Set(String key, String value) {
        if (m_SaveList.get(key) != null) {
            m_SaveList.remove(key);
        }
        m_SaveList.put(key, value);
    }

    /**
     * 設定を保存する
     * 
     */
    public void Save() {
        SharedPreferences sharedPreferences = m_Activity.getSharedPreferences(SAVE_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        
        // The editor is not cleared, so keys already in the file but not in the map are kept.
        for (String key : m_SaveList.keySet()) {
            editor.putString(key, m_SaveList.get(key));
            UtilsLog.printdLog(TAG, "Save Setting:" + key + ":" + m_SaveList.get(key));
        }
        // commit writes synchronously and returns false on failure; the only sign of failure is
        // the missing log line.
        if (editor.commit()) {
            UtilsLog.printdLog(TAG, "Save is successful");
        }
    }
}
